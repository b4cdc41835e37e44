/*
 * Push media message with no constructor of its own, so msgType stays 0 (MSG_TYPE_TEXT) until
 * setMsgType is called. toString writes env, title, type and the media string.
 */
package com.sydanix.mobilehealth.xmpp.bean.push;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMedia extends PushMsg {
	
	public static final String PARAM_MEDIA = "media";
	
	private String media;
	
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
			msgObj.put(PARAM_ENV, ENV_PUSH);
			msgObj.put(PARAM_TITLE, title);
			msgObj.put(PARAM_TYPE, msgType);
			msgObj.put(PARAM_MEDIA, media);
		} catch (JSONException e) {}
		return msgObj.toString();
	}

}
