/*
 * Holds a doctor's profile, their organisation and one signing record with its id, times and
 * status code, serializable as a whole. getWorkAge derives years in practice from the workTime
 * timestamp, and the nested SignStatus interface gives the status codes 0 to 7 and display
 * strings. toString joins every field except phone into one line.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 签约医生
 */
public class SignDoctor implements Serializable {
	/**
	 * A fixed serialVersionUID keeps older serialized copies readable across compatible field
	 * changes, instead of relying on one computed from the class shape.
	 */
	private static final long serialVersionUID = -5833289514137315942L;

	private String doctorId;
	private String name;//医生姓名
	private String deptName;//科室
	private String technicalName;//医生技术名字
	private String code;//医生code
	private String iconUrl;
	private String info;
	private String major;
	private String expert;
	private String im;
	private String orgId;//组织机构id
	private String orgName;//机构名称
	private String phone;
	/**
	 * Epoch milliseconds as used by Date.setTime; zero or below makes getWorkAge report 0.
	 */
	private long workTime;
	private String signId;
	private String signTime;
	private String expireTime;
	private int signStatus;// 0：申请中（家人申请签约到机构）；1：申请中（机构审批已通过，即将签约到家庭医生）2：拒绝（存在情况，家庭医生拒绝）；3：签约成功；4：签约到期（签约时长到期）；
							// 5 ：申请解除中（机构申请解除签约）；6：申请解除中（家庭医生申请解除签约）；7：签约解除（最终状态）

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

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getTechnicalName() {
		return technicalName;
	}

	/**
	 * Takes a parameter called title but stores it in technicalName, the field getTechnicalName
	 * returns.
	 */
	public void setTechnicalName(String title) {
		this.technicalName = title;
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

	public void setIconUrl(String icon) {
		this.iconUrl = icon;
	}

	public String getIm() {
		return im;
	}

	public void setIm(String im) {
		this.im = im;
	}

	public String getExpert() {
		return this.expert;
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
	 * 从医时间
	 */
	public int getWorkAge() {
		// Starts at 0 so an unset or non-positive workTime returns 0 without building any Date.
		int workAge = 0;
		if (workTime > 0) {
			Date curDate = new Date();
			Date workDate = new Date();
			workDate.setTime(workTime);

			// Subtracts calendar years only, ignoring month and day: Date.getYear returns the year
			// minus 1900 in the default time zone, the offset cancels, and a start in December of
			// last year already gives 1 in January.
			int yearAge = (curDate.getYear() - workDate.getYear());
			// A workTime later than now gives a negative difference, which is clamped to 0.
			if (yearAge < 0) {
				yearAge = 0;
			}
			workAge = yearAge;
		}
		return workAge;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getSignTime() {
		return signTime;
	}

	public void setSignTime(String signTime) {
		this.signTime = signTime;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public int getSignStatus() {
		return signStatus;
	}

	public void setSignStatus(int signStatus) {
		this.signStatus = signStatus;
	}

	public String getSignId() {
		return signId;
	}

	public void setSignId(String signId) {
		this.signId = signId;
	}

	@Override
	public String toString() {
		return "SignDoctor [orgId=" + orgId + ", orgName=" + orgName + ", doctorId=" + doctorId + ", name=" + name
				+ ", deptName=" + deptName + ", technicalName=" + technicalName + ", code=" + code + ", iconUrl="
				+ iconUrl + ", info=" + info + ", major=" + major + ", expert=" + expert + ", im=" + im
				+ ", workTime=" + workTime + ", signId=" + signId + ", signTime=" + signTime + ", expireTime="
				+ expireTime + ", signStatus=" + signStatus + "]";
	}

	/**
	 * Interface fields are implicitly public static final, so these act as constants; the eight
	 * codes 0 to 7 are the values signStatus holds.
	 */
	public interface SignStatus {
		int CODE_STATUS_APPLYING_FOR_ORG = 0; // 申请中(家人申请到机构)
		int CODE_STATUS_APPLYING_FOR_DOCTOR = 1; // 申请中（机构已同意）
		int CODE_STATUS_REJECRED = 2; // 拒绝（存在情况，家庭医生拒绝）
		int CODE_STATUS_SUCCESS = 3; // 签约成功
		int CODE_STATUS_EXPIRED = 4; // 签约到期（签约时长到期）
		int CODE_STATUS_CANCELING_FOR_ORG = 5; // 申请解除（机构申请）
		int CODE_STATUS_CANCELING_FOR_DOCTOR = 6; // 申请解除（家庭医生申请解除签约）
		int CODE_STATUS_CANCELED = 7; // 签约解除（最终状态）

		/**
		 * 状态码描述
		 */
		String STATUS_APPLYING_DESC = "申请中";
		String STATUS_SUCCESS_DESC = "签约成功";
		String STATUS_EXPIRED_DESC = "签约到期";
		String STATUS_CANCELING_DESC = "申请解除中";
		String STATUS_REJECTED_DESC = "申请拒绝";
		String STATUS_CANCELED_DESC = "签约解除";
	}
}
