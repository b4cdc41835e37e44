/*
 * Screen for entering one blood glucose reading and posting it to the server. The user picks a
 * date, which defaults to today, and a period from Ncds.periodArr, then types a value. submit
 * checks that a period and a value were given, then posts them with the target customer id and a
 * self-or-relative flag. A successful reply returns RESULT_OK to the caller and closes the screen;
 * any other outcome keeps it open with a toast.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Ncds;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.util.DateUtil;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthAddBloodGlucoseActivity extends LoggedActivity {

	private TextView recordTimeTV;
	private TextView periodTV;
	private EditText bloodGlucoseET;
	private Button confirmSubmitBTN;

	/**
	 * Position in Ncds.periodArr of the chosen period; null until the user picks one, which is how
	 * submit detects a missing choice.
	 */
	private Integer mPeriod;

	/**
	 * Starts at the current moment and is updated on every pick, so the date picker reopens on the
	 * last chosen day.
	 */
	private Calendar mCalendar;
	private String relativeId;
	private UserInfo mUserInfo;
	private LoadingDialog mLoadingDialog;

	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_health_add_blood_glucose);
		setTitle(R.string.title_add_blood_glucose);

		initView();
	}

	private void initView() {
		mUserInfo = UserInfo.getUserInfo(this);
		// A missing "relativeId" extra gives null, which submit treats as recording for the
		// logged-in user.
		relativeId = getIntent().getStringExtra("relativeId");
		mLoadingDialog = new LoadingDialog(this);

		mCalendar = Calendar.getInstance();

		recordTimeTV = (TextView) findViewById(R.id.record_time_tv);
		periodTV = (TextView) findViewById(R.id.period_tv);
		bloodGlucoseET = (EditText) findViewById(R.id.blood_glucose_et);
		confirmSubmitBTN = (Button) findViewById(R.id.confirm_submit_btn);

		// initialize
		recordTimeTV.setText(DateUtil.getCurrDate());

		recordTimeTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog datePickerDialog = new DatePickerDialog(HealthAddBloodGlucoseActivity.this, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Only year, month and day are set, with the month zero-based as
						// DatePickerDialog passes it; the time-of-day fields keep their values
						// from creation.
						mCalendar.set(year, monthOfYear, dayOfMonth);
						recordTimeTV.setText(DateFormat.format("yyy-MM-dd", mCalendar));
					}
				}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});

		periodTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(HealthAddBloodGlucoseActivity.this).setItems(Ncds.periodArr, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's position, so it indexes the same array the
						// list was built from.
						mPeriod = which;
						periodTV.setText(Ncds.periodArr[mPeriod]);
						dialog.dismiss();
					}
				}).show();
			}
		});

		confirmSubmitBTN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String recordTime = recordTimeTV.getText().toString();
		String bloodGlucose = bloodGlucoseET.getText().toString();

		// Checks stop at the first gap, shaking the view at fault: a missing period is reported
		// before a missing value. Only emptiness is checked, and the value is sent as the typed
		// text.
		if (mPeriod == null) {
			ToastUtil.shakeAndToast(this, periodTV, getString(R.string.hint_health_period));
		} else if (TextUtils.isEmpty(bloodGlucose)) {
			ToastUtil.shakeAndToast(this, bloodGlucoseET, getString(R.string.hint_health_blood_glucose_value));
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			
			// With relativeId empty, refCusId is the user's customer id and cusType 0; with
			// relativeId "r", refCusId is "r" and cusType 1.
			boolean isSelf = TextUtils.isEmpty(relativeId);
			
			params.put("refCusId", isSelf ? mUserInfo.getCustomerId() : relativeId);
			params.put("cusType", isSelf ? 0 : 1);
			params.put("recordTime", recordTime);
			params.put("period", mPeriod);
			params.put("bloodGlucose", bloodGlucose);
			params.put("category", 0);
			JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_ADD_NCDS, params, new JsonResponseListener());
			// Netroid's DefaultRetryPolicy takes a timeout in milliseconds, a retry count and a
			// backoff multiplier: 30 seconds and no retries, so a submit that times out is not
			// sent again.
			request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0));
			Netroid.addRequest(request);
		}
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {

			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				boolean success = response.getBoolean("success");
				if (success) {
					ToastUtil.toast(HealthAddBloodGlucoseActivity.this, R.string.success_process);
					// Tells the activity that started this screen that a record was added;
					// finishing only on success keeps the input for another try after a failure.
					setResult(RESULT_OK);
					finish();
				} else {
					ToastUtil.toast(HealthAddBloodGlucoseActivity.this, R.string.fail_process);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// A timeout asks the user to check the network; all other errors show the generic
			// request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthAddBloodGlucoseActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				
				ToastUtil.toast(HealthAddBloodGlucoseActivity.this, R.string.warn_request_fail);
			} else {
				
				ToastUtil.toast(HealthAddBloodGlucoseActivity.this, R.string.warn_request_fail);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HealthAddBloodGlucoseActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthAddBloodGlucoseActivity");
	}

}
