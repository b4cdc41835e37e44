/*
 * Runs a three-step payment for one consultation order. Opening the screen fills the order rows
 * and disables the pay button. It then asks for the wallet balance, and that answer turns the
 * button on only when the balance covers the fee. A tap opens the password screen for a result,
 * and a password coming back starts the payment request. While that request runs the button stays
 * off. Success leaves the screen. A rejected or failed payment reloads the balance, and that
 * reload is what re-enables the button.
 */
package com.sydanix.mobilehealth.ui.service.consult;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.ConsultInfo;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.ui.user.myConsult.MyConsultActivity;
import com.sydanix.mobilehealth.ui.user.wallet.PayPwdConfirmActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付咨询费：pays an unpaid consultation order from the wallet. Extras: "doctor" (Doctor; name and
 * im), "consult" (ConsultInfo with topicId, prePayRecordId, illness, patient and the price in fen
 * as text) and "back" (1 when opened from the unpaid list, which it returns to; otherwise a paid
 * order goes on to 我的咨询).
 * <p/>
 * The wallet balance is read from the server (URI_WALLET_AMOUNT); paying needs a balance that
 * covers the fee and the pay password (PayPwdConfirmActivity). Without enough balance the order
 * stays unpaid.
 */
public class ConsultFeePayActivity extends LoggedActivity {

	public static final String EXTRA_DOCTOR = "doctor";
	public static final String EXTRA_CONSULT = "consult";
	public static final String EXTRA_BACK = "back";

	/**
	 * 支付咨询费：accessKey, prePayRecordId, topicId, payPassword → success, msg. The server takes
	 * the fee from the wallet or answers success=false.
	 */
	public static final String URI_CONSULT_FEE_PAY = AppConfig.NetWork.BASE_URL + "consult_fee_pay";

	/**
	 * Tells the pay-password result apart in onActivityResult; any other request code is handed to
	 * the superclass.
	 */
	private static final int REQUEST_CODE_PAY_PWD = 1;
	/** The result extra of PayPwdConfirmActivity: the checked pay password. */
	private static final String EXTRA_PAY_PASSWORD = "payPassword";

