package com.sydanix.mobilehealth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.ui.user.UserLoginActivity;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequest;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequestParams;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Test helper: starts the back end and XMPP stand-ins (stubs/run start) once for the test JVM and
 * stops them when it ends; sends requests through the app's own Netroid classes and waits for them.
 */
public final class StandIns {

	private StandIns() {
	}

	/** Starts the stand-ins if they don't run yet (tests share what the back end keeps). */
	public static synchronized void start() {
		if (!portOpen(AppConfig.SERVER_PORT)) {
			run("start");
			Runtime.getRuntime().addShutdownHook(new Thread(() -> run("stop")));
		}
	}

	/** A cell phone number no other test has registered. */
	public static String newPhone() {
		return "13" + String.format("%09d", Math.abs(java.util.UUID.randomUUID().getLeastSignificantBits()) % 1000000000L);
	}

	/** Idles the main looper until the condition holds (or 15 s pass). */
	public static void waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Posts the form through JsonObjectPostRequest and returns the reply. */
	public static JSONObject post(String url, Object... keyValues) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		final JSONObject[] reply = new JSONObject[1];
		return send(new JsonObjectPostRequest(url, params, null), reply);
	}

	/** Sends any of the app's requests whose listener is still to be set, and returns the reply. */
	public static JSONObject send(Request<JSONObject> request, final JSONObject[] reply) {
		final boolean[] done = new boolean[1];
		request.setListener(new BasicResponseListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				reply[0] = response;
			}

			@Override
			public void onError(NetroidError error) {
				throw new AssertionError("request failed", error);
			}

			@Override
			public void onFinish() {
				done[0] = true;
			}
		});
		Netroid.addRequest(request);
		waitFor(() -> done[0]);
		return reply[0];
	}

	/** Registers an account through the app's request classes, with the code the back end issued. */
	public static void register(String phone, String password) throws Exception {
		assertTrue(post(AppConfig.NetWork.URI_REGISTER_VALIDATE_CODE, "customer.account", phone).getBoolean("success"));
		MultipartRequestParams params = new MultipartRequestParams();
		params.put("customer.nickname", "小明");
		params.put("customer.account", phone);
		params.put("customer.password", password);
		params.put("code", code(phone));
		File avatar = File.createTempFile("avatar", ".png");
		params.put("data", avatar);
		JSONObject reply = send(new MultipartRequest(AppConfig.NetWork.URI_REGISTER_USER, params, null), new JSONObject[1]);
		assertTrue(reply.toString(), reply.getBoolean("success"));
	}

	/**
	 * Registers a fresh account and logs in with it on the login screen, as a user does; returns its
	 * phone number. The password is "secret1".
	 */
	public static String logIn() throws Exception {
		start();
		String phone = newPhone();
		register(phone, "secret1");
		final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.phone_et)).setText(phone);
		((EditText) login.findViewById(R.id.password_et)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> login.isFinishing());
		return phone;
	}

	/** The validation code the back end "sent" to a phone. */
	public static String code(String phone) {
		try {
			return new JSONObject(get(base() + "test/code?phone=" + phone)).getString("code");
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The back end answers the app's next request to this address with HTTP 503, as a failed network would. */
	public static void failNext(String url) {
		get(base() + "test/fail?path=" + url.substring(url.lastIndexOf('/') + 1));
	}

	public static String get(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
				return s.hasNext() ? s.next() : "";
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String base() {
		return "http://" + AppConfig.SERVER_HOST + ":" + AppConfig.SERVER_PORT + "/";
	}

	private static boolean portOpen(int port) {
		try (Socket s = new Socket(AppConfig.SERVER_HOST, port)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	private static void run(String what) {
		try {
			Process p = new ProcessBuilder("bash", new File("stubs/run").getAbsolutePath(), what).inheritIO().start();
			if (p.waitFor() != 0 && "start".equals(what)) {
				throw new IllegalStateException("stubs/run start failed");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
