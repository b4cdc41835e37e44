/*
 * Collects one blood pressure reading (measurement date, systolic and diastolic values) and posts
 * it to the server as a health record, either for the logged-in user or for a relative whose ID
 * arrives in the intent. The layout and listeners are set up at creation; the date field opens a
 * picker backed by the shared mCalendar, and the submit button validates the form and queues a
 * POST through Netroid. The nested listener shows a loading dialog while the request runs, and on
 * a true success flag returns RESULT_OK and closes the screen. Resume and pause report page start
 * and end to the analytics agent.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.DatePickerDialog;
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

/**
 * 血压添加
 */
public class HealthAddBloodPressureActivity extends LoggedActivity{
	/** LoadingDialog **/
	private LoadingDialog mLoadingDialog;
	
	/** UserInfo **/
	private UserInfo mUserInfo;
	
	/** Calendar **/
	private Calendar mCalendar;
	/** 传入的参数：相关人ID **/
	private String relativeId;
	
	// widget
	/** 测量时间 **/
	private TextView recordTimeTV;
	/** 收缩压 **/
	private EditText systolicPressureET;
	/** 舒张压 **/
	private EditText diastolicPressureET;
	/** 确认提交 **/
	private Button confirmSubmitBTN;
	
	@Override
	protected void onLoggedCreate(Bundle savedInstanceState){
		setContentView(R.layout.activity_health_add_blood_pressure);
		setTitle(R.string.title_add_blood_pressure);
		
		initView();
	}
	
	private void initView(){
		mUserInfo = UserInfo.getUserInfo(this);
		// The extra is optional; when it is missing this is null, and submit then treats the
		// record as the user's own.
		relativeId = getIntent().getStringExtra("relativeId");
		
		mLoadingDialog = new LoadingDialog(this);
		mCalendar = Calendar.getInstance();
		
		recordTimeTV = (TextView) findViewById(R.id.record_time_tv);
		systolicPressureET = (EditText) findViewById(R.id.systolic_pressure_et);
		diastolicPressureET = (EditText) findViewById(R.id.diastolic_pressure_et);
		confirmSubmitBTN = (Button) findViewById(R.id.confirm_submit_btn);
		
		// The field starts with the current date, so submitting without opening the picker sends
		// today's date.
		recordTimeTV.setText(DateUtil.getCurrDate());
		
		recordTimeTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(HealthAddBloodPressureActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Storing the choice in mCalendar makes the picker reopen on the last
						// chosen date; DatePicker months are 0-based like Calendar.MONTH, so no
						// adjustment is needed.
						mCalendar.set(year, monthOfYear, dayOfMonth);
						recordTimeTV.setText(DateFormat.format("yyy-MM-dd", mCalendar));
					}
				}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});
		
		confirmSubmitBTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	/**
	 * 提交表单
	 */
	private void submit(){
		// The date is read back from the label text, so whatever string it shows is sent
		// unchanged; the pressures are checked only for emptiness, not for being numbers.
		String recordTime = recordTimeTV.getText().toString();
		String systolicPressure = systolicPressureET.getText().toString();
		String diastolicPressure = diastolicPressureET.getText().toString();
		if(TextUtils.isEmpty(systolicPressure)){
			ToastUtil.shakeAndToast(this, systolicPressureET, getString(R.string.hint_health_systolic_pressure));
		}else if(TextUtils.isEmpty(diastolicPressure)){
			ToastUtil.shakeAndToast(this, diastolicPressureET, getString(R.string.hint_health_diastolic_pressure));
		}else {
			// 添加血压
			Map<String, Object> params = new HashMap<String, Object>();
			// An empty or null relativeId means the user's own record: with no extra, refCusId is
			// the customer ID and cusType 0; with a relativeId, that ID is sent with cusType 1.
			boolean isSelf = TextUtils.isEmpty(relativeId) ? true : false;
			params.put("refCusId", isSelf ? mUserInfo.getCustomerId() : relativeId);//客户ID
			params.put("cusType", isSelf ? 0 : 1);//客户类型（0:自身，1:相关人）
			params.put("recordTime", recordTime);//测量日期
			params.put("systolicPressure", systolicPressure);//收缩压（高压）
			params.put("diastolicPressure", diastolicPressure);//舒张压（低压）
			params.put("category", 1);//记录类型
			JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_ADD_NCDS, params, new JsonResponseListener());
			// A 30-second timeout with zero retries and a zero backoff multiplier, so a request
			// that times out is not sent again.
			request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
			Netroid.addRequest(request);
		}
	}
	
	
	private class JsonResponseListener extends BasicResponseListener<JSONObject> {
		@Override
		public void onPreExecute() {
			// 展现加载等待
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}
		@Override
		public void onFinish() {
			// The check avoids dismissing a dialog that is not showing.
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}
		@Override
		public void onSuccess(JSONObject response) {
			try {
				// If "success" is missing or not a boolean, getBoolean throws, no toast appears
				// and the screen stays open.
				boolean success = response.getBoolean("success");
				if (success) {
					ToastUtil.toast(HealthAddBloodPressureActivity.this, R.string.success_process);
					// RESULT_OK tells the calling screen that a record was added.
					setResult(RESULT_OK);
					finish();
				} else {
					ToastUtil.toast(HealthAddBloodPressureActivity.this, R.string.fail_process);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Only a timeout gets the check-network message; server errors and all other errors
			// share the request-failed message.
			if (error instanceof TimeoutError) {
				// 连接超时
				ToastUtil.toast(HealthAddBloodPressureActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				// 服务器连接错误
				ToastUtil.toast(HealthAddBloodPressureActivity.this, R.string.warn_request_fail);
			} else {
				// 连接服务器失败
				ToastUtil.toast(HealthAddBloodPressureActivity.this, R.string.warn_request_fail);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause, so the analytics agent
		// can pair the start and end of each visit.
		MobclickAgent.onPageStart("HealthAddBloodPressureActivity");
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd("HealthAddBloodPressureActivity");
	}
}
