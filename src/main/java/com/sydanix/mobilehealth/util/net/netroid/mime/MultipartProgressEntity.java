package com.sydanix.mobilehealth.util.net.netroid.mime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 带上传进度的MultipartEntity
 * <p>
 * While the entity is written out, the listener is told after every chunk how many bytes of the
 * whole entity (getContentLength(), -1 when unknown) have been written so far.
 */
@SuppressWarnings("deprecation")
public class MultipartProgressEntity extends MultipartEntity {

	/**
	 * 上传进度监听
	 */
	public interface ProgressListener {
		/**
		 * @param totalSize 总大小
		 * @param num       已写出的字节数
		 */
		void transferred(long totalSize, long num);
	}

	private final ProgressListener mListener;

	public MultipartProgressEntity(ProgressListener listener) {
		super();
		this.mListener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// Total size is read once, before writing starts; -1 is passed through unchanged.
		super.writeTo(new CountingOutputStream(outstream, getContentLength(), mListener));
	}

	/**
	 * 统计写出字节数的输出流
	 */
	private static class CountingOutputStream extends FilterOutputStream {
		private final long mTotalSize;
		private final ProgressListener mListener;
		private long mTransferred;

		CountingOutputStream(OutputStream out, long totalSize, ProgressListener listener) {
			super(out);
			this.mTotalSize = totalSize;
			this.mListener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The whole chunk is forwarded. FilterOutputStream's default would send it byte by
			// byte through write(int).
			out.write(b, off, len);
			mTransferred += len;
			// The count is cumulative and the listener runs on the thread that writes the entity,
			// after each chunk.
			mListener.transferred(mTotalSize, mTransferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			mTransferred++;
			mListener.transferred(mTotalSize, mTransferred);
		}
	}
}
