/*
 * Base for push messages. The constructor sets env to ENV_PUSH, and the class adds a title and a
 * thread type that defaults to THREAD_TYPE_ACTIVE (0).
 */
package com.sydanix.mobilehealth.xmpp.bean.push;

import com.sydanix.mobilehealth.xmpp.bean.BaseMsg;

public abstract class PushMsg extends BaseMsg {
	
	public static final String PARAM_TITLE = "title";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_THREAD_TYPE = "threadType"; //会话类型
	
	//会话类型
	public static final int THREAD_TYPE_ACTIVE = 0;//主动
	public static final int THREAD_TYPE_BROWSE = 1;//浏览
	
	protected String title;
	/**
	 * The toString of PushText, PushMedia, PushArticles, PushNotice and PushNotify does not write
	 * this value, so it travels only through the getter and Java serialization.
	 */
	protected int threadType = THREAD_TYPE_ACTIVE;
	
	public PushMsg() {
		this.env = ENV_PUSH;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public int getThreadType() {
		return threadType;
	}

	public void setThreadType(int threadType) {
		this.threadType = threadType;
	}

}
