/*
 * Shows the user's wallet balance and links to the trade record, charge, bank card and pay
 * password screens. The balance first shows the locally cached amount, then loadData posts the
 * access key to the wallet endpoint. A successful reply stores the new amount in UserInfo and
 * persists it before the text is redrawn. Pulling the scroll view down reloads, but only while no
 * request is in flight, which canFresh tracks through the listener's pre-execute and finish
 * callbacks. Charging needs a pay password, so a user without one is sent to set it first and then
 * forwarded to the charge screen on success.
 */
package com.sydanix.mobilehealth.ui.user.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.pullscrollview.StretchScrollView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserWalletActivity extends LoggedActivity {
	private static final Log logger = LogFactory
			.getLog(UserWalletActivity.class);
	/**
	 * Request code for the pay password setup started by the charge button. onActivityResult
	 * matches it to continue to the charge screen.
	 */
	private static final int REQUEST_CODE_CHARGE_INTERCEPTER = 1;
	private TextView mAmountTv;
	private StretchScrollView mStretchScrollView;
	private View mTradeRecordView;
	private View mChargeView;
	private View mUnchargeView;
	private DecimalFormat mDecimalFormat = new DecimalFormat("0.00");
	private UserInfo mUserInfo;
	/**
	 * Stays false until the first balance request finishes, so a pull-down does nothing before
	 * then.
	 */
	private boolean canFresh = false;
	private View mBankCardView;
	private View mAlterPayPwdView;
	private View mForgetPwdView;

	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_my_wallet);
		setTitle(R.string.title_money_manage);
		initViews();
	}

	@Override
	protected boolean checkBack() {
		return true;
	}

	private void initViews() {
		mTradeRecordView = findViewById(R.id.trade_record_ll);
		mTradeRecordView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(UserWalletActivity.this,
						TradeRecordActivity.class);
				startActivity(intent);
			}
		});
		mChargeView = findViewById(R.id.charge_ll);
		mChargeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Without a pay password the charge flow detours through setup and resumes in
				// onActivityResult.
				if (mUserInfo.isHasSetPayPwd()) {
					Intent intent = new Intent(UserWalletActivity.this,
							ChargeAmountInputActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(UserWalletActivity.this,
							PayPwdSettingActivity.class);
					startActivityForResult(intent,
							REQUEST_CODE_CHARGE_INTERCEPTER);
				}
			}
		});
		mUnchargeView = findViewById(R.id.uncharge_ll);
		mUnchargeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});
		// mUserInfo is read after the click listeners are registered but before the balance text
		// and loadData, which both use it.
		mUserInfo = UserInfo.getUserInfo(this);
		logger.debug("--->" + mUserInfo);
		mBankCardView = findViewById(R.id.bank_card_ll);
		mBankCardView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(UserWalletActivity.this,
						BindedBankCardActivity.class);
				startActivity(intent);
			}
		});
		mAmountTv = (TextView) findViewById(R.id.wallet_amount);
		// Shows the cached balance at once, before the network reply arrives.
		mAmountTv.setText(getAmountDesc(mUserInfo.getAmount()));
		mStretchScrollView = (StretchScrollView) findViewById(R.id.pull_ssv);
		mStretchScrollView
				.setOnScrollDownListener(new StretchScrollView.ScrollDownListener() {

					@Override
					public void scrollDown() {
						// Ignores pulls while a request is outstanding, so wallet requests never
						// overlap.
						if (canFresh) {
							loadData();
						}
					}
				});
		mAlterPayPwdView = findViewById(R.id.alter_pay_pwd_ll);
		mAlterPayPwdView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(UserWalletActivity.this,
						PayPwdAlterActivity.class);
				startActivity(intent);
			}
		});
		mForgetPwdView = findViewById(R.id.forget_pwd_ll);
		mForgetPwdView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(UserWalletActivity.this,
						FindPayPwdActivity.class);
				startActivity(intent);
			}
		});
		loadData();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result continues; a cancelled setup leaves the user on the wallet
		// screen.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_CHARGE_INTERCEPTER:
				// Re-reads the cached user info, so later charge clicks see any pay password state
				// saved by the setup screen.
				mUserInfo = UserInfo.getUserInfo(this);
				Intent intent = new Intent(UserWalletActivity.this,
						ChargeAmountInputActivity.class);
				startActivity(intent);
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * amount is in hundredths and is shown through the amount string resource: 5 becomes 0.05 and
	 * 150000 becomes 1500.00.
	 */
	public String getAmountDesc(long amount) {
		double amountValue = amount / 100.0;
		String amountText = mDecimalFormat.format(amountValue);
		return getResources().getString(R.string.amount, amountText);
	}

	/**
	 * 加载账户余额数据
	 * 
	 */
	private void loadData() {
		// Only the access key is sent, and WaletResponseListener handles the reply.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("accessKey", mUserInfo.getAccessKey());
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_WALLET, param, new WaletResponseListener()));
	}

	private class WaletResponseListener extends
			BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {

			// Blocks further pull-down reloads until this request ends.
			canFresh = false;
		}

		@Override
		public void onFinish() {

			// Re-enables pull-down reloads once the request ends, whatever its outcome.
			canFresh = true;
		}

		private void setLoadResult(long amount) {

			mAmountTv.setText(getAmountDesc(mUserInfo.getAmount()));
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A false success flag shows the server's msg as a toast and leaves the cached
				// amount unchanged.
				boolean success = response.getBoolean("success");
				if (success) {
					long amount = response.getJSONObject("data").getLong(
							"amount");
					// Persists the amount so the next visit starts from this balance.
					mUserInfo.setAmount(amount);
					mUserInfo.saveUserInfo();
				} else {
					String msg = response.getString("msg");
					ToastUtil.toast(UserWalletActivity.this, msg);
				}
			} catch (JSONException e) {
				// A malformed reply shows a request-failed toast.
				ToastUtil.toast(UserWalletActivity.this, "请求失败！");
			}
			// Always redraws from mUserInfo, so the last known balance stays on screen after a
			// failure.
			setLoadResult(mUserInfo.getAmount());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page timing, paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("UserWalletActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UserWalletActivity");
	}
}
