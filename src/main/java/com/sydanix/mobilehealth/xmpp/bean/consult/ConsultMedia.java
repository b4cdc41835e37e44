/*
 * Consultation media message that defaults to the image type but lets callers switch msgType.
 * toString serializes it to JSON with env, the inherited topic, treatment and from/to values, the
 * type and the media string.
 */
package com.sydanix.mobilehealth.xmpp.bean.consult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询回复消息
 */
public class ConsultMedia extends ConsultMsg {

	public static final String PARAM_MEDIA = "media";
	
	private String media;
	
	public ConsultMedia() {
		this.msgType = MSG_TYPE_IMAGE;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}
	
	/**
	 * Accepts any type code, for example MSG_TYPE_VOICE (2) or MSG_TYPE_VIDEO (3), with no range
	 * check.
	 */
	public void setMsgType(int type){
		this.msgType = type;
	}

	@Override
	public String toString() {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(PARAM_ENV, env);
			msgObj.put("topicId", getTopicId());
			msgObj.put("topicType",getTopicType());
			msgObj.put("treatId",getTreatId());
			msgObj.put("type", getMsgType()); 
			msgObj.put("from", getFrom());
			msgObj.put("to", getTo());
			msgObj.put(PARAM_MEDIA, getMedia());
		} catch (JSONException e) {}
		return msgObj.toString();
	}
	
}
