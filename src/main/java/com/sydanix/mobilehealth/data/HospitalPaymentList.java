/*
 * Holds one bill day as text fields that are set one by one and read back through getters. Nothing
 * is parsed here, so amount stays text and any sum or comparison is left to the caller.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 医院缴费日清单。
 * One day of a hospital card's bill list (HospitalPaymentActivity, "rows"[]). amount is the
 * server's text in yuan.
 */
public class HospitalPaymentList implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field is a String, so a decimal amount keeps its exact digits, and a field missing
	 * from the reply stays null.
	 */
	private String amount;
	private String billDate;
	private String deptLocation;
	private String deptName;
	private String doctorName;

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getBillDate() {
		return billDate;
	}

	public void setBillDate(String billDate) {
		this.billDate = billDate;
	}

	public void setDeptLocation(String deptLocation) {
		this.deptLocation = deptLocation;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}
}
