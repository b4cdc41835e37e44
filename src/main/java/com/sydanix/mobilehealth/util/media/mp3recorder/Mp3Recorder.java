/*
 * Records microphone audio into a WAV file. start() opens the microphone and the file, writes a
 * placeholder header and starts a background thread that copies PCM buffers into the file. stop()
 * ends that thread, rewrites the header with the real data length, closes everything and calls the
 * listener. The volatile fields carry the running flag, the byte count and any write error between
 * the caller and the recording thread, and start() and stop() are synchronized on the instance.
 */
package com.sydanix.mobilehealth.util.media.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 录音机：录制麦克风声音并写入指定文件，结束后通知 RecorderCompleteListener。
 * The app carries no MP3 (LAME) encoder, so the take is written as plain 16-bit mono PCM at
 * 8 kHz in a WAV container, read from android.media.AudioRecord on a background thread. Writing is
 * paced to real time, so a source that never blocks (as under Robolectric, which gives silence)
 * still yields a file as long as the take.
 */
public class Mp3Recorder {

	/**
	 * 录音完成回调，在调用 stop() 的线程上执行。
	 */
	public interface RecorderCompleteListener {
		void onComplete(File file);
	}

	private static final int SAMPLE_RATE = 8000;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int CHANNELS = 1;
	private static final int BITS_PER_SAMPLE = 16;
	/**
	 * 8000 samples per second times 1 channel times 2 bytes gives 16000 bytes per second.
	 */
	private static final int BYTE_RATE = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
	private static final int WAV_HEADER_SIZE = 44;

	private final File mFile;
	private RecorderCompleteListener mListener;

	private AudioRecord mAudioRecord;
	private RandomAccessFile mOutput;
	private Thread mThread;
	/**
	 * Cleared by finish() to end the loop in record(), and by record() itself when reading or
	 * writing fails.
	 */
	private volatile boolean mRecording;
	private volatile long mDataSize;
	private volatile IOException mWriteError;

	public Mp3Recorder(File file) {
		mFile = file;
	}

	public void setRecorderCompleteListener(RecorderCompleteListener listener) {
		mListener = listener;
	}

	/**
	 * 开始录音。麦克风不可用或文件无法写入时抛出 IOException，且不留下录音状态。
	 */
	public synchronized void start() throws IOException {
		if (mRecording) {
			return;
		}
		int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
		// 至少 100ms 的缓冲
		final int bufferSize = Math.max(minBufferSize, BYTE_RATE / 10);

		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG,
				AUDIO_FORMAT, bufferSize);
		// Each failure path below releases what it opened and assigns no field, so the recorder
		// stays idle.
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			throw new IOException("microphone could not be opened");
		}

		File dir = mFile.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		RandomAccessFile output;
		try {
			output = new RandomAccessFile(mFile, "rw");
			output.setLength(0);
			// The header holds length 0 for now and leaves the file pointer at byte 44, where the
			// audio data starts.
			writeWavHeader(output, 0);
		} catch (IOException e) {
			audioRecord.release();
			throw e;
		}

		audioRecord.startRecording();
		if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			audioRecord.release();
			output.close();
			throw new IOException("microphone could not start recording");
		}

		mAudioRecord = audioRecord;
		mOutput = output;
		mDataSize = 0;
		mWriteError = null;
		mRecording = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record(bufferSize);
			}
		}, "Mp3Recorder");
		mThread.start();
	}

	private void record(int bufferSize) {
		byte[] buffer = new byte[bufferSize];
		long startTime = System.currentTimeMillis();
		try {
			while (mRecording) {
				int read = mAudioRecord.read(buffer, 0, buffer.length);
				// Negative counts are AudioRecord error codes; a read of zero writes nothing.
				if (read < 0) {
					throw new IOException("microphone read failed: " + read);
				}
				if (read > 0) {
					mOutput.write(buffer, 0, read);
					mDataSize += read;
				}
				// 不超前于实际时间
				long due = (System.currentTimeMillis() - startTime) * BYTE_RATE / 1000;
				// Bytes due after t ms are t * 16000 / 1000; after 500 ms that is 8000, so with
				// 9600 written the thread sleeps in 10 ms steps until about 600 ms.
				while (mRecording && mDataSize > due) {
					Thread.sleep(10);
					due = (System.currentTimeMillis() - startTime) * BYTE_RATE / 1000;
				}
			}
		} catch (IOException e) {
			mWriteError = e;
			mRecording = false;
		} catch (InterruptedException e) {
			mRecording = false;
		}
	}

	/**
	 * 停止录音，写好文件头后回调 onComplete。没有在录音时什么也不做。
	 * 
	 * @throws IOException
	 *             录音或写文件出错，此时不回调
	 */
	public synchronized void stop() throws IOException {
		// A failed recording thread leaves mAudioRecord set, so stop() still finalises the file
		// and then rethrows that error.
		if (mAudioRecord == null) {
			return;
		}
		IOException error = finish();
		if (error != null) {
			throw error;
		}
		if (mListener != null) {
			mListener.onComplete(mFile);
		}
	}

	private IOException finish() {
		mRecording = false;
		try {
			// Joining first means the thread no longer uses mAudioRecord or mOutput when they are
			// stopped and closed below, and its error and byte count are final.
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		IOException error = mWriteError;
		try {
			mAudioRecord.stop();
		} catch (IllegalStateException e) {
			// 已停止
		}
		mAudioRecord.release();
		mAudioRecord = null;
		mThread = null;
		try {
			// A header error is reported only when no recording error came first; the close below
			// still runs.
			writeWavHeader(mOutput, mDataSize);
		} catch (IOException e) {
			if (error == null) {
				error = e;
			}
		}
		try {
			mOutput.close();
		} catch (IOException e) {
			if (error == null) {
				error = e;
			}
		}
		mOutput = null;
		return error;
	}

	private static void writeWavHeader(RandomAccessFile out, long dataSize) throws IOException {
		byte[] header = new byte[WAV_HEADER_SIZE];
		putAscii(header, 0, "RIFF");
		// The RIFF size counts everything after its own 8 bytes: the data plus 36.
		putInt(header, 4, (int) (dataSize + WAV_HEADER_SIZE - 8));
		putAscii(header, 8, "WAVE");
		putAscii(header, 12, "fmt ");
		putInt(header, 16, 16); // fmt 块长度
		putShort(header, 20, 1); // PCM
		putShort(header, 22, CHANNELS);
		putInt(header, 24, SAMPLE_RATE);
		putInt(header, 28, BYTE_RATE);
		putShort(header, 32, CHANNELS * BITS_PER_SAMPLE / 8);
		putShort(header, 34, BITS_PER_SAMPLE);
		putAscii(header, 36, "data");
		putInt(header, 40, (int) dataSize);
		out.seek(0);
		out.write(header);
		// Leaves the pointer at the end of the data, so after the start-up header the writes in
		// record() continue there.
		out.seek(WAV_HEADER_SIZE + dataSize);
	}

	private static void putAscii(byte[] b, int offset, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[offset + i] = (byte) s.charAt(i);
		}
	}

	/**
	 * Little-endian, as WAV requires: 16000 (0x3E80) is stored as 0x80, 0x3E, 0x00, 0x00.
	 */
	private static void putInt(byte[] b, int offset, int value) {
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >> 8);
		b[offset + 2] = (byte) (value >> 16);
		b[offset + 3] = (byte) (value >> 24);
	}

	private static void putShort(byte[] b, int offset, int value) {
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >> 8);
	}
}
