/*
 * Push message carrying a Notice. getNoticeBody turns the notice's title, content and optional url
 * into a JSON string, and toString parses that string back into a nested object under "notice"
 * beside env, title and type. The Notice's time field is not written by either method, and a null
 * notice leaves the "notice" key out.
 */
package com.sydanix.mobilehealth.xmpp.bean.push;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送信息
 */
public class PushNotice extends PushMsg {

	public static final String PARAM_NOTICE = "notice";
	
	private Notice mNotice;
	
	public PushNotice() {
		msgType = MSG_TYPE_NOTICE;
	}
	
	public Notice getNotice() {
		return mNotice;
	}
	
	public void setNotice(Notice notice){
		this.mNotice = notice;
	}
	
	/**
	 * Requires a non-null notice. The url key is added only when the url is non-empty, so a url of
	 * "" leaves just title and content. Returns null if a JSONException was caught.
	 */
	public String getNoticeBody() {
		String body = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(Notice.PARAM_TITLE, mNotice.getTitle());
			jsonObj.put(Notice.PARAM_CONTENT, mNotice.getContent());
			if (!TextUtils.isEmpty(mNotice.getUrl())) {
				jsonObj.put(Notice.PARAM_URL, mNotice.getUrl());
			}
			body = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}
	
	@Override
	public String toString() {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(PushMsg.PARAM_ENV, ENV_PUSH);
			msgObj.put(PushMsg.PARAM_TITLE, title);
			msgObj.put(PushMsg.PARAM_TYPE, msgType);
			// The notice is stored as a nested JSON object built from its fields.
			msgObj.put(PARAM_NOTICE, mNotice == null ? null : new JSONObject(getNoticeBody()));
		} catch (JSONException e) {}
		return msgObj.toString();
	}
	
	/**
	 * Holder for the notice fields. title, content and url map to the PARAM_ keys below, while
	 * time has no key and is kept only in the object and through Java serialization.
	 */
	public static class Notice implements Serializable {
		
		public static final String PARAM_TITLE = "title";
		public static final String PARAM_CONTENT = "content";
		public static final String PARAM_URL = "url";
		
		private String title;
		private String content;
		private String url;
		private long time;
		
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public long getTime() {
			return time;
		}
		public void setTime(long time) {
			this.time = time;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
	}
}
