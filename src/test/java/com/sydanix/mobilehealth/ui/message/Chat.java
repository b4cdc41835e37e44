package com.sydanix.mobilehealth.ui.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.ui.main.Flow;
import com.sydanix.mobilehealth.xmpp.XmppConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper for the chat tests: the other side of a chat (a doctor, team or platform account on the
 * XMPP stand-in), the services the app starts (run as the system would), and what the local store and
 * the chat list hold.
 */
final class Chat {

	/** Password of the stand-in's directory accounts (stubs/backend/data.json imPassword). */
	static final String DIRECTORY_PASSWORD = "mh-directory";
	static final String DOCTOR = "10000101";
	static final String DOCTOR_NAME = "王建国";

	/**
	 * One controller per service class, so a service is created once and later intents only start
	 * it again, as the system does. Cleared at logIn and tearDown so no test reuses another test's
	 * service.
	 */
	private static final Map<Class<?>, ServiceController<?>> SERVICES = new HashMap<Class<?>, ServiceController<?>>();

	private Chat() {
	}

	/** Logs in a fresh user on the login screen; the IMChatService it starts runs at the next {@link #until}. */
	static UserInfo logIn() throws Exception {
		// Controllers kept from an earlier test would otherwise get this test's intents without a
		// fresh create.
		SERVICES.clear();
		StandIns.logIn();
		return UserInfo.getUserInfo(RuntimeEnvironment.getApplication());
	}

	/** Runs the services the app started until its XMPP connection is logged in. */
	static void connect() {
		// until runs pending services on every poll, so the IMChatService started at login gets to
		// connect while this waits.
		until(() -> XmppConnectionManager.getInstance().getConnection(RuntimeEnvironment.getApplication()).isAuthenticated());
	}

	static UserInfo logInAndConnect() throws Exception {
		UserInfo me = logIn();
		connect();
		return me;
	}

	/** Ends the app's XMPP session and services (as logout does). */
	static void tearDown() {
		for (ServiceController<?> service : SERVICES.values()) {
			// Every service is destroyed before the map is cleared and the connection closed, so
			// nothing still holds the closed connection.
			service.destroy();
		}
		SERVICES.clear();
		XmppConnectionManager.closeConnection();
	}

