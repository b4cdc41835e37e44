/*
 * Business message for target A with code "0003" that carries only a treatment id; env comes from
 * BizMsg as ENV_BIZ.
 */
package com.sydanix.mobilehealth.xmpp.bean.biz;

public class ABizConsultFinishRemind extends BizMsg {
	
	public static final String CODE = "0003";

	public static final String PARAM_TREAT_ID = "treatId";
		
	private String treatId;
	
	public ABizConsultFinishRemind() {
		target = TARGET_A;
		this.code = CODE;
	}
	
	public String getTreatId() {
		return treatId;
	}

	public void setTreatId(String treatId) {
		this.treatId = treatId;
	}

	@Override
	public String toString() {
		return null;
	}
}
