/*
 * Everyday-chat media message. The type defaults to image but setMsgType may change it, and
 * toString writes env, type, from, to and the media string, without the topic or treatment fields
 * of the consultation variant.
 */
package com.sydanix.mobilehealth.xmpp.bean.normal;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalMedia extends NormalMsg {
	
	public static final String PARAM_MEDIA = "media";
	
	private String media;
	
	public NormalMedia() {
		this.msgType = MSG_TYPE_IMAGE;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}
	
	public void setMsgType(int type){
		this.msgType = type;
	}

	@Override
	public String toString() {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(PARAM_ENV, env);
			msgObj.put("type", getMsgType()); 
			msgObj.put("from", getFrom());
			msgObj.put("to", getTo());
			msgObj.put(PARAM_MEDIA, getMedia());
		} catch (JSONException e) {}
		return msgObj.toString();
	}

}
