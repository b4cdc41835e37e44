/*
 * Carries one follow-up visit as plain fields, set one by one and read back through getters.
 * doctorId is the only field with a setter but no getter. Text fields, dateTime included, are kept
 * exactly as sent. Nothing here parses or checks them, and an absent field stays null.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 随访计划。
 * One follow-up visit of the visit lists (DoctorVisitReport, DoctorVisitResult and their
 * fragments, "rows"[]). status is the visit state code (0 to 6), planType the server's text.
 */
public class VisitInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String doctorName;
	/**
	 * dateTime is text, so sorting visits by it follows string order. That matches time order only
	 * when every value uses the same fixed-width format.
	 */
	private String dateTime;
	private String doctorPhone;
	private String place;
	private String planType;
	private String planTitle;
	/**
	 * doctorId can be written, but this class gives no way to read it back.
	 */
	private String doctorId;
	private String doctorAdvice;
	private String planId;
	private String orgName;
	private String doctorImg;
	/**
	 * status defaults to 0, the same as the first state code. A reply that omits it therefore
	 * cannot be told apart from one that sends 0.
	 */
	private int status;

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getDoctorPhone() {
		return doctorPhone;
	}

	public void setDoctorPhone(String doctorPhone) {
		this.doctorPhone = doctorPhone;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getPlanType() {
		return planType;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}

	public String getPlanTitle() {
		return planTitle;
	}

	public void setPlanTitle(String planTitle) {
		this.planTitle = planTitle;
	}

	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
	}

	public String getDoctorAdvice() {
		return doctorAdvice;
	}

	public void setDoctorAdvice(String doctorAdvice) {
		this.doctorAdvice = doctorAdvice;
	}

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getDoctorImg() {
		return doctorImg;
	}

	public void setDoctorImg(String doctorImg) {
		this.doctorImg = doctorImg;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
