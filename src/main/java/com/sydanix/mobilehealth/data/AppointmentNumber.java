package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 预约号源。
 * One number source of a doctor's day (SelectNumberActivity, "rows"[]): numberId is kept as
 * sourceCode, orderNo as sqNo. sourceStatus 0 is free, 1 already booked.
 */
public class AppointmentNumber implements Serializable {

	/**
	 * A fixed id keeps Serializable extras readable after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	// 就诊时间
	private String startTime;
	// 号源代码
	private String sourceCode;
	// 序号
	private String sqNo;
	// 0可预约 1已被预约
	private int sourceStatus;

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	public String getSqNo() {
		return sqNo;
	}

	public void setSqNo(String sqNo) {
		this.sqNo = sqNo;
	}

	/**
	 * An int defaulting to 0, so a number source whose reply left out the status shows as free.
	 */
	public int getSourceStatus() {
		return sourceStatus;
	}

	public void setSourceStatus(int sourceStatus) {
		this.sourceStatus = sourceStatus;
	}
}
