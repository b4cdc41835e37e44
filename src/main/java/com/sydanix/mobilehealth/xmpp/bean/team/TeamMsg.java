/*
 * Holds the fields shared by team chat messages, and each subclass writes them into a nested
 * "team" JSON object in its own toString. The constructor fixes the base environment and message
 * type codes, so every team message carries the same envelope.
 */
package com.sydanix.mobilehealth.xmpp.bean.team;

import com.sydanix.mobilehealth.xmpp.bean.BaseMsg;

public abstract class TeamMsg extends BaseMsg {
	
	public static final String PARAM_FROM = "from";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_TEAM = "team";
	public static final String PARAM_TEAM_JOIN = "join";
	public static final String PARAM_TEAM_JOIN_IM = "joinIm";
	public static final String PARAM_TEAM_ASKER = "asker";
	public static final String PARAM_TEAM_ASKER_IM = "askerIm";
	public static final String PARAM_TEAM_ORIENT = "orient";
	/**
	 * This has the same key text as PARAM_TYPE, but it is used inside the nested team object, so
	 * the two values do not clash.
	 */
	public static final String PARAM_TEAM_TYPE = "type";
	
	/**
	 * These are direction codes for orient, but setOrient accepts any int without checking it
	 * against them.
	 */
	public static final int ORIENT_PATIENT_SEND = 0;
	public static final int ORIENT_DOCTOR_SEND = 1;
	
	protected int type;
	protected String from;
	protected String joinIm;
	protected String join;
	protected String asker;
	protected String askerIm;
	protected int orient;

	
	public TeamMsg() {
		env = 4;
		msgType = 13;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setJoinIm(String joinIm) {
		this.joinIm = joinIm;
	}

	public void setJoin(String join) {
		this.join = join;
	}

	public void setOrient(int orient) {
		this.orient = orient;
	}
	
	public String getFrom() {
		return this.from;
	}
	
	public String getJoinIm() {
		return this.joinIm;
	}
	
	public String getJoin() {
		return this.join;
	}
	
	public int getOrient() {
		return this.orient;
	}
	
	public int getType() {
		return this.type;
	}

	public String getAskerIm() {
		return askerIm;
	}

	public void setAskerIm(String askerIm) {
		this.askerIm = askerIm;
	}

	public String getAsker() {
		return asker;
	}

	public void setAsker(String asker) {
		this.asker = asker;
	}

	/**
	 * Any value other than 0, 1 or 2 throws an unchecked exception and keeps the previous type,
	 * and a message whose type is never set keeps the int default 0.
	 */
	public void setType(int type) {
		if (type == 0 || type == 1 || type == 2) {
			this.type = type;
		} else {
			throw new RuntimeException("Team暂不支持该消息结构！");
		}
	}
	
}
