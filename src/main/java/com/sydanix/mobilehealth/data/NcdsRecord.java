package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 慢病记录行。
 * One row of a chronic-disease history list: a day's seven blood glucose readings (mmol/L), or a
 * blood pressure reading (mmHg), or a medication entry (index into Ncds.medicationArr). Unset values
 * stay 0, which the lists treat as "not recorded".
 */
public class NcdsRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as text and not parsed.
	 */
	private String recordTime;
	// 早餐前
	private double beforeBreakfast;
	// 早餐后
	private double afterBreakfast;
	// 午餐前
	private double beforeLunch;
	// 午餐后
	private double afterLunch;
	// 晚餐前
	private double beforeDinner;
	// 晚餐后
	private double afterDinner;
	// 睡前
	private double beforeSleep;
	// 收缩压
	private int systolicPressure;
	// 舒张压
	private int diastolicPressure;
	// 用药
	private int medication;

	public String getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(String recordTime) {
		this.recordTime = recordTime;
	}

	/**
	 * Returns 0 both for a missing reading and for a pressure or medication row, so check which
	 * kind of row this is before showing it.
	 */
	public double getBeforeBreakfast() {
		return beforeBreakfast;
	}

	/**
	 * mmol/L with a fraction, e.g. 5.6. Compare such doubles within a tolerance, not with ==.
	 */
	public void setBeforeBreakfast(double beforeBreakfast) {
		this.beforeBreakfast = beforeBreakfast;
	}

	public double getAfterBreakfast() {
		return afterBreakfast;
	}

	public void setAfterBreakfast(double afterBreakfast) {
		this.afterBreakfast = afterBreakfast;
	}

	public double getBeforeLunch() {
		return beforeLunch;
	}

	public void setBeforeLunch(double beforeLunch) {
		this.beforeLunch = beforeLunch;
	}

	public double getAfterLunch() {
		return afterLunch;
	}

	public void setAfterLunch(double afterLunch) {
		this.afterLunch = afterLunch;
	}

	public double getBeforeDinner() {
		return beforeDinner;
	}

	public void setBeforeDinner(double beforeDinner) {
		this.beforeDinner = beforeDinner;
	}

	public double getAfterDinner() {
		return afterDinner;
	}

	public void setAfterDinner(double afterDinner) {
		this.afterDinner = afterDinner;
	}

	public double getBeforeSleep() {
		return beforeSleep;
	}

	public void setBeforeSleep(double beforeSleep) {
		this.beforeSleep = beforeSleep;
	}

	/**
	 * Whole mmHg. For example 120/80 is systolic 120 and diastolic 80, while 0/0 is a row with no
	 * pressure recorded.
	 */
	public int getSystolicPressure() {
		return systolicPressure;
	}

	public void setSystolicPressure(int systolicPressure) {
		this.systolicPressure = systolicPressure;
	}

	public int getDiastolicPressure() {
		return diastolicPressure;
	}

	public void setDiastolicPressure(int diastolicPressure) {
		this.diastolicPressure = diastolicPressure;
	}

	public int getMedication() {
		return medication;
	}

	/**
	 * Index into Ncds.medicationArr, so it must stay between 0 and the array length minus 1.
	 */
	public void setMedication(int medication) {
		this.medication = medication;
	}
}
