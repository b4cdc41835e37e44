/*
 * Everyday-chat text message whose toString writes env, type, from, to and the content
 * Base64-encoded with Base64.DEFAULT.
 */
package com.sydanix.mobilehealth.xmpp.bean.normal;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日常消息
 */
public class NormalText extends NormalMsg {
	
	public static final String PARAM_CONTENT = "content";
	
	private String content;
	
	public NormalText() {
		this.msgType = MSG_TYPE_TEXT;
	}
	
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(PARAM_ENV, env);
			msgObj.put("type", getMsgType()); 
			msgObj.put("from", getFrom());
			msgObj.put("to", getTo());
			// Content must be non-null. DEFAULT output ends with a newline and wraps every 76
			// characters, so the JSON value holds escaped line breaks.
			msgObj.put(PARAM_CONTENT, Base64.encodeToString(getContent().getBytes(), Base64.DEFAULT));
		} catch (JSONException e) {}
		return msgObj.toString();
	}

}
