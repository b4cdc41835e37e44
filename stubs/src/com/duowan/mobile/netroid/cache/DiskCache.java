/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the disk cache of answers, one file per cache key, kept under a size limit. */
package com.duowan.mobile.netroid.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps answers in files under a directory. When the files together pass the size limit, the least
 * recently written ones are deleted until they take 90% of it.
 */
public class DiskCache {
	private static final int MAGIC = 0x4e524443; // "NRDC"
	private static final float PRUNE_TARGET = 0.9f;

	private final File mRootDirectory;
	private final long mMaxCacheSizeInBytes;
	private long mTotalSize = -1;

	/** One cached answer. */
	public static class Entry {
		public final byte[] data;
		public final String charset;
		public final Map<String, String> responseHeaders;
		/** Time (ms since the epoch) from which the entry is stale. */
		public final long expireTime;

		public Entry(byte[] data, String charset, Map<String, String> responseHeaders, long expireTime) {
			this.data = data;
			this.charset = charset;
			this.responseHeaders = responseHeaders;
			this.expireTime = expireTime;
		}

		public boolean isExpired() {
			return expireTime < System.currentTimeMillis();
		}
	}

	public DiskCache(File rootDirectory, int maxCacheSizeInBytes) {
		mRootDirectory = rootDirectory;
		mMaxCacheSizeInBytes = maxCacheSizeInBytes;
	}

	/** Creates the directory and sums up the files in it; done on first use, on a worker thread. */
	private void initializeIfNeeded() {
		if (mTotalSize >= 0) {
			return;
		}
		if (!mRootDirectory.exists() && !mRootDirectory.mkdirs()) {
			android.util.Log.e("Netroid", "Unable to create cache dir " + mRootDirectory.getAbsolutePath());
		}
		long total = 0;
		File[] files = mRootDirectory.listFiles();
		if (files != null) {
			for (File file : files) {
				total += file.length();
			}
		}
		mTotalSize = total;
	}

	/** The entry stored for the key, or null when there is none (or it can't be read). */
	public synchronized Entry get(String key) {
		initializeIfNeeded();
		File file = getFileForKey(key);
		if (!file.exists()) {
			return null;
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			if (in.readInt() != MAGIC || !key.equals(in.readUTF())) {
				throw new IOException("not an entry for " + key);
			}
			String charset = in.readUTF();
			long expireTime = in.readLong();
			int headerCount = in.readInt();
			Map<String, String> headers = new HashMap<String, String>();
			for (int i = 0; i < headerCount; i++) {
				headers.put(in.readUTF(), in.readUTF());
			}
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			return new Entry(data, charset, headers, expireTime);
		} catch (IOException e) {
			remove(key);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/** Stores the entry under the key, replacing an older one. */
	public synchronized void put(String key, Entry entry) {
		initializeIfNeeded();
		File file = getFileForKey(key);
		long oldLength = file.length();
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			out.writeInt(MAGIC);
			out.writeUTF(key);
			out.writeUTF(entry.charset != null ? entry.charset : "");
			out.writeLong(entry.expireTime);
			Map<String, String> headers = entry.responseHeaders != null ? entry.responseHeaders
					: new HashMap<String, String>();
			out.writeInt(headers.size());
			for (Map.Entry<String, String> header : headers.entrySet()) {
				out.writeUTF(header.getKey());
				out.writeUTF(header.getValue() != null ? header.getValue() : "");
			}
			out.writeInt(entry.data.length);
			out.write(entry.data);
			out.close();
			out = null;
			mTotalSize += file.length() - oldLength;
			pruneIfNeeded();
		} catch (IOException e) {
			closeQuietly(out);
			if (file.delete()) {
				mTotalSize -= oldLength;
			}
		}
	}

	public synchronized void remove(String key) {
		initializeIfNeeded();
		File file = getFileForKey(key);
		long length = file.length();
		if (file.delete()) {
			mTotalSize -= length;
		}
	}

	private void pruneIfNeeded() {
		if (mTotalSize <= mMaxCacheSizeInBytes) {
			return;
		}
		File[] files = mRootDirectory.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (File file : files) {
			if (mTotalSize <= mMaxCacheSizeInBytes * PRUNE_TARGET) {
				break;
			}
			long length = file.length();
			if (file.delete()) {
				mTotalSize -= length;
			}
		}
	}

	private File getFileForKey(String key) {
		int firstHalfLength = key.length() / 2;
		String name = Integer.toHexString(key.substring(0, firstHalfLength).hashCode())
				+ Integer.toHexString(key.substring(firstHalfLength).hashCode());
		return new File(mRootDirectory, name);
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
