/*
 * Carries one hospital lab result as a serializable set of strings: the header data of a test
 * sheet (patient, department, staff, sample, and the times of each step) together with the values
 * of a single indicator row, such as result, unit, reference range and status. Every field is a
 * String, so times, age and numeric results stay as text exactly as supplied, and nothing is
 * parsed or checked. Only getters and setters are defined; each reads or writes one field with no
 * side effects.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class structure; adding or
 * removing fields or methods changes it and makes earlier serialized instances unreadable.
 */
public class HospitalAssayReport implements Serializable {

	private String opId;// 专家ID

	// 报告单相关
	private String assayId; // 报告单编号
	private String department; // 科室
	private String patientName; // 病人名字
	private String patientAge; // 病人年龄
	private String applyDoctor; // 申请医生
	private String bed; // 床号
	private String patientType; // 病人类型
	private String patientSex; // 性别
	private String hospitalId; // 住院流水号
	private String patientId; // 病人ID
	private String collector; // 采集人
	private String requestTime; // 申请时间
	/**
	 * This field backs getGetTime and setGetTime; because the field name itself starts with get,
	 * the accessor names repeat the prefix.
	 */
	private String getTime; // 采集时间
	private String sampleType; // 标本类型
	private String receiveTime; // 接收时间
	private String checker; // 检验人
	private String inspector; // 审核人
	private String checkTime; // 检验时间
	private String reportTime; // 报告时间
	private String assayDetail; // 报告单详情
	private String assayMsg; // 报告单信息

	// 报告指标
	private String reportValue; // 指标结果
	private String unit; // 单位
	private String refRange; // 参考范围
	private String itemName; // 指标名称
	/**
	 * This field is separate from reportValue; both are plain text, and neither is derived from
	 * the other in this class.
	 */
	private String results; // 结果
	private String resultStatus; // 结果状态
	private String method; // 方法
	private String defResult; // 决策规划值
	private String growStatus; // 细菌生长情况
	/**
	 * Despite its name this is a String field, not a Throwable, and getException returns whatever
	 * text setException stored.
	 */
	private String exception; // 细菌阴性值
	private String refValue; // 参考值
	private String sensitivity; // 敏感或者耐药

	public String getOpId() {
		return opId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getAssayId() {
		return assayId;
	}

	public void setAssayId(String assayId) {
		this.assayId = assayId;
	}

	public String getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}

	/**
	 * Returns the stored collection-time text. The name comes from the field getTime, not from the
	 * time of the call.
	 */
	public String getGetTime() {
		return getTime;
	}

	public void setGetTime(String getTime) {
		this.getTime = getTime;
	}

	public String getAssayDetail() {
		return assayDetail;
	}

	public void setAssayDetail(String assayDetail) {
		this.assayDetail = assayDetail;
	}

	public String getAssayMsg() {
		return assayMsg;
	}

	public void setAssayMsg(String assayMsg) {
		this.assayMsg = assayMsg;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getPatientAge() {
		return patientAge;
	}

	public void setPatientAge(String patientAge) {
		this.patientAge = patientAge;
	}

	public String getApplyDoctor() {
		return applyDoctor;
	}

	public void setApplyDoctor(String applyDoctor) {
		this.applyDoctor = applyDoctor;
	}

	public String getBed() {
		return bed;
	}

	public void setBed(String bed) {
		this.bed = bed;
	}

	public String getResults() {
		return results;
	}

	public void setResults(String results) {
		this.results = results;
	}

	public String getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(String receiveTime) {
		this.receiveTime = receiveTime;
	}

	public String getReportTime() {
		return reportTime;
	}

	public void setReportTime(String reportTime) {
		this.reportTime = reportTime;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getPatientType() {
		return patientType;
	}

	public void setPatientType(String patientType) {
		this.patientType = patientType;
	}

	public String getPatientSex() {
		return patientSex;
	}

	public void setPatientSex(String patientSex) {
		this.patientSex = patientSex;
	}

	public String getSampleType() {
		return sampleType;
	}

	public void setSampleType(String sampleType) {
		this.sampleType = sampleType;
	}

	public String getChecker() {
		return checker;
	}

	public void setChecker(String checker) {
		this.checker = checker;
	}

	public String getInspector() {
		return inspector;
	}

	public void setInspector(String inspector) {
		this.inspector = inspector;
	}

	public String getCollector() {
		return collector;
	}

	public void setCollector(String collector) {
		this.collector = collector;
	}

	/**
	 * judgeDoctor is declared after these accessors. Where a field appears in the source does not
	 * affect access in Java, so it behaves like the fields above.
	 */
	public String getJudgeDoctor() {
		return judgeDoctor;
	}

	public void setJudgeDoctor(String judgeDoctor) {
		this.judgeDoctor = judgeDoctor;
	}

	private String judgeDoctor; // 审核医生

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getHospitalId() {
		return hospitalId;
	}

	public void setHospitalId(String hospitalId) {
		this.hospitalId = hospitalId;
	}

	public String getCheckTime() {
		return checkTime;
	}

	public void setCheckTime(String checkTime) {
		this.checkTime = checkTime;
	}

	/**
	 * reportValue and the indicator fields that follow hold one indicator, so a sheet with several
	 * indicators needs one HospitalAssayReport per row, with the header fields set again on each
	 * if needed.
	 */
	public String getReportValue() {
		return reportValue;
	}

	public void setReportValue(String reportValue) {
		this.reportValue = reportValue;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getRefRange() {
		return refRange;
	}

	public void setRefRange(String refRange) {
		this.refRange = refRange;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(String resultStatus) {
		this.resultStatus = resultStatus;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getDefResult() {
		return defResult;
	}

	public void setDefResult(String defResult) {
		this.defResult = defResult;
	}

	public String getGrowStatus() {
		return growStatus;
	}

	public void setGrowStatus(String growStatus) {
		this.growStatus = growStatus;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public String getRefValue() {
		return refValue;
	}

	public void setRefValue(String refValue) {
		this.refValue = refValue;
	}

	/**
	 * Returns the sensitivity text as stored, or null until setSensitivity has been called.
	 */
	public String getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}

}
