/*
 * Push text message whose toString writes env, title, type and the content Base64-encoded with
 * Base64.DEFAULT.
 */
package com.sydanix.mobilehealth.xmpp.bean.push;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本消息
 * 
 */
public class PushText extends PushMsg {
	
	public static final String PARAM_CONTENT = "content";
	
	private String content;
	
	public PushText() {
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
			msgObj.put(PushMsg.PARAM_ENV, ENV_PUSH);
			msgObj.put(PushMsg.PARAM_TITLE, title);
			msgObj.put(PushMsg.PARAM_TYPE, msgType);
			// Content must be set first. For example, "hi" is written as aGk= followed by a
			// newline, which comes from the DEFAULT flag.
			msgObj.put(PARAM_CONTENT, Base64.encodeToString(getContent().getBytes(), Base64.DEFAULT));
		} catch (JSONException e) {}
		return msgObj.toString();
	}
	
}
