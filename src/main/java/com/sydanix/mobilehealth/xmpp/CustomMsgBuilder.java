/*
 * Builds outgoing beans locally rather than parsing them: a push notify card for a paid
 * consultation, and consult topics for free or paid consultations. The two topic builders differ
 * only in the topic type constant they set and in whether they store a treatId.
 */
package com.sydanix.mobilehealth.xmpp;

import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultTopic;
import com.sydanix.mobilehealth.xmpp.bean.push.PushNotify;

import java.text.DecimalFormat;

public class CustomMsgBuilder {
	public static final int TOPIC_TYPE_FREE_PUBLIC = 0;// 自由公开问题
	public static final int TOPIC_TYPE_ONLINE = 1;// 在线问诊
	/**
	 * Shared formatter that always prints exactly two decimal places.
	 */
	private static DecimalFormat mDecimalFormat = new DecimalFormat("0.00");

	public static PushNotify buildConsultNotify(String msg, int amount) {
		// amount is in hundredths of the currency unit: 1250 becomes 12.5, and the footer then
		// shows 12.50.
		double fOnlineAmount = amount / 100.0;

		PushNotify pushNotify = new PushNotify();

		PushNotify.Notify notify = new PushNotify.Notify();
		notify.setMsg(msg);
		notify.setType(1);
		notify.setTitle("在线咨询");
		notify.setSubTitle("病症描述：");
		// Only the left footer text is set; the right side stays unset.
		PushNotify.Notify.Footer footer = new PushNotify.Notify.Footer();
		footer.setLeft("资费：" + mDecimalFormat.format(fOnlineAmount) + "元");
		notify.setFooter(footer);
		pushNotify.setNotify(notify);
		return pushNotify;
	}

	/**
	 * 构建免费问诊
	 */
	public static ConsultTopic buildForFreeConsultReceiveNotify(String topicId, String treatId, String from, String to, String illness, String illnessDesc) {
		ConsultTopic consultTopic = new ConsultTopic();
		StringBuilder sb = new StringBuilder();
		sb.append("病症/病状：                              \n");
		sb.append(illness + "\n\n");
		sb.append("病症描述：                                \n");
		sb.append(illnessDesc + "\n");

		consultTopic.setIllness(illness);
		consultTopic.setIllnessDesc(illnessDesc);
		consultTopic.setFrom(from);
		consultTopic.setTo(to);
		consultTopic.setTopicId(topicId);
		// TOPIC_TYPE_FREE_PUBLIC marks the topic as free. The paid builder below sets
		// TOPIC_TYPE_ONLINE instead and takes no treatId.
		consultTopic.setTopicType(TOPIC_TYPE_FREE_PUBLIC);
		consultTopic.setTreatId(treatId);
		return consultTopic;
	}

	/**
	 * 构建收费问诊
	 */
	public static ConsultTopic buildForPayConsultReceiveNotify(String topicId, String from, String to, String illness, String illnessDesc) {
		ConsultTopic consultTopic = new ConsultTopic();
		StringBuilder sb = new StringBuilder();
		sb.append("病症/病状：                              \n");
		sb.append(illness + "\n\n");
		sb.append("病症描述：                                \n");
		sb.append(illnessDesc + "\n");

		consultTopic.setIllness(illness);
		consultTopic.setIllnessDesc(illnessDesc);
		consultTopic.setFrom(from);
		consultTopic.setTo(to);
		consultTopic.setTopicId(topicId);
		consultTopic.setTopicType(TOPIC_TYPE_ONLINE);
		return consultTopic;
	}
}
