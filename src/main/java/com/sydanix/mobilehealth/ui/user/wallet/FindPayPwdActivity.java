/*
 * Lets the signed-in user prove they control the account phone before resetting the wallet payment
 * password. The screen shows the account number with its middle digits hidden. Tapping the resend
 * text posts the stored access key to the SMS-send endpoint, and on success a 60-second countdown
 * runs on the main-thread Handler. The next-step button posts the access key and the typed code to
 * the confirm endpoint; a successful reply closes this screen and opens PayPwdSettingActivity.
 * Both response listeners share the loading dialog, and the SMS listener shares the resend text's
 * enabled state with the countdown.
 */
package com.sydanix.mobilehealth.ui.user.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 找回支付密码：
 */
public class FindPayPwdActivity extends BaseActivity {

	/**
	 * Loaded in initView before either click listener can fire; it supplies the access key sent
	 * with both requests and the account shown masked.
	 */
	private UserInfo mUserInfo;

	private EditText mCheckCodeEt;
	private Button mNextSetpBtn;

	private LoadingDialog mLoadingDialog;
	private TextView mPhoneTv;
	private TextView mRetrieveCheckCodeTv;
	/**
	 * Created during onCreate on the UI thread, so countdown ticks run on that thread and may
	 * touch views directly.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Seconds left before the resend text is enabled again; counts down from 60, and reset puts it
	 * back to 60.
	 */
	private int recLen = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pay_pwd);
		setTitle(R.string.title_find_pay_pwd);

		initView();

	}

	private void initView() {
		mNextSetpBtn = (Button) findViewById(R.id.next_step_btn);
		mNextSetpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a non-empty code is sent; otherwise validate shakes the field and shows a
				// warning instead.
				if (validate()) {
					String code = mCheckCodeEt.getText().toString();
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("accessKey", mUserInfo.getAccessKey());
					param.put("code", code);
					Netroid.addRequest(new JsonObjectPostRequest(
							AppConfig.NetWork.URI_FIND_PAY_PWD_SMS_VALIDATE_CODE_CONFIRM,
							param, new ValidateResponseListener()));
				}
			}

			private boolean validate() {
				boolean valid = true;
				String code = mCheckCodeEt.getText().toString();
				if (TextUtils.isEmpty(code)) {
					ToastUtil.shakeAndToast(FindPayPwdActivity.this,
							mCheckCodeEt,
							getString(R.string.warn_empty_check_code));
					valid = false;
				}
				return valid;
			}
		});

		mLoadingDialog = new LoadingDialog(this);
		mPhoneTv = (TextView) findViewById(R.id.phone_tv);
		mCheckCodeEt = (EditText) findViewById(R.id.check_code_et);

		// Must run before the next line and before any click, because hideDigit and both requests
		// read from it.
		mUserInfo = UserInfo.getUserInfo(this);
		mPhoneTv.setText(hideDigit(mUserInfo.getAccount()));

		mRetrieveCheckCodeTv = (TextView) findViewById(R.id.retrieve_check_code_tv);
		mRetrieveCheckCodeTv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("accessKey", mUserInfo.getAccessKey());
				Netroid.addRequest(new JsonObjectPostRequest(
						AppConfig.NetWork.URI_FIND_PAY_PWD_SMS_VALIDATE_CODE_SEND,
						param,new SmsResponseListener()));
			}
		});
	}

	/**
	 * Keeps the first three characters and everything from index 7 on, putting four stars in place
	 * of indices 3 to 6: "13812345678" becomes "138****5678". An account shorter than seven
	 * characters makes substring throw.
	 */
	private String hideDigit(String phone) {
		StringBuffer sb = new StringBuffer();
		return sb.append(phone.substring(0, 3)).append("****").append(phone.substring(7))
				.toString();
	}

	/**
	 * Each tick decrements first and then shows the number, so the text reads 59 one second after
	 * the SMS succeeds; the chain stops at 0, about 60 seconds later.
	 */
	private void countDown() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				recLen--;
				mRetrieveCheckCodeTv.setText(getString(R.string.resend_check_code,
						recLen));
				// Reaching zero ends the chain by not reposting, and reset restores the label and
				// enables tapping again.
				if (recLen <= 0) {
					reset();
					return;
				}
				mHandler.postDelayed(this, 1000);
			}
		}, 1000);
	}

	/**
	 * Brings the resend text back to its idle state so that the next countdown starts from 60
	 * again.
	 */
	private void reset() {
		recLen = 60;
		mRetrieveCheckCodeTv.setText(R.string.retrieve_check_code);
		mRetrieveCheckCodeTv.setEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FindPayPwdActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FindPayPwdActivity");
	}

	/**
	 * Handles the send-SMS request. It disables the resend text while the request is in flight and
	 * enables it again on every failure path, so the text stays disabled only once the countdown
	 * has started.
	 */
	private class SmsResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
			mLoadingDialog.show();
			mRetrieveCheckCodeTv.setEnabled(false);
		}

		@Override
		public void onFinish() {
			mLoadingDialog.dismiss();
		}

		@Override
		public void onError(NetroidError error) {
			mRetrieveCheckCodeTv.setEnabled(true);
			ToastUtil.toast(
					FindPayPwdActivity.this,
					R.string.warn_request_fail);
		}

		/**
		 * A reply that lacks "success", or lacks "msg" on failure, falls into the catch and is
		 * treated as a failed request.
		 */
		@Override
		public void onSuccess(JSONObject jsonObject) {
			try {
				boolean success = jsonObject.getBoolean("success");
				if (success) {
					countDown();
				} else {
					String msg = jsonObject.getString("msg");
					ToastUtil.toast(FindPayPwdActivity.this, msg);
					mRetrieveCheckCodeTv.setEnabled(true);
				}
			} catch (Exception e) {
				ToastUtil.toast(FindPayPwdActivity.this, "请求失败！");
				mRetrieveCheckCodeTv.setEnabled(true);
			}
		}
	}

	/**
	 * Handles code confirmation; a wrong code keeps the user on this screen with the server's
	 * message shaken onto the code field.
	 */
	private class ValidateResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			mLoadingDialog.dismiss();
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			try {
				boolean success = jsonObject.getBoolean("success");
				if (success) {
					// Finishing first means Back from the password-setting screen does not return
					// to this one.
					finish();
					Intent intent = new Intent(FindPayPwdActivity.this, PayPwdSettingActivity.class);
					startActivity(intent);
				} else {
					String msg = jsonObject.getString("msg");
					ToastUtil.shakeAndToast(FindPayPwdActivity.this, mCheckCodeEt, msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.toast(FindPayPwdActivity.this, R.string.warn_request_fail);
			}
		}
	}
}
