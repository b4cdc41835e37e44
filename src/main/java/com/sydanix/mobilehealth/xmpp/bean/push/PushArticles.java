/*
 * Push message listing articles, to which callers add Article beans one by one. Both
 * getArticleBody and toString turn each article into a four-key JSON object. getArticleBody
 * returns the bare JSON array, while toString embeds it under "articles" beside env, title and
 * type. The array keeps the order in which articles were added.
 */
package com.sydanix.mobilehealth.xmpp.bean.push;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息
 */
public class PushArticles extends PushMsg {

	public static final String PARAM_ARTICLES = "articles";
	
	/**
	 * Starts empty and is never reassigned, so a message with no articles serializes "articles" as
	 * [].
	 */
	private List<Article> articles = new ArrayList<PushArticles.Article>();
	
	public PushArticles() {
		msgType = MSG_TYPE_ARTICLES;
	}
	
	/**
	 * Duplicates are kept, so the same Article added twice appears twice in the array.
	 */
	public void addArticle(Article article) {
		articles.add(article);
	}
	
	public String getArticleBody() {
		List<JSONObject> articleJsonList = new ArrayList<JSONObject>();
		for (Article article : articles) {
			articleJsonList.add(article.toJSONObject());
		}
		JSONArray jsonArray = new JSONArray(articleJsonList);
		return jsonArray.toString();
	}

	@Override
	public String toString() {
		JSONObject msgObj = new JSONObject();
		try {
			// env is written from the constant ENV_PUSH rather than the field, though the PushMsg
			// constructor sets the field to the same value.
			msgObj.put(PushMsg.PARAM_ENV, ENV_PUSH);
			msgObj.put(PushMsg.PARAM_TITLE, title);
			msgObj.put(PushMsg.PARAM_TYPE, msgType);
			List<JSONObject> articleObj = new ArrayList<JSONObject>();
			for (Article article : articles) {
				articleObj.add(article.toJSONObject());
			}
			// The list is wrapped in a JSONArray before put, so it is written as a JSON array.
			msgObj.put(PARAM_ARTICLES, new JSONArray(articleObj));
		} catch (JSONException e) {}
		return msgObj.toString();
	}
	
	public static class Article implements Serializable {
		
		public static final String PARAM_TITLE = "title";
		public static final String PARAM_ICON_URL = "iconUrl";
		public static final String PARAM_DESC = "desc";
		public static final String PARAM_URL = "url";
		
		private String title;
		private String desc;
		private String iconUrl;
		private String url;
		
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getDesc() {
			return desc;
		}
		public void setDesc(String desc) {
			this.desc = desc;
		}
		public String getIconUrl() {
			return iconUrl;
		}
		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		
		/**
		 * Unset fields are dropped rather than written as null, because org.json removes a key put
		 * with a null value. For example, an article with only a title yields an object holding
		 * just "title".
		 */
		public JSONObject toJSONObject() {
			JSONObject articleObj = new JSONObject();
			try {
				articleObj.put(PARAM_TITLE, title);
				articleObj.put(PARAM_DESC, desc);
				articleObj.put(PARAM_ICON_URL, iconUrl);
				articleObj.put(PARAM_URL, url);
			} catch (JSONException e) {}
			return articleObj;
		}
	}
}
