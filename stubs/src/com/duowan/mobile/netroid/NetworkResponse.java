/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the raw answer of the server (or of the disk cache). */
package com.duowan.mobile.netroid;

import java.util.Collections;
import java.util.Map;

public class NetworkResponse {
	/** HTTP status code (200 for an answer taken from the cache). */
	public final int statusCode;
	/** Body bytes, never null. */
	public final byte[] data;
	/** Response headers, never null. */
	public final Map<String, String> headers;
	/** Charset to decode {@link #data} with: the Content-Type's charset, else the network's default. */
	public final String charset;

	public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, String charset) {
		this.statusCode = statusCode;
		this.data = data != null ? data : new byte[0];
		this.headers = headers != null ? headers : Collections.<String, String>emptyMap();
		this.charset = charset;
	}
}
