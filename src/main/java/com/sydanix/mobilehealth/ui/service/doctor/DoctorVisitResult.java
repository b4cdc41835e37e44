/*
 * Lists the member's follow-up visit plans and opens the detail screen for a tapped one. onCreate
 * sets a LoadingView as the ListView's empty view, and initView posts the user's accessKey and
 * orgAccount to the follow-up list endpoint. VisitResponseListener parses the "rows" array into
 * VisitInfo objects and keeps only statuses 2, 3 and 4. ListViewLoader turns these into key/value
 * maps held in mData for MyAdapter. Tapping a row copies its map into Intent extras for
 * DoctorVisitReportMenu, so the keys written in getData must match the ones read there. Request
 * failures and empty results appear in the LoadingView instead of as list rows.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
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
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.VisitInfo;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorVisitResult extends ActionBarActivity {
	/**
	 * Result codes passed to LoadFinishNotify after a load; only STATE_OK leaves the LoadingView
	 * as it is.
	 */
	public static final int STATE_ERROR_NETWORK = 0;
	public static final int STATE_OK = 1;
	public static final int STATE_EMPTY = 2;
	public static final int STATE_ERROR_SERVER = 3;
	/**
	 * Replaced on each successful load by ListViewLoader. MyAdapter reads this field directly, so
	 * it must be set before the adapter is attached.
	 */
	private List<Map<String, Object>> mData;
	private ListView mListview;
	private LoadingView mLoadingView;
	private LoadingDialog mLoadingDialog;
	private String[] imgList = new String[100];
	private VisitInfo mVisitInfo;
	private UserInfo mInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_report);
		mListview = (ListView) findViewById(R.id.listview);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		initView();
	}

	private void initView() {
		// UserInfo supplies the accessKey and org values that loadDepartment sends, so it is read
		// before the request starts.
		mInfo = UserInfo.getUserInfo(this);
		// 设置导航
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setDisplayShowHomeEnabled(false);
		// As the empty view, the LoadingView stays visible while the adapter has no rows. That
		// covers the loading phase as well as an empty or failed result.
		mListview.setEmptyView(mLoadingView);
		loadDepartment();
	}

	private class VisitInfoItem {
		private int mStatus;
		private String mDoctorName;
		private String mDoctorPhone;
		private String mDoctorAdvice;
		private String mTitle;
		private String mDatetime;
		private Integer mPhoto;
		private long mId;
		private VisitInfo mVisitInfo;
	}

	/**
	 * Posts the credentials to URI_FOLLOW_APPLY. The reply goes to VisitResponseListener, whose
	 * onPreExecute puts the LoadingView into state 0 before the response arrives.
	 */
	public void loadDepartment() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("accessKey", mInfo.getAccessKey());
		param.put("orgAccount", mInfo.getOrg());
		JsonObjectPostRequest jsonRequest = new JsonObjectPostRequest(
				AppConfig.NetWork.URI_FOLLOW_APPLY,param,
				new VisitResponseListener());
		Netroid.addRequest(jsonRequest);

	}

	/**
	 * Each call creates a new adapter instead of notifying the old one. The new adapter reads
	 * mData, which is replaced here first.
	 */
	public void ListViewLoader(List<VisitInfo> visits) {
		mData = getData(visits);
		MyAdapter adapter = new MyAdapter(this);
		mListview.setAdapter(adapter);

	}

	/**
	 * STATE_OK needs no action because a non-empty adapter already hides the empty view.
	 * STATE_ERROR_NETWORK sets the LoadingView's numeric state 3, and STATE_ERROR_SERVER shows the
	 * request-failed text. Any other code, in practice STATE_EMPTY, shows the no-data text.
	 */
	public void LoadFinishNotify(int state) {
		if (STATE_OK == state) {

		} else {
			if (state == STATE_ERROR_NETWORK) {
				mLoadingView.setLoadingState(3);
			} else if (STATE_ERROR_SERVER == state) {
				mLoadingView.setLoadingState(R.mipmap.ic_launcher,
						R.string.warn_request_fail);
			} else {
				mLoadingView.setLoadingState(R.mipmap.ic_launcher,
						R.string.warn_no_data);
			}
		}
	}

	/**
	 * Produces one map per visit, in the same order. Status is stored as returned by getStatus and
	 * later compared as a string through String.valueOf, so 2 becomes "2". Key spellings such as
	 * "doctorphoe" are read back in MyAdapter's click handler and must match exactly.
	 */
	private List<Map<String, Object>> getData(List<VisitInfo> visits) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;

		for (VisitInfo visit : visits) {
		
			map = new HashMap<String, Object>();
			map.put("doctorname", visit.getDoctorName());
			map.put("datetimeday", visit.getDateTime());
			map.put("doctorphoe", visit.getDoctorPhone());
			map.put("status", visit.getStatus());
			map.put("place", visit.getPlace());
			map.put("orgName", visit.getOrgName());
			map.put("doctorAdvice", visit.getDoctorAdvice());
			map.put("planId", visit.getPlanId());
			map.put("planType", visit.getPlanType());//随访方式
			map.put("planTitle", visit.getPlanTitle());
			map.put("doctorImg", visit.getDoctorImg());
			list.add(map);
		}
		return list;
	}

	public final class ViewHolder {
		public TextView orgname;
		public TextView doctorname;
		public TextView datetimeday;
		public TextView status;
		public TextView doctorphoe;
		public View itemInfo;
		public TextView id;
		public int position;

	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * A single holder field is shared across getView calls. Each call reassigns it, either
		 * with a fresh holder or with the recycled view's tag.
		 */
		private ViewHolder holder = null;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Map<String, Object> getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled. A layout is inflated only when convertView is null, and its
		 * ViewHolder is stored as the view's tag so later calls skip findViewById.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.activity_doctor_report_list, parent, false);
				holder.orgname = (TextView) convertView
						.findViewById(R.id.hospital_tv);
				holder.doctorname = (TextView) convertView
						.findViewById(R.id.doctor_tv);
				holder.datetimeday = (TextView) convertView
						.findViewById(R.id.visit_time_tv);
				holder.status = (TextView) convertView
						.findViewById(R.id.status_tv);
				holder.itemInfo = convertView.findViewById(R.id.item_info_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final int posi = position;
			final Map<String, Object> data = getItem(position);
			String status = String.valueOf(data.get("status"));
			holder.orgname.setText((String) data.get("orgName"));
			holder.doctorname.setText((String) data.get("doctorname"));
			holder.datetimeday.setText((String) data.get("datetimeday"));
			// Each status code maps to a fixed label. Only codes 1, 2 and 4 also set a text
			// colour.
			if (status.equals("0")) {
				holder.status.setText("待确认");
			} else if (status.equals("1")) {
				holder.status.setText("待随访");
				holder.status.setTextColor(Color.rgb(0, 255, 0));
			} else if (status.equals("2")) {
				holder.status.setText("已取消");
				holder.status.setTextColor(Color.rgb(105, 105, 105));
			} else if (status.equals("3")) {
				holder.status.setText("待评价");
			} else if (status.equals("4")) {
				holder.status.setText("已过期");
				holder.status.setTextColor(Color.rgb(105, 105, 105));
			}
			// The row's map is also stored under the R.id.data keyed tag, separately from the
			// holder kept in the plain tag.
			convertView.setTag(R.id.data, data);
			holder.itemInfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Every value is copied with toString, so each of these keys must be present
					// and non-null in the map; getData puts all of them. "position" carries the
					// row's adapter index.
					Intent intent = new Intent(DoctorVisitResult.this, DoctorVisitReportMenu.class);
					Bundle bundle = new Bundle();
					bundle.putString("doctorImg",
							data.get("doctorImg").toString());
					bundle.putString("doctorname",
							data.get("doctorname").toString());
					bundle.putString("datetimeday",
							data.get("datetimeday").toString());
					bundle.putString("orgName",
							data.get("orgName").toString());
					bundle.putString("planId", data.get("planId").toString());
					bundle.putString("place", data.get("place").toString());
					bundle.putString("status", data.get("status").toString());
					bundle.putString("doctorphoe",
							data.get("doctorphoe").toString());
					bundle.putString("doctorAdvice",
							data.get("doctorAdvice").toString());
					bundle.putString("planTitle",
							data.get("planTitle").toString());
					bundle.putString("planType",
							data.get("planType").toString());
					bundle.putInt("position", posi);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}



	/**
	 * 获取随访信息
	 */
	private class VisitResponseListener extends BasicResponseListener<JSONObject>{

		@Override
		public void onPreExecute() {
			mLoadingView.setLoadingState(0);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// getJSONArray and each getString or getInt below throw when a field is missing.
				// One malformed row therefore sends the whole load to STATE_ERROR_SERVER through
				// the catch.
				JSONArray jsonArray = response.getJSONArray("rows");
				List<VisitInfo> visits = new ArrayList<VisitInfo>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = (JSONObject) jsonArray
							.get(i);
					VisitInfo visit = new VisitInfo();
					visit.setDoctorName(obj.getString("name"));
					visit.setDateTime(obj.getString("plan_time"));
					visit.setDoctorPhone(obj.getString("phone"));
					visit.setPlace(obj.getString("place"));
					visit.setPlanType(obj.getString("planType"));
					visit.setPlanTitle(obj.getString("planTitle"));
					visit.setDoctorId(obj.getString("doctorId"));
					visit.setDoctorAdvice(obj.getString("rejectRemark"));
					visit.setPlanId(obj.getString("opId"));
					visit.setOrgName(obj.getString("orgName"));
					visit.setDoctorImg(obj.getString("photograph_path"));
					visit.setStatus(obj.getInt("status"));
					// Only statuses 2, 3 and 4 are listed. For example, rows with statuses 0, 2
					// and 4 yield two list items, while rows with only 0 and 1 yield an empty list
					// and STATE_EMPTY.
					if (obj.getInt("status") == 2 || obj.getInt("status") == 3|| obj.getInt("status") == 4) {
						visits.add(visit);
					}
				}
				// 加载数据
				ListViewLoader(visits);
				if (visits.isEmpty()) {
					LoadFinishNotify(STATE_EMPTY);
				} else {
					LoadFinishNotify(STATE_OK);

				}
			} catch (Exception e) {
				LoadFinishNotify(STATE_ERROR_SERVER);
			}
		}

		@Override
		public void onError(NetroidError error) {
			// Timeouts get the check-network message, while ServerError and all other errors get
			// the request-failed message. This path sets LoadingView state 2 directly instead of
			// going through LoadFinishNotify.
			if(error instanceof TimeoutError){
				ToastUtil.toast(DoctorVisitResult.this, R.string.warn_check_network);
			}else if(error instanceof ServerError){
				ToastUtil.toast(DoctorVisitResult.this, R.string.warn_request_fail);
			}else{
				ToastUtil.toast(DoctorVisitResult.this, R.string.warn_request_fail);
			}
			mLoadingView.setLoadingState(2);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session timing (onResume/onPause) and page tracking (onPageStart/onPageEnd) are
		// paired across the two lifecycle methods under the same page name.
		MobclickAgent.onResume(this); // 统计时长
		MobclickAgent.onPageStart("DoctorVisitResult"); // 统计页面
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 统计时长
		MobclickAgent.onPageEnd("DoctorVisitResult");
	}

}
