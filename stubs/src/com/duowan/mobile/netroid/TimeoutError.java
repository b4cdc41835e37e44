/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the connection or the read timed out and no retry was left. */
package com.duowan.mobile.netroid;

public class TimeoutError extends NetroidError {
	private static final long serialVersionUID = 1L;

	public TimeoutError(Throwable cause) {
		super(cause);
	}
}
