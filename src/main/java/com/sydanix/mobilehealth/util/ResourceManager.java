/*
 * Keeps one process-wide instance holding the Context from the first init call; later init calls
 * are ignored, and init must run before getMyPhoto. getMyPhoto returns null for an empty account,
 * else files-dir/my_photo_<account>.png, e.g. "abc" gives my_photo_abc.png.
 */
package com.sydanix.mobilehealth.util;

import android.content.Context;

import java.io.File;

import org.jivesoftware.smack.util.StringUtils;

public class ResourceManager {

	private static ResourceManager sResourceManager;
	private Context mContext;

	public static void init(Context context) {
		if (sResourceManager == null) {
			sResourceManager = new ResourceManager(context);
		}
	}

	private ResourceManager(Context context) {
		mContext = context;
	}

	public static File getMyPhoto(String account) {
		File file;
		if (StringUtils.isEmpty(account)) {
			file = null;
		} else {
			String path = sResourceManager.mContext.getFilesDir().getAbsolutePath()
					+ File.separator + "my_photo_" + account + ".png";
			file = new File(path);
		}
		return file;
	}
}
