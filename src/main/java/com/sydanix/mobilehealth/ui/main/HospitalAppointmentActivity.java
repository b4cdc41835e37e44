/*
 * Shows the current user's appointments at one medical organization and lets the user cancel a
 * booked one. onCreate calls initView, which reads the MedicalOrg from the intent extra, wires the
 * list, its loading view and the add button, then calls onRefresh to POST the user's access key
 * and the org id. JsonResponseListener turns the returned "data" array into AppointmentMessage
 * objects appended to appointmentMessages and binds them through MyAdapter. A row's cancel link
 * opens showNormalDialog, whose confirmed POST is answered by CancelResponseListener, which closes
 * the activity on success.
 */
package com.sydanix.mobilehealth.ui.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.AppointmentMessage;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalAppointmentActivity extends BaseActivity {

	/**
	 * Intent extra key for the Serializable MedicalOrg. initView dereferences the org with no null
	 * check, so callers must supply it; it is also passed on under the same key when launching
	 * DoctorAppointmentActivity.
	 */
	public static final String PARAM_MEDICAL_ORG = "org";

	private static final Log logger = LogFactory.getLog(HospitalAppointmentActivity.class);
	private ListView mRelativeLv;
	private ImageButton mImageButton;

	/**
	 * Backing list shared with the MyAdapter created in onSuccess; the adapter stores this same
	 * reference, and parsed appointments are appended to it.
	 */
	private List<AppointmentMessage> appointmentMessages = new ArrayList<>();
	private UserInfo mUserInfo;
	private LoadingDialog mLoadingDialog;

	private String mOrgId = "f98049680a414acdba091169df384a98";

	private MedicalOrg mMedicalOrg;
	private DisplayImageOptions mDisplayImageOptions;

	private LoadingView mLoadingView;

	/**
	 * Points at the most recently created instance, assigned in onCreate.
	 */
	public static HospitalAppointmentActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_list);
		instance = this;
		initView();
	}

	// 初始化控件
	private void initView() {
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);
		// Images with an empty or failing URI fall back to the default doctor icon, are cached on
		// disk and are drawn round by CircleDisplayer.
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_default_doctor).showImageOnFail(R.mipmap.ic_default_doctor).cacheOnDisk(true).displayer(new CircleDisplayer()).build();
		mRelativeLv = (ListView) findViewById(R.id.listview);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);

		// ListView shows mLoadingView whenever it has no adapter or an empty one, so the same view
		// covers loading, empty and failed states until data is bound.
		mRelativeLv.setEmptyView(mLoadingView);

		mImageButton = (ImageButton) findViewById(R.id.add_btn);

		// Tapping the load-failure state sends the list request again.
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

			@Override
			public void onClick() {
				onRefresh();
			}
		});
		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the org whose code equals this literal opens the booking screen; every
				// other org gets a toast saying the hospital does not yet offer appointment
				// booking. getCode() must be non-null here.
				if (mMedicalOrg.getCode().equals("yxxyy")) { // 有些医院不能挂号
					Intent intent = new Intent(getApplicationContext(), DoctorAppointmentActivity.class);
					intent.putExtra(PARAM_MEDICAL_ORG, mMedicalOrg);
					startActivity(intent);
				} else {
					ToastUtil.toast(HospitalAppointmentActivity.this, "该医院尚未提供预约挂号服务");
				}
			}
		});
		// mUserInfo must be set before onRefresh, which reads its access key.
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);
		onRefresh();
	}
	/**
	 * Sends the list request asynchronously; the cookie true marks it as a refresh, which is what
	 * makes JsonResponseListener.onSuccess parse the body instead of only logging it.
	 */
	private void onRefresh() {
		logger.debug("onRefresh...");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		params.put("hospitalId", mMedicalOrg.getOrgId());
		Request<JSONObject> getNews10 = new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_MY_APPOINTMENT_NUMBER, params, new JsonResponseListener(true));
		Netroid.addRequest(getNews10);
	}

	/**
	 * 正常情况下的对话框
	 */
	private void showNormalDialog(final AppointmentMessage messageItem) {
		final AlertDialog.Builder normalDialog =
				new AlertDialog.Builder(HospitalAppointmentActivity.this);
		normalDialog.setIcon(R.drawable.btn_ic_star);
		normalDialog.setTitle("提示");
		normalDialog.setMessage("是否确定要取消预约?");
		normalDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The cancel request echoes fields from the parsed row under different
						// names: datetime goes as appointStartTime, departmentId as deptCode,
						// numberId as sourceCode and doctorId as doctorCode, so the item must come
						// from the list response.
						Map<String, Object> params = new HashMap<>();
						params.put("accessKey", mUserInfo.getAccessKey());
						params.put("opId", messageItem.getOpId());
						params.put("appointId", messageItem.getAppointId());
						params.put("appointStartTime", messageItem.getDatetime());
						params.put("deptCode", messageItem.getDepartmentId());
						params.put("sourceCode", messageItem.getNumberId());
						params.put("doctorCode", messageItem.getDoctorId());
						Request<JSONObject> getNews10 = new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_APPOINTMENT_CANCEL, params, new CancelResponseListener());
						Netroid.addRequest(getNews10);
					}
				});
		normalDialog.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// 显示
		normalDialog.show();
	}

	/**
	 * Binds each AppointmentMessage to a row inflated from activity_doctor_appointment_list,
	 * reusing recycled rows through a ViewHolder.
	 */
	public class MyAdapter extends BaseAdapter {

		public final class ViewHolder {
			public TextView name;
			public TextView time;
			public TextView datetime;
			public TextView sqNo;
			public TextView status;
			public TextView cancel;
		}

		private LayoutInflater mInflater;

		public List<AppointmentMessage> items;

		/**
		 * Creates an empty list on first call if items is null; getCount and getItem read the
		 * field directly, so they rely on the constructor receiving a non-null list.
		 */
		public List<AppointmentMessage> getItems() {
			if (items == null) {
				items = new ArrayList<AppointmentMessage>();
			}
			return items;
		}

		public MyAdapter(Context context, List<AppointmentMessage> messageItems) {
			mInflater = LayoutInflater.from(context);
			items = messageItems;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public AppointmentMessage getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids are not stable when the data changes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_doctor_appointment_list, null);
				holder.name = (TextView) convertView.findViewById(R.id.doctor_tv);
				holder.time = (TextView) convertView.findViewById(R.id.date_title_tv);
				holder.datetime = (TextView) convertView.findViewById(R.id.datetime_tv);
				holder.sqNo = (TextView) convertView.findViewById(R.id.sqNo_tv);
				holder.status = (TextView) convertView.findViewById(R.id.status_tv);
				holder.cancel = (TextView) convertView.findViewById(R.id.cancel_tv);
				// The holder is kept under the R.id.holder key because the plain tag is
				// overwritten with the row's AppointmentMessage at the end of getView.
				convertView.setTag(R.id.holder, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}
			final AppointmentMessage messageItem = items.get(position);

			holder.name.setText("预约医生:" + messageItem.getDoctorName());
			holder.time.setText(messageItem.getDate() + "的预约挂号");
			holder.datetime.setText("预约时间:" + messageItem.getDatetime());
			holder.sqNo.setText("序号:" + messageItem.getOrderNo());

			// Status "0" shows booked and makes the cancel link visible; "1" completed and "2"
			// cancelled hide it. For any other value neither view is updated, so a recycled row
			// keeps what it last displayed.
			if (messageItem.getStatus().equals("0")) {
				holder.status.setText("已预约");
				holder.cancel.setVisibility(View.VISIBLE);
			} else if (messageItem.getStatus().equals("1")) {
				holder.status.setText("已完成");
				holder.cancel.setVisibility(View.INVISIBLE);
			} else if (messageItem.getStatus().equals("2")) {
				holder.status.setText("已取消");
				holder.cancel.setVisibility(View.INVISIBLE);
			}

			// A new listener is set on every bind so the click captures this position's item
			// rather than the one a recycled row first showed.
			holder.cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showNormalDialog(messageItem);
				}
			});
			convertView.setTag(messageItem);
			return convertView;
		}
	}

	/**
	 * Handles the list response; the cookie given to the constructor is read back through
	 * getCookie to decide whether to parse.
	 */
	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onFinish() {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			// A null cookie counts as not a refresh, in which case the response is only logged.
			boolean isRefresh = false;
			if (getCookie() != null) {
				isRefresh = (boolean) getCookie();
			}
			if (isRefresh) {//是刷新中
				try {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					// count, taken once from the array, later chooses between the empty state and
					// binding the adapter.
					int count = jsonArray.length();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject result = (JSONObject) jsonArray.get(i);
						AppointmentMessage appointmentMessage = new AppointmentMessage();
						// Each getString throws JSONException when a key is missing, which ends
						// the loop and sets loading state 2; items added before the bad entry stay
						// in appointmentMessages.
						appointmentMessage.setAppointId(result.getString("appointId"));
						appointmentMessage.setCustomerId(result.getString("customerId"));
						appointmentMessage.setDate(result.getString("date"));
						appointmentMessage.setDatetime(result.getString("datetime"));
						appointmentMessage.setDepartmentId(result.getString("departmentId"));
						appointmentMessage.setDoctorId(result.getString("doctorId"));
						appointmentMessage.setDoctorName(result.getString("doctorName"));
						appointmentMessage.setFee(result.getString("fee"));
						appointmentMessage.setType(result.getString("type"));
						appointmentMessage.setStatus(result.getString("status"));
						appointmentMessage.setPatientPhone(result.getString("patientPhone"));
						appointmentMessage.setPatientName(result.getString("patientName"));
						appointmentMessage.setPatientId(result.getString("patientId"));
						appointmentMessage.setOrderNo(result.getString("orderNo"));
						appointmentMessage.setOpId(result.getString("opId"));
						appointmentMessage.setNumberId(result.getString("numberId"));
						appointmentMessage.setIsPay(result.getString("isPay"));
						appointmentMessage.setHouspitalId(result.getString("hospitalId"));
						appointmentMessage.setHospitalName(result.getString("hospitalName"));
						appointmentMessages.add(appointmentMessage);
					}

					// An empty "data" array sets loading state 1; otherwise a new adapter over the
					// shared list is attached and the loading view is hidden.
					if (count == 0) {
						mLoadingView.setLoadingState(1);
					} else {
						MyAdapter adapter = new MyAdapter(HospitalAppointmentActivity.this, appointmentMessages);
						mRelativeLv.setAdapter(adapter);
						// Keeps focus on whole rows rather than on their child views.
						mRelativeLv.setItemsCanFocus(false);
						mLoadingView.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mLoadingView.setLoadingState(2);
				}
			}
			logger.debug("response==" + jsonObject.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// A timeout asks the user to check the network; server and any other errors show the
			// generic request-failed message. Each case then sets loading state 2, the same state
			// used after a parse failure.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HospitalAppointmentActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HospitalAppointmentActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HospitalAppointmentActivity.this, R.string.warn_request_fail);
			}
			mLoadingView.setLoadingState(2);
		}
	}

	/**
	 * Handles the cancel response: any success body, whatever it contains, toasts that the
	 * appointment was cancelled and finishes the activity, so the list is never refreshed in
	 * place.
	 */
	private class CancelResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onSuccess(JSONObject jsonObject) {
			ToastUtil.toast(HospitalAppointmentActivity.this, "成功取消了预约");
			HospitalAppointmentActivity.this.finish();
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HospitalAppointmentActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HospitalAppointmentActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HospitalAppointmentActivity.this, R.string.warn_request_fail);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onPageStart here pairs with onPageEnd in onPause under the same page name to time the
		// visit for analytics.
		MobclickAgent.onPageStart("HospitalAppointmentActivity"); //统计页面
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HospitalAppointmentActivity");
	}
}
