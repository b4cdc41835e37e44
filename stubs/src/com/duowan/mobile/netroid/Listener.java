/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the callbacks of one request. */
package com.duowan.mobile.netroid;

/**
 * Callbacks of a request, all called on the Android main thread. For every request that is handled,
 * onPreExecute comes first, then exactly one of onSuccess / onError / onCancel, then onFinish.
 *
 * @param <T> parsed type of the response
 */
public abstract class Listener<T> {
	/** The request is taken up by a worker thread. */
	public void onPreExecute() {
	}

	/** The request is done, whatever the outcome (success, error or cancel). */
	public void onFinish() {
	}

	/** The response arrived and was parsed. */
	public abstract void onSuccess(T response);

	/** The request failed; see the error's class for why. */
	public void onError(NetroidError error) {
	}

	/** The request was cancelled before its result was delivered. */
	public void onCancel() {
	}

	/** A file download advanced: fileSize is the whole size (-1 when unknown), downloadedSize what is stored. */
	public void onProgressChange(long fileSize, long downloadedSize) {
	}
}
