/*
 * Shows the signed-in user's unpaid consultations as a paged list loaded by POST requests, with
 * pull-to-refresh and pull-to-load-more. onViewCreated wires the list, the adapter and the empty
 * view, reads the user info and calls onRefresh. onRefresh and onLoadMore send accessKey, start
 * and limit, and JsonResponseListener parses the returned rows into Consult objects, which replace
 * or extend the adapter's items. mStart is the paging offset shared between the requests and the
 * listener. Each row's cancel and pay buttons carry its prePayRecordId: cancel reloads the list on
 * success, and pay fetches the order details and opens ConsultFeePayActivity.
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
import com.sydanix.mobilehealth.data.ConsultInfo;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.service.consult.ConsultFeePayActivity;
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

/**
 * 我的咨询 - 待支付
 *
 */
public class UnpayFragment extends Fragment implements XListView.IXListViewListener{
	/**
	 * Bundle key under which a row's topicId is passed to ConsultDetailActivity when the row's
	 * detail area is clicked.
	 */
	public static final String TOPIC_ID = "topicId";

	/**
	 * Page size for every request; refresh also compares the server total against this constant,
	 * not mLimit, when it decides whether load-more stays enabled.
	 */
	private static final int DEFAULT_LIMIT = 20;
	private static final int DEFAULT_START = 0;
	private static final String PARAM_START = "start";
	private static final String PARAM_LIMIT = "limit";

	private XListView mXListView;
    private LoadingView mLoadingView;
    private Adapter mAdapter;
    private UserInfo mUserInfo;
    private LoadingDialog mLoadingDialog;
    
