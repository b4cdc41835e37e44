package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 病历记录。
 * One row of the medical record list (HEALTH_MEDICAL_RECORD_LIST, "rows"[]), passed to the detail
 * screen as the "recordVO" extra. category 0 comes from a hospital HIS, 1 from uploaded photos.
 */
public class HealthMedicalRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String recordId;
	private String name;
	/**
	 * Kept as the server's text and not parsed.
	 */
	private String createTime;
	/**
	 * An int field defaults to 0, so a row without category reads as a HIS record.
	 */
	private int category;

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}
}
