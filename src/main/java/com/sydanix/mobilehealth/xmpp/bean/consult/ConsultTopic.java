/*
 * Consultation topic message (type 9) carrying an illness and its description. getTopicContent
 * packs these together with the inherited topic id into a small JSON string.
 */
package com.sydanix.mobilehealth.xmpp.bean.consult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话题消息
 */
public class ConsultTopic extends ConsultMsg {
	
	public static final String PARAM_ILLNESS = "illness";
	public static final String PARAM_ILLNESS_DESC = "illnessDesc";
	
	private String illness;
	private String illnessDesc;
	
	public ConsultTopic() {
		this.msgType = MSG_TYPE_TOPIC;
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

	/**
	 * Builds {topicId, illness, illnessDesc}. org.json removes a key whose value is null, so an
	 * unset illness leaves no "illness" key in the result.
	 */
	public String getTopicContent() {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put("topicId", getTopicId());
			msgObj.put(PARAM_ILLNESS, getIllness());
			msgObj.put(PARAM_ILLNESS_DESC, getIllnessDesc());
		} catch (JSONException e) {}
		return msgObj.toString();
	}

	@Override
	public String toString() {
		return null;
	}
	
}
