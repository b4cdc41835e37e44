/*
 * Carries the details of one consultation request as plain strings, with getters and setters that
 * do no checking. It implements Serializable, so it can be passed whole as a serialized extra.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;

public class ConsultInfo implements Serializable {
	/**
	 * Kept as a String, so callers parse it before doing any arithmetic.
	 */
	private String price; // 义诊的钱
	private String patientName; // 如果是本人，空，不是本人是名字
	private String relativeId; // 如果是本人，空
	private String illnessTime; // 描述时间
	/**
	 * Setters store whatever they receive, so keeping the empty, 0 or 1 convention is up to the
	 * callers.
	 */
	private String visited; // 是否就诊，空，0或者1
	private String illness; // 疾病说明
	private String illnessDesc; // 病情描述
	private String medication; // 用药情况
	private String medicationRecord; // 就诊记录
	private String topicId; // 环信topicId
	/**
	 * No documented format; it is stored and returned unchanged like every other field.
	 */
	private String prePayRecordId;

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getRelativeId() {
		return relativeId;
	}

	public void setRelativeId(String relativeId) {
		this.relativeId = relativeId;
	}

	public String getIllnessTime() {
		return illnessTime;
	}

	public void setIllnessTime(String illnessTime) {
		this.illnessTime = illnessTime;
	}

	public String getVisited() {
		return visited;
	}

	public void setVisited(String visited) {
		this.visited = visited;
	}

	public String getIllness() {
		return illness;
	}

	public void setIllness(String illness) {
		this.illness = illness;
	}

	public String getIllnessDesc() {
		return illnessDesc;
	}

	public void setIllnessDesc(String illnessDesc) {
		this.illnessDesc = illnessDesc;
	}

	public String getMedication() {
		return medication;
	}

	public void setMedication(String medication) {
		this.medication = medication;
	}

	public String getMedicationRecord() {
		return medicationRecord;
	}

	public void setMedicationRecord(String medicationRecord) {
		this.medicationRecord = medicationRecord;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public String getPrePayRecordId() {
		return prePayRecordId;
	}

	public void setPrePayRecordId(String prePayRecordId) {
		this.prePayRecordId = prePayRecordId;
	}

}
