/*
 * Consultation text message. toString emits the same envelope as the consultation media message,
 * but puts the text Base64-encoded under "content".
 */
package com.sydanix.mobilehealth.xmpp.bean.consult;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本消息
 * 
 */
public class ConsultText extends ConsultMsg {
	
	public static final String PARAM_CONTENT = "content";
	
	private String content;
	
	public ConsultText() {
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
			msgObj.put("topicId", getTopicId());
			msgObj.put("topicType",getTopicType());
			msgObj.put("treatId",getTreatId());
			msgObj.put("type", getMsgType()); 
			msgObj.put("from", getFrom());
			msgObj.put("to", getTo());
			// The text is encoded from its platform-default charset bytes, which are UTF-8 on
			// Android. For example, "hi" becomes aGk= followed by the newline that Base64.DEFAULT
			// appends, so content must be set before serializing.
			msgObj.put(PARAM_CONTENT, Base64.encodeToString(getContent().getBytes(), Base64.DEFAULT));
		} catch (JSONException e) {}
		return msgObj.toString();
	}
}
