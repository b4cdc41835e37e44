/*
 * Returns the directory for cached voice files: a voice folder under the external cache, or under
 * the internal cache when there is no external one, created when missing.
 */
package com.sydanix.mobilehealth.util;

import android.content.Context;

import java.io.File;

/**
 * 缓存目录工具类
 */
public class CashUtils {

	private static final String DIR_VOICE = "voice";

	/**
	 * 语音缓存目录：优先使用外部缓存目录，不可用时使用内部缓存目录；目录不存在时创建。
	 */
	public static File getVoiceCacheDir(Context context) {
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		File dir = new File(cacheDir, DIR_VOICE);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
