/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the usual retry policy, a timeout that grows by a multiplier on every retry. */
package com.duowan.mobile.netroid;

public class DefaultRetryPolicy implements RetryPolicy {
	public static final int DEFAULT_TIMEOUT_MS = 2500;
	public static final int DEFAULT_MAX_RETRIES = 1;
	public static final float DEFAULT_BACKOFF_MULT = 1f;

	private int mCurrentTimeoutMs;
	private int mCurrentRetryCount;
	private final int mMaxNumRetries;
	private final float mBackoffMultiplier;

	public DefaultRetryPolicy() {
		this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
	}

	/**
	 * @param initialTimeoutMs  timeout of the first attempt
	 * @param maxNumRetries     retries after the first attempt (0: one attempt only)
	 * @param backoffMultiplier each retry's timeout grows by timeout * multiplier
	 */
	public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
		mCurrentTimeoutMs = initialTimeoutMs;
		mMaxNumRetries = maxNumRetries;
		mBackoffMultiplier = backoffMultiplier;
	}

	@Override
	public int getCurrentTimeout() {
		return mCurrentTimeoutMs;
	}

	@Override
	public int getCurrentRetryCount() {
		return mCurrentRetryCount;
	}

	@Override
	public void retry(NetroidError error) throws NetroidError {
		mCurrentRetryCount++;
		mCurrentTimeoutMs += (int) (mCurrentTimeoutMs * mBackoffMultiplier);
		if (mCurrentRetryCount > mMaxNumRetries) {
			throw error;
		}
	}
}
