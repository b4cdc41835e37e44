/*
 * Drives a six-digit payment password change entered through an on-screen 0–9 keypad. The user
 * first types the current password, and the next button posts it to the check endpoint. A
 * successful reply supplies a token, after which the same six boxes take the new password and then
 * its confirmation. When the confirmation matches, the access key, new password and token are
 * posted to the alter endpoint, and the screen closes on success. Shared state in curPwdIndex,
 * mToken, firstInput and payPwd decides which stage each keypad press belongs to.
 */
package com.sydanix.mobilehealth.ui.user.wallet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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

/**
 * 修改支付密碼|设置支付密码
 */
public class PayPwdAlterActivity extends BaseActivity {

	/**
	 * Number of filled boxes, from 0 to 6; a new digit fills index curPwdIndex after the
	 * increment, and delete clears index curPwdIndex - 1.
	 */
	private int curPwdIndex = 0;

	/**
	 * 6个密码输入框到数组
	 */
	private EditText[] mPwdEtArrays;
	private EditText mPwd1Et;
	private EditText mPwd2Et;
	private EditText mPwd3Et;
	private EditText mPwd4Et;
	private EditText mPwd5Et;
	private EditText mPwd6Et;

	/**
	 * 输入密码0~9按钮数组
	 */
	private Button[] mNumBtnArrays;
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

	/**
	 * 密码删除按钮
	 */
	private ImageButton mDelBtn;

	/**
	 * 下一步按钮
	 */
	private Button mNextBtn;

	/**
	 * 重置按钮
	 */
	private Button mResetBtn;

	/**
	 * 提示
	 */
	private TextView mTipTv;

	/**
	 * 加载对话框
	 */
	private LoadingDialog mLoadingDialog;

	/**
	 * While true, six digits typed after the token arrives count as the new password; once false,
	 * they count as its confirmation.
	 */
	private boolean firstInput = true;

	/**
	 * The new password captured by inputConfirmPwd, which the confirmation entry is compared
	 * against.
	 */
	private String payPwd = "";

	/**
	 * Empty until the old-password check succeeds; once it is set, the keypad switches from
	 * checking the old password to setting a new one.
	 */
	private String mToken;

