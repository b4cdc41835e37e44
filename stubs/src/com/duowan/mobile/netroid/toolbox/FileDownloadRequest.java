/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the request behind FileDownloader, streaming the answer into a file. */
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.Delivery;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.Response;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Downloads into "storeFilePath.tmp" and renames it to storeFilePath when complete. Each attempt asks
 * for the rest of the temporary file (Range header), so a retry after a timeout resumes where the last
 * attempt stopped; a server that ignores Range (200 instead of 206) makes the file start over.
 */
class FileDownloadRequest extends Request<Void> {
	private static final long PROGRESS_INTERVAL_MS = 200;

	private final File mStoreFile;
	private final File mTemporaryFile;

	FileDownloadRequest(String storeFilePath, String url) {
		super(Method.GET, url, null);
		mStoreFile = new File(storeFilePath);
		mTemporaryFile = new File(storeFilePath + ".tmp");
		setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 2, 1f));
	}

	@Override
	public void prepare() {
		addHeader("Range", "bytes=" + mTemporaryFile.length() + "-");
		// the byte offsets must be those of the file itself
		addHeader("Accept-Encoding", "identity");
	}

	@Override
	public byte[] handleResponse(HttpResponse response, Delivery delivery) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new IOException("Download answer has no body");
		}
		boolean resumed = response.getStatusLine().getStatusCode() == 206;
		long offset = resumed ? rangeStart(response) : 0;
		long contentLength = entity.getContentLength();
		long fileSize = contentLength >= 0 ? offset + contentLength : -1;

		File parent = mTemporaryFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		RandomAccessFile raf = new RandomAccessFile(mTemporaryFile, "rw");
		InputStream in = entity.getContent();
		long downloaded = offset;
		try {
			raf.setLength(offset);
			raf.seek(offset);
			delivery.postDownloadProgress(this, fileSize, downloaded);
			long lastPost = System.currentTimeMillis();
			byte[] buffer = new byte[8 * 1024];
			int n;
			while (!isCanceled() && (n = in.read(buffer)) != -1) {
				raf.write(buffer, 0, n);
				downloaded += n;
				long now = System.currentTimeMillis();
				if (now - lastPost >= PROGRESS_INTERVAL_MS) {
					delivery.postDownloadProgress(this, fileSize, downloaded);
					lastPost = now;
				}
			}
		} finally {
			raf.close();
			in.close();
		}
		if (isCanceled()) {
			// the part kept in the temporary file is resumed by a later download of the same file
			return new byte[0];
		}
		if (fileSize >= 0 && downloaded != fileSize) {
			throw new IOException("Download ended at " + downloaded + " of " + fileSize + " bytes");
		}
		delivery.postDownloadProgress(this, downloaded, downloaded);
		if (mStoreFile.exists() && !mStoreFile.delete()) {
			throw new IOException("Cannot replace " + mStoreFile);
		}
		if (!mTemporaryFile.renameTo(mStoreFile)) {
			throw new IOException("Cannot rename " + mTemporaryFile + " to " + mStoreFile);
		}
		return new byte[0];
	}

	/** Start of the range a 206 answer carries ("Content-Range: bytes START-END/TOTAL"). */
	private long rangeStart(HttpResponse response) throws IOException {
		Header header = response.getFirstHeader("Content-Range");
		if (header != null) {
			String value = header.getValue().trim();
			int dash = value.indexOf('-');
			if (value.startsWith("bytes") && dash > 0) {
				try {
					return Long.parseLong(value.substring(5, dash).trim());
				} catch (NumberFormatException e) {
					// fall through
				}
			}
		}
		throw new IOException("Partial answer without a usable Content-Range: " + header);
	}

	@Override
	protected Response<Void> parseNetworkResponse(NetworkResponse response) {
		return Response.success(null, response);
	}
}
