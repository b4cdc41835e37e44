/*
 * Holds one health report as a serializable value object: who and what the report is, when it was
 * made and examined, a category code, a list of assay items, a list of image strings, basic body
 * measurements and free-text results for assays, symptoms and examinations. Public string
 * constants give a property name for each value, and the nested ReportCategory class gives the
 * integer codes stored in reportCategory. Beyond getters and setters there is no logic, so the
 * object holds only what callers set, with no validation.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java computes one from the class structure; adding or
 * removing members changes it, and reports serialized before such a change will no longer
 * deserialize.
 */
public class HealthReport implements Serializable {
	/**
	 * Each value is a camel-case property name; in this group most match a report-level field
	 * below, but customerId, refCusId and relativeId have no field in this class.
	 */
	public static final String REPORT_ID = "reportId";
	public static final String CUSTOMER_ID = "customerId";
	public static final String REPORT_NAME = "reportName";
	public static final String CREATE_TIME = "createTime";
	public static final String EXAMINE_TIME = "examineTime";
	public static final String REPORT_CATEGORY = "reportCategory";
	public static final String REF_CUS_ID = "refCusId";
	public static final String CUS_NAME = "cusName";
	public static final String RELATIVE_ID = "relativeId";

	/**
	 * No field of HealthReport carries any of these item-level names, so reading or writing them
	 * needs an object other than this one.
	 */
	public static final String ITEM_ID = "itemId";
	public static final String NAME = "name";
	public static final String RESULT = "result";
	public static final String UNIT = "unit";
	public static final String SORT = "sort";
	public static final String REF1 = "ref1";
	public static final String REF2 = "ref2";
	public static final String RESULT_ARROW = "resultArrow";

	public static final String STATURE = "stature";
	public static final String WEIGHT = "weight";
	public static final String FMI = "fmi";
	public static final String HEART_RATE = "heartRate";
	public static final String SYSTOLIC_PRESSURE = "systolicPressure";
	public static final String DIASTOLIC_PRESSURE = "diastolicPressure";
	public static final String BREATHING_RATE = "breathingRate";
	public static final String VISION = "vision";
	public static final String HEARING = "hearing";
	public static final String ABDOMEN = "abdomen";
	public static final String HEART_RHYTHM = "heartRhythm";
	public static final String HEART_MURMUR = "heartMurmur";
	public static final String ASSAY_RESULT = "assayResult";
	public static final String SYMPTOM = "symptom";
	public static final String EXAMINE_RESULT = "examineResult";
	public static final String TITLE = "Title";
	public static final String IMAGE_LIST = "imageList";
	public static final String ASSAY_ITEMS = "assayItems";
	public static final String ASSAY_REPORT_LIST = "assayReportList"; // 检验报告单list
	public static final String ASSAY_REPORT_DETAIL_LIST = "assayReportDetailList"; // 检验报告单detail
																					// list

	public static class ReportCategory {
		/**
		 * These are the only codes defined. Because reportCategory is an Integer, an unset
		 * category is null rather than 0, and comparing it with == against one of these int codes
		 * unboxes it and throws NullPointerException.
		 */
		public static final int CUSTOMER_ADD = 0;
		public static final int HOSPITAL_HIS = 1;
		public static final int UPLOAD_PHOTO = 2;
	}

	private String reportId;
	private String cusName;
	private String reportName;
	private String createTime;
	private String examineTime;
	/**
	 * Boxed so that an unset category stays null and can be told apart from CUSTOMER_ADD, whose
	 * code is 0.
	 */
	private Integer reportCategory;
	private List<AssayItem> assayItems;

	private List<String> imageList;
	// 基础信息
	private Integer stature;
	/**
	 * Primitive doubles default to 0.0, so an unset weight or fmi reads back as 0.0 and cannot be
	 * told apart from a measured zero, unlike the Integer fields around them, which stay null.
	 */
	private double weight;
	private double fmi;
	private Integer heartRate;
	private Integer breathingRate;
	private String vision;
	private String hearing;
	private String abdomen;
	private String heartRhythm;
	private String heartMurmur;
	// 检验报告单
	private String assayResult;
	// 临床症状
	private String symptom;
	// 检查报告单
	private String examineResult;
	/**
	 * Blood pressure values are primitive ints, so they start at 0 and have no null state.
	 */
	private int systolicPressure;
	private int diastolicPressure;

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getCusName() {
		return cusName;
	}

	public void setCusName(String cusName) {
		this.cusName = cusName;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getExamineTime() {
		return examineTime;
	}

	public void setExamineTime(String examineTime) {
		this.examineTime = examineTime;
	}

	public Integer getReportCategory() {
		return reportCategory;
	}

	public void setReportCategory(Integer reportCategory) {
		this.reportCategory = reportCategory;
	}

	public List<AssayItem> getAssayItems() {
		return assayItems;
	}

	/**
	 * Stores the given list reference itself, so later changes the caller makes to that list show
	 * through getAssayItems.
	 */
	public void setAssayItems(List<AssayItem> assayItems) {
		this.assayItems = assayItems;
	}

	public List<String> getImageList() {
		return imageList;
	}

	public void setImageList(List<String> imageList) {
		this.imageList = imageList;
	}

	public Integer getStature() {
		return stature;
	}

	public void setStature(Integer stature) {
		this.stature = stature;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public double getFmi() {
		return fmi;
	}

	public void setFmi(double fmi) {
		this.fmi = fmi;
	}

	public Integer getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(Integer heartRate) {
		this.heartRate = heartRate;
	}

	public Integer getBreathingRate() {
		return breathingRate;
	}

	public void setBreathingRate(Integer breathingRate) {
		this.breathingRate = breathingRate;
	}

	public String getVision() {
		return vision;
	}

	public void setVision(String vision) {
		this.vision = vision;
	}

	public String getHearing() {
		return hearing;
	}

	public void setHearing(String hearing) {
		this.hearing = hearing;
	}

	public String getAbdomen() {
		return abdomen;
	}

	public void setAbdomen(String abdomen) {
		this.abdomen = abdomen;
	}

	public String getHeartRhythm() {
		return heartRhythm;
	}

	public void setHeartRhythm(String heartRhythm) {
		this.heartRhythm = heartRhythm;
	}

	public String getHeartMurmur() {
		return heartMurmur;
	}

	public void setHeartMurmur(String heartMurmur) {
		this.heartMurmur = heartMurmur;
	}

	public String getSymptom() {
		return symptom;
	}

	public void setSymptom(String symptom) {
		this.symptom = symptom;
	}

	public String getExamineResult() {
		return examineResult;
	}

	public void setExamineResult(String examineResult) {
		this.examineResult = examineResult;
	}

	public String getAssayResult() {
		return assayResult;
	}

	public void setAssayResult(String assayResult) {
		this.assayResult = assayResult;
	}

}
