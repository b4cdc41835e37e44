/*
 * Exercises the IM layer end to end: IMChatService receiving and storing messages, BizService
 * turning consultation events into chat tips, contact details taken from the back end, and
 * delivery receipts. A second XMPP connection acts as the doctor. There is no @Before, because
 * each test chooses when to log in and connect; the offline test must send before connecting.
 * Stored messages are read back as '|'-separated strings through Chat.messages. The tests match
 * their leading fields (type, status, body, media URL) and read field 4 as the local file path.
 */
package com.sydanix.mobilehealth.ui.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalMedia;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalText;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * IMChatService staying connected and receiving (media downloaded, offline messages
 * with their time), consult business events (BizService), contact names and avatars; then receipts.
 */
@RunWith(RobolectricTestRunner.class)
public class ImServicesTest {

	/**
	 * Set inside each test; tearDown skips it when a test failed before opening the doctor's
	 * account.
	 */
	private XMPPTCPConnection doctor;

	@After
	public void tearDown() throws Exception {
		if (doctor != null) {
			doctor.disconnect();
		}
		Chat.tearDown();
	}

	/**
	 * Every such message names the doctor as sender, and a test may override that name afterwards.
	 */
	private static NormalText text(String content) {
		NormalText text = new NormalText();
		text.setContent(content);
		text.setFrom(Chat.DOCTOR_NAME);
		text.setTo("小明");
		return text;
	}

	/** The thread the app keeps for normal chat with an address. */
	private static long activeThread(UserInfo me, String address) {
		// Passes no display name, unlike openChat in MessageActivityTest, which passes the
		// doctor's.
		return Threads.getOrCreateActiveThreadId(RuntimeEnvironment.getApplication(), me.getIm(), address, null);
	}

