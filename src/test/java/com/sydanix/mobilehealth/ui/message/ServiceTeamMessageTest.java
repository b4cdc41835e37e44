/*
 * Signs the user up with a team over HTTP, opens the team chat from MyJoinServiceTeamActivity,
 * sends a text and checks the JSON body the team's XMPP account receives. The test then sends the
 * team's answer back and checks both rows and the stored contact of the answering member. There is
 * no @Before, so the test logs in by itself. It must assign team, which tearDown disconnects
 * before it calls Chat.tearDown.
 */
package com.sydanix.mobilehealth.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.index.MyJoinServiceTeamActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Chatting with the service team the user signed with, reached through MyJoinServiceTeamActivity. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTeamMessageTest {

	/** The stand-in's 社区家庭医生团队 (team2) and one of its doctors. */
	private static final String TEAM = "1000002";
	/**
	 * Must equal both the start of the team's list row and the body's from field.
	 */
	private static final String TEAM_NAME = "社区家庭医生团队";
	/**
	 * IM id of the member who answers; the answer's joinIm carries it, and the contact is later
	 * looked up by it.
	 */
	private static final String MEMBER = "10000106";

	/**
	 * The team's XMPP connection, opened by the test and closed in tearDown.
	 */
	private XMPPTCPConnection team;

	@After
	public void tearDown() throws Exception {
		team.disconnect();
		Chat.tearDown();
	}

	@Test
	public void aTextGoesToTheTeamAndAMembersAnswerShowsInTheChat() throws Exception {
		UserInfo me = Chat.logInAndConnect();
		// The free package of team2 takes effect at once (what SignUpActivity sends).
		assertTrue(StandIns.post(AppConfig.NetWork.URI_DOCTOR_SERVICE_SIGN, "accessKey", me.getAccessKey(), "category", 1, "teamId", "team2",
				"chosedItemId", "s4", "signYear", 1, "sum", 0, "address", "晋安区福新路8号").getBoolean("success"));
		// Opened only after the sign-up succeeded, so the team list already has this team when the
		// activity loads.
		team = Chat.account(TEAM);
		// The collector exists before anything is sent, so the user's message cannot arrive before
		// there is a collector to hold it.
		PacketCollector teamGets = Chat.from(team, me.getIm());

		MyJoinServiceTeamActivity teams = Robolectric.buildActivity(MyJoinServiceTeamActivity.class).setup().get();
		// The list is looked up inside the lambda because the view may not exist yet; the wait
		// ends once exactly one signed team is listed.
		Chat.until(() -> teams.findViewById(android.R.id.list) != null && ((ListView) teams.findViewById(android.R.id.list)).getCount() == 1);
		ListView teamList = (ListView) teams.findViewById(android.R.id.list);
		assertTrue(Chat.rows(teamList).get(0), Chat.rows(teamList).get(0).startsWith(TEAM_NAME + "|"));
		teamList.performItemClick(teamList.getAdapter().getView(0, null, teamList), 0, 0);
		Intent open = shadowOf(teams).getNextStartedActivity();
		ServiceTeamMessageActivity chat = Robolectric.buildActivity(ServiceTeamMessageActivity.class, open).setup().get();

		((EditText) chat.findViewById(R.id.content_et)).setText("血压有点高");
		chat.findViewById(R.id.btn_send).performClick();
		// Chat.next takes the next packet the collector caught, which is the text just sent.
		JSONObject body = new JSONObject(Chat.next(teamGets).getBody());
		// An outgoing team text is env 4, type 13. orient 0 marks user to team; the answer below
		// uses orient 1 for team to user.
		assertEquals(4, body.getInt("env"));
		assertEquals(13, body.getInt("type"));
		assertEquals(TEAM_NAME, body.getString("from"));
		JSONObject sent = body.getJSONObject("team");
		assertEquals(me.getIm(), sent.getString("askerIm"));
		// When the user asks, askerIm and joinIm both hold the user's own IM id.
		assertEquals(me.getIm(), sent.getString("joinIm"));
		assertEquals(0, sent.getInt("orient"));
		assertEquals("血压有点高", sent.getString("content"));

		// join and joinIm name the answering member; the app stores them, which the last assertion
		// reads back.
		JSONObject answer = new JSONObject().put("env", 4).put("from", TEAM_NAME).put("type", 13).put("team", new JSONObject()
				.put("join", "黄志强").put("joinIm", MEMBER).put("asker", me.getNickname()).put("askerIm", me.getIm()).put("orient", 1)
				.put("type", 0).put("content", "请每天早晚各测一次血压"));
		Chat.send(team, me.getIm(), answer.toString());
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		// Both the sent text and the answer must be shown, in that order.
		Chat.until(() -> Chat.rows(list).size() == 2);
		assertTrue(Chat.rows(list).toString(), Chat.rows(list).get(0).contains("血压有点高"));
		assertTrue(Chat.rows(list).toString(), Chat.rows(list).get(1).contains("请每天早晚各测一次血压"));
		// Contact.get finds the member by the joinIm of the answer, with join as the contact name.
		assertEquals("黄志强", Contact.get(MEMBER).getContact());
	}
}
