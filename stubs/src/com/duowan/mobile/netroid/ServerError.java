/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the server answered with an error status (not 2xx). */
package com.duowan.mobile.netroid;

public class ServerError extends NetroidError {
	private static final long serialVersionUID = 1L;

	public ServerError(NetworkResponse response) {
		super(response);
	}
}
