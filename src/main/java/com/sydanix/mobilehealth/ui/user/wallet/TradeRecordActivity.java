/*
 * Shows the signed-in user's trade records as a paged list that supports pull-to-refresh and
 * load-more. A refresh resets the paging offset to zero, while a load-more sends the current
 * offset. Both post start, limit and the user's access key to the trade record endpoint, and the
 * listener's cookie tells it which kind of request it is answering. Parsed rows either replace or
 * extend the adapter's list, and mStart advances by the number of rows received. Pull-load is
 * turned off once every record is shown, and each amount, held in hundredths, is shown with two
 * decimals.
 */
package com.sydanix.mobilehealth.ui.user.wallet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeRecordActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private static final Log logger = LogFactory
			.getLog(TradeRecordActivity.class);
	private static final String PARAM_START = "start";
	private static final String PARAM_LIMIT = "limit";
	private static final int DEFAULT_LIMIT = 20;
	private static final int DEFAULT_START = 0;
	private TradeRecordAdapter mTradeRecordAdapter;
	private int mLimit = DEFAULT_LIMIT;
	/**
	 * Offset of the next page to request; it equals the number of rows loaded since the last
	 * refresh.
	 */
	private int mStart = DEFAULT_START;
	private XListView mXListView;
	private LoadingView mLoadingView;
	private UserInfo mUserInfo;
	/**
	 * Always two decimals, so 5 hundredths shows as 0.05.
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_record);
		setLeftTitle(getString(R.string.mine));
		setTitle(R.string.trade_detail);
		initViews();
	}

	/**
	 * mUserInfo must be loaded before onRefresh, which reads its access key. The LoadingView is
	 * the list's empty view, so it is shown while the adapter has no rows.
	 */
	private void initViews() {
		mUserInfo = UserInfo.getUserInfo(this);
		mXListView = (XListView) findViewById(android.R.id.list);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		mXListView.setEmptyView(mLoadingView);
		mTradeRecordAdapter = new TradeRecordAdapter(this);
		mXListView.setAdapter(mTradeRecordAdapter);
		mXListView.setXListViewListener(this);
		// Loads the first page as soon as the activity is created.
		onRefresh();
	}

	@Override
	public void onRefresh() {
		Map<String, Object> params = new HashMap<String, Object>();
		// Resets paging so this request asks for the first page.
		mStart = DEFAULT_START;
		params.put(PARAM_START, mStart + "");
		params.put(PARAM_LIMIT, mLimit + "");
		params.put("accessKey", mUserInfo.getAccessKey());
		// The cookie true marks the response as a refresh.
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URL_TRADE_RECORD, params,
				new TradeRecordResponseListener(true)));
	}

	@Override
	public void onLoadMore() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The offset is not reset here, so this page follows the rows already shown.
		params.put(PARAM_START, mStart + "");
		params.put(PARAM_LIMIT, mLimit + "");
		params.put("accessKey", mUserInfo.getAccessKey());
		// The cookie false marks the response as an append.
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URL_TRADE_RECORD, params,
				new TradeRecordResponseListener(false)));
	}

	private class TradeRecordResponseListener extends
			BasicResponseListener<JSONObject> {
		public TradeRecordResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onSuccess(JSONObject response) {
			boolean isRefresh = false;
			// A null cookie is handled like a load-more.
			if (getCookie() != null) {
				isRefresh = (Boolean) getCookie();
			}
			try {
				// total is the server's full record count, not this page's size. A missing key
				// throws and goes to the catch.
				int total = response.getInt("total");
				if (total > 0) {
					if (isRefresh) {
						// With the default limit of 20, a total of 20 or fewer fits in the first
						// page, so load-more is turned off; a total of 21 or more turns it on.
						if (total <= DEFAULT_LIMIT) {
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}
						JSONArray jsonArray = response.getJSONArray("rows");
						// After a refresh the offset is just the number of rows received.
						mStart = jsonArray.length();
						List<TradeRecord> records = new ArrayList<TradeRecord>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							TradeRecord record = new TradeRecord();
							record.amount = obj.getInt("amount");
							record.createTime = obj.getString("createTime");
							record.name = obj.getString("name");
							record.tradeStatus = obj.getString("tradeStatus");
							records.add(record);
						}
						mTradeRecordAdapter.notifyDataSetInvalidated();
						// The new page replaces all existing rows.
						mTradeRecordAdapter.getItems().clear();
						mTradeRecordAdapter.getItems().addAll(records);
						mTradeRecordAdapter.notifyDataSetChanged();
					} else {
						JSONArray jsonArray = response.getJSONArray("rows");
						// Example: with a total of 45, a refresh gets 20, then pages of 20 and 5
						// move mStart to 40 and 45. Since 45 >= 45, load-more is disabled.
						mStart += jsonArray.length();
						if (mStart >= total) {
							mXListView.setPullLoadEnable(false);
						}
						List<TradeRecord> records = new ArrayList<TradeRecord>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							TradeRecord record = new TradeRecord();
							record.amount = obj.getInt("amount");
							record.createTime = obj.getString("createTime");
							record.name = obj.getString("name");
							record.tradeStatus = obj.getString("tradeStatus");
							records.add(record);
						}
						mTradeRecordAdapter.notifyDataSetInvalidated();
						// Appends without clearing, so earlier pages are kept.
						mTradeRecordAdapter.getItems().addAll(records);
						mTradeRecordAdapter.notifyDataSetChanged();
					}
				} else if (isRefresh) {
					logger.debug("----->" + mTradeRecordAdapter.getItems().size());
					mTradeRecordAdapter.getItems().clear();
					mTradeRecordAdapter.notifyDataSetChanged();
					// With the adapter now empty, the list shows mLoadingView, which is put into
					// state 1.
					mLoadingView.setLoadingState(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
			} finally {
				mXListView.stopRefresh();
				mXListView.stopLoadMore();
			}
		}

		@Override
		public void onError(NetroidError error) {
			mXListView.stopRefresh();
			mXListView.stopLoadMore();
		}
	}

	/**
	 * The response listener edits this adapter's list directly through getItems, so it must notify
	 * the adapter after each change.
	 */
	private class TradeRecordAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private List<TradeRecord> items;

		public TradeRecordAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
			items = new ArrayList<TradeRecord>();
		}

		public List<TradeRecord> getItems() {
			return items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public TradeRecord getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row when one is given, but looks up its text views on every call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_trade_record, parent, false);
			}
			TextView amountTv = (TextView) convertView
					.findViewById(R.id.amount_tv);
			TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			TextView timeTv = (TextView) convertView.findViewById(R.id.time_tv);
			TradeRecord record = getItem(position);
			// Amounts are in hundredths, so 12345 becomes 123.45 and -50 becomes -0.50.
			double amountValue = record.amount / 100.0;
			String amountText = mDecimalFormat.format(amountValue);
			amountTv.setText(amountText);
			nameTv.setText(record.name);
			timeTv.setText(record.createTime);
			return convertView;
		}

	}

	private class TradeRecord {
		private int amount;
		private String name;
		private String createTime;
		private String tradeStatus;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page timing, paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("TradeRecordActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TradeRecordActivity");
	}
}
