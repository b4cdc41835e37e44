package com.sydanix.mobilehealth.ui.user.wallet;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.OrderItem;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钱包充值支付
 * <p/>
 * Started by ChargeAmountInputActivity with the top-up order ("item", OrderItem: amount and
 * current balance in fen). It shows the order and pays it through a {@link PayChannel}. The only
 * channel in this build is the WeChat Pay stand-in, which has no WeChat client to talk to and
 * answers unpaid, so the order stays unpaid and the screen stays open. Only a channel that reports
 * the order paid (a test sets one with {@link #setPayChannel}) ends the top-up: the balance is then
 * read back from the server, which is the one that credits it, and the top-up screens close.
 */
public class ChargeAmountActivity extends BaseActivity {

	public static final String EXTRA_ORDER_ITEM = "item";

	/** WeChat app id, as in WeixinPay.AppRegister. */
	private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	/**
	 * A way to pay an order; it reports the outcome once through the callback.
	 */
	public interface PayChannel {
		void pay(Context context, OrderItem item, PayCallback callback);
	}

	public interface PayCallback {
		/**
		 * @param paid true only when the order was paid
		 * @param msg  what to tell the user
		 */
		void onPayResult(boolean paid, String msg);
	}

	/**
	 * WeChat Pay through the WeChat SDK stand-in: registering the app works, but there is no
	 * WeChat client to pay with, so every order stays unpaid.
	 */
	public static class WeixinPayChannel implements PayChannel {
		@Override
		public void pay(Context context, OrderItem item, PayCallback callback) {
			IWXAPI api = WXAPIFactory.createWXAPI(context, null);
			if (!api.registerApp(WECHAT_APP_ID)) {
				callback.onPayResult(false, "微信支付初始化失败");
				return;
			}
			callback.onPayResult(false, "未能完成微信支付，订单未支付");
		}
	}

	/**
	 * Shared by every instance and read at click time, so setPayChannel also affects a screen that
	 * is already open.
	 */
	private static PayChannel sPayChannel = new WeixinPayChannel();

	/**
	 * Replaces the payment channel (for tests); null restores the WeChat Pay stand-in.
	 */
	public static void setPayChannel(PayChannel channel) {
		// Null falls back to a new WeixinPayChannel, so sPayChannel is never null and the click
		// handler needs no check.
		sPayChannel = channel == null ? new WeixinPayChannel() : channel;
	}

	private final DecimalFormat mDecimalFormat = new DecimalFormat("0.00");

	private OrderItem mOrderItem;
	private UserInfo mUserInfo;

	private TextView mWalletAmountTv;
	private Button mPayBtn;

	/** True once the channel reported the order paid. */
	private boolean mPaid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrderItem = (OrderItem) getIntent().getSerializableExtra(EXTRA_ORDER_ITEM);
		// 没有订单就无可支付
		if (mOrderItem == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_charge_amount);
		setTitle(R.string.title_charge);
		initViews();
	}

	private void initViews() {
		mUserInfo = UserInfo.getUserInfo(this);
		((TextView) findViewById(R.id.order_name_tv)).setText(mOrderItem.getName());
		((TextView) findViewById(R.id.order_amount_tv)).setText(getAmountDesc(mOrderItem.getAmount()));
		mWalletAmountTv = (TextView) findViewById(R.id.wallet_amount_tv);
		mWalletAmountTv.setText(getAmountDesc(mOrderItem.getWalletAmount()));
		mPayBtn = (Button) findViewById(R.id.pay_btn);
		mPayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before paying so a second tap cannot start a second payment for the
				// same order. It is re-enabled only on an unpaid result, and stays disabled while
				// the balance loads after a paid one.
				mPayBtn.setEnabled(false);
				sPayChannel.pay(ChargeAmountActivity.this, mOrderItem, new PayResultCallback());
			}
		});
	}

	/**
	 * @return true once the order was reported paid
	 */
	public boolean isPaid() {
		return mPaid;
	}

	private class PayResultCallback implements PayCallback {
		@Override
		public void onPayResult(boolean paid, String msg) {
			// The result can arrive after the screen started finishing; no toast or view update is
			// made then, and mPaid is not set.
			if (isFinishing()) {
				return;
			}
			ToastUtil.toast(ChargeAmountActivity.this, msg);
			if (paid) {
				// Set before the balance request, so isPaid() is true even if that request fails.
				mPaid = true;
				loadWalletAmount();
			} else {
				// 未支付：订单保持未支付，可以再次尝试
				mPayBtn.setEnabled(true);
			}
		}
	}

	/**
	 * After a payment, reads the balance the server now holds and closes the top-up screens.
	 */
	private void loadWalletAmount() {
		// The balance is fetched from the server rather than computed as wallet amount plus order
		// amount, because the server is the one that credits it.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("accessKey", mUserInfo.getAccessKey());
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_WALLET, param,
				new WalletResponseListener()));
	}

	private class WalletResponseListener extends BasicResponseListener<JSONObject> {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				if (response.getBoolean("success")) {
					// Amount in fen, like the order amounts.
					long amount = response.getJSONObject("data").getLong("amount");
					mUserInfo.setAmount(amount);
					mUserInfo.saveUserInfo();
					mWalletAmountTv.setText(getAmountDesc(amount));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached for success, for an unsuccessful answer and for malformed JSON, so a paid
			// top-up always leaves this screen. The stored balance changes only when the server
			// answered success.
			closeChargeScreens();
		}

		@Override
		public void onError(NetroidError error) {
			super.onError(error);
			closeChargeScreens();
		}
	}

	private void closeChargeScreens() {
		// Finishes the amount input screen behind this one; the static reference is cleared so it
		// is not finished twice or kept alive.
		if (ChargeAmountInputActivity._instance != null) {
			ChargeAmountInputActivity._instance.finish();
			ChargeAmountInputActivity._instance = null;
		}
		// The result is set before finish() so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}

	private String getAmountDesc(long amount) {
		// 金额以分为单位，例如 1234 显示为 ￥12.34
		return getString(R.string.amount, mDecimalFormat.format(amount / 100D));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ChargeAmountActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ChargeAmountActivity");
	}
}
