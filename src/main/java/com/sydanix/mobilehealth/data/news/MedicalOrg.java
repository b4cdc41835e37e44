/*
 * Serializable holder for one medical organisation: its identity, counts, contact text, grading,
 * coordinates and follow state, all in mutable fields. Each getter and setter reads or writes its
 * own field unchanged, and getLocation returns the address field as well. Numeric fields start at
 * zero, booleans at false and object fields at null until set, so callers must handle a null name
 * or distance. Instances go through default Java serialization, matched by the fixed
 * serialVersionUID.
 */
package com.sydanix.mobilehealth.data.news;

import java.io.Serializable;

public class MedicalOrg implements Serializable {

	/**
	 * Kept fixed so a serialized instance still reads back after compatible field changes;
	 * changing it makes older streams fail to read with InvalidClassException.
	 */
	private static final long serialVersionUID = -2384083026104060389L;
	private String orgId;
	private String code;// 医院code
	/**
	 * Follow state is held here as an int, apart from the boolean focused field below; neither
	 * setter updates the other.
	 */
	private int isFocus;//是否关注
	private String firstCover;
	private String name;// 名称
	/**
	 * Boxed Double, unlike lon and lan, so it is null when never set; unboxing it into a double in
	 * that case throws NullPointerException.
	 */
	private Double distance;// 距离
	private String orgGrade;
	private String orgGradeDesc;
	private String orgEmail;
	private int orgKind;
	private int orgClass;
	private int focusCount;
	private int medicareType;
	private int doctorCount;
	private int deptCount;
	private String address; // 就诊地址
	private String info;// 医院简介
	private String phone;
	private String busLine;
	/**
	 * Primitive doubles default to 0.0, so an unset coordinate reads as 0 rather than as null.
	 */
	private double lon;
	private double lan;

	/*
	 * Fields of the organisation lists (medical_org table rows and the area / nearby org replies:
	 * account, areaId, level, grade, iconUrl, focused, authed); their grade text and covers go to
	 * orgGradeDesc and firstCover.
	 */
	private int id;// 本地记录ID
	private String areaId;// 地区
	private String account;// 机构账号
	private int level;
	/**
	 * An int grade kept apart from the string orgGrade and orgGradeDesc; setting one leaves the
	 * others as they were.
	 */
	private int grade;// 等级
	private String iconUrl;
	private boolean focused;// 是否已关注
	private boolean authed;// 是否认证
	
	


	public int getFocusCount() {
		return focusCount;
	}

	public void setFocusCount(int focusCount) {
		this.focusCount = focusCount;
	}

	public int getMedicareType() {
		return medicareType;
	}

	public void setMedicareType(int medicareType) {
		this.medicareType = medicareType;
	}

	public int getIsFocus() {
		return isFocus;
	}

	public void setIsFocus(int isFocus) {
		this.isFocus = isFocus;
	}

	public String getOrgId() {
		return orgId;
	}
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getFirstCover() {
		return firstCover;
	}

	public void setFirstCover(String firstCover) {
		this.firstCover = firstCover;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public String getOrgGrade() {
		return orgGrade;
	}

	public void setOrgGrade(String orgGrade) {
		this.orgGrade = orgGrade;
	}

	public String getOrgGradeDesc() {
		return orgGradeDesc;
	}

	public void setOrgGradeDesc(String orgGradeDesc) {
		this.orgGradeDesc = orgGradeDesc;
	}

	public int getDoctorCount() {
		return doctorCount;
	}

	public void setDoctorCount(int doctorCount) {
		this.doctorCount = doctorCount;
	}

	public int getOrgKind() {
		return orgKind;
	}

	public void setOrgKind(int orgKind) {
		this.orgKind = orgKind;
	}

	public int getOrgClass() {
		return orgClass;
	}

	public void setOrgClass(int orgClass) {
		this.orgClass = orgClass;
	}
	

	public int getDeptCount() {
		return deptCount;
	}

	public void setDeptCount(int deptCount) {
		this.deptCount = deptCount;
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

	public String getBusLine() {
		return busLine;
	}

	public void setBusLine(String busLine) {
		this.busLine = busLine;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getLan() {
		return lan;
	}

	public void setLan(double lan) {
		this.lan = lan;
	}

	/**
	 * Shows only part of the state. It leaves out code, isFocus, focusCount, medicareType,
	 * orgEmail and every field from id onward. A null field prints as the text null.
	 */
	@Override
	public String toString() {
		return "MedicalOrg [orgId=" + orgId + ", firstCover=" + firstCover + ", name=" + name + ", distance="
				+ distance + ", orgGrade=" + orgGrade + ", orgGradeDesc=" + orgGradeDesc + ", orgKind=" + orgKind
				+ ", orgClass=" + orgClass + ", doctorCount=" + doctorCount + ", deptCount=" + deptCount + ", address="
				+ address + ", info=" + info + ", phone=" + phone + ", busLine=" + busLine + ", lon=" + lon + ", lan="
				+ lan + "]";
	}

	public String getOrgEmail() {
		return orgEmail;
	}

	public void setOrgEmail(String orgEmail) {
		this.orgEmail = orgEmail;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public void setAuthed(boolean authed) {
		this.authed = authed;
	}

	/**
	 * 机构位置描述: the organisation's address, the only text of its location the replies carry.
	 */
	public String getLocation() {
		// Reads the same field as getAddress, so setAddress also changes this result, and a null
		// address gives null here.
		return address;
	}
	
	
	
	
	
}
