package com.sydanix.mobilehealth.data.news;

import java.io.Serializable;

/**
 * 医院就诊卡。
 * One bound hospital card of READ_HOSPITAL_CARD_ACCOUNT_QUERY ("rows"[]), passed to the card and
 * report screens as a Serializable extra. isDefault is the server's text, "1" for the default card;
 * type is the card kind the hospital queries take back.
 */
public class CardInfoVO implements Serializable {

	private static final long serialVersionUID = 1L;

	// 卡号
	private String account;
	private int channel;
	private String hospitalOrgId;
	private String innerAccountId;
	/**
	 * isStop and isValidate are ints while isDefault is text, so each is tested in its own way.
	 */
	private int isStop;
	private int isValidate;
	private String mark;
	private String opId;
	// 持卡人
	private String name;
	private String phone;
	private String patientId;
	// 卡类型
	private int type;
	// "1" 默认卡
	private String isDefault;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setHospitalOrgId(String hospitalOrgId) {
		this.hospitalOrgId = hospitalOrgId;
	}

	public void setInnerAccountId(String innerAccountId) {
		this.innerAccountId = innerAccountId;
	}

	public void setIsStop(int isStop) {
		this.isStop = isStop;
	}

	public void setIsValidate(int isValidate) {
		this.isValidate = isValidate;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	/**
	 * Sent back unchanged in hospital queries. The int defaults to 0 when the row lacks it.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Compare with "1".equals(getIsDefault()), since it is text that may be null. Every other
	 * value means not default.
	 */
	public String getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(String isDefault) {
		this.isDefault = isDefault;
	}
}
