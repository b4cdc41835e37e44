package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 家庭医生签约服务项。
 * One item of URI_DOCTOR_SERVICE ("rows"[]). An empty parentId marks a parent item; a child's
 * parentId is its parent's opId. price is in yuan per year, 0 when the server sends none.
 */
public class DoctorService implements Serializable {

	/**
	 * Kept fixed so an instance serialized into an extra still reads back after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Whole yuan only, since an int keeps no fraction of a yuan.
	 */
	private int price;
	private String opId;
	private String info;
	private String code;
	/**
	 * Empty marks a parent item. To group children, match this against the parent's opId, not its
	 * code.
	 */
	private String parentId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getOpId() {
		return opId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
