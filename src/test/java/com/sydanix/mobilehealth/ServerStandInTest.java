package com.sydanix.mobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydanix.mobilehealth.util.Encrypt;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequest;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequestParams;

import java.io.File;
import java.io.FileOutputStream;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's request classes against the running back end and XMPP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServerStandInTest {

	@BeforeClass
	public static void startStandIns() {
		StandIns.start();
	}

	/** Registers with the code the back end issued and returns the login reply's data. */
	static JSONObject registerAndLogIn(String phone, String password) throws Exception {
		StandIns.register(phone, password);
		// The password goes over the wire as its MD5 hash, the same form the wrong-password check
		// below uses.
		JSONObject login = StandIns.post(AppConfig.NetWork.URI_USER_LOGIN, "account", phone, "encryptedPwd", Encrypt.md5(password));
		// The whole reply is the assertion message, so a refused login shows the back end's
		// reason.
		assertTrue(login.toString(), login.getBoolean("success"));
		return login.getJSONObject("data");
	}

	@Test
	public void aRegisteredAccountLogsInAndAWrongPasswordIsRefused() throws Exception {
		String phone = StandIns.newPhone();
		JSONObject data = registerAndLogIn(phone, "secret1");
		assertFalse(data.getString("accessKey").isEmpty());
		assertFalse(data.getString("im").isEmpty());
		// Same account with the hash of a different password; only the hash differs from the login
		// that succeeded.
		JSONObject wrong = StandIns.post(AppConfig.NetWork.URI_USER_LOGIN, "account", phone, "encryptedPwd", Encrypt.md5("secret2"));
		assertFalse(wrong.getBoolean("success"));
	}

	@Test
	public void anAddedRelativeIsListedAndItsUploadComesBack() throws Exception {
		String key = registerAndLogIn(StandIns.newPhone(), "secret1").getString("accessKey");
		MultipartRequestParams params = new MultipartRequestParams();
		params.put("accessKey", key);
		params.put("name", "张三");
		params.put("phone", "13900000002");
		params.put("birthday", "1950-01-01");
		params.put("id", "350102195001011234");
		params.put("relationship", "父亲");
		params.put("sex", "1");
		params.put("resData", file("face.png", "picture-bytes"));
		// The request is built with a null listener because send sets its own; the one-element
		// array is where send stores the reply.
		assertTrue(StandIns.send(new MultipartRequest(AppConfig.NetWork.URI_USER_ADD_RELATIVE, params, null), new JSONObject[1]).getBoolean("success"));

		JSONArray rows = StandIns.post(AppConfig.NetWork.URI_GET_RELATIVE_ACCOUNT, "accessKey", key).getJSONArray("data");
		// Exactly one row, since the account was registered just above and this is its only
		// relative.
		assertEquals(1, rows.length());
		assertEquals("张三", rows.getJSONObject(0).getString("name"));
		// Fetching the icon URL returns the uploaded file's text, showing that the upload was
		// stored as sent.
		assertEquals("picture-bytes", StandIns.get(rows.getJSONObject(0).getString("icon")));
	}

	@Test
	public void theLoginReplyLogsInToXmpp() throws Exception {
		JSONObject data = registerAndLogIn(StandIns.newPhone(), "secret1");
		ConnectionConfiguration config = new ConnectionConfiguration(AppConfig.XMPPConfig.HOST, AppConfig.XMPPConfig.PORT,
				AppConfig.XMPPConfig.SERVER_NAME);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		connection.connect();
		// The login reply's im value is the XMPP user name and its accessKey is the password.
		connection.login(data.getString("im"), data.getString("accessKey"));
		assertTrue(connection.isAuthenticated());
		connection.disconnect();
	}

	private static File file(String name, String content) throws Exception {
		// The name becomes the temp file's suffix, so "face.png" keeps its extension.
		File f = File.createTempFile("upload", name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The try block closes the stream before the path is returned, so the upload reads
			// every byte.
			out.write(content.getBytes("UTF-8"));
		}
		return f;
	}
}
