/*
 * Takes a top-up amount and, on confirm, fetches the wallet balance before moving on to the charge
 * page. A TextWatcher trims typed input to four integer digits or two decimals and enables confirm
 * only for a parsable positive value. The response listener converts the entered amount to cents
 * in onPreExecute. On a success flag it packs the charge and wallet amounts into an OrderItem
 * passed to ChargeAmountActivity. _instance is set to each newly created instance.
 */
package com.sydanix.mobilehealth.ui.user.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.OrderItem;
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
 * 充值金额输入页面
 * 
 *
 */
public class ChargeAmountInputActivity extends BaseActivity {
	/**
	 * Static reference set in onCreate, so it points at the most recently created instance.
	 */
	public static ChargeAmountInputActivity _instance = null;
	
	private EditText mAmountEt;
	private Button mConfirmBtn;
	
	private LoadingDialog mLoadingDialog;
	private UserInfo mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_amount_input);
		setTitle(R.string.title_charge);

		_instance = this;
		initViews();
	}
	
	private void initViews() {
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);
		mConfirmBtn = (Button) findViewById(R.id.confirm_btn);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only accessKey is sent here; the entered amount is read later, in the listener's
				// onPreExecute.
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("accessKey", mUserInfo.getAccessKey());
				Netroid.addRequest(new JsonObjectPostRequest(
						AppConfig.NetWork.URI_WALLET_AMOUNT, param, new GetWalletAmountResponseListener()));
			}
		});
		//金额输入框
		mAmountEt = (EditText) findViewById(R.id.amount_et);
		mAmountEt.addTextChangedListener(new MoneyInputTextWatcher());
	}
	
	/**
	 * 金额输入时，认为：整数部分最大长度为4（即最多9999元）,小数点后最多输入2位
	 */
	private class MoneyInputTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		@Override
		public void afterTextChanged(Editable edt) {
			String temp = edt.toString();
			int posDot = temp.indexOf(".");
			// posDot is -1 with no dot and 0 for a leading dot, and both cases take this branch.
			if(posDot <= 0) {//无小数点
				if (temp.length() <= 4) {
					
				} else {
					// Removes the character at index 4: typing 5 after 1234 gives 12345, trimmed
					// back to 1234. The edit calls afterTextChanged again with the trimmed text.
					edt.delete(4, 5);
				}
			} else {//有小数点
				// Digits after the dot are length-posDot-1: for 12.345 that is 6-2-1=3, so the
				// character at posDot+3, the 5, is removed, leaving 12.34.
				if(temp.length()-posDot-1 > 2) {//最多2位小数
					edt.delete(posDot + 3, posDot + 4);
				}
			}
			
			// Runs after trimming so the button state matches the final text.
			switchConfirmBtn(edt);
		}
		
		private void switchConfirmBtn(Editable edt) {
			if(edt.length() > 0) {
				System.out.println("-1->" + edt);
				double value;
				try {
					value = Double.parseDouble(edt.toString());
				} catch (NumberFormatException e) {
					//如只输入了小数点
					mConfirmBtn.setEnabled(false);
					return;
				}
				System.out.println("-2->" + value);
				// Zero values such as 0 or 0.00 parse without error but still leave confirm
				// disabled.
				if(value <= 0) {
					mConfirmBtn.setEnabled(false);
				} else {
					mConfirmBtn.setEnabled(true);
				}
			} else {
				mConfirmBtn.setEnabled(false);
			}
		}
	}
	
	private class GetWalletAmountResponseListener extends BasicResponseListener<JSONObject> {
		//充值金额，以分为单位
		private long chargeAmount = 0;
		
		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
			// Read from the field when the request starts, not when confirm is clicked.
			String amount = mAmountEt.getText().toString();
			//充值金额，以分为单位
			double amountD = Double.parseDouble(amount);
			chargeAmount = Math.round(amountD * 100);//四舍五入，避免double精度误差少算一分
		}
		@Override
		public void onFinish() {
			mLoadingDialog.dismiss();
		}
		@Override
		public void onSuccess(JSONObject response) {
			try {
				boolean success = response.getBoolean("success");
				if(success) {
					//钱包当前金额，以分为单位，是一个整数
					long amount = response.getJSONObject("data").getLong("amount");
					Intent intent = new Intent(ChargeAmountInputActivity.this
							, ChargeAmountActivity.class);
					OrderItem item = new OrderItem();
					item.setAmount(chargeAmount);
					item.setWalletAmount(amount);
					item.setName(getString(R.string.charge_goods));
					intent.putExtra("item", item);
					// This page stays open underneath; ChargeAmountActivity is started without
					// finishing it.
					startActivity(intent);
				} else {
					String msg = response.getString("msg");
					ToastUtil.toast(ChargeAmountInputActivity.this, msg);
				}
			} catch (JSONException e) {
				ToastUtil.toast(ChargeAmountInputActivity.this, "请求失败！");
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
		// Up navigation just finishes the page; other items go to the base class.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ChargeAmountInputActivity");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ChargeAmountInputActivity");
	}
	
}
