/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * hands a request's callbacks to its Listener on the Android main thread. */
package com.duowan.mobile.netroid;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts Listener callbacks to the main thread, in the order they are posted. A request gets one
 * terminal callback (onSuccess, onError or onCancel) and then onFinish; a request cancelled before its
 * result reaches the main thread gets onCancel instead of the result.
 */
public class Delivery {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public void postPreExecute(final Request<?> request) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Listener<?> listener = request.getListener();
				if (listener != null) {
					listener.onPreExecute();
				}
			}
		});
	}

	public <T> void postResponse(final Request<T> request, final Response<T> response) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (request.isCanceled()) {
					deliverCancel(request);
					return;
				}
				if (!request.markDelivered()) {
					return;
				}
				Listener<T> listener = request.getListener();
				if (listener != null) {
					if (response.isSuccess()) {
						listener.onSuccess(response.result);
					} else {
						listener.onError(response.errorDetail);
					}
					listener.onFinish();
				}
			}
		});
	}

	public void postError(Request<?> request, NetroidError error) {
		postResponse(request, Response.error(error));
	}

	public void postCancel(final Request<?> request) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				deliverCancel(request);
			}
		});
	}

	public void postDownloadProgress(final Request<?> request, final long fileSize, final long downloadedSize) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Listener<?> listener = request.getListener();
				if (listener != null && !request.isCanceled()) {
					listener.onProgressChange(fileSize, downloadedSize);
				}
			}
		});
	}

	private static void deliverCancel(Request<?> request) {
		if (!request.markDelivered()) {
			return;
		}
		Listener<?> listener = request.getListener();
		if (listener != null) {
			listener.onCancel();
			listener.onFinish();
		}
	}
}
