/*
 * Business message for target A with code "0002", carrying a treatment id and a content string.
 * The constructor fixes target and code, after BizMsg's constructor has already set env to
 * ENV_BIZ.
 */
package com.sydanix.mobilehealth.xmpp.bean.biz;

/**
 * A端业务消息 咨询取消
 */
public class ABizConsultCancel extends BizMsg {

	public static final String CODE = "0002";
	
	public static final String PARAM_TREAT_ID = "treatId";
	public static final String PARAM_CONTENT = "content";
	
	private String treatId;
	private String content;
	
	public ABizConsultCancel() {
		target = TARGET_A;
		this.code = CODE;
	}
	
	public String getTreatId() {
		return treatId;
	}

	public void setTreatId(String treatId) {
		this.treatId = treatId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return null;
	}

}