    private int mLimit = DEFAULT_LIMIT;
    /**
     * Offset of the next page: set to 0 by onRefresh, set to the row count of a refresh response,
     * and advanced by the row count of each load-more response.
     */
    private int mStart = DEFAULT_START;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.frag_myconsult, container, false);		
		return mView;
	}
	
	@Override
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mXListView = (XListView) view.findViewById(android.R.id.list);
		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		// The LoadingView shows while the adapter is empty; the listener sets its state to 1 when
		// a refresh reports no records and to 2 on a parse or network failure.
		mXListView.setEmptyView(mLoadingView);
		mAdapter = new Adapter(getActivity());
		
		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(true);
		mXListView.setAdapter(mAdapter);
		
		mLoadingDialog = new LoadingDialog(getActivity());
		// Must be read before the onRefresh call below, because every request puts
		// mUserInfo.getAccessKey() into its parameters.
		mUserInfo = UserInfo.getUserInfo(getActivity());
		
		// Tapping the empty view after a failed load retries from the first page.
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				onRefresh();
			}
		});
		 
		// Initial load of the first page.
		onRefresh();
	}

	@Override
	public void onRefresh() {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		
		// A refresh always restarts from offset 0, whatever earlier load-more calls advanced
		// mStart to.
		mStart = 0;
		params.put("start", ""+mStart);
		params.put("limit", ""+mLimit);
		// The cookie true tells JsonResponseListener to replace the list rather than append to it.
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_UNPAY_LIST,
				params, new JsonResponseListener(true)));
	}

	@Override
	public void onLoadMore() {
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		// Continues from the offset the previous response left: after a refresh that returned 20
		// rows, this asks for start=20, limit=20.
		params.put("start", ""+mStart);
		params.put("limit", ""+mLimit);
		// The cookie false makes the listener append the rows and advance mStart.
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_UNPAY_LIST,
				params, new JsonResponseListener(false)));
	}
	
	/**
	 * Binds Consult items to rows of item_my_consult_unpay_list; the listener changes the list
	 * from getItems() in place and then notifies this adapter.
	 */
	private class Adapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private List<Consult> mItems;
		
        public Adapter(Context context) {
            this(context, new ArrayList<Consult>());
        }

        public Adapter(Context context, List<Consult> items) {
            mLayoutInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /**
         * Creates the list if it is null so callers can clear or add to it without a check.
         */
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
            // The row id is just the position, so ids do not stay with an item when the list is
            // replaced.
            return position;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Click listeners are attached only when a row view is first inflated; they read the
			// view tag at click time, and getView resets those tags on every bind, so a reused
			// view acts on the row it currently shows.
			if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_my_consult_unpay_list, parent, false);

				holder = new ViewHolder();

				holder.illnessTv = (TextView) convertView.findViewById(R.id.consult_illness_tv);
				holder.doctorTv = (TextView) convertView.findViewById(R.id.consult_doctor_tv);
				holder.patientTv = (TextView) convertView.findViewById(R.id.consult_patient_tv);
				holder.priceTv = (TextView) convertView.findViewById(R.id.consult_price_tv);
				holder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.consult_detail_ll);
				holder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), ConsultDetailActivity.class);
						Bundle bundle = new Bundle();
						// The tag is the row's topicId, set further down in getView.
						bundle.putString(TOPIC_ID, v.getTag().toString());
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				holder.mCancelBtn = (TextView) convertView.findViewById(R.id.consult_cancel_btn);
				holder.mPayBtn = (TextView) convertView.findViewById(R.id.consult_pay_btn);
				holder.mCancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The tag holds the row's prePayRecordId; a successful cancel makes
						// CancelConsultResponseListener reload the list.
						String prePayRecordId = view.getTag().toString();
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("accessKey", mUserInfo.getAccessKey());
						params.put("prePayRecordId", prePayRecordId);
						Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_CANCEL_MY_UNPAY_CONSULT_ORDER,
								params, new CancelConsultResponseListener()));
					}
				});
				holder.mPayBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Only prePayRecordId is sent for the order lookup; no accessKey is added
						// here.
						String prePayRecordId = view.getTag().toString();
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("prePayRecordId", prePayRecordId);
						Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_FETCH_CONSULT_UNPAY_ORDER_INFO,
								params, new FetchConsultUnpayOrderInfoResponseListener()));
					}
				});
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Consult consult = getItem(position);
			holder.illnessTv.setText(consult.illness);
			holder.doctorTv.setText(getString(R.string.lab_consult_doctor, consult.doctorName));
			holder.patientTv.setText(getString(R.string.lab_consult_patient, consult.patientName));
			holder.priceTv.setText(getString(R.string.lab_consult_price, consult.resPrice));
			// Re-tagged on every bind so the click handlers above read this position's ids instead
			// of those of the item the view last showed.
			holder.mLinearLayout.setTag(consult.topicId);
			holder.mCancelBtn.setTag(consult.prePayRecordId);
			holder.mPayBtn.setTag(consult.prePayRecordId);
			
			return convertView;
		}

		/**
		 * 列表元素
		 *
		 */
		private class ViewHolder {
            public TextView illnessTv;
            public TextView doctorTv;
            public TextView patientTv;
            public TextView priceTv;
            public LinearLayout mLinearLayout;
            public TextView mCancelBtn;
            public TextView mPayBtn;
        }
		
	}
	
	/**
	 * 数据对象
	 *
	 */
	@SuppressWarnings("unused")
	private class Consult {
        /**
         * 咨询主题记录ID
         */
        private String topicId;
        /**
         * 医生名称
         */
        private String doctorName;
        /**
         * 患者名称
         */
        private String patientName;
        /**
         * 金额
         */
        private Integer price;
        /**
         * 金额（显示用）
         */
        private String resPrice;
        /**
         * 状态
         */
        private Integer status;
        /**
         * 疾病
         */
        private String illness;
        /**
         * 预支付记录ID
         */
        private String prePayRecordId;
    }
	
	/**
	 * Handles list pages. The cookie is a Boolean: true for a refresh, false for load-more, and a
	 * null cookie is treated as load-more.
	 */
	private class JsonResponseListener extends BasicResponseListener<JSONObject> {
		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onSuccess(JSONObject response) {
			boolean isRefresh = false;
			if (getCookie() != null) {
				isRefresh = (Boolean) getCookie();
			}
			try {
				// total is the server's full record count; rows holds only the current page.
				int total = response.getInt("total");
				if (total > 0) {
					// On refresh, load-more is disabled when every record fits in one page: total
					// 15 disables it, total 35 keeps it on.
					if (isRefresh) {
						//刷新
						
						if (total <= DEFAULT_LIMIT) {
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}
						JSONArray jsonArray = response.getJSONArray("rows");
						// After a refresh the next page starts right after the rows just received.
						mStart = jsonArray.length();

						List<Consult> consults = new ArrayList<Consult>();
						Consult consult;
						JSONObject obj;
						for (int i = 0; i < jsonArray.length(); i++) {
							obj = (JSONObject) jsonArray.get(i);
							consult = new Consult();
							consult.topicId = obj.getString("topicId");
							consult.doctorName = obj.getString("doctorName");
							consult.patientName = obj.getString("patientName");
							// A row missing any of these keys, or a non-integer price, throws
							// JSONException; the catch below then drops the whole page and marks
							// the load as failed. status is never filled.
							consult.price = obj.getInt("price");
							consult.resPrice = obj.getString("resPrice");
							consult.illness = obj.getString("illness");
							consult.prePayRecordId = obj.getString("prePayRecordId");
							consults.add(consult);
						}
						// The data set is invalidated before the list changes and then reported
						// changed once the new rows are in place.
						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().clear();
					    mAdapter.getItems().addAll(consults);
					    mAdapter.notifyDataSetChanged();
					} else {
						//加载更多
						JSONArray jsonArray = response.getJSONArray("rows");
						// Example: mStart 20 plus 15 new rows gives 35, and with total 35
						// load-more is switched off.
						mStart = mStart+jsonArray.length();
						if (mStart >= total) {
							mXListView.setPullLoadEnable(false);
						}
						List<Consult> consults = new ArrayList<Consult>();
						Consult consult;
						JSONObject obj;
						for (int i = 0; i < jsonArray.length(); i++) {
							obj = (JSONObject) jsonArray.get(i);
							consult = new Consult();
							consult.topicId = obj.getString("topicId");
							consult.doctorName = obj.getString("doctorName");
							consult.patientName = obj.getString("patientName");
							consult.price = obj.getInt("price");
							consult.resPrice = obj.getString("resPrice");
							consult.illness = obj.getString("illness");
							consult.prePayRecordId = obj.getString("prePayRecordId");
							consults.add(consult);
						}
						mAdapter.notifyDataSetInvalidated();
					    mAdapter.getItems().addAll(consults);
					    mAdapter.notifyDataSetChanged();
					}
				} else {
					// A total of 0 clears the list only on refresh; a load-more answer with total
					// 0 leaves the list and mStart unchanged.
					if (isRefresh) {
						//刷新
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
				// Runs on success and on parse failure, so neither pull indicator is left
				// spinning.
				mXListView.stopRefresh();
				mXListView.stopLoadMore();
			}
		}

		@Override
		public void onError(NetroidError error) {
			// Timeouts get a check-network toast; server errors and all other errors share the
			// request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(getActivity(), R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			} else {
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			}
			// Whatever the request type, the empty view is set to the failed state, which offers
			// the retry click.
			mLoadingView.setLoadingState(2);
			mXListView.stopRefresh();
			mXListView.stopLoadMore();
		}

	}
	
    /**
     * Handles the cancel-order reply, showing a blocking dialog from onPreExecute until onFinish.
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
				if (success) {
					// Reloads from offset 0 so the list matches the server after the cancel.
					onRefresh();
				} else {
					// The server's own message is shown when it reports failure.
					String msg = response.getString("msg");
					ToastUtil.toast(getActivity(), msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			}
		}
    }
    
    /**
     * Handles the order-info reply and turns it into the Doctor and ConsultInfo extras that the
     * pay screen receives.
     */
    private class FetchConsultUnpayOrderInfoResponseListener extends BasicResponseListener<JSONObject> {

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
				if (success) {
					JSONObject data = response.getJSONObject("data");
					String topicId = data.getString("topicId");
					String prePayRecordId = data.getString("prePayRecordId");
					String personName = data.getString("personName");
					String illness = data.getString("illness");
					// The server's content field becomes the illness description.
					String illnessDesc = data.getString("content");
					int price = data.getInt("price");
					String doctorIm = data.getString("doctorIm");
					String doctorName = data.getString("doctorName");

					Doctor doctor = new Doctor();
					doctor.setIm(doctorIm);
					doctor.setName(doctorName);
					
					ConsultInfo info = new ConsultInfo();
					info.setTopicId(topicId);
					info.setPrePayRecordId(prePayRecordId);
					info.setIllness(illness);
					info.setIllnessDesc(illnessDesc);
					// The integer price is passed to ConsultInfo as its decimal string, e.g. 50
					// becomes "50".
					info.setPrice(price+"");
					info.setPatientName(personName);
					Intent intent = new Intent(getActivity(), ConsultFeePayActivity.class);
					intent.putExtra("doctor", doctor);
					intent.putExtra("consult", info);
					// The pay screen receives "doctor", "consult" and "back" = 1 as extras.
					intent.putExtra("back", 1);
					startActivity(intent);
				} else {
					String msg = response.getString("msg");
					ToastUtil.toast(getActivity(), msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			}
		}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Starts page timing under "UnpayFragment"; onPause ends it under the same name so the two
    	// calls pair up.
    	MobclickAgent.onPageStart("UnpayFragment");
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd("UnpayFragment");
    }
}
