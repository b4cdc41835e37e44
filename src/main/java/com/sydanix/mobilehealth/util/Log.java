package com.sydanix.mobilehealth.util;

/**
 * 日志输出，由 LogFactory 按类创建。
 * Wraps android.util.Log with the simple name of the owning class as the tag. A message that is a
 * Throwable is written with its stack trace; any other object is written through String.valueOf,
 * so null and numbers are accepted.
 */
public class Log {

	private final String mTag;

	public Log(Class<?> clazz) {
		// The tag is the class name without its package.
		mTag = clazz.getSimpleName();
	}

	public void debug(Object msg) {
		if (msg instanceof Throwable) {
			// The Throwable goes in as the tr argument so its stack trace is written too.
			android.util.Log.d(mTag, ((Throwable) msg).getMessage(), (Throwable) msg);
		} else {
			android.util.Log.d(mTag, String.valueOf(msg));
		}
	}

	public void warn(Object msg) {
		if (msg instanceof Throwable) {
			android.util.Log.w(mTag, ((Throwable) msg).getMessage(), (Throwable) msg);
		} else {
			android.util.Log.w(mTag, String.valueOf(msg));
		}
	}

	public void error(Object msg) {
		if (msg instanceof Throwable) {
			android.util.Log.e(mTag, ((Throwable) msg).getMessage(), (Throwable) msg);
		} else {
			android.util.Log.e(mTag, String.valueOf(msg));
		}
	}
}
