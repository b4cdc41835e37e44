/*
 * Builds the JSON text of a team text message: env, sender and message type go at the top level,
 * and the shared team fields plus the text content go into a nested "team" object.
 */
package com.sydanix.mobilehealth.xmpp.bean.team;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamText extends TeamMsg {
	
	public static final String PARAM_TEAM_CONTENT = "content";
	
	private String content;
	
	public void setContent(String content) {
		this.content = content;
	}
	
	@Override
	public String toString() {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put("env", env);
			msgObj.put(PARAM_FROM, from);
			msgObj.put(PARAM_TYPE, getMsgType());
			JSONObject teamObj = new JSONObject();
			teamObj.put(PARAM_TEAM_JOIN, join);
			teamObj.put(PARAM_TEAM_JOIN_IM, joinIm);
			teamObj.put(PARAM_TEAM_ASKER, asker);
			teamObj.put(PARAM_TEAM_ASKER_IM, askerIm);
			teamObj.put(PARAM_TEAM_ORIENT, orient);
			teamObj.put(PARAM_TEAM_TYPE, type);
			// The text goes beside the shared team fields, and this is the only key that differs
			// from the media variant.
			teamObj.put(PARAM_TEAM_CONTENT, content);
			msgObj.put(PARAM_TEAM, teamObj);
		} catch (JSONException e) {
		}
		return msgObj.toString();
	}
	
}