	/** A picture the doctor sends is fetched from the back end's URL, stored and shown; tapped, it opens full screen. */
	@Test
	public void aPictureTheDoctorSendsIsDownloadedAndShownInTheChat() throws Exception {
		UserInfo me = Chat.logInAndConnect();
		doctor = Chat.account(Chat.DOCTOR);
		String url = StandIns.base() + "mh/img/xray.png";
		NormalMedia picture = new NormalMedia();
		picture.setMsgType(com.sydanix.mobilehealth.data.Message.Type.IMAGE);
		picture.setMedia(url);
		picture.setFrom(Chat.DOCTOR_NAME);
		picture.setTo("小明");
		Chat.send(doctor, me.getIm(), picture.toString());

		// Type 1 with status 1 selects the received, downloaded picture.
		String received = "self='" + me.getIm() + "' AND type=1 AND msg_status=1";
		Chat.until(() -> Chat.messages(received).size() == 1);
		String path = Chat.messages(received).get(0).split("\\|")[4];
		// The row starts with type 1, status 1, no body, then the source URL; the local path
		// follows it.
		assertTrue(Chat.messages(received).get(0), Chat.messages(received).get(0).startsWith("1|1|null|" + url + "|"));
		// The stored file must be byte-for-byte what the URL serves.
		assertArrayEquals(Chat.bytes(url), Files.readAllBytes(Paths.get(path)));

		MessageActivity chat = Chat.openThread(activeThread(me, Chat.DOCTOR));
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		// The adapter counts header views too, so the first message sits at index
		// getHeaderViewsCount().
		Chat.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		PopImageView image = (PopImageView) row.findViewById(R.id.pop_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals("file://" + path, image.getImageView().getTag());
		image.getImageView().performClick();
		Intent full = shadowOf(chat).getNextStartedActivity();
		assertEquals(SpaceImageDetailActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("file://" + path, full.getStringExtra("IMAGE_URL"));
		// The full-screen activity is built with that intent to check that it starts with it.
		Robolectric.buildActivity(SpaceImageDetailActivity.class, full).setup();
	}

	/** Offline replay: a message sent while the user was offline arrives at login, dated when it was sent. */
	@Test
	public void aMessageSentWhileTheUserWasOfflineArrivesAtLoginWithItsSendingTime() throws Exception {
		// Logged in but not yet connected, so the doctor's message waits on the server.
		UserInfo me = Chat.logIn();
		doctor = Chat.account(Chat.DOCTOR);
		// The sending time is taken just before the send.
		long sent = Instant.now().toEpochMilli();
		Chat.send(doctor, me.getIm(), text("明早空腹复查").toString());
		// The 2 s pause separates arrival from sending. If sent = T, the connection comes up after
		// T+2000, so an arrival time would fall outside the 1500 ms window. Only a stored sending
		// time near T passes.
		Thread.sleep(2000);
		Chat.connect();

		Chat.until(() -> Chat.messages("self='" + me.getIm() + "' AND body='明早空腹复查'").size() == 1);
		// This user has just the one message, so the first row's created_time belongs to it.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AppDatas.CONTENT_MESSAGE_URI,
				new String[] { "created_time" }, "self='" + me.getIm() + "'", null, null);
		assertTrue(c.moveToFirst());
		long created = c.getLong(0);
		c.close();
		assertTrue(created + " vs " + sent, Math.abs(created - sent) < 1500);
	}

	/** A free consultation accepted, then the doctor's finish reminder and withdrawal, shown in its chat. */
	@Test
	public void consultEventsShowAsTipsAndTheTopicInTheChat() throws Exception {
		UserInfo me = Chat.logInAndConnect();
		doctor = Chat.account(Chat.DOCTOR);
		// Consult type 0 is the free one here; the tip says the free consultation was accepted.
		JSONObject consult = Chat.acceptedConsult(me, doctor, 0);
		MessageActivity chat = Chat.openThread(Chat.threadOf(consult));
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		Chat.until(() -> Chat.rows(list).size() == 2);
		assertTrue(Chat.rows(list).get(0), Chat.rows(list).get(0).contains("您的免费咨询已被接诊"));
		// The second row is the consultation's topic: its illness, then the description, joined by
		// '|'.
		assertTrue(Chat.rows(list).get(1), Chat.rows(list).get(1).contains(consult.getString("illness") + "|咳嗽一周，夜间加重"));

		String treatId = consult.getString("treatId");
		// Code 0003 must add the reminder tip and 0002 the withdrawal tip with its content as the
		// reason, in the order sent.
		Chat.send(doctor, me.getIm(), new JSONObject().put("env", 3).put("target", 0).put("code", "0003").put("treatId", treatId).toString());
		Chat.send(doctor, me.getIm(), new JSONObject().put("env", 3).put("target", 0).put("code", "0002").put("treatId", treatId)
				.put("content", "需要线下就诊").toString());
		Chat.until(() -> Chat.rows(list).size() == 4);
		assertTrue(Chat.rows(list).toString(), Chat.rows(list).get(2).contains("医生提醒您可以结束咨询"));
		assertTrue(Chat.rows(list).toString(), Chat.rows(list).get(3).contains("医生已退诊，退诊原因：需要线下就诊"));
	}

	/** A sender known only by the name its message carries gets the back end's name and avatar. */
	@Test
	public void anUnknownSenderGetsItsNameAndAvatarFromTheBackEnd() throws Exception {
		UserInfo me = Chat.logInAndConnect();
		// A doctor account other than Chat.DOCTOR, and its message carries a sender name of its
		// own.
		String other = "10000107";
		doctor = Chat.account(other);
		NormalText text = text("下周二来复诊");
		text.setFrom("吴医生");
		Chat.send(doctor, me.getIm(), text.toString());

		Chat.until(() -> Chat.messages("self='" + me.getIm() + "' AND address='" + other + "'").size() == 1);
		Contact contact = Contact.get(other);
		// The stored name is the back end's, not the name the message carried in "from".
		assertEquals("吴敏", contact.getContact());
		assertEquals(StandIns.base() + "mh/img/doctor-7.png", contact.getIconUrl());
		// The avatar URL must serve a non-empty body.
		assertTrue(Chat.bytes(contact.getIconUrl()).length > 0);
	}

	/**
	 * Receipts: a message that asks for a receipt gets one from the app, and a consult message the app sends
	 * asks for one and carries its consultation.
	 */
	@Test
	public void receiptsAreAnsweredAndConsultMessagesAskForThem() throws Exception {
		UserInfo me = Chat.logInAndConnect();
		doctor = Chat.account(Chat.DOCTOR);
		// The collector is made before sending, so a receipt that arrives quickly is still caught.
		PacketCollector receipts = doctor.createPacketCollector(new PacketExtensionFilter(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE));
		// A raw Smack message to the user's bare JID on the XMPP server name, bypassing the
		// NormalText helpers so a receipt request can be added.
		Message asking = new Message(me.getIm() + "@" + com.sydanix.mobilehealth.AppConfig.XMPPConfig.SERVER_NAME, Message.Type.chat);
		asking.setBody(text("收到请回复").toString());
		DeliveryReceiptManager.addDeliveryReceiptRequest(asking);
		doctor.sendPacket(asking);
		DeliveryReceipt receipt = Chat.next(receipts).getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
		// The receipt names the packet ID of the message that asked for it.
		assertEquals(asking.getPacketID(), receipt.getId());

		// Created before the consultation starts, so the consult message sent below is caught.
		PacketCollector doctorGets = Chat.from(doctor, me.getIm());
		JSONObject consult = Chat.acceptedConsult(me, doctor, 1);
		MessageActivity chat = Chat.openThread(Chat.threadOf(consult));
		((android.widget.EditText) chat.findViewById(R.id.content_et)).setText("还是咳嗽");
		chat.findViewById(R.id.btn_send).performClick();
		Message got = Chat.next(doctorGets);
		assertNotNull(got.getExtension(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE));
		JSONObject body = new JSONObject(got.getBody());
		// Consult messages carry env 1, where normal chat messages carry 0. topicType is 1, the
		// same value passed to acceptedConsult.
		assertEquals(1, body.getInt("env"));
		assertEquals(consult.getString("topicId"), body.getString("topicId"));
		assertEquals(consult.getString("treatId"), body.getString("treatId"));
		assertEquals(1, body.getInt("topicType"));
	}
}
