/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the HttpStack over java.net.HttpURLConnection. */
package com.duowan.mobile.netroid.stack;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.Request;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HurlStack implements HttpStack {
	private final String mUserAgent;
	private final SSLSocketFactory mSslSocketFactory;

	/**
	 * @param userAgent        sent as User-Agent unless the request sets its own
	 * @param sslSocketFactory used for https connections; null for the platform's default
	 */
	public HurlStack(String userAgent, SSLSocketFactory sslSocketFactory) {
		mUserAgent = userAgent;
		mSslSocketFactory = sslSocketFactory;
	}

	@Override
	public HttpResponse performRequest(Request<?> request) throws IOException, AuthFailureError {
		URL url = new URL(request.getUrl());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		int timeoutMs = request.getTimeoutMs();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		if (mSslSocketFactory != null && connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(mSslSocketFactory);
		}
		if (mUserAgent != null) {
			connection.setRequestProperty("User-Agent", mUserAgent);
		}
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}

		switch (request.getMethod()) {
		case Request.Method.GET:
			connection.setRequestMethod("GET");
			break;
		case Request.Method.POST:
			connection.setRequestMethod("POST");
			writeBody(connection, request);
			break;
		case Request.Method.PUT:
			connection.setRequestMethod("PUT");
			writeBody(connection, request);
			break;
		case Request.Method.DELETE:
			connection.setRequestMethod("DELETE");
			break;
		case Request.Method.HEAD:
			connection.setRequestMethod("HEAD");
			break;
		default:
			throw new IllegalStateException("Unknown method type " + request.getMethod());
		}

		int responseCode = connection.getResponseCode();
		if (responseCode == -1) {
			throw new IOException("Could not retrieve response code from HttpUrlConnection.");
		}
		BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
				new ProtocolVersion("HTTP", 1, 1), responseCode, connection.getResponseMessage()));
		if (hasResponseBody(request.getMethod(), responseCode)) {
			response.setEntity(entityFromConnection(connection));
		}
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() != null && header.getValue() != null && !header.getValue().isEmpty()) {
				response.addHeader(header.getKey(), header.getValue().get(0));
			}
		}
		return response;
	}

	/** Writes the request's body; the body is asked for before its content type (multipart builds both). */
	private static void writeBody(HttpURLConnection connection, Request<?> request)
			throws IOException, AuthFailureError {
		byte[] body = request.getBody();
		// A null body is sent here as an empty one, with Content-Type and a zero fixed length,
		// unlike the library's HurlStack (as in Volley), which sends no body and no Content-Type
		// when getBody() gives null.
		if (body == null) {
			body = new byte[0];
		}
		connection.setDoOutput(true);
		connection.setFixedLengthStreamingMode(body.length);
		connection.setRequestProperty("Content-Type", request.getBodyContentType());
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	private static boolean hasResponseBody(int method, int responseCode) {
		return method != Request.Method.HEAD
				&& !(100 <= responseCode && responseCode < 200)
				&& responseCode != HttpURLConnection.HTTP_NO_CONTENT
				&& responseCode != HttpURLConnection.HTTP_NOT_MODIFIED;
	}

	private static BasicHttpEntity entityFromConnection(HttpURLConnection connection) {
		BasicHttpEntity entity = new BasicHttpEntity();
		InputStream in;
		try {
			in = connection.getInputStream();
		} catch (IOException e) {
			// error statuses come with their body on the error stream
			in = connection.getErrorStream();
		}
		entity.setContent(in != null ? in : new ByteArrayInputStream(new byte[0]));
		entity.setContentLength(connection.getContentLength());
		entity.setContentEncoding(connection.getContentEncoding());
		entity.setContentType(connection.getContentType());
		return entity;
	}
}
