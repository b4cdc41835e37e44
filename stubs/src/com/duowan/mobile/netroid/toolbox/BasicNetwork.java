/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the Network that performs requests through an HttpStack, with retries. */
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.Delivery;
import com.duowan.mobile.netroid.Network;
import com.duowan.mobile.netroid.NetworkError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NoConnectionError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.duowan.mobile.netroid.stack.HttpStack;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Performs a request through the HttpStack. A timeout is retried as long as the request's RetryPolicy
 * allows, then ends in a {@link TimeoutError}; a failed connection ends in a {@link NoConnectionError};
 * 401 / 403 in an {@link AuthFailureError}; any other status outside 2xx in a {@link ServerError}.
 */
public class BasicNetwork implements Network {
	private final HttpStack mHttpStack;
	private final String mDefaultCharset;

	/**
	 * @param defaultCharset charset of answers whose Content-Type names none
	 */
	public BasicNetwork(HttpStack httpStack, String defaultCharset) {
		mHttpStack = httpStack;
		mDefaultCharset = defaultCharset;
	}

	@Override
	public NetworkResponse performRequest(Request<?> request, Delivery delivery) throws NetroidError {
		while (true) {
			HttpResponse httpResponse = null;
			try {
				request.prepare();
				httpResponse = mHttpStack.performRequest(request);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				Map<String, String> headers = convertHeaders(httpResponse.getAllHeaders());
				String charset = parseCharset(headers.get("Content-Type"));

				if (statusCode < 200 || statusCode > 299) {
					NetworkResponse errorResponse = new NetworkResponse(statusCode,
							Request.readBody(httpResponse), headers, charset);
					if (statusCode == 401 || statusCode == 403) {
						throw new AuthFailureError(errorResponse);
					}
					throw new ServerError(errorResponse);
				}
				byte[] data = request.handleResponse(httpResponse, delivery);
				return new NetworkResponse(statusCode, data, headers, charset);
			} catch (InterruptedIOException e) {
				// connect or read timeout (java.net.SocketTimeoutException, HttpClient's ConnectTimeoutException)
				release(httpResponse);
				request.getRetryPolicy().retry(new TimeoutError(e));
			} catch (MalformedURLException e) {
				throw new NetroidError("Bad URL " + request.getUrl(), e);
			} catch (IOException e) {
				release(httpResponse);
				if (httpResponse == null) {
					throw new NoConnectionError(e);
				}
				throw new NetworkError(e);
			} catch (NetroidError e) {
				release(httpResponse);
				throw e;
			}
		}
	}

	private static void release(HttpResponse httpResponse) {
		if (httpResponse != null) {
			EntityUtils.consumeQuietly(httpResponse.getEntity());
		}
	}

	private static Map<String, String> convertHeaders(Header[] headers) {
		Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (Header header : headers) {
			result.put(header.getName(), header.getValue());
		}
		return result;
	}

	/** The charset named in a Content-Type value, else the default one. */
	private String parseCharset(String contentType) {
		if (contentType != null) {
			for (String param : contentType.split(";")) {
				String[] pair = param.trim().split("=", 2);
				if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
					String charset = pair[1].trim();
					if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
						charset = charset.substring(1, charset.length() - 1);
					}
					if (charset.length() > 0) {
						return charset;
					}
				}
			}
		}
		return mDefaultCharset;
	}
}
