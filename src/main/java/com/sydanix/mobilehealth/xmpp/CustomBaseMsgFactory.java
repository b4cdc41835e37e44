/*
 * Turns a JSON message body into a typed message bean, dispatching first on the integer "env"
 * field and then on a per-family "type", "target" or "code" field. parseMsg handles the consult
 * (1), push (2), normal chat (0) and team (4) families and swallows every JSONException, so a
 * malformed body or a missing required field gives null. parseBizMsg handles env 3 and lets
 * JSONException reach its caller. Each private parser creates the concrete subclass, fills its
 * type-specific fields, then the fields its family shares, and returns null for an unrecognised
 * type.
 */
package com.sydanix.mobilehealth.xmpp;

import com.sydanix.mobilehealth.xmpp.bean.BaseMsg;
import com.sydanix.mobilehealth.xmpp.bean.biz.ABizConsultCancel;
import com.sydanix.mobilehealth.xmpp.bean.biz.ABizConsultFinishRemind;
import com.sydanix.mobilehealth.xmpp.bean.biz.ABizConsultReceive;
import com.sydanix.mobilehealth.xmpp.bean.biz.BizMsg;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultMedia;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultMsg;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultText;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalMedia;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalMsg;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalText;
import com.sydanix.mobilehealth.xmpp.bean.push.PushArticles;
import com.sydanix.mobilehealth.xmpp.bean.push.PushMedia;
import com.sydanix.mobilehealth.xmpp.bean.push.PushMsg;
import com.sydanix.mobilehealth.xmpp.bean.push.PushNotice;
import com.sydanix.mobilehealth.xmpp.bean.push.PushNotify;
import com.sydanix.mobilehealth.xmpp.bean.push.PushText;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamMedia;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamMsg;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomBaseMsgFactory {
	/**
	 * 消息解析
	 * 
	 * @param body
	 * @return
	 */
	public static BaseMsg parseMsg(String body) {
		// Stays null for any env other than 0, 1, 2 or 4, so env 3 business messages must go
		// through parseBizMsg instead.
		BaseMsg msg = null;
		try {
			JSONObject jsonObj = new JSONObject(body);
			int env = jsonObj.getInt("env");
			if (env == 1) {// 在线咨询
				msg = parseConsultMsg(jsonObj);
			} else if (env == 2) {// 消息推送
				msg = parsePushMsg(jsonObj);
			} else if (env == 0) {// 普通聊天
				msg = parseNormalMsg(jsonObj);
			} else if (env == 4) {
				msg = parseTeamMsg(jsonObj);
			}
		} catch (JSONException e) {
		}
		// Null here also covers a body that is not valid JSON, lacks an integer env, or has a
		// required field missing inside a sub-parser, since getInt and getString throw
		// JSONException in those cases.
		return msg;
	}

	/**
	 * Entry point for env 3 control messages. It returns null for any other env, and unlike
	 * parseMsg it lets JSONException escape for bad input or missing fields.
	 */
	public static BizMsg parseBizMsg(String body) throws JSONException {
		JSONObject jsonObj = new JSONObject(body);
		int env = jsonObj.getInt("env");
		if (env == 3) {
			return parseBizMsg(jsonObj);
		}
		return null;
	}

	/**
	 * 在线咨询消息解析
	 * 
	 * @param jsonObj
	 * @return
	 * @throws org.json.JSONException
	 */
	private static ConsultMsg parseConsultMsg(JSONObject jsonObj) throws JSONException {
		ConsultMsg msg;
		// Type 0 is plain text. Types 1, 2 and 3 share one media bean that stores the numeric type
		// so the receiver can tell them apart. Any other type returns null before the shared
		// fields are read.
		int type = jsonObj.getInt("type");
		if (type == 0) {
			msg = new ConsultText();
			ConsultText ct = (ConsultText) msg;
			ct.setContent(jsonObj.getString("content"));
		} else if (type == 1 || type == 3 || type == 2) {
			msg = new ConsultMedia();
			ConsultMedia cm = (ConsultMedia) msg;
			cm.setMedia(jsonObj.getString("media"));
			cm.setMsgType(type);
		} else {
			return null;
		}
		// The shared consult fields are all required: a missing topicId, topicType, treatId, from
		// or to throws JSONException, which parseMsg turns into null.
		msg.setTopicId(jsonObj.getString("topicId"));
		msg.setTopicType(jsonObj.getInt("topicType"));
		msg.setTreatId(jsonObj.getString("treatId"));
		msg.setFrom(jsonObj.getString("from"));
		msg.setTo(jsonObj.getString("to"));
		return msg;
	}

	/**
	 * 消息推送消息解析
	 * 
	 * @param jsonObj
	 * @return
	 * @throws org.json.JSONException
	 */
	private static PushMsg parsePushMsg(JSONObject jsonObj) throws JSONException {
		PushMsg msg;
		// Push types are 0 text, 1 to 3 media, 5 article list, 10 notify card and 11 notice; every
		// other value returns null.
		int type = jsonObj.getInt("type");
		if (type == 0) {
			msg = new PushText();
			PushText pt = (PushText) msg;
			pt.setContent(jsonObj.getString("content"));
		} else if (type == 1 || type == 3 || type == 2) {
			msg = new PushMedia();
			PushMedia pm = (PushMedia) msg;
			pm.setMedia(jsonObj.getString("media"));
			pm.setMsgType(type);
		} else if (type == 5) {
			msg = new PushArticles();
			PushArticles pa = (PushArticles) msg;
			JSONArray articleArray = jsonObj.getJSONArray("articles");
			// An empty articles array gives a PushArticles with no entries. Each article must
			// carry all four string fields, or the whole message fails.
			for (int i = 0; i < articleArray.length(); i++) {
				JSONObject articleObj = articleArray.getJSONObject(i);
				PushArticles.Article article = new PushArticles.Article();
				article.setTitle(articleObj.getString("title"));
				article.setDesc(articleObj.getString("desc"));
				article.setIconUrl(articleObj.getString("iconUrl"));
				article.setUrl(articleObj.getString("url"));
				pa.addArticle(article);
			}
		} else if (type == 10) {
			msg = new PushNotify();
			PushNotify pn = (PushNotify) msg;
			JSONObject notifyObj = jsonObj.getJSONObject("notify");
			PushNotify.Notify notify = new PushNotify.Notify();
			notify.setTitle(notifyObj.getString("title"));
			notify.setType(notifyObj.getInt("type"));
			notify.setSubTitle(notifyObj.getString("subTitle"));
			notify.setMsg(notifyObj.getString("msg"));
			// The footer is optional: a missing footer, left or right key is caught here, so the
			// notify still parses, only without a footer.
			try {
				JSONObject footerObj = notifyObj.getJSONObject("footer");
				String footerLeft = footerObj.getString("left");
				String footerRight = footerObj.getString("right");
				PushNotify.Notify.Footer footer = new PushNotify.Notify.Footer();
				footer.setLeft(footerLeft);
				footer.setRight(footerRight);
				notify.setFooter(footer);
			} catch (JSONException e) {
			}
			pn.setNotify(notify);
		} else if (type == 11) {
			msg = new PushNotice();
			PushNotice pn = (PushNotice) msg;
			JSONObject noticeObj = jsonObj.getJSONObject("notice");
			PushNotice.Notice notice = new PushNotice.Notice();
			notice.setTitle(noticeObj.getString("title"));
			notice.setContent(noticeObj.getString("content"));
			if (noticeObj.has("url")) {
				notice.setUrl(noticeObj.getString("url"));
			}
			// The notice time is the local receive time in milliseconds, not a value taken from
			// the payload.
			notice.setTime(System.currentTimeMillis());
			if(noticeObj.has("url") && !noticeObj.isNull("url")){
				notice.setUrl(noticeObj.getString("url"));
			}
			pn.setNotice(notice);
		} else {
			return null;
		}
		// threadType must be present even though only the value 1 is copied onto the message; any
		// other value leaves the bean's own default.
		int threadType = jsonObj.getInt("threadType");
		if (threadType == 1) {
			msg.setThreadType(threadType);
		}
		// title is read after the type-specific fields, so a push without it fails as a whole even
		// when its content parsed.
		msg.setTitle(jsonObj.getString("title"));
		return msg;
	}

	/**
	 * 普通聊天消息解析
	 * 
	 * @param jsonObj
	 * @return
	 * @throws org.json.JSONException
	 */
	private static NormalMsg parseNormalMsg(JSONObject jsonObj) throws JSONException {
		NormalMsg msg;
		// Uses the same text/media split as consult messages, but the only shared fields are from
		// and to, with no topic or treat ids.
		int type = jsonObj.getInt("type");
		if (type == 0) {
			msg = new NormalText();
			NormalText ct = (NormalText) msg;
			ct.setContent(jsonObj.getString("content"));
		} else if (type == 1 || type == 3 || type == 2) {
			msg = new NormalMedia();
			NormalMedia cm = (NormalMedia) msg;
			cm.setMedia(jsonObj.getString("media"));
			cm.setMsgType(type);
		} else {
			return null;
		}
		msg.setFrom(jsonObj.getString("from"));
		msg.setTo(jsonObj.getString("to"));
		return msg;
	}

	/**
	 * 业务(控制)消息解析
	 * 
	 * @param jsonObj
	 * @return
	 * @throws org.json.JSONException
	 */
	private static BizMsg parseBizMsg(JSONObject jsonObj) throws JSONException {
		BizMsg msg;
		// Only target 0 is handled. Within it the code string picks the bean: "0003" needs only
		// treatId, while "0001" requires seven fields and fails if any one is missing.
		int target = jsonObj.getInt("target");
		if (target == 0) {
			String code = jsonObj.getString("code");
			if ("0001".equals(code)) {// 新问诊提醒
				String treatId = jsonObj.getString("treatId");
				String topicId = jsonObj.getString("topicId");
				int topicType = jsonObj.getInt("topicType");
				String illness = jsonObj.getString("illness");
				String illnessDesc = jsonObj.getString("illnessDesc");
				String im = jsonObj.getString("im");
				String name = jsonObj.getString("name");
				ABizConsultReceive receive = new ABizConsultReceive();
				msg = receive;
				receive.setTreatId(treatId);
				receive.setTopicId(topicId);
				receive.setTopicType(topicType);
				receive.setIllness(illness);
				receive.setIllnessDesc(illnessDesc);
				receive.setIm(im);
				receive.setName(name);
			} else if ("0002".equals(code)) {// 问诊取消
				String treatId = jsonObj.getString("treatId");
				String content = jsonObj.getString("content");
				ABizConsultCancel cancel = new ABizConsultCancel();
				msg = cancel;
				cancel.setTreatId(treatId);
				cancel.setContent(content);
			} else if ("0003".equals(code)) {// 结束问诊提醒
				String treatId = jsonObj.getString("treatId");
				ABizConsultFinishRemind remind = new ABizConsultFinishRemind();
				msg = remind;
				remind.setTreatId(treatId);
			} else {
				// Unknown codes and targets are printed to standard output and give null rather
				// than an exception.
				System.out.println("-------code=" + code);
				System.out.println("-------target=" + target);
				return null;
			}
		} else {
			System.out.println("-------target=" + target);
			return null;
		}
		return msg;
	}

	/**
	 * 团队消息解析
	 * 
	 * @param jsonObj
	 * @return
	 * @throws JSONException
	 */
	private static TeamMsg parseTeamMsg(JSONObject jsonObj) throws JSONException {
		TeamMsg msg;
		// Team messages nest their payload under a "team" object; from is the only field read from
		// the outer envelope.
		JSONObject teamObj = jsonObj.getJSONObject("team");
		int type = teamObj.getInt("type");// 消息类型
		if (type == 0) {
			msg = new TeamText();
			TeamText tt = (TeamText) msg;
			tt.setContent(teamObj.getString("content"));
		} else if (type == 1 || type == 3 || type == 2) {
			msg = new TeamMedia();
			TeamMedia tm = (TeamMedia) msg;
			tm.setMedia(teamObj.getString("media"));
		} else {
			return null;
		}
		// Unlike the other families, the type is set after the branch, so text and media team
		// beans both carry it.
		msg.setType(type);
		msg.setFrom(jsonObj.getString("from"));// 发送者：jid
		msg.setAsker(teamObj.getString("asker"));// 问诊者uid
		msg.setAskerIm(teamObj.getString("askerIm"));// 问诊者jid
		// join, joinIm and orient are required; if one is missing, JSONException is thrown and
		// parseMsg returns null.
		msg.setJoin(teamObj.getString("join"));
		msg.setJoinIm(teamObj.getString("joinIm"));
		msg.setOrient(teamObj.getInt("orient"));
		return msg;
	}
}
