/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the outcome of parsing an answer, either a result or an error. */
package com.duowan.mobile.netroid;

public class Response<T> {
	/** Parsed result, or null on error. */
	public final T result;
	/** The error, or null on success. */
	public final NetroidError errorDetail;
	/** The raw answer the result was parsed from; it is what the disk cache keeps. */
	public final NetworkResponse networkResponse;

	private Response(T result, NetworkResponse response, NetroidError error) {
		this.result = result;
		this.networkResponse = response;
		this.errorDetail = error;
	}

	public static <T> Response<T> success(T result, NetworkResponse response) {
		return new Response<T>(result, response, null);
	}

	public static <T> Response<T> error(NetroidError error) {
		return new Response<T>(null, null, error);
	}

	public boolean isSuccess() {
		return errorDetail == null;
	}
}
