/*
 * Holds one doctor's profile as a Serializable bean with plain getters and setters, plus one
 * derived value, getWorkAge, computed from workTime. Several fields use boxed types, so they can
 * be null when unset, while the int fields default to 0. toString prints most fields but leaves
 * out practiceCert, isFocus, signRelId, memberCategory and status.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 医生信息
 *
 */
public class Doctor implements Serializable {
	/**
	 * Fixed serial id, so serialized instances stay readable across compatible changes to the
	 * fields.
	 */
	private static final long serialVersionUID = -5833289514137315942L;

	private String orgName; // 机构名称
	private String orgId; // 所属医院ID
	private String doctorId; // 医生编号
	private String name; // 姓名
	private String deptName; // 部门
	private String teachNo; // 教育等级
	private String teachName; // 教育等级名称
	private String technicalNo; // 职称等级
	private String technicalName; // 职称等级名称
	private String code; // 职员编号
	private String iconUrl; // 头像URL
	private String info; // 简介
	private String phone; // 电话
	private String major; // 专业特长
	private String expert; // 擅长
	private String im; // 环信id
	/**
	 * getWorkAge reads this as milliseconds since the epoch; 0 or less makes the work age 0.
	 */
	private long workTime; // 从业时间
	/**
	 * Boxed, so null when absent; unboxing a null value throws NullPointerException.
	 */
	private Integer consultCount; // 可咨询人数
	/**
	 * Null when unset; callers test for null before using it in a condition, since unboxing null
	 * throws. signable follows the same rule.
	 */
	private Boolean consultable;
	private Boolean signable;
	private String teamId; // 服务小组ID
	private int category;
	
	
	private String practiceCert;

	private int isFocus = 0;  //0：未关注，1：已关注
	private String signRelId;
	/**
	 * Boxed like consultCount, so it may be null.
	 */
	private Integer memberCategory;

	/**
	 * Defaults to 0; no other values are defined in this class.
	 */
	private int status = 0;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPracticeCert() {
		return practiceCert;
	}

	public void setPracticeCert(String practiceCert) {
		this.practiceCert = practiceCert;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getTechnicalName() {
		return technicalName;
	}

	public void setTechnicalName(String technicalName) {
		this.technicalName = technicalName;
	}

	public String getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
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

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIm() {
		return im;
	}

	public void setIm(String im) {
		this.im = im;
	}

	public String getExpert() {
		return expert;
	}

	public void setExpert(String expert) {
		this.expert = expert;
	}

	public long getWorkTime() {
		return workTime;
	}

	public void setWorkTime(long workTime) {
		this.workTime = workTime;
	}

	/**
	 * Counts calendar years between workTime and now in the default time zone, not full years
	 * served. Example: a workTime in December of one year read in January of the next gives 1. A
	 * future workTime is clamped to 0, and a workTime of 0 or less returns 0 without building any
	 * dates.
	 */
	public int getWorkAge() {
		int age = 0;
		if (workTime > 0) {
			Date curDate = new Date();
			Date workDate = new Date();
			workDate.setTime(workTime);
			age = curDate.getYear() - workDate.getYear();
			if (age < 0) {
				age = 0;
			}
		}
		return age;
	}
	
	/**
	 * 关注状态  0：未关注 1：已关注
	 * 
	 * @return
	 */
	public int getIsFocus() {
		return isFocus;
	}

	public void setIsFocus(int isFocus) {
		this.isFocus = isFocus;
	}

	public String getTeachNo() {
		return teachNo;
	}

	public void setTeachNo(String teachNo) {
		this.teachNo = teachNo;
	}

	public String getTeachName() {
		return teachName;
	}

	public void setTeachName(String teachName) {
		this.teachName = teachName;
	}

	public String getTechnicalNo() {
		return technicalNo;
	}

	public void setTechnicalNo(String technicalNo) {
		this.technicalNo = technicalNo;
	}

	public Integer getConsultCount() {
		return consultCount;
	}

	public void setConsultCount(Integer consultCount) {
		this.consultCount = consultCount;
	}

	/**
	 * Returns the boxed value as stored, which may be null.
	 */
	public Boolean isConsultable() {
		return consultable;
	}

	public void setConsultable(Boolean consultable) {
		this.consultable = consultable;
	}

	public Boolean isSignable() {
		return signable;
	}

	public void setSignable(Boolean signable) {
		this.signable = signable;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getSignRelId() {
		return signRelId;
	}

	public void setSignRelId(String signRelId) {
		this.signRelId = signRelId;
	}

	public Integer getMemberCategory() {
		return memberCategory;
	}

	public void setMemberCategory(Integer memberCategory) {
		this.memberCategory = memberCategory;
	}

	@Override
	public String toString() {
		// orgId is printed under the label orgAccount, so logs show it by that name.
		return "Doctor [orgName=" + orgName + ", orgAccount=" + orgId
				+ ", doctorId=" + doctorId + ", name=" + name + ", deptName="
				+ deptName + ", teachNo=" + teachNo + ", teachName="
				+ teachName + ", technicalNo=" + technicalNo
				+ ", technicalName=" + technicalName + ", code=" + code
				+ ", iconUrl=" + iconUrl + ", info=" + info + ", phone="
				+ phone + ", major=" + major + ", expert=" + expert + ", im="
				+ im + ", workTime=" + workTime + ", consultCount="
				+ consultCount + ", consultable=" + consultable + ", signable="
				+ signable + ", teamId=" + teamId + ", category=" + category
				+ "]";
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	/**
	 * major has no getter; toString is the only place in this class that reads it.
	 */
	public void setMajor(String major) {
		this.major = major;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
