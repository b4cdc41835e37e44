/*
 * Holds one health record: creation and record times, a reading period, a blood glucose value, a
 * systolic and diastolic pressure pair, a medication code and a category code. String constants
 * give key names for these values, and the nested Category and Period classes give integer codes.
 * Two label arrays give display text: periodArr follows Period order, and medicationArr holds six
 * medication labels.
 */
package com.sydanix.mobilehealth.data;

public class Ncds {
	/**
	 * The first nine keys equal the instance field names; the status keys and meal-time keys have
	 * no field of their own here.
	 */
	public static final String OP_ID = "opId";
	public static final String CREATE_TIME = "createTime";
	public static final String RECORD_TIME = "recordTime";
	public static final String PERIOD = "period";
	public static final String BLOOD_GLUCOSE = "bloodGlucose";
	public static final String SYSTOLIC_PRESSURE = "systolicPressure"; // 收缩压
	public static final String DIASTOLIC_PRESSURE = "diastolicPressure"; // 舒张压
	public static final String MEDICATION = "medication";
	public static final String CATEGORY = "category";
	public static final String BLOOD_PRESSURE = "bloodPressure";
	public static final String BLOOD_GLUCOSE_STATUS = "bloodGlucoseStatus";
	public static final String SYSTOLIC_PRESSURE_STATUS = "systolicPressureStatus";
	public static final String DIASTOLIC_PRESSURE_STATUS = "diastolicPressureStatus";
	/**
	 * Listed in the same order as the Period codes 0 to 6.
	 */
	public static final String BEFORE_BREAKFAST = "beforeBreakfast";
	public static final String AFTER_BREAKFAST = "afterBreakfast";
	public static final String BEFORE_LUNCH = "beforeLunch";
	public static final String AFTER_LUNCH = "afterLunch";
	public static final String BEFORE_DINNER = "beforeDinner";
	public static final String AFTER_DINNER = "afterDinner";
	public static final String BEFORE_SLEEP = "beforeSleep";

	private String opId;
	private String createTime;
	private String recordTime;
	/**
	 * Numeric fields are boxed and start as null; unboxing a null getter result into int or double
	 * throws NullPointerException.
	 */
	private Integer period;
	private Double bloodGlucose;
	private Integer systolicPressure; // 收缩压
	private Integer diastolicPressure; // 舒张压
	private Integer medication;
	private Integer category;

	public String getOpId() {
		return opId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(String recordTime) {
		this.recordTime = recordTime;
	}

	public Integer getPeriod() {
		return period;
	}

	public void setPeriod(Integer period) {
		this.period = period;
	}

	public Double getBloodGlucose() {
		return bloodGlucose;
	}

	public void setBloodGlucose(Double bloodGlucose) {
		this.bloodGlucose = bloodGlucose;
	}

	public Integer getSystolicPressure() {
		return systolicPressure;
	}

	public void setSystolicPressure(Integer systolicPressure) {
		this.systolicPressure = systolicPressure;
	}

	public Integer getDiastolicPressure() {
		return diastolicPressure;
	}

	public void setDiastolicPressure(Integer diastolicPressure) {
		this.diastolicPressure = diastolicPressure;
	}

	public Integer getMedication() {
		return medication;
	}

	public void setMedication(Integer medication) {
		this.medication = medication;
	}

	public Integer getCategory() {
		return category;
	}

	public void setCategory(Integer category) {
		this.category = category;
	}

	/**
	 * Codes for the category field; they share names with outer string keys but not values, e.g.
	 * Category.BLOOD_GLUCOSE is 0 while BLOOD_GLUCOSE is "bloodGlucose".
	 */
	public static class Category {
		public static final int BLOOD_GLUCOSE = 0;
		public static final int BLOOD_PRESSURE = 1;
		public static final int MEDICATION = 2;
	}

	/**
	 * Codes for the period field, numbered 0 to 6 so each can index periodArr directly.
	 */
	public static class Period {
		public static final int BEFORE_BREAKFAST = 0;
		public static final int AFTER_BREAKFAST = 1;
		public static final int BEFORE_LUNCH = 2;
		public static final int AFTER_LUNCH = 3;
		public static final int BEFORE_DINNER = 4;
		public static final int AFTER_DINNER = 5;
		public static final int BEFORE_SLEEP = 6;
	}

	/**
	 * 服药情况
	 */
	public static final String[] medicationArr = { "非药物治疗", "口服降糖药", "口服降压药",
			"注射胰岛素", "口服降糖药+胰岛素", "其他" };
	/**
	 * Seven labels in Period order, so periodArr[Period.AFTER_LUNCH] is periodArr[3], the fourth
	 * label; a code outside 0 to 6 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] periodArr = { "空腹血糖", "早餐后血糖", "午餐前血糖", "午餐后血糖",
			"晚餐前血糖", "晚餐后血糖", "睡前血糖" };

}
