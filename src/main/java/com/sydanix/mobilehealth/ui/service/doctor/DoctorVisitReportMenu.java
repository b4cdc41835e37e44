/*
 * Shows one follow-up visit plan passed in through Intent extras and lets the member accept or
 * decline it. onCreate binds the extras to the views, maps the plan type code to a label and uses
 * the status code to hide, disable or relabel the confirm and decline buttons. Accepting goes
 * through a confirmation dialog and then posts the planId to the accept endpoint;
 * VisitResponseListener handles the reply and, on success, returns to DoctorVisitTabActivity.
 * Declining hands the same planId to DoctorVisitRejectReason. Page start and end are reported to
 * Umeng analytics in onResume and onPause.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DoctorVisitReportMenu extends BaseActivity {
	private List<Map<String, Object>> mData;
	private TextView mPlanTitle, mPlanType;
	private TextView mDoctorname, mDatetimeday, mVisitAdreess,mDoctorAdvice,mRealName;
	private ImageView mDoctorImg;
	private TextView mConfirm,mCancel;
	private UserInfo mInfo;
	/**
	 * Set from the "planId" extra in onCreate. It is the only value sent in the accept request and
	 * the only extra forwarded to the decline screen.
	 */
	private String planId;
	/**
	 * Read from the "position" extra, which the list screen sets to the tapped row's adapter
	 * index; Bundle.getInt gives 0 when the extra is absent.
	 */
	private int mPosition = 0;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_report_menu);
		setTitle("随访记录");
		mConfirm = (TextView) findViewById(R.id.ok);
		mCancel = (TextView) findViewById(R.id.cancel);
		mPlanTitle=(TextView) findViewById(R.id.visit_title_tv);
		mPlanType=(TextView) findViewById(R.id.visit_way_tv);
		mDoctorname= (TextView) findViewById(R.id.visit_doctor_name_tv);
		mDatetimeday = (TextView) findViewById(R.id.visit_time_tv);
		mVisitAdreess = (TextView) findViewById(R.id.visit_address_tv);
		mDoctorImg=(ImageView)findViewById(R.id.doctor_iv);
		mDoctorAdvice=(TextView) findViewById(R.id.visit_message_tv);
		mRealName=(TextView) findViewById(R.id.visit_member_tv);

		// 获取list面传过来的数据
		Intent intent = getIntent();
		// Every string below is read by key from this Bundle, and getString yields null for any
		// key the caller did not put.
		Bundle data = intent.getExtras();

		String place = data.getString("place");
		String doctorname = data.getString("doctorname");
		String doctorAdvice = data.getString("doctorAdvice");
		String datetimeday = data.getString("datetimeday");
		String title = data.getString("planTitle");
		String type = data.getString("planType");
		String status = data.getString("status");
		String doctorimg = data.getString("doctorImg");
		String realName = data.getString("visitorName");
		planId = data.getString("planId");
		mPosition = data.getInt("position");
		// 赋值
		mPlanTitle.setText(title);
		// The plan type arrives as a string code "1" to "4" and becomes a fixed label (home,
		// phone, SMS or clinic follow-up). Any other code leaves the view's layout text in place.
		if (type.equals("1")) {
			mPlanType.setText("上门随访");
		}
		if (type.equals("2")) {
			mPlanType.setText("电话随访");
		}
		if (type.equals("3")) {
			mPlanType.setText("短信随访");
		}
		if (type.equals("4")) {
			mPlanType.setText("门诊随访");
		}
		mDoctorname.setText(doctorname);
		mDatetimeday.setText(datetimeday);
		mDoctorAdvice.setText(doctorAdvice);
		mVisitAdreess.setText(place);
		mRealName.setText(realName);
		// Universal Image Loader loads the doctor photo asynchronously, caches it on disk and
		// draws it circular through CircleDisplayer. It shows ic_hos_introdutio instead when the
		// URL is empty or loading fails.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_hos_introdutio)
				.showImageOnFail(R.mipmap.ic_hos_introdutio).cacheOnDisc()
				.displayer(new CircleDisplayer()).build();
		mImageLoader.displayImage(doctorimg, mDoctorImg, mDisplayImageOptions);
		// Status "0" keeps both buttons as laid out and clickable. "1" hides both buttons, "2"
		// greys and disables both, and "3" and "4" also relabel the confirm button. Unknown codes
		// leave the buttons untouched.
		if (!status.equals("0")) {
		
			if (status.equals("1")) {
				mConfirm.setTextColor(Color.rgb(105, 105, 105));
				mConfirm.setEnabled(false);
				mConfirm.setVisibility(View.GONE);
				mCancel.setVisibility(View.GONE);
			}else if (status.equals("2")) {
				mConfirm.setTextColor(Color.rgb(105, 105, 105));
				mConfirm.setEnabled(false);
				mCancel.setEnabled(false);
				mConfirm.setBackgroundResource(R.mipmap.background_color_gray); 
				mCancel.setBackgroundResource(R.mipmap.background_color_gray); 
			} else if (status.equals("3")) {
				mConfirm.setText("已完成");
				mConfirm.setEnabled(false);
				mCancel.setEnabled(false);
				mConfirm.setBackgroundResource(R.mipmap.background_color_gray); 
				mCancel.setBackgroundResource(R.mipmap.background_color_gray); 
			} else if (status.equals("4")) {
				mConfirm.setText("已过期");
				mConfirm.setEnabled(false);
				mCancel.setEnabled(false);
				mConfirm.setBackgroundResource(R.mipmap.background_color_gray); 
				mCancel.setBackgroundResource(R.mipmap.background_color_gray); 
			}
		}

		// 确定按钮
		mConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request is sent only from the dialog's positive button. The negative button
				// has no listener, so it just dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DoctorVisitReportMenu.this);
				builder.setTitle("是否确认？");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 设置不可点击; the reply enables it again unless the visit is
								// accepted.
								mConfirm.setEnabled(false);
								// The accept call carries a single parameter, planId, posted as
								// JSON and queued through Netroid.addRequest.
								Map<String, Object> param = new HashMap<String, Object>();
								param.put("planId", planId);
								JsonObjectPostRequest jsonRequest = new JsonObjectPostRequest(
										AppConfig.NetWork.URI_FOLLOW_APPLY_SUCCESE,
										param,
										new VisitResponseListener());
								Netroid.addRequest(jsonRequest);
							}
						});
				builder.setNegativeButton("取消", null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		// 取消按钮
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining is handled on a separate screen. Only planId is forwarded, so that
				// screen identifies the plan by it alone.
				Intent intent = new Intent(v.getContext(),
						DoctorVisitRejectReason.class);
				Bundle bundle = new Bundle();
				bundle.putString("planId", planId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	/**
	 * On a successful accept, marks the visit accepted and returns to the tab screen; otherwise
	 * the confirm button can be tapped again.
	 */
	private class VisitResponseListener extends
			BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onError(NetroidError error) {
			// Re-enabling undoes the disable done before the request, so the member can retry
			// after a network failure.
			mConfirm.setEnabled(true);
			ToastUtil.toast(DoctorVisitReportMenu.this, R.string.warn_request_fail);
		}

		@Override
		public void onSuccess(JSONObject result) {
			// optBoolean yields false when "success" is missing or not a boolean, so such replies
			// take the failure path. That path shows the server's "msg" text, which optString
			// makes empty if absent.
			if (!result.optBoolean("success")) {
				mConfirm.setEnabled(true);
				ToastUtil.toast(DoctorVisitReportMenu.this, result.optString("msg"));
				return;
			}
			mConfirm.setText("已接受");
			mConfirm.setBackgroundColor(getResources()
					.getColor(android.R.color.darker_gray));
			Toast.makeText(getApplicationContext(),
					"预约成功，随访当日请与签约医师保持联系", Toast.LENGTH_SHORT)
					.show();
			// If a DoctorVisitTabActivity is already in the task, CLEAR_TOP brings it forward and
			// finishes the activities above it, this screen included.
			Intent intent = new Intent(DoctorVisitReportMenu.this,DoctorVisitTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * On any successful reply it opens DoctorVisitReport with CLEAR_TOP, without inspecting the
	 * response body.
	 */
	private class VisitCancelListener extends
			BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onSuccess(JSONObject result) {
			// 返回随访记录
			Intent intent = new Intent(DoctorVisitReportMenu.this, DoctorVisitReport.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPageStart here and onPageEnd in onPause must stay paired under the same page name so
		// Umeng can time the page view.
		MobclickAgent.onPageStart("DoctorVisitReportMenu"); // 统计页面
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DoctorVisitReportMenu");
	}

}
