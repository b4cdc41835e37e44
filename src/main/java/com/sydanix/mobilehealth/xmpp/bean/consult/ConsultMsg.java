/*
 * Base for in-consult chat messages. The constructor sets env to ENV_CONSULT for every subclass,
 * and the class adds the topic id, topic type, treatment id and the sender and receiver names to
 * what BaseMsg holds.
 */
package com.sydanix.mobilehealth.xmpp.bean.consult;

import com.sydanix.mobilehealth.xmpp.bean.BaseMsg;

/**
 * 咨询消息(在线问诊)
 * 
 * 在普通消息的 from/to 之外, 还带有话题id、话题类型和接诊id; 
 * from/to 是显示用的名称, 不是jid。
 */
public abstract class ConsultMsg extends BaseMsg {
	
	private static final long serialVersionUID = 2410576153839402871L;
	
	private String topicId; // 话题id
	/**
	 * Stays 0 until set, which by the codes above means a free public question.
	 */
	private int topicType; // 话题类型 0:免费公开问题 1:在线问诊
	private String treatId; // 接诊id
	private String from; // 发送者名称
	private String to; // 接收者名称
	
	/**
	 * 所有咨询消息的环境都是 ENV_CONSULT
	 */
	public ConsultMsg() {
		this.env = ENV_CONSULT;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public int getTopicType() {
		return topicType;
	}

	public void setTopicType(int topicType) {
		this.topicType = topicType;
	}

	public String getTreatId() {
		return treatId;
	}

	public void setTreatId(String treatId) {
		this.treatId = treatId;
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
