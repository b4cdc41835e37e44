package com.sydanix.mobilehealth.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩工具类
 */
public class BitmapCompressor {

	/**
	 * 以 JPEG 格式、给定质量（0-100）把图片写入文件，已有内容被覆盖。
	 * 
	 * @param bitmap
	 *            要写入的图片
	 * @param quality
	 *            JPEG 质量，100 为最高质量
	 * @param file
	 *            目标文件
	 * @throws IOException
	 *             文件无法写入，或图片无法编码
	 */
	public static void compressBitmap(Bitmap bitmap, int quality, File file) throws IOException {
		// Checked before the stream is opened, so a null bitmap leaves an existing file untouched.
		if (bitmap == null) {
			throw new IOException("no bitmap to compress into " + file);
		}
		FileOutputStream fos = new FileOutputStream(file);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
				throw new IOException("bitmap could not be encoded into " + file);
			}
			fos.flush();
		} finally {
			// Runs even when encoding fails; the file may then hold partial data.
			fos.close();
		}
	}
}
