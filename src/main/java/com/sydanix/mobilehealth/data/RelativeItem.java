/*
 * Holds one relative's profile as strings and ints, plus a selection flag, each read and written
 * through a plain getter and setter, and Serializable so the whole object can go through Java
 * serialization.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * With no serialVersionUID declared, the JVM computes one from the class shape, so adding or
 * removing fields breaks reading older serialized copies.
 */
public class RelativeItem implements Serializable {
	private String mIconUrl;
	private String mName;
	private String mRelationId;
	private String mPhone;
	private String mBirthday;
	private String mIdCard;
	private String mCode;
	/**
	 * Sex and age are primitives, so an unset value reads as 0, not null.
	 */
	private int mSex;
	private int mAge;
	private String mRelativeName;
	/**
	 * Not transient, so the checked state is serialized along with the profile.
	 */
	private boolean isChecked; //是否选中

	public String getmCode() {
		return mCode;
	}

	public void setmCode(String mCode) {
		this.mCode = mCode;
	}

	public String getmIdCard() {
		return mIdCard;
	}

	public void setmIdCard(String mIdCard) {
		this.mIdCard = mIdCard;
	}

	public String getmBirthday() {
		return mBirthday;
	}

	public void setmBirthday(String mBirthday) {
		this.mBirthday = mBirthday;
	}

	public String getmPhone() {
		return mPhone;
	}

	public void setmPhone(String mPhone) {
		this.mPhone = mPhone;
	}

	public String getmRelationId() {
		return mRelationId;
	}

	public void setmRelationId(String mRelationId) {
		this.mRelationId = mRelationId;
	}


	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmIconUrl() {
		return mIconUrl;
	}

	public void setmIconUrl(String mIconUrl) {
		this.mIconUrl = mIconUrl;
	}

	public int getmAge() {
		return mAge;
	}

	public void setmAge(int mAge) {
		this.mAge = mAge;
	}

	public int getmSex() {
		return mSex;
	}

	public void setmSex(int mSex) {
		this.mSex = mSex;
	}

	public String getmRelativeName() {
		return mRelativeName;
	}

	public void setmRelativeName(String mRelativeName) {
		this.mRelativeName = mRelativeName;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
	}
}
