/*
 * Collects a six-digit payment password from an on-screen number pad and checks it with the server
 * before returning it to the caller. The digit buttons fill six single-character boxes in order,
 * and curPwdIndex counts how many are filled; delete and reset move that count back. The next
 * button joins the boxes into one string and posts it with the user's access key.
 * PayPwdCheckListener shows a loading dialog during the request and, when the server reports
 * success, hands the digits back as the activity result.
 */
package com.sydanix.mobilehealth.ui.user.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

public class PayPwdConfirmActivity extends BaseActivity {

	private LoadingDialog mLoadingDialog;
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
	private Button mNextBtn;
	private Button mResetBtn;
	private TextView mTipTv;
	
	// 当前输入的密码框的索引
	private int curPwdIndex = 0;

	/**
	 * Loaded once in initView; its access key goes with every check request.
	 */
	private UserInfo mUserInfo;
	
	/**
	 * The digit and delete handlers enable or disable Next only while this is empty; only
	 * checkSuccess sets it.
	 */
	private String mToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_pwd_alter);
		setTitle(R.string.title_check_pay_pwd);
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
		// Each button gets its own NumPressListener instance; the digit is read from the pressed
		// button's label, so the ten buttons need no separate code.
		for (Button numBtn : mNumBtnArrays) {
			numBtn.setOnClickListener(new NumPressListener());
		}

		mDelBtn = (ImageButton) findViewById(R.id.del_btn);
		mDelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// 如果索引指位不是0，就清除当前的密码框，并减1
				if (curPwdIndex >= 1) {
					// Clears the last filled box: with three digits entered, curPwdIndex is 3, so
					// box index 2 is cleared and the count drops to 2.
					mPwdEtArrays[curPwdIndex - 1].setText("");
					curPwdIndex--;
					// Fewer than six digits remain, so Next is turned off again unless a token is
					// held.
					if (TextUtils.isEmpty(mToken))
						mNextBtn.setEnabled(false);
				}
			}
		});
		
		mNextBtn = (Button) findViewById(R.id.next_step_btn);
		mNextBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Joins the six boxes in order into the password string, e.g. boxes 1,2,3,4,5,6
				// give "123456".
				StringBuffer sb = new StringBuffer();
				for (EditText pwdEt : mPwdEtArrays) {
					sb.append(pwdEt.getText().toString());
				}
				Map<String, Object> param = new HashMap<>();
				param.put("accessKey", mUserInfo.getAccessKey());
				param.put("pwd", sb.toString());
				// Queues the POST; the outcome is handled in PayPwdCheckListener rather than here.
				Netroid.addRequest(new JsonObjectPostRequest(
						AppConfig.NetWork.URI_SET_PAY_PWD_CHECK, param,
						new PayPwdCheckListener()));
			}
		});
		
		mResetBtn = (Button) findViewById(R.id.reset_btn);
		mResetBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides and disables the reset button, then empties every box and restores the
				// first prompt so entry starts again at the first box.
				mResetBtn.setEnabled(false);
				mResetBtn.setText("");
				curPwdIndex = 0;
				mTipTv.setText(R.string.input_pay_pwd);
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
				// Incrementing first means the box written is curPwdIndex - 1: from 0, the first
				// press makes the count 1 and fills box index 0.
				curPwdIndex++;
				String num = ((Button) view).getText().toString();
				EditText currPwdEt = mPwdEtArrays[curPwdIndex - 1];
				currPwdEt.setText(num);
				// Next becomes available only once all six boxes hold a digit and no token is
				// held.
				if (curPwdIndex >= 6 && TextUtils.isEmpty(mToken)) {
					mNextBtn.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Empties all boxes, sets the count back to zero and disables Next; the check listener calls
	 * this from onFinish.
	 */
	private void reset() {
		curPwdIndex = 0;
		for (EditText pwdEt : mPwdEtArrays) {
			pwdEt.setText("");
		}
		mNextBtn.setEnabled(false);
	}
	
	private void checkSuccess(String token) {
		mToken = token;
		mTipTv.setText(R.string.input_new_pay_pwd);
		mNextBtn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Handles the response to the check request posted by the next button.
	 */
	private class PayPwdCheckListener extends BasicResponseListener<JSONObject> {
		@Override
		public void onPreExecute() {
			// The dialog stays up for the length of the request; onFinish dismisses it.
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			mLoadingDialog.dismiss();
			// Clears the entered digits and disables Next once the request is finished, so a new
			// check needs all six digits typed again.
			reset();
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			try {
				// getBoolean throws JSONException when "success" is missing or not readable as a
				// boolean; the catch only prints the trace, so the user sees no message.
				boolean success = jsonObject.getBoolean("success");
				if (success) {
					Intent intent =new Intent();  
					Bundle mBundle = new Bundle();  
					StringBuffer sb = new StringBuffer();
					for (EditText pwdEt : mPwdEtArrays) {
						sb.append(pwdEt.getText().toString());
					}
					// The password is rebuilt from the boxes at this moment and returned to the
					// caller under the key "payPassword" with RESULT_OK.
					mBundle.putSerializable("payPassword", sb.toString());
					intent.putExtras(mBundle);  
					setResult(RESULT_OK, intent);  
					finish();
				} else {
					// The server's own message text is shown as a toast.
					String msg = jsonObject.getString("msg");
					ToastUtil.toast(PayPwdConfirmActivity.this, msg);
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
		MobclickAgent.onPageStart("PayPwdConfirmActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PayPwdConfirmActivity");
	}
}
