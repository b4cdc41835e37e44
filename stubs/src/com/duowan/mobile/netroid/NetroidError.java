/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the base error handed to Listener.onError. */
package com.duowan.mobile.netroid;

/**
 * Base class of every error a request can end with. When the server answered, the raw answer is kept in
 * {@link #networkResponse}; otherwise it is null.
 */
public class NetroidError extends Exception {
	private static final long serialVersionUID = 1L;

	public final NetworkResponse networkResponse;

	public NetroidError(NetworkResponse response) {
		networkResponse = response;
	}

	public NetroidError(String message, Throwable cause) {
		super(message, cause);
		networkResponse = null;
	}

	public NetroidError(Throwable cause) {
		super(cause);
		networkResponse = null;
	}
}
