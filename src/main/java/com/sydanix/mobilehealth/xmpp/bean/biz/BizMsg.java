/*
 * Base for business messages. Its constructor forces env to ENV_BIZ, and each subclass constructor
 * then sets code and target, which only have getters here.
 */
package com.sydanix.mobilehealth.xmpp.bean.biz;

import com.sydanix.mobilehealth.xmpp.bean.BaseMsg;

public abstract class BizMsg extends BaseMsg {
	
	public static final String PARAM_CODE = "code";
	public static final String PARAM_TARGET = "target";
	
	public static final int TARGET_A = 0;
	public static final int TARGET_B = 1;
	
	public BizMsg() {
		this.env = ENV_BIZ;
	}

	protected String code;
	protected int target;

	public int getTarget() {
		return target;
	}
	
	public String getCode() {
		return code;
	}
}