	private Doctor mDoctor;
	private ConsultInfo mConsultInfo;
	/**
	 * Only the value 1 makes a paid order just finish back to the caller; any other value, 0 when
	 * the extra is absent, opens MyConsultActivity first.
	 */
	private int mBack;
	/**
	 * The fee in fen, parsed once, compared against the balance in fen and formatted by yuan for
	 * display.
	 */
	private long mPrice;
	private UserInfo mUserInfo;
	private TextView mBalanceTv;
	private Button mPayBtn;
	private LoadingDialog mLoadingDialog;
	private DecimalFormat mDecimalFormat = new DecimalFormat("0.00");

	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		mDoctor = (Doctor) getIntent().getSerializableExtra(EXTRA_DOCTOR);
		mConsultInfo = (ConsultInfo) getIntent().getSerializableExtra(EXTRA_CONSULT);
		// Without an order there is nothing to pay, so the screen closes before any view is set.
		if (mConsultInfo == null) {
			finish();
			return;
		}
		mBack = getIntent().getIntExtra(EXTRA_BACK, 0);
		// An empty price text counts as 0 fen, so any balance, even 0, enables paying; a text of
		// "1250" gives 1250 fen, shown as 12.50.
		mPrice = TextUtils.isEmpty(mConsultInfo.getPrice()) ? 0 : Long.parseLong(mConsultInfo.getPrice());
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);

		setContentView(R.layout.activity_consult_fee_pay);
		setTitle(R.string.title_consult_fee_pay);

		((TextView) findViewById(R.id.doctor_name_tv)).setText(mDoctor == null ? "" : mDoctor.getName());
		((TextView) findViewById(R.id.patient_tv)).setText(mConsultInfo.getPatientName());
		((TextView) findViewById(R.id.illness_tv)).setText(mConsultInfo.getIllness());
		((TextView) findViewById(R.id.price_tv)).setText(getString(R.string.consult_fee, yuan(mPrice)));
		mBalanceTv = (TextView) findViewById(R.id.balance_tv);
		mPayBtn = (Button) findViewById(R.id.pay_btn);
		// Paying waits for the balance.
		mPayBtn.setEnabled(false);
		mPayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The password screen answers through onActivityResult, which is the only place a
				// payment starts.
				startActivityForResult(new Intent(ConsultFeePayActivity.this, PayPwdConfirmActivity.class),
						REQUEST_CODE_PAY_PWD);
			}
		});
		// Until this answer arrives, and after a failed one, the button stays disabled.
		loadBalance();
	}

	private String yuan(long fen) {
		// Divides fen by 100 and keeps two decimals: 5 fen gives 0.05, 120000 gives 1200.00.
		return mDecimalFormat.format(fen / 100.0);
	}

	private void loadBalance() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("accessKey", mUserInfo.getAccessKey());
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_WALLET_AMOUNT, param,
				new BalanceResponseListener()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PAY_PWD) {
			// A cancelled or empty result sends no request and leaves the order unpaid and the
			// button as it was.
			if (resultCode == RESULT_OK && data != null) {
				pay(data.getStringExtra(EXTRA_PAY_PASSWORD));
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void pay(String payPassword) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("accessKey", mUserInfo.getAccessKey());
		param.put("prePayRecordId", mConsultInfo.getPrePayRecordId());
		param.put("topicId", mConsultInfo.getTopicId());
		param.put("payPassword", payPassword);
		// No amount is sent; the order is named by prePayRecordId and topicId, and the server
		// takes the fee from the wallet.
		Netroid.addRequest(new JsonObjectPostRequest(URI_CONSULT_FEE_PAY, param, new PayResponseListener()));
	}

	private class BalanceResponseListener extends BasicResponseListener<JSONObject> {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				if (!response.getBoolean("success")) {
					ToastUtil.toast(ConsultFeePayActivity.this, response.getString("msg"));
					return;
				}
				// The amount is in fen like mPrice, so the two compare directly.
				long amount = response.getJSONObject("data").getLong("amount");
				mBalanceTv.setText(getString(R.string.wallet_balance, yuan(amount)));
				// A balance equal to the fee is enough; 1000 against a 1250 fee shows the
				// not-enough text and keeps paying off.
				if (amount < mPrice) {
					mPayBtn.setText(R.string.balance_not_enough);
					mPayBtn.setEnabled(false);
				} else {
					mPayBtn.setText(R.string.consult_pay);
					mPayBtn.setEnabled(true);
				}
			} catch (JSONException e) {
				// A reply missing success, msg, data or amount ends here with the button
				// unchanged.
				e.printStackTrace();
				ToastUtil.toast(ConsultFeePayActivity.this, R.string.warn_request_fail);
			}
		}

		@Override
		public void onError(NetroidError error) {
			ToastUtil.toast(ConsultFeePayActivity.this, R.string.warn_request_fail);
		}
	}

	private class PayResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
			// Turning the button off blocks a second payment while one is in flight; only a later
			// balance answer can turn it on again.
			mPayBtn.setEnabled(false);
		}

		@Override
		public void onFinish() {
			mLoadingDialog.dismiss();
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				boolean success = response.getBoolean("success");
				// The server's msg is shown whether the payment went through or not.
				ToastUtil.toast(ConsultFeePayActivity.this, response.getString("msg"));
				if (success) {
					if (mBack != 1) {
						startActivity(new Intent(ConsultFeePayActivity.this, MyConsultActivity.class));
					}
					finish();
				} else {
					// The balance may have changed meanwhile; read it again.
					loadBalance();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.toast(ConsultFeePayActivity.this, R.string.warn_request_fail);
				// A malformed reply leaves the outcome unknown, so the balance is read again, and
				// the button returns only if the balance still covers the fee.
				loadBalance();
			}
		}

		@Override
		public void onError(NetroidError error) {
			ToastUtil.toast(ConsultFeePayActivity.this, R.string.warn_request_fail);
			// Same recovery as a rejected payment: the balance reload decides whether the button
			// comes back.
			loadBalance();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ConsultFeePayActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ConsultFeePayActivity");
	}
}
