/*
 * Push message carrying a Notify card. getNotifyBody renders title, msg, subTitle, type and an
 * optional footer to a JSON string, and toString re-parses it into a nested "notify" object next
 * to env, title and type. A null notify makes toString leave the "notify" key out. Footer is a
 * separate bean that converts itself with its own toJSONObject.
 */
package com.sydanix.mobilehealth.xmpp.bean.push;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送通知
 */
public class PushNotify extends PushMsg {
	
	public static final String PARAM_NOTIFY = "notify";
	
	private Notify notify;
	
	public PushNotify() {
		msgType = MSG_TYPE_NOTIFY;
	}

	public Notify getNotify() {
		return notify;
	}

	public void setNotify(Notify notify) {
		this.notify = notify;
	}
	
	/**
	 * Throws NullPointerException if notify is null. A null footer or footer JSON removes the
	 * key instead of writing it.
	 */
	public String getNotifyBody() {
		String body = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(Notify.PARAM_TITLE, notify.getTitle());
			jsonObj.put(Notify.PARAM_MSG, notify.getMsg());
			jsonObj.put(Notify.PARAM_SUB_TITLE, notify.getSubTitle());
			// type is a primitive int, so it is always written, as 0 (TYPE_NORMAL) when never set.
			jsonObj.put(Notify.PARAM_TYPE, notify.getType());
			jsonObj.put(Notify.PARAM_FOOTER, notify.getFooter() == null ? null : notify.getFooter().toJSONObject());
			body = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Holds null only if a JSONException was caught, after its stack trace has been printed.
		return body;
	}
	
	@Override
	public String toString() {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(PushMsg.PARAM_ENV, ENV_PUSH);
			msgObj.put(PushMsg.PARAM_TITLE, title);
			msgObj.put(PushMsg.PARAM_TYPE, msgType);
			// The notify is stored as a nested JSON object built from its fields.
			msgObj.put(PARAM_NOTIFY, notify == null ? null : new JSONObject(getNotifyBody()));
		} catch (JSONException e) {}
		return msgObj.toString();
	}
	
	/**
	 * Holds the card shown by a notify push. type takes one of the TYPE_ codes below and defaults
	 * to 0, TYPE_NORMAL.
	 */
	public static class Notify implements Serializable {
		
		public static final String PARAM_TITLE = "title";
		public static final String PARAM_MSG = "msg";
		public static final String PARAM_SUB_TITLE = "subTitle";
		public static final String PARAM_TYPE = "type";
		public static final String PARAM_TIP = "tip";
		public static final String PARAM_FOOTER = "footer";
		
		public static final int TYPE_NORMAL = 0; // 常规
		public static final int TYPE_CONSULT = 1; // 咨询
		public static final int TYPE_RECIPE = 2;
		
		private String title;
		private String msg;
		private String subTitle;
		private int type;
		private Footer footer;
		
		public Footer getFooter() {
			return footer;
		}

		public void setFooter(Footer footer) {
			this.footer = footer;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getSubTitle() {
			return subTitle;
		}

		public void setSubTitle(String subTitle) {
			this.subTitle = subTitle;
		}
		
		/**
		 * Two-slot footer, left and right, which getNotifyBody converts through toJSONObject.
		 */
		public static class Footer {
			
			public static final String PARAM_LEFT = "left";
			public static final String PARAM_RIGHT = "right";
			
			private String left;
			private String right;
			
			public String getLeft() {
				return left;
			}
			
			public void setLeft(String left) {
				this.left = left;
			}
			
			public String getRight() {
				return right;
			}
			
			public void setRight(String right) {
				this.right = right;
			}
			
			/**
			 * Returns an object with left and right, and org.json drops a null side. On
			 * JSONException it prints the trace and returns null instead of a partly filled
			 * object.
			 */
			public JSONObject toJSONObject() {
				JSONObject obj = null;
				try {
					obj = new JSONObject();
					obj.put(PARAM_LEFT, left);
					obj.put(PARAM_RIGHT, right);
				} catch (JSONException e) {
					e.printStackTrace();
					obj = null;
				}
				return obj;
			}
		}
		
		// 提示
		@Deprecated
		public static class Tip {
			
			public static final String PARAM_URL = "url";
			
			private String url;

			public String getUrl() {
				return url;
			}

			public void setUrl(String url) {
				this.url = url;
			}
		}
	}
}
