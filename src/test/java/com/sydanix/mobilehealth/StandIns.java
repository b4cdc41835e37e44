package com.sydanix.mobilehealth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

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

	/** The validation code the back end "sent" to a phone. */
	public static String code(String phone) {
		try {
			return new JSONObject(get(base() + "test/code?phone=" + phone)).getString("code");
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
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
