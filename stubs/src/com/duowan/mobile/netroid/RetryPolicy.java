/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * how long one attempt may take and whether a failed attempt is tried again. */
package com.duowan.mobile.netroid;

public interface RetryPolicy {
	/** Timeout of the current attempt, in milliseconds (used for connect and read). */
	int getCurrentTimeout();

	/** How many retries were already made. */
	int getCurrentRetryCount();

	/**
	 * Called after a failed attempt. Returns normally when another attempt should be made; throws the
	 * error when no retry is left.
	 */
	void retry(NetroidError error) throws NetroidError;
}
