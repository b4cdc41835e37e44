/*
 * Shows the user's refunded consultations as a paged list with a load-more footer. onViewCreated
 * wires an XListView to the in-file Adapter and calls onRefresh. onRefresh and onLoadMore post
 * accessKey, start and limit to the refund-list endpoint. JsonResponseListener turns each returned
 * row into a Consult, then replaces the adapter's items when mStart is zero or appends them
 * otherwise. mStart is the paging cursor written by the two request methods and read by the
 * listener, so a response is merged according to whichever request last set it.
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

 public class RefundFragment extends Fragment implements XListView.IXListViewListener {
	private XListView mXListView ;
	private LoadingView mLoadingView;
	private Adapter mAdapter;
	private LoadingDialog mLoadingDialog;
	private UserInfo mUserInfo;

	/**
	 * Keys of the paging parameters sent with every list request.
	 */
	private static final String PARAM_START = "start";
	private static final String PARAM_LIMIT = "limit";

	private static final int DEFAULT_LIMIT = 20;
	private static final int DEFAULT_START = 0;
	/**
	 * Page size sent as "limit"; it is never changed after construction.
	 */
	private int mLimit = DEFAULT_LIMIT;
	/**
	 * Offset of the page being requested; zero marks a refresh, which the listener uses to decide
	 * whether to clear the list.
	 */
	private int mStart = DEFAULT_START;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =inflater.inflate(R.layout.frag_myconsult, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mXListView  = (XListView) view.findViewById(android.R.id.list);
		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		// The LoadingView is shown whenever the adapter has no items, so it also serves as the
		// place where failure and empty states appear.
		mXListView.setEmptyView(mLoadingView);
		mAdapter = new Adapter(getActivity());
		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(true);
		// Pull-to-refresh is off, so the list reloads only here and when the empty view's failure
		// state is tapped.
		mXListView.setPullRefreshEnable(false);
		mXListView.setAdapter(mAdapter);
		mLoadingDialog = new LoadingDialog(getActivity());
		// Must be set before the onRefresh call below, because onRefresh reads the access key from
		// it.
		mUserInfo = UserInfo.getUserInfo(getActivity());
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				onRefresh();
			}
		});
		// Loads the first page as soon as the view exists.
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// Resetting to zero makes the response replace the list instead of appending to it.
		mStart = DEFAULT_START;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		params.put(PARAM_START, ""+mStart);
		params.put(PARAM_LIMIT, ""+mLimit);
		// The cookie is passed but this file's listener does not read it; refresh versus append is
		// decided from mStart.
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_REFUND_LIST, params, new JsonResponseListener(true)));
	}
	
	 @Override
	    public void onLoadMore() {
	    	// The next offset is the number of rows already shown, e.g. 20 after one full page, so
	    	// the server returns rows 20 to 39.
	    	mStart = mAdapter.getCount();
	    	Map<String, Object> params = new HashMap<String, Object>();
	    	params.put("accessKey", mUserInfo.getAccessKey());
	    	params.put(PARAM_START, ""+mStart);
			params.put(PARAM_LIMIT, ""+mLimit);
			Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_REFUND_LIST, params, new JsonResponseListener(false)));
	    }

	 @Override
		public void onResume() {
			super.onResume();
			// Paired with onPageEnd in onPause so analytics records time spent on this page under
			// one name.
			MobclickAgent.onPageStart("RefundFragment");
		}
		
		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("RefundFragment");
		}
	/**
	 * One row of the refund list. The price and refund amounts are kept both as integers and as
	 * server-formatted strings, and the strings are what the row displays.
	 */
	private class Consult {
		private String topicId;
		private String doctorName;
		private String patientName;
		private Integer price;
		private String resPrice;
		private String illness;
		private Integer status;
		private Integer refundStatus;
		private Integer refundMoney;
		private String resRefundMoney;
	}
	
	private class Adapter extends BaseAdapter{
		private List<Consult> mItems;
		private LayoutInflater mLayoutInflater;
	
		 public Adapter(Context context) {
	        	this(context, new ArrayList<Consult>());
	        }
	        
	        public Adapter(Context context, List<Consult> items) {
	        	mLayoutInflater = LayoutInflater.from(context);
	        	mItems = items;
	        }
	  	/**
	  	 * Creates the list on demand, so the listener can clear or fill it even if no list was
	  	 * supplied.
	  	 */
	  	public List<Consult> getItems(){
        	if(mItems == null) {
        		mItems = new ArrayList<RefundFragment.Consult>();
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
			// Rows have no stable id, so the position is used.
			return position;
		}

  		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder; 
			// Views are inflated and looked up only for a new row; recycled rows reuse the cached
			// ViewHolder from the tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_my_consult_refund_list, parent, false);
				holder = new ViewHolder();
				holder.illnessTv = (TextView)convertView.findViewById(R.id.consult_illness_tv);
				holder.doctorTv = (TextView)convertView.findViewById(R.id.consult_doctor_tv);
				holder.patientTv = (TextView)convertView.findViewById(R.id.consult_patient_tv);
				holder.freeTv = (TextView) convertView.findViewById(R.id.no_need_pay_tv);
				holder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.consult_detail_ll);
				holder.tradeMoneyTv = (TextView) convertView.findViewById(R.id.trade_money_tv);
				holder.refundMoneyTv = (TextView) convertView.findViewById(R.id.refund_money_tv);
				holder.cancelRefundBtn = (TextView) convertView.findViewById(R.id.consult_refund_btn);
				holder.moneyToBtn = (TextView) convertView.findViewById(R.id.consult_money_to_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Consult consult = getItem(position);
			holder.illnessTv.setText(consult.illness);
			holder.doctorTv.setText(getString(R.string.lab_consult_doctor,consult.doctorName));
			holder.patientTv.setText(getString(R.string.lab_consult_patient,consult.patientName));
			// The "no need to pay" label appears only for a zero price.
			if (consult.price == 0 || consult.price == null){
				holder.freeTv.setVisibility(View.VISIBLE);
			} else {
				holder.freeTv.setVisibility(View.GONE);
			}
			
			// Each amount is first put into the price format, then into the trade or refund label.
			holder.tradeMoneyTv.setText(getString(R.string.lab_trade_money, getString(R.string.lab_consult_price, consult.resPrice)));
			holder.refundMoneyTv.setText(getString(R.string.lab_refund_money, getString(R.string.lab_consult_price, consult.resRefundMoney)));
			
			// Both buttons are hidden first so a recycled row never keeps the previous row's
			// button.
			holder.cancelRefundBtn.setVisibility(View.GONE);
			holder.moneyToBtn.setVisibility(View.GONE);
			// A refundStatus of 0 shows the cancel-refund button; any other value shows the
			// money-to button instead.
			if(consult.refundStatus == 0){
				holder.cancelRefundBtn.setVisibility(View.VISIBLE);
			} else {
				holder.moneyToBtn.setVisibility(View.VISIBLE);
			}
			
			// The click listener reads topicId back from this tag and passes it to
			// ConsultDetailActivity under the key "topicId".
			holder.mLinearLayout.setTag(consult.topicId);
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
			return convertView;
		}
		private class ViewHolder {
			public TextView illnessTv;
			public TextView doctorTv;
			public TextView patientTv;
			public TextView freeTv;
			public LinearLayout mLinearLayout;
			public TextView tradeMoneyTv;
			public TextView refundMoneyTv;
			public TextView cancelRefundBtn;
			public TextView moneyToBtn;
		}
		
	}
	private class JsonResponseListener extends BasicResponseListener<JSONObject> {
		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
					int total = response.getInt("total");
					if (total > 0) {
						// Load-more is enabled from the total alone, e.g. a total of 15 turns it
						// off and a total of 45 turns it on.
						if(total <= DEFAULT_LIMIT){
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}
						JSONArray jsonArray = response.getJSONArray("rows");
						List<Consult> consults = new ArrayList<RefundFragment.Consult>();
						for (int i=0;i<jsonArray.length();i++) {
							// Every row must carry all of the keys read below, or getString/getInt
							// throws and the catch block sets the failure state.
							JSONObject obj = (JSONObject) jsonArray.get(i);
							Consult consult = new Consult();
							consult.topicId = obj.getString("topicId");
							consult.doctorName = obj.getString("doctorName");
							consult.patientName = obj.getString("patientName");
							consult.price = obj.getInt("price");
							consult.resPrice = obj.getString("resPrice");
							consult.illness = obj.getString("illness");
							consult.refundStatus = obj.getInt("refundStatus");
							consult.refundMoney = obj.getInt("refundMoney");
							consult.resRefundMoney = obj.getString("resRefundMoney");
							consults.add(consult);					
						}
						// Invalidated before the list is changed so the view does not draw from a
						// list that is being rewritten.
						mAdapter.notifyDataSetInvalidated();
						// A zero offset means this response answers onRefresh, so the old rows are
						// dropped.
						if (mStart == DEFAULT_START) {
							mAdapter.getItems().clear();
						}
						mAdapter.getItems().addAll(consults);
						mAdapter.notifyDataSetChanged();
					} else {
						// With a total of zero or less the items are left as they are and the
						// empty view is set to state 1.
						mLoadingView.setLoadingState(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mLoadingView.setLoadingState(2);
				} finally {
					// Runs after success, empty result and parse failure alike, so the load-more
					// footer never stays spinning.
					mXListView.stopLoadMore();
				}
		}
		@Override
			public void onError(NetroidError error) {
				// A timeout gets the check-network message; every other error gets the generic
				// request-failed message.
				if (error instanceof TimeoutError) {
					ToastUtil.toast(getActivity(), R.string.warn_check_network);
				} else if (error instanceof ServerError) {
					ToastUtil.toast(getActivity(), R.string.warn_request_fail);
				}else{
					ToastUtil.toast(getActivity(), R.string.warn_request_fail);
				}
				mLoadingView.setLoadingState(2);
				mXListView.stopLoadMore();
			}

	}
}
