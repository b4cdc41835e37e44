/*
 * Carries one appointment of the user's list as plain strings, filled field by field through the
 * setters and read back through the getters. Because status, fee and isPay stay text, tests on
 * them must compare strings rather than numbers, and any field the reply never set stays null.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 预约挂号记录。
 * One row of the user's appointment list (HospitalAppointmentActivity, "data"[]). status is the
 * server's text: "0" booked, "1" finished, "2" cancelled.
 */
public class AppointmentMessage implements Serializable {

	/**
	 * An explicit value keeps older serialized copies readable after compatible edits, whereas the
	 * computed default would change with almost any edit to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String appointId;
	private String customerId;
	// 预约日期
	private String date;
	// 预约时间
	private String datetime;
	// 科室代码
	private String departmentId;
	// 医生代码
	private String doctorId;
	private String doctorName;
	private String fee;
	private String type;
	// 0已预约 1已完成 2已取消
	private String status;
	private String patientPhone;
	private String patientName;
	private String patientId;
	// 序号
	private String orderNo;
	private String opId;
	// 号源
	private String numberId;
	private String isPay;
	// 医院ID (the setter keeps the callers' spelling)
	private String hospitalId;
	private String hospitalName;

	public String getAppointId() {
		return appointId;
	}

	public void setAppointId(String appointId) {
		this.appointId = appointId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the raw text, or null when none was set; a test written as "2".equals(getStatus())
	 * picks out cancelled rows without risking a NullPointerException.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setPatientPhone(String patientPhone) {
		this.patientPhone = patientPhone;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getOpId() {
		return opId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public String getNumberId() {
		return numberId;
	}

	public void setNumberId(String numberId) {
		this.numberId = numberId;
	}

	public void setIsPay(String isPay) {
		this.isPay = isPay;
	}

	/**
	 * This is the only way a value gets into hospitalId, and the class has no getter for it, so
	 * the value leaves this object only with the object itself.
	 */
	public void setHouspitalId(String hospitalId) {
		this.hospitalId = hospitalId;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}
}
