package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 预约挂号科室。
 * One department row of the hospital appointment reply (URI_GET_APPOINTMENT_DEPARTMENT,
 * "datas"[]), listed by SelectOneDepartmentActivity.
 */
public class AppointmentDepartment implements Serializable {

	/**
	 * A fixed id keeps Serializable extras readable after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	// 科室代码
	private String deptCode;
	// 科室名称
	private String deptName;
	// 科室地址
	private String address;
	// 科室简介
	private String deptInfo;
	// 上级科室
	private String parent;
	// 备注
	private String remark;

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	/**
	 * These four fields have setters only and are carried along whenever the object is serialised.
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	public void setDeptInfo(String deptInfo) {
		this.deptInfo = deptInfo;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
