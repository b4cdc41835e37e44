/*
 * Drives MainTabActivity under Robolectric while a second XMPP connection, logged in as the
 * doctor, sends to the logged-in user. The tests then check that the conversation list, the
 * connection banner, the local message store and the home tab catch up. Every test starts from the
 * same @Before: log in, build the main activity, connect, then open the doctor's account. @After
 * disconnects the doctor before Chat.tearDown. tab switches tabs and returns the fragment, say
 * sends a NormalText as the doctor, and row finds a rendered row by its text. Delivery and list
 * refreshes are not immediate, so nearly every check waits through Chat.until.
 */
package com.sydanix.mobilehealth.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.ConversationFragment;
import com.sydanix.mobilehealth.ui.main.Flow;
import com.sydanix.mobilehealth.ui.main.HomeFragment;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.ui.org.HospitalHomeWrapActivity;
import com.sydanix.mobilehealth.ui.org.MedicalOrgHomeActivity;
import com.sydanix.mobilehealth.xmpp.XmppConnectionManager;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalMedia;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalText;

import java.io.File;
import java.util.List;

import android.support.v4.app.Fragment;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The conversation list (ConversationFragment in MainTabActivity) kept
 * current with unread counts and the connection banner, deleting a conversation from the local store, the
 * home's followed block and the login state following their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

	/**
	 * The logged-in user; its IM id addresses the doctor's messages and its access key logs in a
	 * second session.
	 */
	private UserInfo me;
	private MainTabActivity main;
	/**
	 * The doctor's own XMPP connection, used to send to the user; it is closed in tearDown.
	 */
	private XMPPTCPConnection doctor;

	/** A user logs in and the main screen starts (which starts IMChatService). */
	@Before
	public void logInToTheMainScreen() throws Exception {
		me = Chat.logIn();
		// Built after logIn and before Chat.connect, so the main screen starts with a user already
		// stored.
		main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		Chat.connect();
		doctor = Chat.account(Chat.DOCTOR);
	}

	@After
	public void tearDown() throws Exception {
		doctor.disconnect();
		Chat.tearDown();
	}

	/**
	 * The tab tag and the fragment tag are both the string of the same resource, so one lookup
	 * serves both. The wait is needed because the fragment can be missing right after the tab
	 * change. A fragment of another class fails in type.cast.
	 */
	private <T extends Fragment> T tab(int title, Class<T> type) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(main.getString(title));
		Chat.until(() -> main.getSupportFragmentManager().findFragmentByTag(main.getString(title)) != null);
		return type.cast(main.getSupportFragmentManager().findFragmentByTag(main.getString(title)));
	}

	private void say(String content) throws Exception {
		NormalText text = new NormalText();
		text.setContent(content);
		text.setFrom(Chat.DOCTOR_NAME);
		text.setTo("小明");
		// Sent to the user's IM id; the JSON body comes from NormalText.toString.
		Chat.send(doctor, me.getIm(), text.toString());
	}

	/**
	 * Each row is built fresh through getView with no recycled view, so its texts can be read even
	 * if the ListView never laid it out. The first row whose texts contain the string is returned;
	 * a miss fails with the texts of all rows.
	 */
	private static View row(ListView list, String containing) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Flow.texts(row).contains(containing)) {
				return row;
			}
		}
		throw new AssertionError("no row with " + containing + " in " + Chat.rows(list));
	}

	/** Answers show as one row with the last text and the unread count, which opening the chat clears. */
	@Test
	public void theDoctorsAnswersShowWithTheirUnreadCountUntilTheChatIsOpened() throws Exception {
		ListView list = tab(R.string.tab_message, ConversationFragment.class).getListView();
		say("头痛好些了吗");
		// (Each message of a sender not yet known waits for its details: the second goes once the first is in.)
		Chat.until(() -> Chat.rows(list).toString().contains("头痛好些了吗"));
		say("记得按时吃药");
		Chat.until(() -> Chat.rows(list).toString().contains("记得按时吃药"));
		// Both answers come from one sender, so they must share this one row, which shows the
		// later text.
		View row = row(list, Chat.DOCTOR_NAME);
		assertTrue(Flow.texts(row), Flow.texts(row).contains("记得按时吃药"));
		// The unread badge counts both answers: two messages received, none read, gives "2".
		assertEquals("2", ((TextView) row.findViewById(R.id.unread)).getText().toString());

		// The click must start MessageActivity for the doctor's address, read back from the next
		// started intent.
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Chat.DOCTOR, open.getStringExtra("address"));
		// Running the chat's whole lifecycle, from setup to destroy, is what clears the unread
		// count; the badge then goes to GONE.
		Robolectric.buildActivity(MessageActivity.class, open).setup().destroy();
		Chat.until(() -> row(list, Chat.DOCTOR_NAME).findViewById(R.id.unread).getVisibility() == View.GONE);
	}

	/** The connection banner: shown when the connection is lost (here: the account logs in elsewhere), hidden once it is back. */
	@Test
	public void theConnectionBannerShowsWhileTheConnectionIsLost() throws Exception {
		View banner = tab(R.string.tab_message, ConversationFragment.class).getView().findViewById(R.id.tip_conn_status_v);
		// The banner must be hidden first, while the app's connection is up, or the later VISIBLE
		// check would prove nothing.
		Chat.until(() -> banner.getVisibility() == View.GONE);

		// A plain second client of the same account, with security off and resource "Smack", logs
		// in with the user's credentials and knocks out the app's session.
		ConnectionConfiguration config = new ConnectionConfiguration(AppConfig.XMPPConfig.HOST, AppConfig.XMPPConfig.PORT,
				AppConfig.XMPPConfig.SERVER_NAME);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection elsewhere = new XMPPTCPConnection(config);
		elsewhere.connect();
		elsewhere.login(me.getIm(), me.getAccessKey(), "Smack");
		Chat.until(() -> banner.getVisibility() == View.VISIBLE);
		// The second session is closed before the app's own connection is reconnected.
		elsewhere.disconnect();

		// Reconnects the connection the app's XmppConnectionManager holds; the banner must then
		// hide again.
		XmppConnectionManager.getInstance().getConnection(RuntimeEnvironment.getApplication()).connect();
		Chat.until(() -> banner.getVisibility() == View.GONE);
	}

	/** Deleting a conversation removes it with its messages and their media files; an open consultation is kept. */
	@Test
	public void aDeletedConversationTakesItsMessagesAndMediaWithIt() throws Exception {
		ListView list = tab(R.string.tab_message, ConversationFragment.class).getListView();
		NormalMedia picture = new NormalMedia();
		picture.setMsgType(com.sydanix.mobilehealth.data.Message.Type.IMAGE);
		picture.setMedia(StandIns.base() + "mh/img/ecg.png");
		picture.setFrom(Chat.DOCTOR_NAME);
		picture.setTo("小明");
		Chat.send(doctor, me.getIm(), picture.toString());
		// Selection for this user's messages with the doctor; later queries add type or status to
		// it.
		String mine = "self='" + me.getIm() + "' AND address='" + Chat.DOCTOR + "'";
		// One message with status 1 means the picture was received and stored.
		Chat.until(() -> Chat.messages(mine + " AND msg_status=1").size() == 1);
		// The fourth '|'-separated field of a stored message is the local path of its downloaded
		// media.
		File media = new File(Chat.messages(mine).get(0).split("\\|")[4]);
		assertTrue(media.exists());
		// An accepted consultation adds a second conversation, so the list must hold two rows.
		Chat.acceptedConsult(me, doctor, 1);
		Chat.until(() -> Chat.rows(list).size() == 2);

		// The consultation row is refused: it is still open, so only a toast appears and nothing
		// is deleted.
		row(list, "您的付费咨询已被接诊").findViewById(R.id.btn_delete).performClick();
		assertEquals("您尚未结束咨询，无法删除该会话！", ShadowToast.getTextOfLatestToast());
		// The picture conversation is found by the list's preview text for an image, the
		// R.string.image string.
		row(list, main.getString(R.string.image)).findViewById(R.id.btn_delete).performClick();
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		Chat.until(() -> Chat.rows(list).size() == 1);
		// No picture message is left for this address, and the downloaded file is gone with it.
		assertEquals("[]", Chat.messages(mine + " AND type=1").toString());
		assertFalse(media.exists());
	}

	/**
	 * Following a hospital refreshes the home's followed block (OrgFocusReceiver); logging out empties
	 * the conversation list (UserLogReceiver).
	 */
	@Test
	public void theFollowedBlockAndTheLoginStateFollowTheirBroadcasts() throws Exception {
		// The home tab's recomend_list is the followed block checked below.
		ListView followed = (ListView) tab(R.string.tab_home, Fragment.class).getView().findViewById(R.id.recomend_list);
		// The recommended hospital shows before anything is followed; the other one must still be
		// absent.
		Chat.until(() -> Chat.rows(followed).toString().contains("榕城第一人民医院")); // the recommended one
		assertFalse(Chat.rows(followed).toString().contains("晋安社区卫生服务中心"));
		HospitalHomeWrapActivity wrap = Robolectric.buildActivity(HospitalHomeWrapActivity.class,
				new Intent().putExtra(HospitalHomeWrapActivity.PARAM_EXTRA_ORG_ID, "9e8d7c6b5a4f43e2a1b0c9d8e7f6a5b4")).setup().get();
		// The wrap activity finishes by itself once it has loaded the org, then starts
		// MedicalOrgHomeActivity with the intent read next.
		Chat.until(() -> wrap.isFinishing());
		Intent next = shadowOf(wrap).getNextStartedActivity();
		MedicalOrgHomeActivity home = Robolectric.buildActivity(MedicalOrgHomeActivity.class, next).setup().get();
		// The header button opens a popup menu; its follow item is clicked through the shadow's
		// click listener, not by touch.
		home.findViewById(R.id.header_right_ib).performClick();
		MenuItem focus = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_focus);
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(focus);
		// Following must reach the home tab's block without reopening it.
		Chat.until(() -> Chat.rows(followed).toString().contains("晋安社区卫生服务中心"));

		ListView conversations = tab(R.string.tab_message, ConversationFragment.class).getListView();
		say("明天来复查");
		// One conversation exists, so an empty list below can only come from the logout.
		Chat.until(() -> Chat.rows(conversations).size() == 1);
		tab(R.string.tab_mine, Fragment.class).getView().findViewById(R.id.btn_exit_account).performClick();
		// In this exit-account dialog the negative button is the one that confirms logging out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Chat.until(() -> Chat.rows(conversations).isEmpty());
		// Logging out also leaves the app's XMPP connection disconnected.
		assertFalse(XmppConnectionManager.getInstance().isConnected(RuntimeEnvironment.getApplication()));
	}
}
