/*
 * Sets a new six-digit payment password through an on-screen number pad, asking for it twice. The
 * digit buttons fill six boxes tracked by curPwdIndex. When the sixth digit lands in the first
 * round, the digits are stored in payPwd and the boxes clear for confirmation. When the sixth
 * digit lands in the second round, the two entries are compared. A match is posted with the user's
 * access key, and SetPayPwdResponseListener marks the user as having a payment password, saves
 * that and finishes with RESULT_OK. Reset goes back to the first round.
 */
package com.sydanix.mobilehealth.ui.user.wallet;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

public class PayPwdSettingActivity extends BaseActivity {

	private EditText mPwd1Et;
	private EditText mPwd2Et;
	private EditText mPwd3Et;
	private EditText mPwd4Et;
	private EditText mPwd5Et;
	private EditText mPwd6Et;
	private EditText[] mPwdEtArrays;
	private Button mNum0Btn;
	private Button mNum1Btn;
	private Button mNum2Btn;
	private Button mNum3Btn;
	private Button mNum4Btn;
	private Button mNum5Btn;
	private Button mNum6Btn;
	private Button mNum7Btn;
	private Button mNum8Btn;
	private Button mNum9Btn;
	private Button[] mNumBtnArrays;
	private ImageButton mDelBtn;
	private Button mResetBtn;
	private TextView mTipTv;
	
	private LoadingDialog mLoadingDialog;
	
	// 当前输入的密码框的索引
	private int curPwdIndex = 0;

	/**
	 * True during the first entry; inputConfirmPwd sets it false and the reset button sets it true
	 * again.
	 */
	private boolean firstInput = true;
	
	/**
	 * Digits from the first round, compared against the confirmation round in submitPwdSetting.
	 */
	private String payPwd = "";

