package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 机构科室。
 * One department of a medical organisation, read from the department replies ("rows"[]: opId as
 * departmentId, parentId, name, code, info, phone, address, sort) or from the local department
 * table, and handed to the department screens as a Serializable extra. orgId / orgName name the
 * organisation it belongs to; hasChild marks a department that has sub-departments.
 */
public class Department implements Serializable {

	/**
	 * A fixed id keeps Serializable extras readable after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Filled from the reply's opId, so any mapping by field name has to put opId here itself.
	 */
	private String departmentId;
	private String parentId;
	private String name;
	private String code;
	private String address;
	private String info;
	private String phone;
	private int sort;
	private String orgId;
	private String orgName;
	private boolean hasChild;

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Defaults to 0 when absent; departments with equal sort values keep whatever order the source
	 * gives.
	 */
	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	/**
	 * Defaults to false, so a department is shown as having no sub-departments unless a caller
	 * sets it.
	 */
	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}
}
