/*
 * Shows one follow-up visit passed in from the list as intent extras and offers a button that goes
 * on to DoctorVisitConsultActivity. onCreate binds the views, fills them from the extras and loads
 * the doctor's image as a circle. It disables the button for statuses 2, 3, 5 and 6, the same ones
 * for which the list hides its evaluate button. VisitResponseListener and VisitCancelListener both
 * answer a successful JSON reply by returning to DoctorVisitReport with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DoctorVisitResultMenu extends BaseActivity {
	private TextView mCancel;
	private TextView mEvaluateTv;
	private TextView mPlanTitle;
	private TextView mPlanType;
	private TextView mDoctorname;
	private TextView mDatetimeday;
	private TextView mVisitAdreess;
	private ImageView mDoctorImg;
	private TextView mDoctorAdvice;
	private UserInfo mInfo;
	private List<Map<String, Object>> mData;
	private DisplayImageOptions mDisplayImageOptions;
	private int mPosition = 0;
	private String planId;
	private ImageLoader mImageLoader = ImageLoader.getInstance();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_result_menu);
		setTitle("随访记录");
		mEvaluateTv = (TextView) findViewById(R.id.evaluateTv);
		mPlanTitle = (TextView) findViewById(R.id.visit_title_tv);
		mPlanType = (TextView) findViewById(R.id.visit_way_tv);
		mDoctorname = (TextView) findViewById(R.id.visit_doctor_name_tv);
		mDatetimeday = (TextView) findViewById(R.id.visit_time_tv);
		mVisitAdreess = (TextView) findViewById(R.id.visit_address_tv);
		mDoctorImg = (ImageView) findViewById(R.id.doctor_iv);
		mDoctorAdvice = (TextView) findViewById(R.id.visit_message_tv);
		Intent intent = getIntent();
		// The activity needs extras from whatever launched it: with none, getExtras returns null
		// and the reads below throw, and a missing planType or status throws at the equals calls.
		Bundle data = intent.getExtras();
		String place = data.getString("place");
		String type = data.getString("planType");
		String doctorname = data.getString("doctorname");
		String doctorAdvice = data.getString("doctorAdvice");
		final String datetimeday = data.getString("datetimeday");
		final String title = data.getString("planTitle");
		final String status = data.getString("status");
		final String doctorimg = data.getString("doctorImg");
		final String orgName = data.getString("orgName");
		planId = data.getString("planId");
		// With no position extra, getInt returns 0.
		mPosition = data.getInt("position");
		mPlanTitle.setText(title);
		// planType codes "1" to "4" each pick a label; any other value leaves the layout's text as
		// it is.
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
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_hos_introdutio)
				.showImageOnFail(R.mipmap.ic_hos_introdutio).cacheOnDisc().displayer(new CircleDisplayer()).build();
		// An empty or failing image URI falls back to ic_hos_introdutio, drawn through
		// CircleDisplayer.
		mImageLoader.displayImage(doctorimg, mDoctorImg, mDisplayImageOptions);
		mEvaluateTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The handler uses the final locals captured in onCreate and forwards only some of
				// the extras; status goes on as the same string that came in.
				Intent intent = new Intent(v.getContext(), DoctorVisitConsultActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("doctorImg", doctorimg);
				bundle.putString("datetimeday", datetimeday);
				bundle.putString("orgName", orgName);
				bundle.putString("planId", planId);
				bundle.putString("status", "" + status);
				bundle.putString("planTitle", title);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// Status "4" and any status not listed keep the button enabled; disabled ones use the same
		// grey the list uses.
		if (status.equals("2") || status.equals("3") || status.equals("5") || status.equals("6")) {
			mEvaluateTv.setEnabled(false);
			mEvaluateTv.setTextColor(Color.rgb(105, 105, 105));
		}

	}

	private class VisitResponseListener extends BasicResponseListener<JSONObject> {

		/**
		 * Overrides the base pre-execute hook with an empty body.
		 */
		@Override
		public void onPreExecute() {
		}

		public void onSuccess(JSONObject response) {
			Intent intent = new Intent(DoctorVisitResultMenu.this, DoctorVisitReport.class);
			// With CLEAR_TOP, if DoctorVisitReport is already in the task, the activities above
			// it, this one included, are finished and it comes back to the front.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

	}

	private class VisitCancelListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
		}

		public void onSuccess(JSONObject response) {
			Intent intent = new Intent(DoctorVisitResultMenu.this, DoctorVisitReport.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

	}

	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics SDK can time this screen.
		MobclickAgent.onPageStart("DoctorVisitResultMenu"); // 统计页面
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DoctorVisitResultMenu");
	}
}
