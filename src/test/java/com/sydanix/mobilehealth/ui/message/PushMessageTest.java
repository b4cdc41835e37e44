/*
 * Sends pushed XMPP bodies from a second connection to the logged-in user and follows each one
 * through the app: the notification, the conversation row, the chat screen and the page a tapped
 * item opens. Each test builds bodies with push() and article() and sends them with Chat.send.
 * Before it touches a screen, it polls with Chat.until on the count of stored messages or on the
 * rendered rows, because delivery and loading are asynchronous. logIn connects the user before
 * each test, and each test must assign account, because tearDown disconnects it and only then
 * calls Chat.tearDown.
 */
package com.sydanix.mobilehealth.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.WebActivity;
import com.sydanix.mobilehealth.ui.main.ConversationFragment;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.ui.main.OrgConversationActivity;

import java.util.List;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the platform and hospital accounts push (env 2) shows in the chat as articles, notices and
 * notify cards; then the parsing of pushed bodies by type.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	/**
	 * The user every push is addressed to; its IM id is both the send target and the self column
	 * that stored messages are queried by.
	 */
	private UserInfo me;
	/**
	 * Assigned by each test to the sending connection; tearDown dereferences it, so a test that
	 * leaves it null fails in teardown with a NullPointerException.
	 */
	private XMPPTCPConnection account;

	@Before
	public void logIn() throws Exception {
		me = Chat.logInAndConnect();
	}

	@After
	public void tearDown() throws Exception {
		account.disconnect();
		Chat.tearDown();
	}

	/**
	 * One entry of an articles array. Only title and url vary; desc and iconUrl are fixed, so a
	 * rendered article row reads "title|夏季高温，注意补水".
	 */
	private static JSONObject article(String title, String url) throws Exception {
		return new JSONObject().put("title", title).put("desc", "夏季高温，注意补水").put("iconUrl", StandIns.base() + "mh/img/article-3.png")
				.put("url", url);
	}

	/**
	 * The envelope every push shares, with env 2. Callers chain put() to add the field their type
	 * needs: articles for type 5, notify for 10, notice for 11. threadType 0 lands in the
	 * platform's own conversation; 1 lands under the hospital list.
	 */
	private static JSONObject push(String title, int type, int threadType) throws Exception {
		return new JSONObject().put("env", 2).put("title", title).put("type", type).put("threadType", threadType);
	}

	/** The platform's article notifies, lists under its name and shows in a read-only chat; tapped, it opens its page. */
	@Test
	public void anArticleThePlatformPushesShowsInItsChatAndOpensItsPage() throws Exception {
		account = Chat.account("00000");
		String url = StandIns.base() + "mh/news_website?id=n1";
		Chat.send(account, me.getIm(), push("健康资讯", 5, 0).put("articles", new JSONArray().put(article("夏季防暑指南", url))).toString());
		// Waits for exactly one stored message from 00000. The notification and the conversation
		// row are only checked afterwards, so they cannot be read before the message is stored.
		Chat.until(() -> Chat.messages("self='" + me.getIm() + "' AND address='00000'").size() == 1);
		// The notification opens the main screen on its message tab, where the platform's row opens the chat.
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The app posts this message under notification id 1; getNotification returns null for any
		// other id, and the next line would then throw.
		Notification notification = shadowOf(notifications).getNotification(1);
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("夏季防暑指南"));
		// The saved intent behind contentIntent is what a tap on the notification would launch;
		// setup() takes the activity through create, start and resume.
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, shadowOf(notification.contentIntent).getSavedIntent())
				.setup().get();
		String tag = main.getString(R.string.tab_message);
		assertEquals(tag, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		// The tab's fragment is added asynchronously after setup, so it is polled for by its tag
		// before its list is read.
		Chat.until(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
		ListView conversations = ((ConversationFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
		// Chat.rows joins each row's texts with "|", so this expects the sender's display name
		// directly followed by the article title.
		Chat.until(() -> Chat.rows(conversations).toString().contains("移动健康平台|夏季防暑指南"));
		// Row 0 is this user's only conversation, which is the platform's.
		conversations.performItemClick(conversations.getAdapter().getView(0, null, conversations), 0, 0);
		MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// A gone content_panel means the chat has no input area, which makes it read-only.
		assertEquals(View.GONE, chat.findViewById(R.id.content_panel).getVisibility());
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		Chat.until(() -> Chat.rows(list).size() == 1);
		assertTrue(Chat.rows(list).get(0), Chat.rows(list).get(0).contains("夏季防暑指南|夏季高温，注意补水"));

		// Adapter positions count header rows, so the first message sits at getHeaderViewsCount().
		// The single_article layout's first child carries the click handler.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		((ViewGroup) row.findViewById(R.id.single_article)).getChildAt(0).performClick();
		Intent page = shadowOf(chat).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(url, page.getStringExtra("url"));
		// The page is titled with the sender's name, not with the article title.
		assertEquals("移动健康平台", page.getStringExtra("title"));
	}

	/**
	 * A hospital's pushes for browsing (threadType 1): several articles, a notify card and a notice each show
	 * in their own view; bodies that aren't a message (no JSON, no env, an unknown type) are dropped.
	 */
	@Test
	public void pushedBodiesShowByTypeAndBrokenOnesAreDropped() throws Exception {
		// Of the first three sends, none is stored: one is not JSON, one has no env, and type 7 is
		// unknown. The count of 3 checked at the end of the sends proves this.
		account = Chat.account("100001");
		Chat.send(account, me.getIm(), "不是JSON");
		Chat.send(account, me.getIm(), new JSONObject().put("type", 0).put("content", "5rKh5pyJZW52").toString());
		Chat.send(account, me.getIm(), push("榕城第一人民医院", 7, 1).toString());
		Chat.send(account, me.getIm(), push("榕城第一人民医院", 5, 1).put("articles", new JSONArray()
				.put(article("端午节门诊安排", StandIns.base() + "mh/news_website?id=n1"))
				.put(article("新门诊楼启用", StandIns.base() + "mh/news_website?id=n3"))).toString());
		Chat.send(account, me.getIm(), push("榕城第一人民医院", 10, 1).put("notify", new JSONObject().put("title", "缴费提醒").put("type", 0)
				.put("subTitle", "门诊缴费").put("msg", "您有一笔86.50元的费用待缴").put("footer", new JSONObject().put("left", "榕城第一人民医院")
						.put("right", "2016-06-02"))).toString());
		// The notice last, once the others are stored (each waits for the sender's details).
		Chat.until(() -> Chat.messages("self='" + me.getIm() + "' AND address='100001'").size() == 2);
		// Kept so the click on the notice row can be checked against this exact url.
		String guide = StandIns.base() + "mh/guide_website?id=g1";
		Chat.send(account, me.getIm(), push("榕城第一人民医院", 11, 1).put("notice", new JSONObject().put("title", "就诊流程")
				.put("content", "挂号、候诊、就诊、缴费").put("url", guide)).toString());
		// Three stored messages means the articles, the notify card and the notice, and nothing
		// from the broken bodies.
		Chat.until(() -> Chat.messages("self='" + me.getIm() + "' AND address='100001'").size() == 3);

		// Hospital pushes are under the conversation list's 医院通知 row (OrgConversationActivity).
		OrgConversationActivity hospitals = Robolectric.buildActivity(OrgConversationActivity.class).setup().get();
		ListView orgs = (ListView) hospitals.findViewById(android.R.id.list);
		// The organisation row ends with the title of the latest message, so this wait also
		// confirms that the notice arrived last.
		Chat.until(() -> Chat.rows(orgs).toString().contains("榕城第一人民医院|就诊流程|"));
		orgs.performItemClick(orgs.getAdapter().getView(0, null, orgs), 0, 0);
		MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, shadowOf(hospitals).getNextStartedActivity()).setup().get();
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		// Rows come in send order: the articles (both in one row), then the notify card, then the
		// notice.
		Chat.until(() -> Chat.rows(list).size() == 3);
		List<String> rows = Chat.rows(list);
		assertTrue(rows.get(0), rows.get(0).contains("端午节门诊安排|") && rows.get(0).contains("新门诊楼启用|"));
		// The notify card renders title, subTitle, msg and both footer sides in this order.
		assertTrue(rows.get(1), rows.get(1).contains("缴费提醒|门诊缴费|您有一笔86.50元的费用待缴|榕城第一人民医院|2016-06-02|"));
		assertTrue(rows.get(2), rows.get(2).contains("就诊流程|") && rows.get(2).contains("挂号、候诊、就诊、缴费|查看详情|"));

		// The third message row sits at header count + 2; tapping its notice_msg starts the page
		// for the notice's url.
		list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list).findViewById(R.id.notice_msg).performClick();
		assertEquals(guide, shadowOf(chat).getNextStartedActivity().getStringExtra("url"));
	}
}
