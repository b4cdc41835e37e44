/*
 * Shows an order passed in through the intent, with its price and the wallet balance, each
 * converted from hundredths to a two-decimal amount. The confirm button's tag decides what a tap
 * does. When the price is above the balance, the button is relabelled and a tap opens
 * ChargeAmountInputActivity so the wallet can be topped up.
 */
package com.sydanix.mobilehealth.ui.user.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.OrderItem;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

/**
 * 支付订单
 */
public class PayOrderActivity extends ActionBarActivity {

	/**
	 * Key for the serializable OrderItem extra; without it, onCreate finishes before any layout is
	 * set.
	 */
	public static final String EXTRA_ORDER_ITEM = "item";

	public static final int FALG_PAY = 0;
	public static final int FALG_CHARGE_FOR_AMOUNT_NOT_ENOUGH = 1;

	private OrderItem mOrderItem;

	private DecimalFormat mDecimalFormat = new DecimalFormat("0.00");

	// View
	private TextView mOrderItemTv;
	private TextView mAmountTv;
	private Button mConfirmBtn;
	private TextView mWalletAmountTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrderItem = (OrderItem) getIntent().getSerializableExtra(EXTRA_ORDER_ITEM);
		// With no extra the screen closes at once and initViews never runs, so no view field is
		// ever set.
		if (mOrderItem == null) {
			finish();
		} else {
			setContentView(R.layout.activity_pay_order);
			initViews();
		}
	}

	private void initViews() {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		mOrderItemTv = (TextView) findViewById(R.id.order_item_tv);
		mAmountTv = (TextView) findViewById(R.id.amount_tv);
		mWalletAmountTv = (TextView) findViewById(R.id.wallet_amount_tv);

		mOrderItemTv.setText(mOrderItem.getName());
		mAmountTv.setText(getAmountDesc(mOrderItem.getAmount()));
		mWalletAmountTv.setText(getAmountDesc(mOrderItem.getWalletAmount()));

		mConfirmBtn = (Button) findViewById(R.id.confirm_btn);
		// Defaults to the pay tag; only a price strictly above the balance switches it, so equal
		// amounts stay in pay mode.
		mConfirmBtn.setTag(FALG_PAY);

		if (mOrderItem.getAmount() > mOrderItem.getWalletAmount()) {
			mConfirmBtn.setText(R.string.go_wallet_charge);
			mConfirmBtn.setTag(FALG_CHARGE_FOR_AMOUNT_NOT_ENOUGH);
		}

		mConfirmBtn.setOnClickListener(new PayConfirmListener());
	}

	private class PayConfirmListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Both setTag calls in initViews store an int, so this unboxing cast matches what was
			// stored.
			int flag = (Integer) v.getTag();
			switch (flag) {
				case FALG_PAY:
					break;
				// The charge tag, and any other tag through default, leads to the wallet charge
				// screen.
				case FALG_CHARGE_FOR_AMOUNT_NOT_ENOUGH:
				default:
					Intent intent = new Intent(PayOrderActivity.this, ChargeAmountInputActivity.class);
					startActivity(intent);
					break;
			}
		}
	}

	/**
	 * Treats amount as hundredths: 12345 becomes 123.45 and 5 becomes 0.05, which then fill the
	 * R.string.amount template.
	 */
	private String getAmountDesc(long amount) {
		double amountDouble = amount / 100D;
		String amountDesc = mDecimalFormat.format(amountDouble);
		return getResources().getString(R.string.amount, amountDesc);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("PayOrderActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("PayOrderActivity");
	}
}
