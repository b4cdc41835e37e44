/*
 * Shows one hospital bill's itemised charges. The launching Intent supplies the date, card, daily
 * total and hospital name, which fill the header fields, and a single POST with the card and date
 * fetches the line items. JsonResponseListener shows a loading dialog around the request, turns
 * the "datas" array into BillItem objects and hands them to the inner Adapter, which renders name,
 * unit price and quantity per row. The list's empty view serves as both the loading label and the
 * no-records label.
 */
package com.sydanix.mobilehealth.ui.health;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.BillItem;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HospitalPaymentDetailPage extends BaseActivity {
	private LoadingDialog mLoadingDialog;

	private ListView mListView;

	private TextView mLoading;

	private Adapter mAdapter;

	private TextView billdate;

	private TextView hospitalName;
	private TextView dayBill;//总费用
	private TextView department;//科室

	private BillItem mBillItem;

	public static final String REPORT_VO = "reportVO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_detail_page);
		initView();
	}
	private void initView(){
		setTitle("账单明细");
		mLoadingDialog = new LoadingDialog(this);
		billdate=(TextView) findViewById(R.id.billDate);
		hospitalName=(TextView) findViewById(R.id.hospital_name);
		dayBill=(TextView) findViewById(R.id.day_bill);
		department=(TextView) findViewById(R.id.department);

		mListView = (ListView) findViewById(R.id.list);
		mLoading = (TextView) findViewById(R.id.loading);
		mAdapter = new Adapter(this);
		// The empty view is shown while the adapter has no rows, so mLoading stays visible until
		// onSuccess supplies at least one item; onError leaves its text unchanged.
		mListView.setEmptyView(mLoading);
		mListView.setAdapter(mAdapter);

		Intent getIntent = getIntent();

		// Every extra is read as a String. An absent extra gives null, which setText shows as
		// empty, while hospitalName would be rendered as "null" followed by the suffix through
		// string concatenation.
		String billDate = getIntent.getStringExtra("billDate");
		String card = getIntent.getStringExtra("card");
		String dayBill = getIntent.getStringExtra("dayBill");
		String hospitalName = getIntent.getStringExtra("hospitalName");
		billdate.setText(billDate);
		this.dayBill.setText(dayBill);
		this.hospitalName.setText(hospitalName+"的消费明细");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("card", card);
		params.put("startTime",billDate);
		
		// The request carries the card and the bill date under the key startTime and is queued on
		// Netroid; the true is forwarded to the base listener as its cookie.
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_READ_HOSPITAL_PAYMENT_DETAIL_MSG, params, new JsonResponseListener(true)));
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
			// Shows the loading dialog before the request runs; onFinish hides it again.
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			// The isShowing check avoids dismissing a dialog that is no longer up.
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject json) {
			try {
				// getJSONArray and each getString throw if a key is absent, and the catch below
				// then drops the whole response, leaving the list unchanged and the loading text
				// in place.
				JSONArray datas = json.getJSONArray("datas");
				List<BillItem> items = new ArrayList<BillItem>();
				for (int i = 0; i < datas.length(); i++) {
					JSONObject item =(JSONObject)datas.get(i);
					BillItem billItem = new BillItem();
					billItem.setBillDate(item.getString("billDate"));
					billItem.setAmount(item.getString("amount"));
					billItem.setProjectCode(item.getString("projectCode"));
					billItem.setProjectName(item.getString("projectName"));
					billItem.setQuantity(item.getString("quantity"));
					billItem.setSelfPayment(item.getString("selfPayment"));
					billItem.setSelfPayPercent(item.getString("selfPayPercent"));
					billItem.setSpecification(item.getString("specification"));
					billItem.setUnit(item.getString("unit"));
					billItem.setUnitPrice(item.getString("unitPrice"));
					items.add(billItem);
				}
				// An empty array only replaces the empty-view text; the adapter keeps whatever
				// rows it had.
				if (items.size() == 0) {
					mLoading.setText("没有消费记录");
				} else {
					mAdapter.updateItems(items);
					mAdapter.notifyDataSetChanged();
					ViewGroup.LayoutParams params = mListView.getLayoutParams();
					// The list height is set to 25dp per row before conversion, e.g. 4 items give
					// 100dp, which is 200px at density 2.0.
					params.height = HospitalPaymentDetailPage.dip2px(
							 HospitalPaymentDetailPage.this, 25 * items.size());
					mListView.setLayoutParams(params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Timeouts get the check-network message; server errors and every other NetroidError
			// share the request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast( HospitalPaymentDetailPage.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast( HospitalPaymentDetailPage.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast( HospitalPaymentDetailPage.this, R.string.warn_request_fail);
			}
		}

	}

	/**
	 * 
	 * @param context
	 *            上下文对象
	 * @param dpValue
	 *            要转换的dp值
	 */
	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast truncates rounds non-negative results to the nearest
		// pixel, e.g. 25dp at density 1.5 is 37.5 + 0.5 = 38px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Holds the bill rows by reference. updateItems swaps the list without notifying, so callers
	 * must call notifyDataSetChanged afterwards, as onSuccess does.
	 */
	private class Adapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;

		private List<BillItem> mItems;

		public Adapter(Context context) {
			this(context,new ArrayList<BillItem>());
		}

		public Adapter(Context context,  List<BillItem> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		public void updateItems(List<BillItem> items){
			this.mItems = items;
		}

		/**
		 * Unlike getCount and getItem, this getter guards against a null list by installing an
		 * empty one.
		 */
		public List<BillItem> getItems() {
			if (mItems == null) {
				mItems = new ArrayList<BillItem>();
			}
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public BillItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_bill_list, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				// The holder is stored under the keyed tag R.id.holder, which leaves room for the
				// bill itself under R.id.data on the same view.
				convertView.setTag(R.id.holder, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}
			BillItem bill = getItem(position);
			// The bill is attached on every bind, so anything reading R.id.data sees the item for
			// the current position rather than the one a recycled view first showed.
			convertView.setTag(R.id.data, bill);
			holder.name.setText(bill.getProjectName());
			holder.price.setText(bill.getUnitPrice());
			holder.number.setText(bill.getQuantity());
			return convertView;
		}

		private class ViewHolder {
			private TextView name;

			private TextView price;

			private TextView number;
		}
	}

}
