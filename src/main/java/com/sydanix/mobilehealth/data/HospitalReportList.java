package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 医院报告单。
 * One hospital report row: from the local report list (GET_LOCAL_REPORT_LIST) or from a hospital
 * query (ASK_REPORT_FROM_HOSPITAL), passed to the report detail screens as a Serializable extra.
 * status "2" means the report has been issued.
 */
public class HospitalReportList implements Serializable {

	private static final long serialVersionUID = 1L;

	// 报告类别
	private String reportGroup;
	private String reportName;
	// 医院报告ID
	private String reportOpid;
	private String reportTime;
	/**
	 * Text, so test with "2".equals(status). That is false for null instead of throwing.
	 */
	private String status;
	private String hospitalId;
	private String patientId;
	private String opId;

	public String getReportGroup() {
		return reportGroup;
	}

	public void setReportGroup(String reportGroup) {
		this.reportGroup = reportGroup;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	/**
	 * The hospital's own report ID. It is separate from opId, so keep the two apart when asking
	 * for details.
	 */
	public String getReportOpid() {
		return reportOpid;
	}

	public void setReportOpid(String reportOpid) {
		this.reportOpid = reportOpid;
	}

	public String getReportTime() {
		return reportTime;
	}

	public void setReportTime(String reportTime) {
		this.reportTime = reportTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setHospitalId(String hospitalId) {
		this.hospitalId = hospitalId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}
}
