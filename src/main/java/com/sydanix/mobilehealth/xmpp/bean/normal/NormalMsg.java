/*
 * Base for everyday chat messages: every subclass gets env ENV_NORMAL from the constructor and
 * carries only sender and receiver names beyond what BaseMsg holds.
 */
package com.sydanix.mobilehealth.xmpp.bean.normal;

import com.sydanix.mobilehealth.xmpp.bean.BaseMsg;

/**
 * 日常沟通消息
 * 
 * from/to 是显示用的名称, 不是jid。
 */
public abstract class NormalMsg extends BaseMsg {
	
	private static final long serialVersionUID = -5183067620745329117L;
	
	private String from; // 发送者名称
	private String to; // 接收者名称
	
	/**
	 * 所有日常消息的环境都是 ENV_NORMAL
	 */
	public NormalMsg() {
		this.env = ENV_NORMAL;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

}
