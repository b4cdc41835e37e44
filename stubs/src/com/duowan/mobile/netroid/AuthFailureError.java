/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the server refused the request's credentials (HTTP 401 / 403). */
package com.duowan.mobile.netroid;

public class AuthFailureError extends NetroidError {
	private static final long serialVersionUID = 1L;

	public AuthFailureError(NetworkResponse response) {
		super(response);
	}
}
