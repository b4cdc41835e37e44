/*
 * Turns a typed top-up amount for a hospital card into an unpaid order and opens PayOrderActivity
 * with it. MoneyInputTextWatcher trims the input and enables confirm only while parseAmount gives
 * more than zero fen. A confirm click posts the accessKey to ask for the wallet balance.
 * GetWalletAmountResponseListener takes the amount when the request starts and, on success, builds
 * the OrderItem from it and the returned balance, both in fen. Failures only show a toast.
 */
package com.sydanix.mobilehealth.ui.user.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.OrderItem;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.CardInfoVO;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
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
 * 医院就诊卡充值金额输入页面
 * <p/>
 * Started from HospitalBindedCardActivity with the card ("reportVO", CardInfoVO) and its hospital
 * ("org", MedicalOrg). Like ChargeAmountInputActivity it reads the wallet balance and hands an
 * order (amount in fen) to PayOrderActivity; this screen pays nothing itself, so the top-up stays
 * unpaid until a payment is made there.
 */
public class ChargeCardAmountInputActivity extends BaseActivity {

	public static final String EXTRA_ORG = "org";
	public static final String EXTRA_CARD = "reportVO";

	private CardInfoVO mCard;
	private MedicalOrg mMedicalOrg;

	private EditText mAmountEt;
	private Button mConfirmBtn;

	private LoadingDialog mLoadingDialog;
	private UserInfo mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The card is required; the hospital may be absent and then shows as an empty name.
		mCard = (CardInfoVO) getIntent().getSerializableExtra(EXTRA_CARD);
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(EXTRA_ORG);
		// 没有卡信息无法充值
		if (mCard == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_charge_card_amount_input);
		setTitle(R.string.title_charge_card);
		initViews();
	}

	private void initViews() {
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);

		((TextView) findViewById(R.id.card_account_tv)).setText(mCard.getAccount());
		((TextView) findViewById(R.id.card_owner_tv)).setText(mCard.getName());
		((TextView) findViewById(R.id.hospital_name_tv)).setText(mMedicalOrg == null ? "" : mMedicalOrg.getName());

		mConfirmBtn = (Button) findViewById(R.id.confirm_btn);
		// Starts disabled because the amount field starts empty; only the text watcher turns it
		// on.
		mConfirmBtn.setEnabled(false);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click sends a new request with a new listener; the amount is not sent here
				// but read by that listener when the request starts.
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
	 * 金额输入：整数部分最多4位（即最多9999元），小数点后最多2位；金额大于0才能确认
	 */
	private class MoneyInputTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable edt) {
			// Removes at most one character per pass, but editing edt inside afterTextChanged
			// calls the watchers again. Without a dot after the first position, text longer than
			// four characters loses its fifth, so 12345 becomes 1234. With a dot, a third
			// character after it is removed, so 1.234 becomes 1.23.
			String temp = edt.toString();
			int posDot = temp.indexOf(".");
			if (posDot <= 0) {
				if (temp.length() > 4) {
					edt.delete(4, 5);
				}
			} else if (temp.length() - posDot - 1 > 2) {
				edt.delete(posDot + 3, posDot + 4);
			}
			// Runs on the text after any trimming; an empty field or a lone dot fails to parse,
			// gives 0 and keeps the button off.
			mConfirmBtn.setEnabled(parseAmount(edt.toString()) > 0);
		}
	}

	/**
	 * 充值金额，以分为单位；无法解析时为0
	 */
	private long parseAmount(String amount) {
		try {
			// Rounding rather than truncating keeps binary fractions from losing a fen: 0.29 * 100
			// is 28.999999999999996, which rounds to 29, while 12.34 gives 1234.
			return Math.round(Double.parseDouble(amount) * 100);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private class GetWalletAmountResponseListener extends BasicResponseListener<JSONObject> {
		//充值金额，以分为单位
		private long chargeAmount = 0;

		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
			// The amount is fixed here, before the reply, so the order uses what was typed at
			// click time even if the field changes while the request runs.
			chargeAmount = parseAmount(mAmountEt.getText().toString());
		}

		@Override
		public void onFinish() {
			mLoadingDialog.dismiss();
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A false success flag shows the server's msg; a missing field lands in the
				// JSONException branch with the generic failure text.
				boolean success = response.getBoolean("success");
				if (success) {
					//钱包当前金额，以分为单位
					long walletAmount = response.getJSONObject("data").getLong("amount");
					OrderItem item = new OrderItem();
					item.setAmount(chargeAmount);
					item.setWalletAmount(walletAmount);
					item.setName(getString(R.string.charge_card_goods, mCard.getAccount()));
					Intent intent = new Intent(ChargeCardAmountInputActivity.this, PayOrderActivity.class);
					intent.putExtra(PayOrderActivity.EXTRA_ORDER_ITEM, item);
					// This screen is not finished here, so going back from the payment screen
					// returns to it.
					startActivity(intent);
				} else {
					ToastUtil.toast(ChargeCardAmountInputActivity.this, response.getString("msg"));
				}
			} catch (JSONException e) {
				ToastUtil.toast(ChargeCardAmountInputActivity.this, R.string.warn_request_fail);
			}
		}

		@Override
		public void onError(NetroidError error) {
			// A timeout suggests checking the network; every other error gets the generic failure
			// toast.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(ChargeCardAmountInputActivity.this, R.string.warn_check_network);
			} else {
				ToastUtil.toast(ChargeCardAmountInputActivity.this, R.string.warn_request_fail);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ChargeCardAmountInputActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ChargeCardAmountInputActivity");
	}
}
