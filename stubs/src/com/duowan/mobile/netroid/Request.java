/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the base class of every request. */
package com.duowan.mobile.netroid;

import android.text.TextUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Base class of all requests. Subclasses parse the raw answer in {@link #parseNetworkResponse}; POST
 * subclasses supply {@link #getParams()} (sent form-urlencoded) or their own {@link #getBody()}.
 *
 * @param <T> the parsed result type
 */
public abstract class Request<T> implements Comparable<Request<?>> {
	private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";

	/** HTTP methods. */
	public interface Method {
		int GET = 0;
		int POST = 1;
		int PUT = 2;
		int DELETE = 3;
		int HEAD = 4;
	}

	/** Requests of higher priority are taken first; equal priorities keep their order. */
	public enum Priority {
		LOW, NORMAL, HIGH, IMMEDIATE
	}

	private final int mMethod;
	private final String mUrl;
	private final Map<String, String> mHeaders = new HashMap<String, String>();
	private Listener<T> mListener;
	private RetryPolicy mRetryPolicy;
	/** How long a cached answer stays fresh, in ms; 0 means the answer is not cached. */
	private long mCacheExpireMs;
	private volatile boolean mCanceled;
	/** Set on the main thread when the terminal callback was handed out. */
	private boolean mDelivered;
	private int mSequence;

	public Request(int method, String url, Listener<T> listener) {
		mMethod = method;
		mUrl = url;
		mListener = listener;
		mRetryPolicy = new DefaultRetryPolicy();
	}

	public Request(String url, Listener<T> listener) {
		this(Method.GET, url, listener);
	}

	public int getMethod() {
		return mMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setListener(Listener<T> listener) {
		mListener = listener;
	}

	Listener<T> getListener() {
		return mListener;
	}

	public void setRetryPolicy(RetryPolicy retryPolicy) {
		mRetryPolicy = retryPolicy;
	}

	public RetryPolicy getRetryPolicy() {
		return mRetryPolicy;
	}

	/** Timeout of the current attempt in ms, from the retry policy. */
	public final int getTimeoutMs() {
		return mRetryPolicy.getCurrentTimeout();
	}

	/**
	 * Keeps the answer in the disk cache for the given time; while it is fresh, the same request is
	 * answered from the cache without going to the network.
	 */
	public void setCacheExpireTime(TimeUnit timeUnit, int amount) {
		mCacheExpireMs = timeUnit.toMillis(amount);
	}

	public long getCacheExpireTime() {
		return mCacheExpireMs;
	}

	public final boolean shouldCache() {
		return mCacheExpireMs > 0;
	}

	/**
	 * Key of the cached answer: method and URL, plus a digest of the parameters (taken in sorted order,
	 * since a parameter map may iterate in any order) or else of the body, so that POSTs to one URL with
	 * different parameters are kept apart.
	 */
	public String getCacheKey() throws AuthFailureError {
		byte[] content = null;
		Map<String, String> params = getParams();
		if (params != null && !params.isEmpty()) {
			List<String> pairs = new ArrayList<String>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				pairs.add(entry.getKey() + "=" + entry.getValue());
			}
			Collections.sort(pairs);
			try {
				content = TextUtils.join("&", pairs).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			content = getBody();
		}
		if (content == null || content.length == 0) {
			return mMethod + ":" + mUrl;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(content)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return mMethod + ":" + mUrl + "#" + sb;
		} catch (NoSuchAlgorithmException e) {
			return mMethod + ":" + mUrl + "#" + Arrays.hashCode(content);
		}
	}

	/** Cancels the request; its listener gets onCancel (and onFinish) instead of a result. */
	public void cancel() {
		mCanceled = true;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	/** Main thread only: true the first time, false once a terminal callback was handed out. */
	boolean markDelivered() {
		if (mDelivered) {
			return false;
		}
		mDelivered = true;
		return true;
	}

	/** Extra headers sent with the request. */
	public Map<String, String> getHeaders() throws AuthFailureError {
		return mHeaders;
	}

	public final void addHeader(String field, String value) {
		mHeaders.put(field, value);
	}

	/** Parameters of a POST / PUT, sent form-urlencoded; null for none. */
	public Map<String, String> getParams() throws AuthFailureError {
		return null;
	}

	public String getParamsEncoding() {
		return DEFAULT_PARAMS_ENCODING;
	}

	public String getBodyContentType() {
		return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
	}

	/** The raw body to send, or null for none. By default the encoded {@link #getParams()}. */
	public byte[] getBody() throws AuthFailureError {
		Map<String, String> params = getParams();
		if (params != null && params.size() > 0) {
			return encodeParameters(params, getParamsEncoding());
		}
		return null;
	}

	private static byte[] encodeParameters(Map<String, String> params, String encoding) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), encoding));
				sb.append('=');
				sb.append(URLEncoder.encode(entry.getValue(), encoding));
			}
			return sb.toString().getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Encoding not supported: " + encoding, e);
		}
	}

	/** Called before every attempt (first and retries), on the worker thread. */
	public void prepare() {
	}

	/**
	 * Reads a 2xx answer on the worker thread and returns its body. Requests that handle the body
	 * themselves (file downloads) override this.
	 */
	public byte[] handleResponse(HttpResponse response, Delivery delivery) throws IOException, NetroidError {
		return readBody(response);
	}

	/** The whole entity of the answer as bytes (empty when there is none). */
	public static byte[] readBody(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return new byte[0];
		}
		InputStream in = entity.getContent();
		if (in == null) {
			return new byte[0];
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(
					entity.getContentLength() > 0 ? (int) Math.min(entity.getContentLength(), 1 << 20) : 1024);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Parses the raw answer on the worker thread into a result or an error. */
	protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

	public Priority getPriority() {
		return Priority.NORMAL;
	}

	void setSequence(int sequence) {
		mSequence = sequence;
	}

	@Override
	public int compareTo(Request<?> other) {
		Priority left = getPriority();
		Priority right = other.getPriority();
		return left == right ? mSequence - other.mSequence : right.ordinal() - left.ordinal();
	}

	@Override
	public String toString() {
		return (mCanceled ? "[X] " : "[ ] ") + mUrl + " " + getPriority() + " " + mSequence;
	}
}
