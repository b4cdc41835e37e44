/*
 * Shows a paged, pull-to-refresh list of medical records for the logged-in user or for a relative,
 * with a header row for adding a record. onRefresh and onLoadMore post the same list request with
 * start, limit and refCusId, and each passes a Boolean to its listener: true for a refresh, false
 * for a load-more. onSuccess reads that flag to either replace or append the adapter's items, and
 * mStart tracks how many rows are loaded so the next page starts there. Screens opened from the
 * header or from a row are started through the outermost parent fragment with
 * REQUEST_CODE_REFRESH, and a RESULT_OK result delivered to onActivityResult reloads the first
 * page.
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
import com.sydanix.mobilehealth.data.HealthMedicalRecord;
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

/**
 * 病历列表页
 */
public class HealthRecordPageFragment extends Fragment implements XListView.IXListViewListener {
	private static final Log logger = LogFactory.getLog(HealthReportPageFragment.class);

	/**
	 * Tags activities started from this list; a RESULT_OK result carrying this code triggers a
	 * reload in onActivityResult.
	 */
	public static final int REQUEST_CODE_REFRESH = 1; // request code

	/**
	 * Intent extra key under which a clicked row's HealthMedicalRecord is handed to the detail
	 * screen.
	 */
	public static final String RECORD_VO = "recordVO";

	/**
	 * A refresh always restarts at offset 0, and each request asks for up to DEFAULT_LIMIT rows;
	 * DEFAULT_LIMIT also decides whether load-more is enabled after a refresh.
	 */
	protected static final int DEFAULT_START = 0;
	protected static final int DEFAULT_LIMIT = 20;
	protected static final String PARAM_START = "start";
	protected static final String PARAM_LIMIT = "limit";

	private XListView mXListView;
	private MyAdapter mAdapter;
	private LayoutInflater mLayoutInflater;

	private UserInfo mUserInfo;
	/**
	 * Read from the fragment arguments; when empty, requests use the logged-in user's customer id
	 * instead, and it is passed on to the upload screen.
	 */
	private String relativeId;

