/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the queue of requests, worked off by a pool of worker threads. */
package com.duowan.mobile.netroid;

import com.duowan.mobile.netroid.cache.DiskCache;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Requests added here are taken by {@code threadPoolSize} worker threads (by priority, then in the
 * order they were added). A request that should be cached is first looked up in the disk cache; a
 * fresh entry answers it without network. Callbacks go to the main thread through the {@link Delivery}.
 */
public class RequestQueue {
	private final Network mNetwork;
	private final DiskCache mCache;
	private final Delivery mDelivery;
	private final int mThreadPoolSize;
	private final PriorityBlockingQueue<Request<?>> mQueue = new PriorityBlockingQueue<Request<?>>();
	private final AtomicInteger mSequence = new AtomicInteger();
	private Dispatcher[] mDispatchers;

	/**
	 * @param cache may be null: then nothing is cached
	 */
	public RequestQueue(Network network, int threadPoolSize, DiskCache cache) {
		mNetwork = network;
		mThreadPoolSize = threadPoolSize;
		mCache = cache;
		mDelivery = new Delivery();
	}

	/** Starts the worker threads (stopping any running ones first). */
	public synchronized void start() {
		stop();
		mDispatchers = new Dispatcher[mThreadPoolSize];
		for (int i = 0; i < mThreadPoolSize; i++) {
			mDispatchers[i] = new Dispatcher(i);
			mDispatchers[i].start();
		}
	}

	/**
	 * Stops the worker threads. Requests still waiting stay queued for the next {@link #start()}; a
	 * request a worker is performing is completed first.
	 */
	public synchronized void stop() {
		if (mDispatchers != null) {
			for (Dispatcher dispatcher : mDispatchers) {
				dispatcher.quit();
			}
			mDispatchers = null;
		}
	}

	public int getThreadPoolSize() {
		return mThreadPoolSize;
	}

	/** Queues the request; returns it. */
	public <T> Request<T> add(Request<T> request) {
		request.setSequence(mSequence.incrementAndGet());
		mQueue.add(request);
		return request;
	}

	private class Dispatcher extends Thread {
		private volatile boolean mQuit;

		Dispatcher(int index) {
			super("Netroid-Dispatcher-" + index);
		}

		void quit() {
			mQuit = true;
			interrupt();
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (!mQuit) {
				Request<?> request;
				try {
					request = mQueue.take();
				} catch (InterruptedException e) {
					continue;
				}
				if (mQuit) {
					// taken just as this worker was stopped: leave it for the next start()
					mQueue.add(request);
					return;
				}
				try {
					process(request);
				} catch (RuntimeException e) {
					mDelivery.postError(request, new NetroidError("Unhandled exception", e));
				}
			}
		}
	}

	private <T> void process(Request<T> request) {
		if (request.isCanceled()) {
			mDelivery.postCancel(request);
			return;
		}
		mDelivery.postPreExecute(request);

		String cacheKey = null;
		if (mCache != null && request.shouldCache()) {
			try {
				cacheKey = request.getCacheKey();
			} catch (AuthFailureError e) {
				mDelivery.postError(request, e);
				return;
			}
			DiskCache.Entry entry = mCache.get(cacheKey);
			if (entry != null && !entry.isExpired()) {
				Response<T> cached = request.parseNetworkResponse(
						new NetworkResponse(200, entry.data, entry.responseHeaders, entry.charset));
				if (cached != null && cached.isSuccess()) {
					mDelivery.postResponse(request, cached);
					return;
				}
				// a cached answer that no longer parses is dropped and fetched anew
				mCache.remove(cacheKey);
			}
		}

		if (request.isCanceled()) {
			mDelivery.postCancel(request);
			return;
		}

		NetworkResponse networkResponse;
		try {
			networkResponse = mNetwork.performRequest(request, mDelivery);
		} catch (NetroidError error) {
			mDelivery.postError(request, error);
			return;
		}

		Response<T> response = request.parseNetworkResponse(networkResponse);
		if (response == null) {
			response = Response.error(new ParseError(new IllegalStateException("no result parsed")));
		}
		if (cacheKey != null && response.isSuccess()) {
			NetworkResponse raw = response.networkResponse != null ? response.networkResponse : networkResponse;
			mCache.put(cacheKey, new DiskCache.Entry(raw.data, raw.charset, raw.headers,
					System.currentTimeMillis() + request.getCacheExpireTime()));
		}
		mDelivery.postResponse(request, response);
	}
}
