/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * one HTTP exchange, done by some HTTP client. */
package com.duowan.mobile.netroid.stack;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.Request;

import org.apache.http.HttpResponse;

import java.io.IOException;

public interface HttpStack {
	/**
	 * Sends the request (method, headers, body, the timeout of the current attempt) and returns the
	 * answer, whatever its status. The answer's entity is still open: the caller reads and closes it.
	 */
	HttpResponse performRequest(Request<?> request) throws IOException, AuthFailureError;
}
