/*
 * Models a lab test sheet as a serializable value: header strings for the request, sample, patient
 * and staff, plus a list of CheckItem rows, each holding one test item's name, value, unit,
 * reference range, method, time and status. The PARAM_ constants on both classes hold property
 * names, and each value equals the field it names, including the spelling techniciaor. The one
 * exception is PARAM_LABORATORY_SHEET, which has no field here. Getters and setters only move
 * values, and toString renders every header field followed by the item list, so one call prints
 * the whole sheet.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;
import java.util.List;

public class LabSheet implements Serializable {

    /**
     * Fixed so that serialized sheets stay readable after compatible changes to the class; without
     * it the JVM would derive a value from the class structure that shifts whenever members are
     * added or removed.
     */
    private static final long serialVersionUID = -2700265701115762326L;
    public static final  String PARAM_APPLICATION_TIME    = "applicationTime";
    public static final  String PARAM_COLLECTION_TIME     = "collectionTime";
    public static final  String PARAM_RECEIVE_TIME        = "receiveTime";
    public static final  String PARAM_CLINICAL_DIAGNOSIS = "clinicalDiagnosis";
    public static final  String PARAM_SPECIMEN            = "specimen";
    public static final  String PARAM_DEPARTMENT          = "department";
    public static final  String PARAM_PATIENT_NAME        = "patientName";
    public static final  String PARAM_AGE                 = "age";
    public static final  String PARAM_SEX                 = "sex";
    public static final  String PARAM_BED                 = "bed";
    public static final  String PARAM_CARD_NO             = "cardNo";
    public static final  String PARAM_BAR_CODE            = "barCode";
    public static final  String PARAM_APPLICATION_DOCTOR  = "applicationDoctor";
    public static final  String PARAM_COLLECTOR           = "collector";
    /**
     * The value equals the field name as spelled, techiniciaor, so changing the spelling here
     * alone would make the key no longer match the field or its accessors.
     */
    public static final  String PARAM_TECHNICIATOR        = "techniciaor";
    public static final  String PARAM_CHECKER             = "checker";
    public static final  String PARAM_CHECK_DATE          = "checkDate";
    public static final  String PARAM_SIMPLE_TYPE_NAME    = "simpleTypeName";
    /**
     * This value, items, names the CheckItem list rather than a single string property.
     */
    public static final String PARAM_CHECK_ITEMS         = "items";
    public static final  String PARAM_REPORT_NAME         = "reportName";
    public static final  String PARAM_STATUS              = "status";
    /**
     * No field or accessor of LabSheet carries this name.
     */
    public static final  String PARAM_LABORATORY_SHEET    = "laboratorySheet";
    /**
     * 申请时间
     */
    private String applicationTime;
    /**
     * 收集时间
     */
    private String collectionTime;
    /**
     * 接收时间
     */
    private String receiveTime;
    /**
     * 临床诊断
     */
    private String clinicalDiagnosis;
    /**
     * 标本
     */
    private String specimen;
    /**
     * 科室
     */
    private String department;
    /**
     * 病人姓名
     */
    private String patientName;
    /**
     * 年龄
     */
    private String age;
    /**
     * 性别
     */
    private String sex;
    /**
     * 病床
     */
    private String bed;
    /**
     * 申请医生
     */
    private String applicationDoctor;
    /**
     * 采集人
     */
    private String collector;
    /**
     *卡
     */
    private String cardNo;
    /**
     * 条形码
     */
    private String barCode;
    /**
     * 技术员
     */
    private String techniciaor;
    /**
     * 审核人
     */
    private String checker;
    /**
     * 结果日期
     */
    private String checkDate;
    /**
     * 检验标本类型
     */
    private String simpleTypeName;
    /**
     * 检验项目列表
     */
    private List<CheckItem> items;

    /**
     * 检验单名称
     */
    private String reportName;

    /**
     * 检验单状态
     */
    private String status;

    public String getApplicationTime() {
        return applicationTime;
    }

    public void setApplicationTime(String applicationTime) {
        this.applicationTime = applicationTime;
    }

    public String getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(String collectionTime) {
        this.collectionTime = collectionTime;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getClinicalDiagnosis() {
        return clinicalDiagnosis;
    }

    public void setClinicalDiagnosis(String clinicalDiagnosis) {
        this.clinicalDiagnosis = clinicalDiagnosis;
    }

    public String getSpecimen() {
        return specimen;
    }

    public void setSpecimen(String specimen) {
        this.specimen = specimen;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    /**
     * Age is text as supplied, so no unit or numeric range is enforced.
     */
    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBed() {
        return bed;
    }

    public void setBed(String bed) {
        this.bed = bed;
    }

    public String getApplicationDoctor() {
        return applicationDoctor;
    }

    public void setApplicationDoctor(String applicationDoctor) {
        this.applicationDoctor = applicationDoctor;
    }

    public String getCollector() {
        return collector;
    }

    public void setCollector(String collector) {
        this.collector = collector;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getTechniciaor() {
        return techniciaor;
    }

    public void setTechniciaor(String techniciaor) {
        this.techniciaor = techniciaor;
    }

    public String getChecker() {
        return checker;
    }

    public void setChecker(String checker) {
        this.checker = checker;
    }

    /**
     * checkDate is plain text; no date format is parsed or checked.
     */
    public String getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(String checkDate) {
        this.checkDate = checkDate;
    }

    public String getSimpleTypeName() {
        return simpleTypeName;
    }

    public void setSimpleTypeName(String simpleTypeName) {
        this.simpleTypeName = simpleTypeName;
    }

    /**
     * Returns the stored list object itself, so a caller that modifies it changes this sheet's
     * items. Returns null until setItems has been called.
     */
    public List<CheckItem> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list reference; no copy is made.
     */
    public void setItems(List<CheckItem> items) {
        this.items = items;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Built by string concatenation, so unset fields appear as null. For example, a sheet with
     * only patientName set to A gives "LabSheet [applicationTime=null, ..., patientName=A, ...]".
     * The item list is appended last through its own toString, which for standard List
     * implementations prints each CheckItem through CheckItem.toString, and prints null if no list
     * was set.
     */
    @Override
	public String toString() {
		return "LabSheet [applicationTime=" + applicationTime
				+ ", collectionTime=" + collectionTime + ", receiveTime="
				+ receiveTime + ", clinicalDiagnosis=" + clinicalDiagnosis
				+ ", specimen=" + specimen + ", department=" + department
				+ ", patientName=" + patientName + ", age=" + age + ", sex="
				+ sex + ", bed=" + bed + ", applicationDoctor="
				+ applicationDoctor + ", collector=" + collector + ", cardNo="
				+ cardNo + ", barCode=" + barCode + ", techniciaor="
				+ techniciaor + ", checker=" + checker + ", checkDate="
				+ checkDate + ", simpleTypeName=" + simpleTypeName
				+ ", reportName=" + reportName + ", status=" + status
				+ ", items=" + items + "]";
	}

	/**
	 * Static nested class, so items can be created and serialized without an enclosing LabSheet. A
	 * non-static inner class would hold a hidden reference to its sheet and pull it into
	 * serialization.
	 */
	public static class CheckItem implements Serializable{
	/**
	 * Has its own fixed version id, independent of LabSheet's, because each serializable class is
	 * versioned separately.
	 */
	private static final long serialVersionUID = 5262533878193076301L;
		public static final  String PARAM_ITEM_NAME    = "itemName";
        public static final  String PARAM_REPORT_VALUE = "reportValue";
        public static final  String PARAM_UNIT         = "unit";
        public static final  String PARAM_REF_RANGE    = "refRange";
        public static final  String PARAM_METHOD       = "method";
        public static final  String PARAM_EXAMINE_TIME = "examineTime";
        public static final  String PARAM_RESULT_STATUS = "resultStatus";
        /**
         * 项目名称
         */
        private String itemName;
        /**
         * 报告值
         */
        private String reportValue;
        /**
         * 单位
         */
        private String unit;
        /**
         * 参考范围
         */
        private String refRange;
        /**
         * 方法
         */
        private String method;
        /**
         * 检查时间
         */
        private String examineTime;

        /**
         * resultStatus is a free-form String; nothing here restricts it to a set of values.
         */
        private String resultStatus;


        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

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

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        /**
         * examineTime is kept per item, so items on one sheet can carry different times, separate
         * from the sheet-level checkDate.
         */
        public String getExamineTime() {
            return examineTime;
        }

        public void setExamineTime(String examineTime) {
            this.examineTime = examineTime;
        }

        public String getResultStatus() {
            return resultStatus;
        }

        public void setResultStatus(String resultStatus) {
            this.resultStatus = resultStatus;
        }

        /**
         * Prints all seven item fields in declaration order; unset ones print as null.
         */
        @Override
		public String toString() {
			return "CheckItem [itemName=" + itemName + ", reportValue="
					+ reportValue + ", unit=" + unit + ", refRange=" + refRange
					+ ", method=" + method + ", examineTime=" + examineTime
					+ ", resultStatus=" + resultStatus + "]";
		}

	}
}
