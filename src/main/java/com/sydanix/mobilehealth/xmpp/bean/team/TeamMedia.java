/*
 * Builds the JSON text of a team media message: toString puts env, sender and message type at the
 * top level and nests the join, asker, orient, team type and media fields under "team".
 */
package com.sydanix.mobilehealth.xmpp.bean.team;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamMedia extends TeamMsg {
	
	public static final String PARAM_TEAM_MEDIA = "media";
	
	private String media;

	public void setMedia(String media) {
		this.media = media;
	}
	public String getMedia() {
		return media;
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
			// With org.json, a null media removes this key instead of writing a null value.
			teamObj.put(PARAM_TEAM_MEDIA, media);
			msgObj.put(PARAM_TEAM, teamObj);
		} catch (JSONException e) {
			
		}
		return msgObj.toString();
	}
}
