/*
 * Builds file locations for images, voice clips and a downloaded APK, and copies existing files
 * into the app's private image or voice directories under fresh random names. Image and voice
 * files live in directories from Context.getDir in private mode, each named by a random UUID plus
 * an extension. The APK path is fixed at the external storage root, so repeated calls return the
 * same file.
 */
package com.sydanix.mobilehealth.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

public class FileManager {

	private static final String DIR_IMAGE = "images";
	private static final String DIR_VOICE = "voices";
	private static final String DIR_APK = "apk";

	public static File saveImage(Context context, File file) {
		return copyFile(context, DIR_IMAGE, file);
	}

	public static File saveVoice(Context context, File file) {
		return copyFile(context, DIR_VOICE, file);
	}

	public static File createAppFile(Context context) {
		String fileName = "mobile_health.apk";
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		return file;
	}

	public static File createImageFile(Context context) {
		String fileName = UUID.randomUUID() + ".jpg";
		File file = new File(context.getDir(DIR_IMAGE, Context.MODE_PRIVATE), fileName);
		return file;
	}

	public static File createVoiceFile(Context context) {
		String fileName = UUID.randomUUID() + ".amr";
		File file = new File(context.getDir(DIR_VOICE, Context.MODE_PRIVATE), fileName);
		return file;
	}

	/**
	 * Returns null when the source does not exist or any open, read or write step throws;
	 * otherwise returns the new copy, which keeps only the source's extension.
	 */
	private static File copyFile(Context context, String dir, File oldFile) {

		if (!oldFile.exists()) {
			return null;
		}

		String oldFileName = oldFile.getName();
		File dirs = context.getDir(dir, Context.MODE_PRIVATE);

		// The suffix is the text after the last dot: "a.b.jpg" gives "jpg". With no dot,
		// lastIndexOf gives -1, so substring(0) makes the whole name the suffix.
		String suffix = oldFileName.substring(oldFileName.lastIndexOf(".") + 1);
		String newFileName = UUID.randomUUID() + "." + suffix;
		File file = new File(dirs, newFileName);

		try {
			InputStream is = new FileInputStream(oldFile);
			FileOutputStream fos = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}

			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		}

		return file;
	}

}
