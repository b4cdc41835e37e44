/*
 * Holds one line of a day's hospital bill as text fields set one by one. Only projectName,
 * quantity and unitPrice can be read back here. The other fields are written but have no getter in
 * this class.
 */
package com.sydanix.mobilehealth.data.news;

import java.io.Serializable;

/**
 * 医院缴费明细项。
 * One bill item of a day's hospital bill (HospitalPaymentDetailPage, READ_HOSPITAL_PAYMENT_DETAIL_MSG).
 * All values are kept as the hospital system's text.
 */
public class BillItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String billDate;
	/**
	 * amount, quantity, unitPrice and selfPayment are text, and no decimal parsing happens here. A
	 * caller that multiplies quantity by unitPrice must parse both and handle null or non-numeric
	 * text.
	 */
	private String amount;
	private String projectCode;
	private String projectName;
	private String quantity;
	private String selfPayment;
	/**
	 * selfPayPercent is stored exactly as sent, with no range check, so null or any other text is
	 * kept unchanged.
	 */
	private String selfPayPercent;
	private String specification;
	private String unit;
	private String unitPrice;

	public void setBillDate(String billDate) {
		this.billDate = billDate;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setProjectCode(String projectCode) {
		this.projectCode = projectCode;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public void setSelfPayment(String selfPayment) {
		this.selfPayment = selfPayment;
	}

	public void setSelfPayPercent(String selfPayPercent) {
		this.selfPayPercent = selfPayPercent;
	}

	public void setSpecification(String specification) {
		this.specification = specification;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}
}
