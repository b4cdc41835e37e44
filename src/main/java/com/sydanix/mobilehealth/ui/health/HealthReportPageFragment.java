/*
 * Shows a pull-to-refresh list of health reports for the signed-in customer or a relative, with a
 * header row that offers three ways to add a report. onViewCreated builds the view and then starts
 * a refresh. onRefresh and onLoadMore post paged requests, and one JsonResponseListener either
 * replaces or appends the adapter items, keeping mStart as the offset of the next page. Tapping a
 * report opens a detail screen chosen by its category. Returning with RESULT_OK under
 * REQUEST_CODE_REFRESH starts a new refresh, and screens are started through the outermost parent
 * fragment.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.sydanix.mobilehealth.data.HealthReport;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthReportPageFragment extends Fragment implements XListView.IXListViewListener{
	private static final Log logger = LogFactory.getLog(HealthReportPageFragment.class);

	private LayoutInflater mLayoutInflater;

	private XListView mXListView;

	private MyAdapter mAdapter;

	/**
	 * Page size and next offset for paging. onRefresh resets mStart to 0, and each successful
	 * response moves it forward by the number of rows it returned.
	 */
	protected int mLimit = DEFAULT_LIMIT;
	protected int mStart = DEFAULT_START;
	protected static final String PARAM_START = "start";
	protected static final String PARAM_LIMIT = "limit";
	protected static final int DEFAULT_START = 0;
	protected static final int DEFAULT_LIMIT = 20;
	
	/**
	 * Relative whose reports are listed, read from the "relativeId" argument. When it is empty,
	 * requests use the signed-in user's customer id instead.
	 */
	private String relativeId;
	private UserInfo mUserInfo;
	
	public static final String REPORT_VO = "reportVO";
	public static final int REQUEST_CODE_REFRESH = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View frag_content = inflater.inflate(R.layout.frag_health_page,
				container, false);
		return frag_content;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
		onRefresh();
	}


	/**
	 * Must run before the first request, since onRefresh and onLoadMore read relativeId and
	 * mUserInfo set here, and the response listener uses mXListView and mAdapter.
	 */
	private void initView(View view) {
		relativeId = getArguments().getString("relativeId");
		mUserInfo = UserInfo.getUserInfo(getActivity());
		mLayoutInflater = LayoutInflater.from(getActivity());
		mXListView = (XListView) view.findViewById(android.R.id.list);
		//添加头部部分
		final View addView = mLayoutInflater.inflate(R.layout.item_add_report, null);
		LinearLayout addLL = (LinearLayout) addView.findViewById(R.id.add_report_ll);
		addLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setItems(new String[] { getString(R.string.health_customer_add),  getString(R.string.health_hospital_his),getString(R.string.health_take_photo)}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									Intent intent = new Intent(getActivity(), HealthAddReportActivity.class);
									intent.putExtra("relativeId", relativeId);
									getRootFragment().startActivityForResult(intent, REQUEST_CODE_REFRESH);
								}else if (which == 1) {
									Intent intent = new Intent(getActivity(), HealthSelectHospitalActivity.class);
									intent.putExtra("relativeId", relativeId);
									getRootFragment().startActivity(intent);
								} else {
									Intent intent = new Intent(getActivity(), HealthUploadReportActivity.class);
									intent.putExtra("relativeId", relativeId);
									getRootFragment().startActivityForResult(intent, REQUEST_CODE_REFRESH);
								}
								dialog.dismiss();
							}
						})
						.show();
			}
		});
		// Load-more starts disabled. Only a refresh response that reports more rows than one page
		// turns it on.
		mXListView.addHeaderView(addView);
		mAdapter = new MyAdapter(getActivity());
		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(false);
		mXListView.setPullRefreshEnable(true);
		mXListView.setAdapter(mAdapter);
	}
	
	/**
	 * Restarts paging from offset 0 and requests one page of mLimit rows, with every parameter
	 * value sent as a string. The Boolean cookie true tells the listener to replace the list
	 * rather than append to it.
	 */
	@Override
	public void onRefresh() {
		logger.debug("onRefresh...");
		Map<String, Object> params = new HashMap<String, Object>();
		mStart = DEFAULT_START;
		params.put(PARAM_START, ""+mStart);
		params.put(PARAM_LIMIT, ""+mLimit);
		logger.debug(TextUtils.isEmpty(relativeId)?mUserInfo.getCustomerId():relativeId);
		params.put("refCusId",TextUtils.isEmpty(relativeId)?
				mUserInfo.getCustomerId():relativeId);
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_HEALTH_EXAMINE_REPORT_LIST, params,
				new JsonResponseListener(Boolean.valueOf(true))));
	}

	/**
	 * Requests the next page starting at the current mStart, which the previous response advanced.
	 * Cookie false makes the listener append the rows.
	 */
	@Override
	public void onLoadMore() {
		logger.debug("onLoadMore...");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_START, ""+mStart);
		params.put(PARAM_LIMIT, ""+mLimit);
		params.put("refCusId", TextUtils.isEmpty(relativeId)?
				mUserInfo.getCustomerId():relativeId);
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_HEALTH_EXAMINE_REPORT_LIST, params,
				new JsonResponseListener(Boolean.valueOf(false))));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//添加报告成功后刷新列表
		if (requestCode == REQUEST_CODE_REFRESH && resultCode == Activity.RESULT_OK){
			onRefresh();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Climbs getParentFragment until it reaches the ancestor that has no parent. This fragment is
	 * expected to sit inside at least one parent, because the loop starts from the parent
	 * directly.
	 */
	private Fragment getRootFragment(){
		//使用最外层的父fragment打开页面
		Fragment fragment = this.getParentFragment();
		while (fragment.getParentFragment() != null){
			fragment = fragment.getParentFragment();
		}
		return fragment;
	}

	/**
	 * Serves both paging requests; the cookie given at construction tells a refresh apart from a
	 * load-more.
	 */
	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onFinish() {
			// Stops the pull-refresh and load-more indicators on every finish, whether the request
			// succeeded or failed.
			mXListView.stopAll();
		}

		@Override
		public void onSuccess(JSONObject response) {
			// A missing cookie is treated as a load-more.
			boolean isRefresh = false;
			if (getCookie() != null) {
				isRefresh = (Boolean) getCookie();
			}

			try {
				int total = response.getInt("total");
				// Example with 45 reports in total and pages of 20: a refresh gets 20 rows, sets
				// mStart to 20 and enables load-more because 45 > 20. The next load-more brings
				// mStart to 40, still below 45. The one after adds 5, reaching 45, so load-more is
				// turned off.
				if (total > 0) {
					if (isRefresh) {
						if (total <= DEFAULT_LIMIT)
							mXListView.setPullLoadEnable(false);
						else
							mXListView.setPullLoadEnable(true);
						// mStart comes from the number of rows actually returned, not from mLimit,
						// so a short page still gives a next offset that matches what is shown.
						JSONArray jsonArray = response.getJSONArray("rows");
						mStart = jsonArray.length(); 
						// Rows are parsed into a separate list first. If a field is missing, the
						// JSON exception skips the adapter update below and the displayed items
						// stay as they were.
						List<HealthReport> reports = new ArrayList<HealthReport>();
						for(int i=0;i<jsonArray.length();i++){
							JSONObject obj = (JSONObject) jsonArray.get(i);
							HealthReport report = new HealthReport();
							report.setReportId(obj.getString("reportId"));
							report.setReportName(obj.getString("reportName"));
							report.setCreateTime(obj.getString("createTime"));
							report.setReportCategory(obj.getInt("reportCategory"));
							reports.add(report);
						}
						// The adapter's own list is cleared and refilled in place, because
						// getItems returns the same list the adapter reads from.
						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().clear();
						mAdapter.getItems().addAll(reports);
						mAdapter.notifyDataSetChanged();
					} else {
						JSONArray jsonArray = response.getJSONArray("rows");
						mStart += jsonArray.length();
						if (mStart >= total)
							mXListView.setPullLoadEnable(false);
						List<HealthReport> reports = new ArrayList<HealthReport>();
						for(int i=0;i<jsonArray.length();i++){
							JSONObject obj = (JSONObject) jsonArray.get(i);
							HealthReport report = new HealthReport();
							report.setReportId(obj.getString("reportId"));
							report.setReportName(obj.getString("reportName"));
							report.setCreateTime(obj.getString("createTime"));
							report.setReportCategory(obj.getInt("reportCategory"));
							reports.add(report);
						}
						logger.debug("==="+reports.size());
						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().addAll(reports);
						mAdapter.notifyDataSetChanged();
					}
					
				} else {
					// A total of zero on a refresh empties the list. A total of zero on a
					// load-more leaves it unchanged.
					if(isRefresh){
						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().clear();
						mAdapter.notifyDataSetChanged();
					}
				}
				
			} catch (Exception e) {
				// Any failure while reading the response is only printed. The finally block still
				// stops the load-more indicator.
				e.printStackTrace();
			} finally {
				mXListView.stopLoadMore();
			}
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Timeouts get the check-network message, while server errors and all other errors
			// share the request-failed message. The list and the paging offset are left untouched.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(getActivity(), R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			} else {
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			}

		}

	}

	/**
	 * Holds the reports shown below the header. The response listener changes them only through
	 * getItems.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<HealthReport> mItems;

		private LayoutInflater mLayoutInflater;

		public MyAdapter(Context context) {
			this(context, new ArrayList<HealthReport>());
		}

		public MyAdapter(Context context, List<HealthReport> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		/**
		 * Recreates the list if it is null, so callers can always clear it or add to it.
		 */
		public List<HealthReport> getItems() {
			if(mItems==null){
				mItems = new ArrayList<HealthReport>();
			}
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public HealthReport getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A newly inflated row caches its view lookups in a ViewHolder under R.id.holder and
			// gets one click listener. Recycled rows reuse both.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_health_report, parent, false);
				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView
						.findViewById(R.id.report_name_tv);
				holder.createTimeTV = (TextView) convertView
						.findViewById(R.id.create_time_tv);
				holder.categoryTV = (TextView) convertView
						.findViewById(R.id.category_tv);
				convertView.setTag(R.id.holder, holder);
				// The listener reads the report from the R.id.data tag at click time instead of
				// capturing it, so a recycled row opens whichever report it currently shows.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HealthReport reportVO = (HealthReport) v
								.getTag(R.id.data);
						Intent intent = new Intent();
						intent.putExtra(REPORT_VO, reportVO);
						int category = reportVO.getReportCategory();
						// Categories 0 and 1 open the same detail screen. Any other value has no
						// screen, so the tap does nothing.
						switch(category){
						case 0:
							intent.setClass(v.getContext(),
									HealthReportDetailFromCusActivity.class);
							break;
						case 1:
							intent.setClass(v.getContext(),
									HealthReportDetailFromCusActivity.class);
							break;
						case 2:
							intent.setClass(v.getContext(),
									HealthUploadReportDetailFromCusActivity.class);
							break;
						default:
							return;
						}
						getRootFragment().startActivityForResult(intent, REQUEST_CODE_REFRESH);
					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}
			HealthReport report = mItems.get(position);
			holder.nameTV.setText(report.getReportName());
			holder.createTimeTV.setText(report.getCreateTime());
			// The category labels are the same three strings used as the add dialog's items, in
			// the same order.
			switch(report.getReportCategory()){
			case 0:
				holder.categoryTV.setText(R.string.health_customer_add);
				break;
			case 1:
				holder.categoryTV.setText(R.string.health_hospital_his);
				break;
			case 2:
				holder.categoryTV.setText(R.string.health_take_photo);
				break;
			}
			// The tag is reset on every bind, including recycled views, and the click listener
			// relies on this.
			convertView.setTag(R.id.data, report);
			return convertView;
		}

		private class ViewHolder {
			private TextView nameTV;
			private TextView createTimeTV;
			private TextView categoryTV;
		}
	}

	/**
	 * Page start and end are reported to the analytics agent while the fragment is visible.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HealthReportPageFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthReportPageFragment");
	}
	
}