	private UserInfo mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_pwd_setting);
		setTitle(R.string.title_pay_pwd_setting);
		initView();
	}

	private void initView() {
		mLoadingDialog = new LoadingDialog(this);
		mUserInfo = UserInfo.getUserInfo(this);
		
		mTipTv = (TextView) findViewById(R.id.tip_tv);
		mPwd1Et = (EditText) findViewById(R.id.pwd_1_et);
		mPwd2Et = (EditText) findViewById(R.id.pwd_2_et);
		mPwd3Et = (EditText) findViewById(R.id.pwd_3_et);
		mPwd4Et = (EditText) findViewById(R.id.pwd_4_et);
		mPwd5Et = (EditText) findViewById(R.id.pwd_5_et);
		mPwd6Et = (EditText) findViewById(R.id.pwd_6_et);
		mPwdEtArrays = new EditText[] { mPwd1Et, mPwd2Et, mPwd3Et, mPwd4Et,
				mPwd5Et, mPwd6Et };

		mNum0Btn = (Button) findViewById(R.id.num_0_btn);
		mNum1Btn = (Button) findViewById(R.id.num_1_btn);
		mNum2Btn = (Button) findViewById(R.id.num_2_btn);
		mNum3Btn = (Button) findViewById(R.id.num_3_btn);
		mNum4Btn = (Button) findViewById(R.id.num_4_btn);
		mNum5Btn = (Button) findViewById(R.id.num_5_btn);
		mNum6Btn = (Button) findViewById(R.id.num_6_btn);
		mNum7Btn = (Button) findViewById(R.id.num_7_btn);
		mNum8Btn = (Button) findViewById(R.id.num_8_btn);
		mNum9Btn = (Button) findViewById(R.id.num_9_btn);
		mNumBtnArrays = new Button[] { mNum0Btn, mNum1Btn, mNum2Btn, mNum3Btn,
				mNum4Btn, mNum5Btn, mNum6Btn, mNum7Btn, mNum8Btn, mNum9Btn };

		mDelBtn = (ImageButton) findViewById(R.id.del_btn);
		mDelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// 如果索引指位不是0，就清除当前的密码框，并减1
				if (curPwdIndex >= 1) {
					// Removes the most recent digit, e.g. a count of 4 clears box index 3 and
					// leaves 3.
					mPwdEtArrays[curPwdIndex - 1].setText("");
					curPwdIndex--;
				} 
			}
		});
		for (Button numBtn : mNumBtnArrays) {
			numBtn.setOnClickListener(new NumPressListener());
		}
		
		mResetBtn = (Button) findViewById(R.id.reset_btn);
		mResetBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns to the first round: the reset button is disabled and blanked, firstInput
				// is restored and all boxes are cleared. payPwd keeps its value until six digits
				// are entered again and overwrite it.
				mResetBtn.setEnabled(false);
				mResetBtn.setText("");
				curPwdIndex = 0;
				mTipTv.setText(R.string.input_pay_pwd);
				firstInput = true;
				for (EditText pwdEt : mPwdEtArrays) {
					pwdEt.setText("");
				}
			}
		});
	}

	private class NumPressListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			// 输入的密码框索引到大于等于6就不再录入密码
			if (curPwdIndex < 6 ) {
				// Incrementing before writing makes the target box curPwdIndex - 1, so the sixth
				// press fills the last box and brings the count to 6, which triggers the check
				// below.
				curPwdIndex++;
				String num = ((Button) view).getText().toString();
				EditText currPwdEt = mPwdEtArrays[curPwdIndex - 1];
				currPwdEt.setText(num);
				// 已经输入了6个数字后，首次输入转入确认，否则立即提交
				if(curPwdIndex >= 6) {
					if (firstInput) {
						inputConfirmPwd();
					} else {
						submitPwdSetting();
					}
				}
			}
		}
	}
	
	private void inputConfirmPwd() {
		// Collects the first round and empties each box in the same pass, so the confirmation
		// starts on blank boxes.
		StringBuffer sb = new StringBuffer();
		for (EditText pwdEt : mPwdEtArrays) {
			sb.append(pwdEt.getText().toString());
			pwdEt.setText("");
		}
		payPwd = sb.toString();
		// The count goes back to zero so the next press writes into the first box again.
		curPwdIndex = 0;
		mTipTv.setText(R.string.input_pay_pwd_confirm);
		// The reset button is enabled and labelled only while the user is confirming.
		mResetBtn.setEnabled(true);
		mResetBtn.setText(R.string.reset_btn);
		firstInput = false;
	}
	
	private void submitPwdSetting() {
		StringBuffer sb = new StringBuffer();
		for (EditText pwdEt : mPwdEtArrays) {
			sb.append(pwdEt.getText().toString());
		}
		// On a mismatch the boxes stay filled and curPwdIndex stays at 6, so further digits are
		// ignored until delete or reset frees a box. Refilling after a delete calls this method
		// again, because firstInput is still false.
		if (!sb.toString().equals(payPwd)) {
			ToastUtil.toast(this, R.string.warn_password_unsame);
		} else {
			Map<String, Object> param = new HashMap<>();
			param.put("accessKey", mUserInfo.getAccessKey());
			// payPwd equals the confirmation entry at this point, so sending it sends what was
			// typed twice.
			param.put("pwd", payPwd);
			Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_SET_PAY_PWD,
					param, new SetPayPwdResponseListener()));
		}
	}

	private class SetPayPwdResponseListener extends BasicResponseListener<JSONObject> {
		
		@Override
		public void onPreExecute() {
			// The dialog stays up for the length of the request; onFinish dismisses it.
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
					// Records locally that a payment password now exists and saves that before
					// closing.
					mUserInfo.setHasSetPayPwd(true);
					mUserInfo.saveUserInfo();
					setResult(RESULT_OK);
					finish();
					// finish() only schedules closing, so the activity is still usable as the
					// toast's context here.
					ToastUtil.toast(PayPwdSettingActivity.this, R.string.set_pwd_success);
				} else {
					String msg = jsonObject.getString("msg");
					ToastUtil.toast(PayPwdSettingActivity.this, msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start here pairs with page end in onPause under the same page name.
		MobclickAgent.onPageStart("PayPwdSettingActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PayPwdSettingActivity");
	}
}
