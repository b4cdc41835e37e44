/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * what performs a request over the network. */
package com.duowan.mobile.netroid;

public interface Network {
	/**
	 * Performs the request, retrying as its RetryPolicy allows, and returns the server's 2xx answer.
	 *
	 * @param delivery where progress of the request is reported (main thread)
	 * @throws NetroidError when the request finally failed
	 */
	NetworkResponse performRequest(Request<?> request, Delivery delivery) throws NetroidError;
}
