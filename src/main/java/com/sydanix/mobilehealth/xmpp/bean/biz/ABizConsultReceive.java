/*
 * Carries the A-side notice that a consult has been taken by a doctor, with the treatment, topic
 * and doctor fields of that notice. The constructor fixes target and code, the setters fill the
 * body fields, and toString turns them into the JSON message body. self is filled by the receiver
 * and is never written into the body.
 */
package com.sydanix.mobilehealth.xmpp.bean.biz;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A端业务消息 咨询已被接诊
 */
public class ABizConsultReceive extends BizMsg {
	
	private static final long serialVersionUID = 6893460183390129512L;

	public static final String CODE = "0001";
	
	public static final String PARAM_TREAT_ID = "treatId";
	public static final String PARAM_TOPIC_ID = "topicId";
	public static final String PARAM_TOPIC_TYPE = "topicType";
	public static final String PARAM_ILLNESS = "illness";
	public static final String PARAM_ILLNESS_DESC = "illnessDesc";
	public static final String PARAM_IM = "im";
	public static final String PARAM_NAME = "name";
	
	private String treatId; // 接诊id
	private String topicId; // 话题id
	private int topicType; // 话题类型 0:免费公开问题 1:在线问诊
	private String illness; // 病症
	private String illnessDesc; // 病症描述
	private String im; // 接诊医生的im账号
	private String name; // 接诊医生的名称
	/**
	 * 本地账号(im), 不在消息体里, 收到消息时由接收者的jid填入
	 */
	private String self;
	
	public ABizConsultReceive() {
		// Every instance gets target A and code 0001 here; env is not set here and keeps whatever
		// BizMsg gives it.
		target = TARGET_A;
		this.code = CODE;
	}

	public String getTreatId() {
		return treatId;
	}

	public void setTreatId(String treatId) {
		this.treatId = treatId;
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

	public String getIllness() {
		return illness;
	}

	public void setIllness(String illness) {
		this.illness = illness;
	}

	public String getIllnessDesc() {
		return illnessDesc;
	}

	public void setIllnessDesc(String illnessDesc) {
		this.illnessDesc = illnessDesc;
	}

	public String getIm() {
		return im;
	}

	public void setIm(String im) {
		this.im = im;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSelf() {
		return self;
	}

	public void setSelf(String self) {
		this.self = self;
	}

	/**
	 * 消息体, 与 CustomBaseMsgFactory.parseBizMsg 读取的格式一致; self 不写入
	 */
	@Override
	public String toString() {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(PARAM_ENV, env);
			msgObj.put(PARAM_TARGET, target);
			msgObj.put(PARAM_CODE, code);
			msgObj.put(PARAM_TREAT_ID, treatId);
			msgObj.put(PARAM_TOPIC_ID, topicId);
			// topicType is always written, as 0 if never set; Android's org.json put removes a key
			// whose value is null, so an unset string field is left out of the body.
			msgObj.put(PARAM_TOPIC_TYPE, topicType);
			msgObj.put(PARAM_ILLNESS, illness);
			msgObj.put(PARAM_ILLNESS_DESC, illnessDesc);
			msgObj.put(PARAM_IM, im);
			msgObj.put(PARAM_NAME, name);
		} catch (JSONException e) {}
		return msgObj.toString();
	}

}