	// data
	protected int mLimit = DEFAULT_LIMIT;
	/**
	 * Offset of the next page: reset to 0 at each refresh, set to the number of rows a refresh
	 * returned, and advanced by each load-more page.
	 */
	protected int mStart = DEFAULT_START;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_health_page, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);

		// Loads the first page as soon as the view exists; initView must run first because the
		// request reads relativeId and mUserInfo.
		onRefresh();
	}

	private void initView(View v) {
		// Requires the fragment to be created with an arguments bundle; a missing key gives null,
		// which the requests treat the same as empty.
		relativeId = getArguments().getString("relativeId");
		mUserInfo = UserInfo.getUserInfo(getActivity());
		mLayoutInflater = LayoutInflater.from(getActivity());
		mXListView = (XListView) v.findViewById(android.R.id.list);

		// The add row is a list header rather than an adapter item, so clearing the adapter's
		// items never removes it.
		View addView = mLayoutInflater.inflate(R.layout.item_add_report, null);
		LinearLayout addLL = (LinearLayout) addView.findViewById(R.id.add_report_ll);
		addLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).setItems(new String[] { getString(R.string.health_hospital_his), getString(R.string.health_take_photo) }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choice 0 only shows a toast; choice 1 opens the upload screen for the
						// same relative.
						if (which == 0) {
							ToastUtil.toast(getActivity(), "敬请期待");
						} else {
							Intent intent = new Intent(getActivity(), HealthUploadMedicalRecordActivity.class);
							intent.putExtra("relativeId", relativeId);
							// Started through the outermost parent fragment rather than this one;
							// REQUEST_CODE_REFRESH marks the result that should reload this list.
							getRootFragment().startActivityForResult(intent, REQUEST_CODE_REFRESH);
						}

						dialog.dismiss();
					}
				}).show();
			}
		});
		mXListView.addHeaderView(addView);
		
		mAdapter = new MyAdapter(getActivity());
		mXListView.setXListViewListener(this);
		// Load-more stays off until a refresh reports more rows than fit in one page.
		mXListView.setPullLoadEnable(false);
		mXListView.setPullRefreshEnable(true);
		mXListView.setAdapter(mAdapter);
	}

	@Override
	public void onRefresh() {
		logger.debug("onRefresh...");

		// Values are sent as strings; on every refresh the request is start=0, limit=20 with the
		// current mLimit.
		Map<String, Object> params = new HashMap<String, Object>();
		mStart = DEFAULT_START;
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		params.put("refCusId", TextUtils.isEmpty(relativeId) ? mUserInfo.getCustomerId() : relativeId);

		// The flag true makes onSuccess replace the whole list.
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HEALTH_MEDICAL_RECORD_LIST, params, new JsonResponseListener(true)));
	}

	@Override
	public void onLoadMore() {
		logger.debug("onLoadMore...");

		Map<String, Object> params = new HashMap<String, Object>();
		// Continues from mStart as the last response left it, for example 20 after a first page of
		// 20 rows; nothing resets it here.
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		params.put("refCusId", TextUtils.isEmpty(relativeId) ? mUserInfo.getCustomerId() : relativeId);

		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HEALTH_MEDICAL_RECORD_LIST, params, new JsonResponseListener(false)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("=====" + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK result with this request code reloads; a cancelled return leaves the
		// list as it is.
		if (requestCode == REQUEST_CODE_REFRESH && resultCode == Activity.RESULT_OK) {
			onRefresh();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 获取根Fragment, 查看Fragment#onActivityResult
	 */
	private Fragment getRootFragment() {
		// Precondition: this fragment sits inside at least one parent fragment, since the first
		// getParentFragment() result is used without a null check.
		Fragment fragment = getParentFragment();
		while (fragment.getParentFragment() != null) {
			fragment = fragment.getParentFragment();
		}

		return fragment;
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {
		public JsonResponseListener(Object object) {
			super(object);
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onFinish() {
			// Resets the list's pull indicators once the request ends.
			mXListView.stopAll();
		}

		@Override
		public void onSuccess(JSONObject response) {
			boolean isRefresh = false;
			// With no cookie the response is handled as a load-more and appended.
			if (getCookie() != null) {
				isRefresh = (Boolean) getCookie();
			}

			try {
				int total = response.getInt("total");
				if (total > 0) {
					if (isRefresh) {
						// Compares with DEFAULT_LIMIT, not mLimit. For example, total 15 fits in
						// one page, so load-more is turned off; total 45 turns it on.
						if (total <= DEFAULT_LIMIT) {
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}

						JSONArray jsonArray = response.getJSONArray("rows");
						// The next load-more starts right after the rows actually returned.
						mStart = jsonArray.length(); // 该页返回几条数据

						List<HealthMedicalRecord> records = new ArrayList<HealthMedicalRecord>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							HealthMedicalRecord record = new HealthMedicalRecord();
							record.setRecordId(obj.getString("recordId"));
							record.setName(obj.getString("name"));
							record.setCreateTime(obj.getString("createTime"));
							record.setCategory(obj.getInt("category"));
							records.add(record);
						}

						mAdapter.notifyDataSetInvalidated(); // 清除数据
						// The adapter's existing list object is cleared and refilled in place
						// rather than replaced.
						mAdapter.getItems().clear();
						mAdapter.getItems().addAll(records);
						mAdapter.notifyDataSetChanged();// 同步数据
					} else {
						JSONArray jsonArray = response.getJSONArray("rows");
						// Example with total 45: a refresh leaves mStart at 20, a load-more of 20
						// rows gives 40 < 45 so load-more stays on, and a final 5 rows gives 45 >=
						// 45, which turns it off.
						mStart += jsonArray.length(); // 该页返回几条数据

						if (mStart >= total) {
							mXListView.setPullLoadEnable(false);
						}

						List<HealthMedicalRecord> records = new ArrayList<HealthMedicalRecord>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							HealthMedicalRecord record = new HealthMedicalRecord();
							record.setRecordId(obj.getString("recordId"));
							record.setName(obj.getString("name"));
							record.setCreateTime(obj.getString("createTime"));
							record.setCategory(obj.getInt("category"));
							records.add(record);
						}
						logger.debug("===" + records.size());

						mAdapter.notifyDataSetInvalidated(); // 清除数据
						mAdapter.getItems().addAll(records);
						mAdapter.notifyDataSetChanged();// 同步数据
					}
				} else {
					// 清空列表
					if (isRefresh) {
						// When total is 0 or less, a refresh empties the list and a load-more
						// leaves it unchanged.
						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().clear();
						mAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				// A missing key or wrong type is only printed. Rows are added to the adapter after
				// the loop, so the list stays unchanged, though mStart and the load-more flag may
				// already have been updated.
				e.printStackTrace();
			} finally {
				// Runs whether parsing succeeded or failed.
				mXListView.stopLoadMore();
			}

			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Timeouts get a check-network message; server errors and every other error share the
			// generic failure message.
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
	 * Backs the list; the response listener changes its items in place through getItems() and then
	 * notifies.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private List<HealthMedicalRecord> mItems;

		public MyAdapter(Context context) {
			this(context, new ArrayList<HealthMedicalRecord>());
		}

		public MyAdapter(Context context, List<HealthMedicalRecord> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		/**
		 * Returns the live backing list, creating an empty one if it is null; callers must call
		 * notifyDataSetChanged after changing it.
		 */
		public List<HealthMedicalRecord> getItems() {
			if (mItems == null) {
				mItems = new ArrayList<HealthMedicalRecord>();
			}

			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public HealthMedicalRecord getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Only a newly inflated row gets a holder and a click listener. Recycled rows keep
			// both, so the listener reads the record from the view's R.id.data tag instead of
			// capturing a position.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_health_report, parent, false);
				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView.findViewById(R.id.report_name_tv);
				holder.createTimeTV = (TextView) convertView.findViewById(R.id.create_time_tv);
				holder.categoryTV = (TextView) convertView.findViewById(R.id.category_tv);

				convertView.setTag(R.id.holder, holder);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getView re-tags the view on every bind, so this is the record currently
						// shown in the row.
						HealthMedicalRecord recordVO = (HealthMedicalRecord) v.getTag(R.id.data);
						Intent intent = new Intent();
						intent.putExtra(RECORD_VO, recordVO);

						int category = recordVO.getCategory();
						// Only category 1 has a detail screen; rows of other categories (HIS) open
						// nothing.
						switch (category) {
						case 1:
							// 拍照上传
							intent.setClass(v.getContext(), HealthUploadMedicalRecordDetailActivity.class);
							break;
						default:
							return;
						}

						// 查看Fragment#onActivityResult
						getRootFragment().startActivityForResult(intent, REQUEST_CODE_REFRESH);
					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}

			// Positions here are adapter positions; the header row is not part of mItems.
			HealthMedicalRecord item = mItems.get(position);

			holder.nameTV.setText(item.getName());
			holder.createTimeTV.setText(item.getCreateTime());
			// Category 0 shows the HIS label and 1 the photo label; for other values the TextView
			// keeps whatever text it already had.
			switch (item.getCategory()) {
			case 0:
				holder.categoryTV.setText(R.string.health_hospital_his);
				break;
			case 1:
				holder.categoryTV.setText(R.string.health_take_photo);
				break;
			default:
				break;
			}

			// Tagged on every bind, including recycled views, so the click listener sees this
			// row's record.
			convertView.setTag(R.id.data, item);
			return convertView;
		}

		private class ViewHolder {
			private TextView nameTV;
			private TextView createTimeTV;
			private TextView categoryTV;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page name, paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("HealthRecordPageFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthRecordPageFragment");
	}
}