	private UserInfo mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_pwd_alter);
		setTitle(R.string.title_alter_pay_pwd);

		initView();
	}

	private void initView() {
		mLoadingDialog = new LoadingDialog(this);
		mTipTv = (TextView) findViewById(R.id.tip_tv);

		mUserInfo = UserInfo.getUserInfo(this);

		mPwd1Et = (EditText) findViewById(R.id.pwd_1_et);
		mPwd2Et = (EditText) findViewById(R.id.pwd_2_et);
		mPwd3Et = (EditText) findViewById(R.id.pwd_3_et);
		mPwd4Et = (EditText) findViewById(R.id.pwd_4_et);
		mPwd5Et = (EditText) findViewById(R.id.pwd_5_et);
		mPwd6Et = (EditText) findViewById(R.id.pwd_6_et);
		mPwdEtArrays = new EditText[] { mPwd1Et, mPwd2Et, mPwd3Et, mPwd4Et, mPwd5Et, mPwd6Et };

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

		mNumBtnArrays = new Button[] { mNum0Btn, mNum1Btn, mNum2Btn, mNum3Btn, mNum4Btn, mNum5Btn,
				mNum6Btn, mNum7Btn, mNum8Btn, mNum9Btn };
		for (Button numBtn : mNumBtnArrays) {
			// Each button's own label is the digit it types, so one listener class serves all ten
			// buttons.
			numBtn.setOnClickListener(new NumPressListener());
		}

		mDelBtn = (ImageButton) findViewById(R.id.del_btn);
		mDelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no filled boxes, delete does nothing. Before the token exists, removing a
				// digit also disables next, because fewer than six digits remain.
				if (curPwdIndex >= 1) {
					mPwdEtArrays[curPwdIndex - 1].setText("");
					curPwdIndex--;
					if (TextUtils.isEmpty(mToken)) {
						mNextBtn.setEnabled(false);
					}
				}
			}
		});

		mNextBtn = (Button) findViewById(R.id.next_step_btn);
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Joins the six boxes in order, so boxes holding 1, 2, 3, 4, 5 and 6 give
				// "123456".
				StringBuffer sb = new StringBuffer();
				for (EditText pwdEt : mPwdEtArrays) {
					sb.append(pwdEt.getText().toString());
				}
				// 请求网络，判断支付密码是否正确
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("accessKey", mUserInfo.getAccessKey());
				param.put("pwd", sb.toString());
				Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_SET_PAY_PWD_CHECK,
						param, new PayPwdCheckListener()));
			}
		});

		mResetBtn = (Button) findViewById(R.id.reset_btn);
		mResetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to the first entry of the new password but keeps the token, so the old
				// password does not have to be checked again.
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

	private class NumPressListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Presses after the sixth digit are ignored until delete or reset frees a box.
			if (curPwdIndex < 6) {
				// Incremented first so the digit lands at index curPwdIndex - 1; the first press
				// fills box 0.
				curPwdIndex++;
				String num = ((Button)v).getText().toString();
				EditText currPwdEt = mPwdEtArrays[curPwdIndex - 1];
				currPwdEt.setText(num);
				if (curPwdIndex >= 6) {
					// The sixth digit acts by stage: before the token it only enables next; after
					// the token it either stores the new password or submits the confirmation.
					if (TextUtils.isEmpty(mToken)) {
						mNextBtn.setEnabled(true);
					} else if (firstInput) {
						inputConfirmPwd();
					} else {
						submitPwdSetting();
					}
				}
			}
		}
	}

	/**
	 * 重置密码输入状态
	 */
	private void reset() {
		// Used after the old-password check; clears all boxes and disables next.
		curPwdIndex = 0;
		for (EditText pwdEt : mPwdEtArrays) {
			pwdEt.setText("");
		}
		mNextBtn.setEnabled(false);
	}

	/**
	 * Stores the token and hides next, because from now on typing the sixth digit moves the flow
	 * forward without a button.
	 */
	private void checkSuccess(String token) {
		mToken = token;
		mTipTv.setText(R.string.input_new_pay_pwd);
		mNextBtn.setVisibility(View.INVISIBLE);
	}

	private void inputConfirmPwd() {
		StringBuffer sb = new StringBuffer();
		// Each box is read before it is cleared, so payPwd holds all six digits while the boxes
		// end up empty for the confirmation.
		for (EditText pwdEt : mPwdEtArrays) {
			sb.append(pwdEt.getText().toString());
			pwdEt.setText("");
		}
		payPwd = sb.toString();
		curPwdIndex = 0;
		mTipTv.setText(R.string.input_pay_pwd_confirm);
		// 输入确认密码的时候
		mResetBtn.setEnabled(true);
		mResetBtn.setText(R.string.reset_btn);
		firstInput = false;
	}

	private void submitPwdSetting() {
		StringBuffer sb = new StringBuffer();
		for (EditText pwdEt : mPwdEtArrays) {
			sb.append(pwdEt.getText().toString());
		}

		// On a mismatch nothing is sent, the boxes stay filled and curPwdIndex stays 6, so the
		// user must delete or reset before typing again.
		if (!sb.toString().equals(payPwd)) {
			ToastUtil.toast(PayPwdAlterActivity.this, R.string.warn_password_unsame);
			return;
		}

		// 请求网络
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("accessKey", mUserInfo.getAccessKey());
		param.put("pwd", payPwd);
		// mToken is non-empty here, because submitPwdSetting is reached only after checkSuccess
		// has stored a token.
		param.put("token", mToken);
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_SET_PAY_PWD_ALTER, param,
				new SetPayPwdResponseListener()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("PayPwdAlterActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PayPwdAlterActivity");
	}

	/**
	 * 监听器 -- 判断支付密码是否正确
	 */
	private class PayPwdCheckListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			// Clears the entry whatever the outcome: a wrong old password must be retyped in full,
			// and a correct one leaves empty boxes ready for the new password.
			mLoadingDialog.dismiss();
			reset();
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			try {
				boolean success = jsonObject.getBoolean("success");
				if (success) {
					// The token arrives in the reply's "extra" field.
					String token = jsonObject.getString("extra");
					checkSuccess(token);
				} else {
					String msg = jsonObject.getString("msg");
					ToastUtil.toast(PayPwdAlterActivity.this, msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 监听器 -- 监听设置支付密码操作~
	 */
	private class SetPayPwdResponseListener extends BasicResponseListener<JSONObject> {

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
					// Success closes the screen, and the toast still uses this activity as its
					// context.
					finish();
					ToastUtil.toast(PayPwdAlterActivity.this, R.string.set_pwd_success);
				} else {
					String msg = jsonObject.getString("msg");
					ToastUtil.toast(PayPwdAlterActivity.this, msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
