/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * no connection to the server could be made. */
package com.duowan.mobile.netroid;

public class NoConnectionError extends NetworkError {
	private static final long serialVersionUID = 1L;

	public NoConnectionError(Throwable cause) {
		super(cause);
	}
}
