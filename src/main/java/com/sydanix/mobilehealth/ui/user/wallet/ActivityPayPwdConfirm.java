/*
 * Collects a six-digit payment password from an on-screen keypad, one digit per box. All ten digit
 * buttons share one listener type that writes the pressed button's label into the next empty box
 * and advances curPwdIndex. The delete key clears the last filled box and steps the index back.
 * Filling the sixth box hands off to submitPwdSetting. Page start and end are reported to the
 * analytics agent in onResume and onPause.
 */
package com.sydanix.mobilehealth.ui.user.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置支付密码确认页
 * 
 *
 */
public class ActivityPayPwdConfirm extends BaseActivity {
	//1.密码输入框
	private EditText mPwd1Et;
	private EditText mPwd2Et;
	private EditText mPwd3Et;
	private EditText mPwd4Et;
	private EditText mPwd5Et;
	private EditText mPwd6Et;
	/**
	 * Boxes in entry order: index i holds digit i+1, so while curPwdIndex is above zero,
	 * curPwdIndex-1 points at the last filled box.
	 */
	private EditText mPwdEtArrays[];
	//2.数字0~9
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
	 * Keypad buttons; the digit entered comes from each button's text, not from its position in
	 * this array.
	 */
	private Button[] mNumBtnArrays;
	//3.删除键
	private ImageButton mDelBtn;
	
	//当前已输入的密码位数
	private int curPwdIndex = 0;
	
	private LoadingDialog mLoadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_pwd_setting);
		setTitle(R.string.title_pay_pwd);
		
		initView();
	}

	private void initView() {
		mLoadingDialog = new LoadingDialog(this);
		//密码输入框
		mPwd1Et = (EditText) findViewById(R.id.pwd_1_et);
		mPwd2Et = (EditText) findViewById(R.id.pwd_2_et);
		mPwd3Et = (EditText) findViewById(R.id.pwd_3_et);
		mPwd4Et = (EditText) findViewById(R.id.pwd_4_et);
		mPwd5Et = (EditText) findViewById(R.id.pwd_5_et);
		mPwd6Et = (EditText) findViewById(R.id.pwd_6_et);
		mPwdEtArrays = new EditText[]{mPwd1Et, mPwd2Et, mPwd3Et, mPwd4Et, mPwd5Et, 
				mPwd6Et};
		//数字0~9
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
		mNumBtnArrays = new Button[]{mNum0Btn, mNum1Btn, mNum2Btn, mNum3Btn,
				mNum4Btn, mNum5Btn, mNum6Btn, mNum7Btn, mNum8Btn,
				mNum9Btn};
		mDelBtn = (ImageButton) findViewById(R.id.del_btn);
		mDelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no digits entered the delete key does nothing, which keeps curPwdIndex from
				// going below zero and the array index from reaching -1.
				if(curPwdIndex >= 1) {
					mPwdEtArrays[curPwdIndex-1].setText("");
					curPwdIndex--;
				}
			}
		});
		for(final Button numBtn: mNumBtnArrays) {
			numBtn.setOnClickListener(new NumPressListener());
		}
	}
	
	private class NumPressListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Presses after six digits are ignored. The index is raised before the write, so the
			// first press makes curPwdIndex 1 and fills box 0.
			if(curPwdIndex < 6) {
				curPwdIndex++;
				String num = ((Button)v).getText().toString();
				EditText currPwdEt = mPwdEtArrays[curPwdIndex-1];
				currPwdEt.setText(num);
				
				// Fires each time the sixth box is filled, so deleting a digit and typing it again
				// triggers the submit again.
				if(curPwdIndex >= 6) {
					submitPwdSetting();
				}
			}
		}
	}
	
	/**
	 * 提交交易密码设置
	 */
	private void submitPwdSetting() {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one given to onPageEnd so the analytics agent pairs the two
		// calls.
		MobclickAgent.onPageStart("ActivityPayPwdConfirm");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ActivityPayPwdConfirm");
	}
	
}
