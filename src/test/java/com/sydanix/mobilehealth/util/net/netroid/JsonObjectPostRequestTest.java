package com.sydanix.mobilehealth.util.net.netroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ParseError;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A request posted through Netroid reaches a local server; its reply comes back on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class JsonObjectPostRequestTest {

	private HttpServer server;
	private final AtomicReference<String> posted = new AtomicReference<String>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/json", exchange -> {
			posted.set(read(exchange.getRequestBody()));
			reply(exchange, "{\"success\":true,\"msg\":\"ok\",\"data\":{\"name\":\"协和医院\"}}");
		});
		server.createContext("/text", exchange -> reply(exchange, "<html>not json</html>"));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void postsTheFormAndDeliversTheParsedReplyOnTheMainThread() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", "k1");
		Outcome outcome = send("/json", params);
		assertNull(outcome.error);
		assertEquals("协和医院", outcome.json.optJSONObject("data").optString("name"));
		assertTrue(outcome.onMainThread);
		assertEquals("accessKey=k1", posted.get());
	}

	@Test
	public void aReplyThatIsNotJsonEndsInAParseError() {
		Outcome outcome = send("/text", new HashMap<String, Object>());
		assertNull(outcome.json);
		assertTrue(outcome.error instanceof ParseError);
	}

	private static class Outcome {
		JSONObject json;
		NetroidError error;
		boolean onMainThread;
		boolean done;
	}

	private Outcome send(String path, Map<String, Object> params) {
		final Outcome outcome = new Outcome();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		Netroid.addRequest(new JsonObjectPostRequest(url, params, new BasicResponseListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				outcome.json = response;
				outcome.onMainThread = Looper.myLooper() == Looper.getMainLooper();
			}

			@Override
			public void onError(NetroidError error) {
				outcome.error = error;
			}

			@Override
			public void onFinish() {
				outcome.done = true;
			}
		}));
		long end = System.currentTimeMillis() + 10000;
		while (!outcome.done && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		assertTrue("no answer from the request", outcome.done);
		return outcome;
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
