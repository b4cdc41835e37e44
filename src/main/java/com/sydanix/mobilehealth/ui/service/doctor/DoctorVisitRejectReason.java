/*
 * Collects a reason for rejecting a follow-up plan and posts it to the server. The reason text
 * starts as a preset string and is replaced by the label of whichever radio button the user
 * checks. On confirm it is joined with whatever the user typed. When the request reaches
 * onSuccess, this screen finishes and the visit tab screen is started, whatever the response body
 * says.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 随访拒绝原因
 * 
 *
 */
public class DoctorVisitRejectReason extends BaseActivity {

	private EditText mReasonEt;
	private Button mConfirm;
	private RadioGroup mReasonGroup;
	private RadioButton mReason1;
	private RadioButton mReason2;
	private RadioButton mReason3;

	private String planId;
	/**
	 * Default reason sent when the checked radio button never changes; the group listener
	 * overwrites it with the checked button's text.
	 */
	private String  mReason="临时有事，取消预约。";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reject_visit_reason);
		setTitle(R.string.reject_reason_title);
		Intent intent = getIntent();

		// planId comes from the launching intent and is sent unchanged along with the reason.
		planId = intent.getExtras().getString("planId");

		mReasonGroup = (RadioGroup) findViewById(R.id.radioGroup);
		mReason1 = (RadioButton) findViewById(R.id.radio0);
		mReason2 = (RadioButton) findViewById(R.id.radio1);
		mReason3 = (RadioButton) findViewById(R.id.radio2);
		mReasonEt = (EditText) findViewById(R.id.reason);
		mConfirm = (Button) findViewById(R.id.confirm);
		mConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirm();
			}
		});

		mReasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is looked up in this activity's layout, so every button in the group
				// needs an id there.
				RadioButton checkButton = (RadioButton) findViewById(checkedId);
				mReason=checkButton.getText().toString();
				Log.i("radio", mReason);
			}
		});
	}

	private void confirm() {
		Map<String, Object> param = new HashMap<String, Object>();
		// The preset and the typed text are joined with no separator: a checked label A plus typed
		// text B gives AB, and empty input sends only the label.
		param.put("rejectReason", mReason+mReasonEt.getText());
		param.put("planId", planId);
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_FOLLOW_APPLY_FAIL, param, new RejectResponseListener()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("DoctorVisitRejectReason");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DoctorVisitRejectReason");
	}

	private class RejectResponseListener extends BasicResponseListener<JSONObject> {

		/**
		 * The response body is not inspected; any reply that reaches onSuccess counts as done.
		 */
		@Override
		public void onSuccess(JSONObject response) {
			Intent intent = new Intent(DoctorVisitRejectReason.this, DoctorVisitTabActivity.class);
			// With CLEAR_TOP, if a DoctorVisitTabActivity is already in the task, it is brought
			// forward and the activities above it are finished.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
		}

	}
}
