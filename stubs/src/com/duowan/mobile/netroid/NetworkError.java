/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the exchange with the server failed (I/O error, empty answer). */
package com.duowan.mobile.netroid;

public class NetworkError extends NetroidError {
	private static final long serialVersionUID = 1L;

	public NetworkError(Throwable cause) {
		super(cause);
	}
}
