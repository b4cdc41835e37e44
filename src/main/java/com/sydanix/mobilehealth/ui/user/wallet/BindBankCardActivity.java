/*
 * Form for binding a bank card: the card number and bound phone are typed in, while the real name
 * and masked ID number are prefilled from the stored UserInfo. Pressing bind runs validate, and
 * only when every check passes posts accessKey, card and phone to the bind URI. The response
 * listener shows a loading dialog in onPreExecute and dismisses it in onFinish. On a success flag
 * it returns the card number to the caller through setResult under EXTRA_BIND_BANK_CARD and closes
 * the page.
 */
package com.sydanix.mobilehealth.ui.user.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.BankCardUtil;
import com.sydanix.mobilehealth.util.TelecomUtil;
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
 * 业务说明：添加“绑定银行卡”
 *
 */
public class BindBankCardActivity extends BaseActivity {
	/*“添加银行卡”成功后，setResult附加的参数*/
	public static final String EXTRA_BIND_BANK_CARD = "bank_card";

	private EditText mBankCardEt;
	private EditText mNameEt;
	private EditText mIdCardEt;
	private EditText mPhoneEt;
	private Button mBindBtn;
	
	private LoadingDialog mLoadingDialog;
	/**
	 * Loaded once in initViews; supplies the prefilled name and ID and the accessKey sent with the
	 * bind request.
	 */
	private UserInfo mUserInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_bank_card);
		setTitle(R.string.add_bind_bank_card);
		
		initViews();
	}

	private void initViews() {
		mLoadingDialog = new LoadingDialog(this);
		//1.银行卡输入框
		mBankCardEt = (EditText) findViewById(R.id.bank_card_et);
		//2.用户姓名(自动填写)
		mNameEt = (EditText) findViewById(R.id.name_et);
		//3.身份证号码(自动填写)
		mIdCardEt = (EditText) findViewById(R.id.id_card_et);
		//4.银行卡绑定的手机号码
		mPhoneEt = (EditText) findViewById(R.id.phone_et);
		//5.绑定按钮
		mBindBtn = (Button) findViewById(R.id.bind_btn);
		
		//用户信息
		mUserInfo = UserInfo.getUserInfo(this);
		mNameEt.setText(mUserInfo.getRealName());
		// The ID field shows the masked form from UserInfo and is not sent with the request.
		mIdCardEt.setText(mUserInfo.getHiddenIdCard());
		mBindBtn.setOnClickListener(new BindBankCardListener());
	}
	
	/*点击“绑定”按钮事件处理*/
	private class BindBankCardListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(validate()) {
				// Fields are read again after validate passes; the card string is handed to the
				// listener so the result carries exactly what was sent.
				final String bankCard = mBankCardEt.getText().toString();
				final String phone = mPhoneEt.getText().toString();
				//1.提交绑卡请求
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("accessKey", mUserInfo.getAccessKey());
				param.put("bankCard", bankCard);
				param.put("phone", phone);
				// The request is queued and returns at once; the dialog, toasts and result are all
				// driven by the listener's callbacks.
				Netroid.addRequest(new JsonObjectPostRequest(
						AppConfig.NetWork.URI_BIND_BANK_CARD, param, new BindBankCardResponseListener(bankCard)));
			}
		}
		
		/**
		 * 表单验证
		 */
		private boolean validate() {
			// Checks stop at the first failure, shaking that field and toasting its message; the
			// card is checked before the phone, and emptiness before format.
			String bankCard = mBankCardEt.getText().toString();
			if(TextUtils.isEmpty(bankCard)) {
				ToastUtil.shakeAndToast(BindBankCardActivity.this, mBankCardEt
						, getString(R.string.warn_empty_bank_card));
				return false;
			} else if(!BankCardUtil.isValid(bankCard)) {
				ToastUtil.shakeAndToast(BindBankCardActivity.this, mBankCardEt
						, getString(R.string.warn_invalid_bank_card));
				return false;
			}
			
			String phone = mPhoneEt.getText().toString();
			if(TextUtils.isEmpty(phone)) {
				ToastUtil.shakeAndToast(BindBankCardActivity.this, mPhoneEt
						, getString(R.string.warn_empty_phone));
				return false;
			} else if(!TelecomUtil.isValidCellPhoneNumer(phone)) {
				ToastUtil.shakeAndToast(BindBankCardActivity.this, mPhoneEt
						, getString(R.string.warn_invalid_input_phone));
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Holds the card number of one request so the success path can return it without re-reading
	 * the field, which the user may have edited meanwhile.
	 */
	private class BindBankCardResponseListener extends BasicResponseListener<JSONObject> {
		private String bankCard;
		
		public BindBankCardResponseListener(String bankCard) {
			this.bankCard = bankCard;
		}

		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}
		
		@Override
		public void onFinish() {
			// Closes the dialog opened in onPreExecute.
			mLoadingDialog.dismiss();
		}
		
		@Override
		public void onSuccess(JSONObject response) {
			try {
				boolean success = response.getBoolean("success");
				// The server's msg is toasted in both branches; only the success branch sets a
				// result and finishes.
				if(success) {
					String msg = response.getString("msg");
					ToastUtil.toast(BindBankCardActivity.this, msg);
					//成功后，将绑卡结果返回至“已绑定银行卡”页
					Intent data = new Intent();
					data.putExtra(EXTRA_BIND_BANK_CARD, bankCard);
					// RESULT_OK plus this extra is what BindedBankCardActivity's onActivityResult
					// reads to show the new card.
					setResult(RESULT_OK, data);
					finish();
				} else {
					String msg = response.getString("msg");
					ToastUtil.toast(BindBankCardActivity.this, msg);
				}
			} catch (JSONException e) {
				// Reached when success or msg is missing from the response or has the wrong type.
				ToastUtil.toast(BindBankCardActivity.this, "请求失败！");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("BindBankCardActivity");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BindBankCardActivity");
	}
	
}
