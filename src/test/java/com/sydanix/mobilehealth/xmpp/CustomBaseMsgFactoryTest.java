/*
 * Checks that bodies serialised by the xmpp beans' toString parse back through
 * CustomBaseMsgFactory.parseMsg into the matching bean subtype. It also checks that
 * Message.buildMessage turns that bean into a Message with its body, sender, type and media kept.
 * Chat, consult and pushed-notify bodies are covered, and bodies parseMsg cannot place must give
 * null.
 */
package com.sydanix.mobilehealth.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.xmpp.bean.BaseMsg;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultMsg;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultText;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalMedia;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalMsg;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalText;
import com.sydanix.mobilehealth.xmpp.bean.push.PushMsg;

import org.jivesoftware.smack.SmackConfiguration;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Message bodies built by the xmpp beans, read back by CustomBaseMsgFactory into a Message. */
@RunWith(RobolectricTestRunner.class)
public class CustomBaseMsgFactoryTest {

	/**
	 * Runs once per class, before any body is built or parsed.
	 */
	@BeforeClass
	public static void startSmack() {
		// Smack has started (and set its encoders) by the time a message is received.
		SmackConfiguration.getVersion();
	}

	@Test
	public void aChatTextComesBackDecoded() {
		NormalText text = new NormalText();
		text.setContent("头痛三天");
		text.setFrom("小明");
		text.setTo("张医生");
		// The round trip goes from bean to string to bean, then to Message. The sender name
		// becomes the address name.
		BaseMsg parsed = CustomBaseMsgFactory.parseMsg(text.toString());
		Message message = Message.buildMessage((NormalMsg) parsed);
		assertEquals("头痛三天", message.getBody());
		assertEquals("小明", message.getAddressName());
		assertEquals(Message.Type.TEXT, message.getType());
	}

	@Test
	public void aConsultTextKeepsItsTopicAndAPictureItsUrl() {
		ConsultText consult = new ConsultText();
		consult.setContent("复诊");
		consult.setTopicId("t1");
		consult.setTopicType(CustomMsgBuilder.TOPIC_TYPE_ONLINE);
		consult.setTreatId("o9");
		consult.setFrom("小明");
		consult.setTo("张医生");
		// The parsed consult body is a ConsultMsg, so the topic and treat ids are kept alongside
		// the content.
		ConsultMsg parsed = (ConsultMsg) CustomBaseMsgFactory.parseMsg(consult.toString());
		assertEquals("t1", parsed.getTopicId());
		assertEquals("o9", parsed.getTreatId());
		assertEquals("复诊", Message.buildMessage(parsed).getBody());

		NormalMedia picture = new NormalMedia();
		picture.setMsgType(Message.Type.IMAGE);
		picture.setMedia("http://127.0.0.1/a.png");
		picture.setFrom("小明");
		picture.setTo("张医生");
		// For media, the URL set on the bean becomes the message's media URL, and the IMAGE type
		// is kept.
		Message message = Message.buildMessage((NormalMsg) CustomBaseMsgFactory.parseMsg(picture.toString()));
		assertEquals(Message.Type.IMAGE, message.getType());
		assertEquals("http://127.0.0.1/a.png", message.getMediaUrl());
	}

	@Test
	public void aPushedNotifyWithoutAFooterKeepsItsBody() throws Exception {
		// This hand-built body parses to a PushMsg, and its notify object has no footer field. The
		// resulting message body is itself JSON and must still carry the subTitle.
		String body = new JSONObject().put("env", 2).put("title", "榕城第一人民医院").put("type", 10).put("threadType", 1)
				.put("notify", new JSONObject().put("title", "缴费提醒").put("type", 0).put("subTitle", "门诊缴费")
						.put("msg", "您有一笔86.50元的费用待缴")).toString();
		Message message = Message.buildMessage((PushMsg) CustomBaseMsgFactory.parseMsg(body));
		assertEquals("门诊缴费", new JSONObject(message.getBody()).getString("subTitle"));
	}

	@Test
	public void anUnknownOrBrokenBodyGivesNoMessage() {
		// An unknown env, text that is not JSON, and env 0 with type 0 all yield null rather than
		// throwing.
		assertNull(CustomBaseMsgFactory.parseMsg("{\"env\":9,\"type\":0}"));
		assertNull(CustomBaseMsgFactory.parseMsg("not json"));
		assertNull(CustomBaseMsgFactory.parseMsg("{\"env\":0,\"type\":0}"));
	}
}
