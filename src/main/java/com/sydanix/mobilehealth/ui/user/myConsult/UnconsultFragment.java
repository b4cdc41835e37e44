/*
 * Lists the user's consultations that have not yet been held, with pull-to-refresh, load-more
 * paging and a cancel button on each row. onRefresh and onLoadMore post accessKey, start and limit
 * to the unconsult-list endpoint. Each passes JsonResponseListener a Boolean cookie that marks it
 * as a refresh or as a load-more, and the listener then replaces or appends adapter items and
 * moves mStart by the number of rows received. A row's cancel button posts to one of two cancel
 * endpoints chosen by topic type. CancelConsultResponseListener shows a loading dialog during that
 * call and reruns onRefresh on success.
 */
package com.sydanix.mobilehealth.ui.user.myConsult;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnconsultFragment extends Fragment implements XListView.IXListViewListener{
	private XListView mXListView;
	private LoadingView mLoadingView;
	private Adapter mAdapter;
	private LoadingDialog mLoadingDialog;
	private UserInfo mUserInfo;

	private static final String PARAM_START = "start";
	private static final String PARAM_LIMIT = "limit";

	private static final int DEFAULT_LIMIT = 20;
	private static final int DEFAULT_START = 0;
	/**
	 * Page size sent as "limit"; it also sets the threshold for enabling load-more after a
	 * refresh.
	 */
	private int mLimit = DEFAULT_LIMIT;
	/**
	 * Count of rows loaded so far; it is only advanced by the list listener once a response is
	 * parsed.
	 */
	private int mStart = DEFAULT_START;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_myconsult, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mXListView = (XListView) view.findViewById(android.R.id.list);
		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		mXListView.setEmptyView(mLoadingView);
		mAdapter = new Adapter(getActivity());
		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(true);
		// Unlike the refund list, pull-to-refresh is enabled here, so onRefresh can also be
		// triggered by the user.
		mXListView.setPullRefreshEnable(true);
		mXListView.setAdapter(mAdapter);
		mLoadingDialog = new LoadingDialog(getActivity());
		// Must be set before onRefresh below, which reads the access key from it.
		mUserInfo = UserInfo.getUserInfo(getActivity());
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				onRefresh();
			}
		});

		onRefresh();
	}
	
	@Override
	public void onRefresh() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		// The offset is reset for the request, but the item list is cleared only when the response
		// arrives.
		mStart = DEFAULT_START;
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_MY_UNCONSULT_LIST, params,
				new JsonResponseListener(true)));
	}

	@Override
	public void onLoadMore() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		// Sends the offset left by the last parsed response, not the adapter's current count.
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_UNCONSULT_LIST, params,
				new JsonResponseListener(false)));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("UnconsultFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UnconsultFragment");
	}
	
	public class Consult {
		/**
		 * These codes are compared with topicType from the server. They choose the cancel
		 * endpoint, the doctor label and whether the free label is shown.
		 */
		public static final int TOPIC_TYPE_FREE = 0;
		public static final int TOPIC_TYPE_ONLINE = 1;
		private String topicId;
		private String doctorName;
		private String patientName;
		private Integer price;
		private String resPrice;
		private String illness;
		private Integer status;
		/**
		 * Only sent when cancelling an online topic; free topics are cancelled by topicId.
		 */
		private String prePayRecordId;
		private Integer topicType;
	}

	private class Adapter extends BaseAdapter {
		private List<Consult> mItems;
		private LayoutInflater mLayoutInflater;

		public Adapter(Context context) {
			this(context, new ArrayList<Consult>());
		}

		public Adapter(Context context, List<Consult> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		public List<Consult> getItems() {
			if (mItems == null) {
				mItems = new ArrayList<Consult>();
			}
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Consult getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			public TextView illnessTv;
			public TextView doctorTv;
			public TextView patientTv;
			public TextView freeTv;
			public TextView mCancelTV;
			public LinearLayout mLinearLayout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Click listeners are attached only once per inflated row. They read the row's
				// data from view tags that are reset on every bind, so a recycled view always acts
				// on the row it currently shows.
				convertView = mLayoutInflater.inflate(R.layout.item_my_consult_unconsult_list, parent, false);
				holder = new ViewHolder();
				holder.illnessTv = (TextView) convertView.findViewById(R.id.consult_illness_tv);
				holder.doctorTv = (TextView) convertView.findViewById(R.id.consult_doctor_tv);
				holder.patientTv = (TextView) convertView.findViewById(R.id.consult_patient_tv);
				holder.freeTv = (TextView) convertView.findViewById(R.id.no_need_pay_tv);
				holder.mCancelTV = (TextView) convertView.findViewById(R.id.cancel_consoult_btn);
				holder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.consult_detail_ll);
				holder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), ConsultDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("topicId", v.getTag().toString());
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				holder.mCancelTV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// This tag is the Consult set at each bind below.
						Consult consult = (Consult) view.getTag();
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("accessKey", mUserInfo.getAccessKey());
						// Free topics are cancelled by topicId and online ones by prePayRecordId;
						// any other topicType sends no request.
						if(consult.topicType == Consult.TOPIC_TYPE_FREE){
							params.put("topicId", consult.topicId);
							Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_CANCEL_FREE_UNCONSULT, params, new CancelConsultResponseListener()));
						} else if(consult.topicType == Consult.TOPIC_TYPE_ONLINE){
							params.put("prePayRecordId", consult.prePayRecordId);
							Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_CANCEL_UNCONSULT, params, new CancelConsultResponseListener()));
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Consult consult = getItem(position);
			holder.illnessTv.setText(consult.illness);
			// Free topics show the undetermined label in place of a doctor name.
			if(consult.topicType == Consult.TOPIC_TYPE_FREE){
				holder.doctorTv.setText(getString(R.string.lab_consult_doctor, getString(R.string.lab_undetermined).toString()));
			} else {
				holder.doctorTv.setText(getString(R.string.lab_consult_doctor,consult.doctorName));
			}
			holder.patientTv.setText(getString(R.string.lab_consult_patient,consult.patientName));
			// The free label is also shown for any free-type topic, whatever its price.
			if (consult.price == 0 || consult.price == null || consult.topicType == Consult.TOPIC_TYPE_FREE) {
				holder.freeTv.setVisibility(View.VISIBLE);
			} else {
				holder.freeTv.setVisibility(View.GONE);
			}

			// Both tags are read by the listeners attached at inflation, so they must be refreshed
			// here for every position.
			holder.mLinearLayout.setTag(consult.topicId);
			holder.mCancelTV.setTag(consult);

			return convertView;
		}
	}

	/**
	 * Uses no cookie. The dialog is shown before the request and dismissed when it finishes,
	 * whatever the outcome.
	 */
	private class CancelConsultResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			mLoadingDialog.dismiss();
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				boolean success = response.getBoolean("success");
				// On success the first page is reloaded, so the list reflects the server after the
				// cancellation.
				if(success){
					onRefresh();
				} else {
					// On failure the server's own message is shown as it is.
					String msg = response.getString("msg");
					ToastUtil.toast(getActivity(), msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			}
		}
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {
		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onSuccess(JSONObject response) {
			// The cookie is true for a refresh and false for a load-more; a missing cookie is
			// treated as a load-more.
			boolean isRefresh = false;
			if (getCookie() != null) {
				isRefresh = (Boolean) getCookie();
			}
			try {
				int total = response.getInt("total");
				if (total > 0) {
					if (isRefresh) {
						// After a refresh, load-more stays off when the total fits in one page,
						// e.g. a total of 18 turns it off.
						if(total <= DEFAULT_LIMIT){
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}
						
						JSONArray jsonArray = response.getJSONArray("rows");
						// After a refresh the cursor equals the rows received, e.g. 20 for a full
						// first page.
						mStart = jsonArray.length();
						List<Consult> consults = new ArrayList<Consult>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							Consult consult = new Consult();
							consult.topicId = obj.getString("topicId");
							consult.prePayRecordId = obj.getString("prePayRecordId");
							consult.doctorName = obj.getString("doctorName");
							consult.patientName = obj.getString("patientName");
							consult.price = obj.getInt("price");
							consult.resPrice = obj.getString("resPrice");
							consult.illness = obj.getString("illness");
							consult.topicType = obj.getInt("topicType");
							consults.add(consult);
						}

						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().clear();
						mAdapter.getItems().addAll(consults);
						mAdapter.notifyDataSetChanged();
					} else {
						JSONArray jsonArray = response.getJSONArray("rows");
						// Example: total 45 gives mStart 20 after a refresh, then 40 and 45 after
						// two load-mores; at 45 load-more is turned off.
						mStart += jsonArray.length();
						if(mStart >= total) {
							mXListView.setPullLoadEnable(false);
						}
						
						List<Consult> consults = new ArrayList<Consult>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							Consult consult = new Consult();
							consult.topicId = obj.getString("topicId");
							consult.prePayRecordId = obj.getString("prePayRecordId");
							consult.doctorName = obj.getString("doctorName");
							consult.patientName = obj.getString("patientName");
							consult.price = obj.getInt("price");
							consult.resPrice = obj.getString("resPrice");
							consult.illness = obj.getString("illness");
							consult.topicType = obj.getInt("topicType");
							consults.add(consult);
						}

						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().addAll(consults);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					// An empty total clears the list only on a refresh; a load-more that returns
					// zero leaves the shown rows alone.
					if(isRefresh){
						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().clear();
						mAdapter.notifyDataSetChanged();
						mLoadingView.setLoadingState(1);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
			} finally {
				// Both indicators are stopped on every path, because either kind of request may be
				// pending.
				mXListView.stopRefresh();
				mXListView.stopLoadMore();
			}
		}

		@Override
		public void onError(NetroidError error) {
			// A timeout gets the check-network message; every other error gets the generic failure
			// message, and the empty view is set to state 2.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(getActivity(), R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			} else {
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			}
			mLoadingView.setLoadingState(2);
			mXListView.stopRefresh();
			mXListView.stopLoadMore();
		}

	}
}
