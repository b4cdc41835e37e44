package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 预约挂号医生。
 * One doctor row of the appointment doctor reply ("datas"[]), listed by SelectOneDoctorActivity.
 * The fee and flag fields are kept as the strings the hospital system sends.
 */
public class AppointmentDoctor implements Serializable {

	/**
	 * A fixed id keeps Serializable extras readable after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	// 医生姓名
	private String doctorName;
	// 医生代码
	private String doctorCode;
	// 挂号类别
	private String regType;
	// 科室代码
	private String deptCode;
	// 科室名称
	private String deptName;
	// 出诊日期
	private String regDate;
	// 性别
	private String doctorSex;
	// 职称
	private String doctorTitle;
	// 职称代码
	private String doctorTitleCode;
	// 是否停诊
	private String isHalt;
	// 是否分时段
	private String isTimeFlag;
	// 诊疗费
	private String treatFee;
	// 挂号费
	private String regFee;

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getDoctorCode() {
		return doctorCode;
	}

	public void setDoctorCode(String doctorCode) {
		this.doctorCode = doctorCode;
	}

	public void setRegType(String regType) {
		this.regType = regType;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public void setDoctorSex(String doctorSex) {
		this.doctorSex = doctorSex;
	}

	public void setDoctorTitle(String doctorTitle) {
		this.doctorTitle = doctorTitle;
	}

	public void setDoctorTitleCode(String doctorTitleCode) {
		this.doctorTitleCode = doctorTitleCode;
	}

	/**
	 * Kept as the hospital system's text; compare with equals and allow for null when the reply
	 * leaves it out.
	 */
	public void setIsHalt(String isHalt) {
		this.isHalt = isHalt;
	}

	public void setIsTimeFlag(String isTimeFlag) {
		this.isTimeFlag = isTimeFlag;
	}

	/**
	 * Fees stay as strings. Any arithmetic must parse them first and handle blank, null or
	 * non-numeric text.
	 */
	public void setTreatFee(String treatFee) {
		this.treatFee = treatFee;
	}

	public void setRegFee(String regFee) {
		this.regFee = regFee;
	}
}
