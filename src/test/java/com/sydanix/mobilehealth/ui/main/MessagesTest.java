/*
 * Robolectric test of how a hospital notice that arrives over chat appears in the message tab and
 * opens the organisation messages. The receive helper builds a chat message the way incoming chat
 * is handled, files it in a thread and hands it to MsgService, and messageTab switches to the
 * message tab and returns its list. The order matters: log in first so the user has an IM id, then
 * build the main screen, then receive the message, then open the tab.
 */
package com.sydanix.mobilehealth.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TabHost;

import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.service.MsgService;
import com.sydanix.mobilehealth.xmpp.CustomBaseMsgFactory;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalMsg;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalText;

import java.util.Date;

import org.jivesoftware.smack.SmackConfiguration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hospitals' notices in the message tab (ConversationFragment, OrgConversationActivity). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Runs before each test. The returned version is ignored; only the loading of Smack's
	 * configuration class matters.
	 */
	@Before
	public void start() {
		SmackConfiguration.getVersion(); // Smack has started by the time a message is received
	}

	/**
	 * Hospitals' notices share one row of the message tab; it opens the organisation messages.
	 * (The conversation list itself and the organisation messages' rows are tested with the chat,
	 * ui/message ConversationListTest and PushMessageTest.)
	 */
	@Test
	public void hospitalNoticesOpenTheOrganisationMessages() throws Exception {
		StandIns.logIn();
		MainTabActivity main = Flow.mainScreen();
		// Passing true files the message as a hospital notice in a browse thread.
		receive(true, "100001", "榕城第一人民医院", "端午节门诊安排");
		ListView list = messageTab(main);
		// The row reads the delete action, an unread count of 1, a time, the 医院通知 label and the
		// notice text. The time is matched with .* because it comes from the current date.
		assertTrue(Flow.rows(list).get(0), Flow.rows(list).get(0).matches("删除\\|1\\|.*\\|医院通知\\|端午节门诊安排\\|"));
		Flow.tapRow(list, 0);
		OrgConversationActivity org = Flow.next(OrgConversationActivity.class);
		// Flow.title reads the opened screen's title.
		assertEquals("机构消息", Flow.title(org));
		ListView orgList = (ListView) org.findViewById(android.R.id.list);
		assertTrue(Flow.rows(orgList).get(0), Flow.rows(orgList).get(0).contains("|榕城第一人民医院|"));
	}

	/** Opens the message tab as a user taps it; returns its conversation list. */
	private static ListView messageTab(MainTabActivity main) {
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1); // what tapping the tab does (Robolectric's TabHost keeps no tab widget to tap)
		Flow.idle();
		// Flow.tab finds the tab's fragment by its tag 消息. That fragment is a ListFragment whose
		// list holds the conversations.
		return ((ListFragment) Flow.tab(main, "消息")).getListView();
	}

	/**
	 * A text from {@code address} reaches the device as IMChatService hands a received chat message
	 * on: parsed from its body, filed in the sender's thread (a hospital's notices in a browse
	 * thread) and stored by MsgService.
	 */
	private static void receive(boolean notice, String address, String name, String text) {
		Context app = RuntimeEnvironment.getApplication();
		// Both setSelf and the thread lookup use the logged-in user's IM id, so receive only works
		// after a login.
		String self = UserInfo.getUserInfo(app).getIm();
		NormalText body = new NormalText();
		body.setContent(text);
		body.setFrom(name);
		body.setTo("小明");
		// The body is turned into its string form and parsed back through the factory, so the
		// message goes through the same parsing as one that arrives over chat.
		Message message = Message.buildMessage((NormalMsg) CustomBaseMsgFactory.parseMsg(body.toString()));
		message.setSelf(self);
		// Unseen, so the conversation row counts it as one unread message.
		message.setSeen(false);
		message.setMsgStatus(1);
		message.setAddress(address);
		// Notices go to a browse thread and ordinary chat to an active thread; either one is found
		// or created for this user, address and name.
		message.setThreadId(notice ? Threads.getOrCreateBrowseThreadId(app, self, address, name)
				: Threads.getOrCreateActiveThreadId(app, self, address, name));
		message.setCreatedTime(new Date());
		// The service stores the message it gets as an extra; startCommand runs onStartCommand
		// with flags 0 and start id 1.
		Robolectric.buildService(MsgService.class, new Intent(app, MsgService.class).putExtra(MsgService.EXTRA_MESSAGEE, message))
				.create().startCommand(0, 1);
	}
}
