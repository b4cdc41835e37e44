package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 待支付订单项。
 * Built by ChargeAmountInputActivity and handed to PayOrderActivity as a Serializable extra.
 * Amounts are in fen (1/100 yuan).
 */
public class OrderItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	// 订单金额
	private long amount;
	// 钱包余额
	private long walletAmount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * In fen: 1050 is 10.50 yuan. Divide by 100 only for display so that sums stay exact.
	 */
	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	/**
	 * Also in fen, e.g. 2000 is 20.00 yuan.
	 */
	public long getWalletAmount() {
		return walletAmount;
	}

	public void setWalletAmount(long walletAmount) {
		this.walletAmount = walletAmount;
	}
}
