/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * a download manager that runs a limited number of file downloads at a time on a RequestQueue. */
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.RequestQueue;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Download tasks wait in a task queue; at most {@code parallelTaskCount} of them download at once, the
 * others start as running ones end. The listener gets onPreExecute, onProgressChange, then onSuccess or
 * onError, and onFinish; a task discarded while downloading gets onCancel only.
 */
public class FileDownloader {
	private final RequestQueue mRequestQueue;
	private final int mParallelTaskCount;
	private final LinkedList<DownloadController> mTaskQueue = new LinkedList<DownloadController>();

	/**
	 * @param parallelTaskCount must be less than the queue's thread count, so that other requests
	 *                          keep a thread
	 */
	public FileDownloader(RequestQueue queue, int parallelTaskCount) {
		if (parallelTaskCount >= queue.getThreadPoolSize()) {
			throw new IllegalArgumentException("parallelTaskCount[" + parallelTaskCount
					+ "] must be less than threadPoolSize[" + queue.getThreadPoolSize() + "] of the RequestQueue.");
		}
		mRequestQueue = queue;
		mParallelTaskCount = parallelTaskCount;
	}

	/**
	 * Adds a download of url into the file storeFilePath; it starts as soon as a parallel place is free.
	 */
	public DownloadController add(String storeFilePath, String url, Listener<Void> listener) {
		DownloadController controller = new DownloadController(storeFilePath, url, listener);
		synchronized (mTaskQueue) {
			mTaskQueue.add(controller);
		}
		schedule();
		return controller;
	}

	/** Discards every task, cancelling the running ones. */
	public void clearAll() {
		ArrayList<DownloadController> tasks;
		synchronized (mTaskQueue) {
			tasks = new ArrayList<DownloadController>(mTaskQueue);
		}
		for (DownloadController controller : tasks) {
			controller.discard();
		}
	}

	private void schedule() {
		synchronized (mTaskQueue) {
			int running = 0;
			for (DownloadController controller : mTaskQueue) {
				if (controller.isDownloading()) {
					running++;
				}
			}
			for (DownloadController controller : mTaskQueue) {
				if (running >= mParallelTaskCount) {
					return;
				}
				if (controller.deploy()) {
					running++;
				}
			}
		}
	}

	private void remove(DownloadController controller) {
		synchronized (mTaskQueue) {
			mTaskQueue.remove(controller);
		}
		schedule();
	}

	/** One download task: waiting, downloading, finished (success or error) or discarded. */
	public class DownloadController {
		public static final int STATUS_WAITING = 0;
		public static final int STATUS_DOWNLOADING = 1;
		/**
		 * There is no pause state here (2 is unused) and no pause() or resume(), unlike Netroid's
		 * DownloadController, which can pause and resume a task.
		 */
		public static final int STATUS_FINISHED = 3;
		public static final int STATUS_DISCARD = 4;

		private final String mStoreFilePath;
		private final String mUrl;
		private final Listener<Void> mListener;
		private FileDownloadRequest mRequest;
		private volatile int mStatus = STATUS_WAITING;

		private DownloadController(String storeFilePath, String url, Listener<Void> listener) {
			mStoreFilePath = storeFilePath;
			mUrl = url;
			mListener = listener;
		}

		public boolean isDownloading() {
			return mStatus == STATUS_DOWNLOADING;
		}

		/** Called by schedule() under the task queue lock: starts a waiting task. */
		private boolean deploy() {
			if (mStatus != STATUS_WAITING) {
				return false;
			}
			mRequest = new FileDownloadRequest(mStoreFilePath, mUrl);
			mRequest.setListener(new Listener<Void>() {
				@Override
				public void onPreExecute() {
					mListener.onPreExecute();
				}

				@Override
				public void onSuccess(Void response) {
					mListener.onSuccess(response);
				}

				@Override
				public void onError(NetroidError error) {
					mListener.onError(error);
				}

				@Override
				public void onCancel() {
					mListener.onCancel();
				}

				@Override
				public void onFinish() {
					// a cancelled (discarded) task was already taken off the queue and gets no onFinish
					if (mStatus == STATUS_DOWNLOADING) {
						mStatus = STATUS_FINISHED;
						mListener.onFinish();
						remove(DownloadController.this);
					}
				}

				@Override
				public void onProgressChange(long fileSize, long downloadedSize) {
					mListener.onProgressChange(fileSize, downloadedSize);
				}
			});
			mStatus = STATUS_DOWNLOADING;
			mRequestQueue.add(mRequest);
			return true;
		}

		/** Takes the task off the queue, cancelling its download if it runs. */
		public boolean discard() {
			if (mStatus == STATUS_DISCARD || mStatus == STATUS_FINISHED) {
				return false;
			}
			if (mStatus == STATUS_DOWNLOADING) {
				mRequest.cancel();
			}
			mStatus = STATUS_DISCARD;
			remove(this);
			return true;
		}
	}
}
