/*
 * Serializable data holder for one vaccine entry, with plain getters and setters. The public
 * string constants hold key names, most of them spelled like the matching fields.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Vaccine implements Serializable {
	public static final String VACCINE_ID ="vaccineId"; 
	public static final String CREATE_TIME ="createTime"; 
	public static final String VACCINE_NAME ="vaccineName"; 
	public static final String FINISH_COUNT ="finishCount"; 
	public static final String VACCINE_COUNT ="vaccineCount"; 
	public static final String SORT ="sort"; 
	/**
	 * Unlike the other keys, this one has no matching field in the class.
	 */
	public static final String VACCINE_DETAIL_STR ="vaccineDetailStr";
	/**
	 * 预计接种时间
	 */
	public static final String VACCINE_PLAN_TIME = "vaccinePlanTime";
	public static final String VACCINE_TIME = "vaccineTime";
	
	private String vaccineId;
	private String vaccineName;
	/**
	 * Count, sort and finishCount are Integer wrappers, so they are null when never set, and
	 * callers that unbox them must handle that.
	 */
	private Integer vaccineCount;
	private Integer sort;
	private Integer finishCount;
	
	/**
	 * Plan, given and creation times are kept as strings; no format is checked here.
	 */
	private String vaccinePlanTime;
	private String vaccineTime;
	private String createTime;
	
	public String getVaccineId() {
		return vaccineId;
	}
	public void setVaccineId(String vaccineId) {
		this.vaccineId = vaccineId;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getVaccineTime() {
		return vaccineTime;
	}
	public void setVaccineTime(String vaccineTime) {
		this.vaccineTime = vaccineTime;
	}
	public String getVaccineName() {
		return vaccineName;
	}
	public void setVaccineName(String vaccineName) {
		this.vaccineName = vaccineName;
	}
	public Integer getVaccineCount() {
		return vaccineCount;
	}
	public void setVaccineCount(Integer vaccineCount) {
		this.vaccineCount = vaccineCount;
	}
	public Integer getSort() {
		return sort;
	}
	public void setSort(Integer sort) {
		this.sort = sort;
	}
	public Integer getFinishCount() {
		return finishCount;
	}
	public void setFinishCount(Integer finishCount) {
		this.finishCount = finishCount;
	}
	public String getVaccinePlanTime() {
		return vaccinePlanTime;
	}
	public void setVaccinePlanTime(String vaccinePlanTime) {
		this.vaccinePlanTime = vaccinePlanTime;
	}
}
