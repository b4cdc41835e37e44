/*
 * Root of every chat, push and business message bean. It holds the environment and message-type
 * codes that subclass constructors set, a per-message uid, and a creation timestamp. Each subclass
 * must supply toString, which the JSON-producing subclasses use to render the whole message as a
 * JSON string.
 */
package com.sydanix.mobilehealth.xmpp.bean;

import java.io.Serializable;

/**
 * 基本消息实体类
 */
public abstract class BaseMsg implements Serializable {
	
	public static final String PARAM_ENV = "env";
	
	// 环境
	public static final int ENV_NORMAL = 0; // 日常沟通
	public static final int ENV_CONSULT = 1; // 咨询
	public static final int ENV_PUSH = 2; // 推送
	public static final int ENV_BIZ = 3; // 业务
	public static final int ENV_SERVICE_TEAM = 4; // 服务团队
	
	// 消息类型
	public static final int MSG_TYPE_TEXT = 0;
	public static final int MSG_TYPE_IMAGE = 1;
	public static final int MSG_TYPE_VOICE = 2;
	public static final int MSG_TYPE_VIDEO = 3;
	public static final int MSG_TYPE_ARTICLES = 5;
	
	public static final int MSG_TYPE_TOPIC = 9; // 话题
	
	public static final int MSG_TYPE_NOTIFY = 10;
	public static final int MSG_TYPE_NOTICE = 11;
	public static final int MSG_TYPE_TEAM = 13;
	
	private static final long serialVersionUID = -3003416775042124680L;
	
	protected int env;
	protected int msgType;
	private String uid;
	/**
	 * Stamped once when the object is created. There is no setter, so the value changes only when
	 * Java deserialization restores a saved one.
	 */
	private long time = System.currentTimeMillis();
	
	public int getMsgType() {
		return msgType;
	}

	public long getTime() {
		return time;
	}
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getEnv() {
		return env;
	}

	public abstract String toString();
}