	/** Runs the services the app asked to start, as the system would: created once, then one start per intent. */
	static void runServices() {
		Intent intent;
		// getNextStartedService gives null once the queue is empty. Because it is polled again
		// after each start, a service that starts another in onStartCommand is run in the same
		// pass.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			start(intent);
		}
	}

	@SuppressWarnings("unchecked")
	private static void start(Intent intent) {
		try {
			// Only explicit intents are expected: an intent without a component has no class name
			// to load. A missing class fails the test as an AssertionError.
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<?> service = SERVICES.get(type);
			if (service == null) {
				// create() runs once, with the first intent; later intents for the same class skip
				// it.
				service = Robolectric.buildService(type, intent).create();
				SERVICES.put(type, service);
			}
			// Flags 0 and start id 1 for every start; the id does not count up as the system's
			// would.
			service.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper, running the services the app starts, until the condition holds. */
	static void until(BooleanSupplier condition) {
		// Services are run before each check, so services the app starts while waiting also get
		// their start.
		StandIns.waitFor(() -> {
			runServices();
			return condition.getAsBoolean();
		});
	}

	/** Logs in to the XMPP stand-in as a directory account (doctor, team, hospital or platform). */
	static XMPPTCPConnection account(String im) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(AppConfig.XMPPConfig.HOST, AppConfig.XMPPConfig.PORT,
				AppConfig.XMPPConfig.SERVER_NAME);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		connection.connect();
		connection.login(im, DIRECTORY_PASSWORD, "test");
		return connection;
	}

	/** Collects the chat messages one account gets from the user with this IM address. */
	static PacketCollector from(XMPPTCPConnection connection, String userIm) {
		// The true flag matches the user's address with any resource.
		return connection.createPacketCollector(new AndFilter(MessageTypeFilter.CHAT,
				new FromMatchesFilter(userIm + "@" + AppConfig.XMPPConfig.SERVER_NAME, true)));
	}

	/** The next message a collector got, while the app goes on with its work (waits up to 15 s). */
	static Message next(PacketCollector collector) {
		// One-element array because the lambda can only capture effectively final locals. The
		// non-null test short-circuits, so once a message is held no later poll takes and drops
		// another one.
		Message[] message = new Message[1];
		until(() -> message[0] != null || (message[0] = collector.pollResult()) != null);
		return message[0];
	}

	/** Sends a chat message with this body from an account to the user. */
	static void send(XMPPTCPConnection connection, String userIm, String body) throws Exception {
		// The address is im@SERVER_NAME with no resource.
		Message message = new Message(userIm + "@" + AppConfig.XMPPConfig.SERVER_NAME, Message.Type.chat);
		message.setBody(body);
		connection.sendPacket(message);
	}

	/** What the back end serves at a URL. */
	static byte[] bytes(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A stand-in test-only path (GET /test/...), its reply parsed. */
	static JSONObject test(String pathAndQuery) {
		try {
			// JSON errors become AssertionError, so callers need no throws clause.
			return new JSONObject(StandIns.get(StandIns.base() + "test/" + pathAndQuery));
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The business message (env 3, code 0001) a doctor's side sends when it accepts a consultation (a /test/consult row). */
	private static String accepted(JSONObject consult, int topicType) throws Exception {
		// Env 3 marks a business message. The fixed illnessDesc is what the topic row check in
		// ImServicesTest expects.
		return new JSONObject().put("env", 3).put("target", 0).put("code", "0001").put("treatId", consult.getString("treatId"))
				.put("topicId", consult.getString("topicId")).put("topicType", topicType).put("illness", consult.getString("illness"))
				.put("illnessDesc", "咳嗽一周，夜间加重").put("im", consult.getString("doctorIm")).put("name", consult.getString("doctorName"))
				.toString();
	}

	/**
	 * A paid (1) or free (0) consultation of the user with doctor doc1, being answered (/test/consult), which the
	 * doctor's side accepts; returns its row once the app made its thread.
	 */
	static JSONObject acceptedConsult(UserInfo me, XMPPTCPConnection doctor, int topicType) throws Exception {
		JSONObject consult = test("consult?accessKey=" + me.getAccessKey() + "&doctorId=doc1&state=consulting&topicType=" + topicType)
				.getJSONObject("data");
		send(doctor, me.getIm(), accepted(consult, topicType));
		// A thread id above 0 means the app has made the thread for this treatId. optString gives
		// "" if the row has no treatId.
		until(() -> Threads.getThreadByTreatId(RuntimeEnvironment.getApplication(), consult.optString("treatId")) > 0);
		return consult;
	}

	static long threadOf(JSONObject consult) {
		return Threads.getThreadByTreatId(RuntimeEnvironment.getApplication(), consult.optString("treatId"));
	}

	/** Opens a conversation the way a row of the conversation list does (thread_id, address, contact). */
	static MessageActivity openThread(long threadId) {
		// The address and contact extras come from the thread's recipient, as the list row passes
		// them.
		Contact contact = Contact.getContactInfo(Threads.getThread(RuntimeEnvironment.getApplication(), threadId).getRecipientId());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
		intent.putExtra("thread_id", threadId);
		intent.putExtra("address", contact.getAddress());
		intent.putExtra("contact", contact.getContact());
		return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
	}

	/** Rows of the message table matching the selection: each "type|msg_status|body|media_url|media_file_path". */
	static List<String> messages(String selection) {
		List<String> rows = new ArrayList<String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AppDatas.CONTENT_MESSAGE_URI,
				new String[] { "type", "msg_status", "body", "media_url", "media_file_path" }, selection, null, "_id");
		while (c.moveToNext()) {
			// A NULL column reads as null and joins as the text "null"; the picture test matches
			// "1|1|null|".
			rows.add(c.getInt(0) + "|" + c.getInt(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
		}
		c.close();
		return rows;
	}

	/** The visible texts of every row a list shows (header rows left out), each joined by "|". */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// An empty list while the adapter is unset, so until conditions can poll before the screen
		// is ready.
		if (adapter == null) {
			return rows;
		}
		// Header and footer rows are skipped. With 1 header, 0 footers and a count of 4, this
		// reads positions 1 to 3.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(Flow.texts(adapter.getView(i, null, list)));
		}
		return rows;
	}
}
