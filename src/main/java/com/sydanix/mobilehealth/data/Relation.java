package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 亲友关系。
 * One row of the local relation table (_id, name, code, sex), chosen in ChooseRelationActivity and
 * returned as the Serializable "data" extra.
 */
public class Relation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String code;
	// 1男 2女
	private int sex;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * 1 is male and 2 is female. An int left unset stays 0, which is neither.
	 */
	public void setSex(int sex) {
		this.sex = sex;
	}
}
