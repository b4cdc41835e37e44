/*
 * Serves screens that take or pick photos. It requests storage permission, chooses the folder
 * photos go to, tells the media scanner about new files and deletes leftover temporary files. It
 * also decodes a downscaled, upright bitmap and resolves a picked Uri to a readable file path.
 * getSmallBitmap decodes twice, calling calculateInSampleSize between the passes and
 * readPictureDegree after them. getImageAbsolutePath tries per-provider lookups through
 * getDocumentPath and getDataColumn, then falls back to copyToCache for content Uris. All members
 * are static and share only constants.
 */
package com.sydanix.mobilehealth.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具类：相册目录、Uri 转路径、缩略图解码、通知图库。
 */
public class PictureUtil {

	private static final String ALBUM_NAME = "MobileHealth";

	/** 缩略图的目标尺寸 */
	private static final int SMALL_WIDTH = 480;
	/**
	 * These are lower bounds for sampling, not an exact size: when the original is at least this
	 * large on both sides, the decoded image is too.
	 */
	private static final int SMALL_HEIGHT = 800;

	/**
	 * Request code handed to requestPermissions; the activity's onRequestPermissionsResult
	 * receives it with the user's answer, after this method has returned.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static final String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * 缺少存储读写权限时向用户申请（请求码 1）。已有权限时什么也不做。
	 */
	public static void verifyStoragePermissions(Activity activity) {
		// Only the write permission is checked; when it is missing, read and write are requested
		// together.
		int permission = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
	}

	/**
	 * 拍照和压缩图片存放的相册目录：公共图片目录下的 MobileHealth，不存在时创建。
	 * If that directory cannot be created or written (no storage permission, scoped storage), the
	 * app's temporary directory (java.io.tmpdir, the app cache on Android) is used instead.
	 */
	public static File getAlbumDir() {
		File dir = null;
		// The public Pictures directory is tried only while external storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					ALBUM_NAME);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		// Also covers a failed mkdirs or a read-only directory, because those leave dir missing or
		// unwritable.
		if (dir == null || !dir.isDirectory() || !dir.canWrite()) {
			dir = new File(System.getProperty("java.io.tmpdir"), ALBUM_NAME);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		return dir;
	}

	/**
	 * 通知图库扫描新图片。path 为 null 时忽略。
	 */
	@SuppressWarnings("deprecation")
	public static void galleryAddPic(Context context, String path) {
		if (path == null) {
			return;
		}
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(mediaScanIntent);
	}

	/**
	 * 删除拍照取消时留下的临时文件。path 为 null 或文件不存在时忽略。
	 */
	public static void deleteTempFile(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 解码为缩略图：按 2 的幂缩小到不小于 480x800 的最小尺寸，并按 EXIF 方向旋转。无法解码时返回 null。
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size into outWidth and outHeight; no pixels are allocated
		// and the returned bitmap is null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		options.inSampleSize = calculateInSampleSize(options, SMALL_WIDTH, SMALL_HEIGHT);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			return null;
		}

		int degree = readPictureDegree(filePath);
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
					true);
			// createBitmap may return its source unchanged, so the source is recycled only when a
			// new bitmap came back, never the one returned.
			if (rotated != bitmap) {
				bitmap.recycle();
			}
			bitmap = rotated;
		}
		return bitmap;
	}

	/**
	 * Doubles the factor while both halved sides, divided by it, still reach the bounds. A
	 * 3000x4000 image gives halves 1500x2000: factor 1 passes (2000 >= 800, 1500 >= 480), factor 2
	 * passes (1000, 750), factor 4 fails (500 < 800). So 4 is used and the decode is 750x1000.
	 * Sizes not above the bounds, including those of a file that could not be read, keep 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations are mapped; flipped or transposed orientations, and
			// files without EXIF data, give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * 由相册、文件管理器等返回的 Uri 取得图片的绝对路径。支持 file://、content:// 及 4.4 起的 Document Uri。
	 * When the provider gives no readable file path (newer Android versions), the content is copied
	 * into the app cache and that copy's path is returned. Returns null if the image cannot be read.
	 */
	public static String getImageAbsolutePath(Context context, Uri imageUri) {
		if (context == null || imageUri == null) {
			return null;
		}
		String path = null;
		// Document Uris exist only from API 19, so the version test comes first and older devices
		// skip isDocumentUri.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(context, imageUri)) {
			path = getDocumentPath(context, imageUri);
		} else if ("content".equalsIgnoreCase(imageUri.getScheme())) {
			// Google Photos 等返回的 Uri
			if ("com.google.android.apps.photos.content".equals(imageUri.getAuthority())) {
				// For this provider the last path segment is taken as the file path.
				path = imageUri.getLastPathSegment();
			} else {
				path = getDataColumn(context, imageUri, null, null);
			}
		} else if ("file".equalsIgnoreCase(imageUri.getScheme())) {
			path = imageUri.getPath();
		}

		// A path that is missing or unreadable is replaced by a cache copy, but only for content
		// Uris; a file Uri keeps its path even if it cannot be read.
		if ((path == null || !new File(path).canRead())
				&& "content".equalsIgnoreCase(imageUri.getScheme())) {
			path = copyToCache(context, imageUri);
		}
		return path;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String getDocumentPath(Context context, Uri uri) {
		String authority = uri.getAuthority();
		String docId = DocumentsContract.getDocumentId(uri);
		if ("com.android.externalstorage.documents".equals(authority)) {
			String[] split = docId.split(":");
			// A document id such as primary:Pictures/a.jpg maps to Pictures/a.jpg under the
			// external storage directory; other volumes give null.
			if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
		} else if ("com.android.providers.downloads.documents".equals(authority)) {
			// A raw: id carries the file path after its four-character prefix.
			if (docId.startsWith("raw:")) {
				return docId.substring(4);
			}
			try {
				// Other download ids must be numeric; a non-numeric id gives null, leaving the
				// path to the cache copy.
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
						Long.parseLong(docId));
				return getDataColumn(context, contentUri, null, null);
			} catch (NumberFormatException e) {
				return null;
			}
		} else if ("com.android.providers.media.documents".equals(authority)) {
			// An id such as image:42 names the media table and the row id; all three tables are
			// queried by the same _id column.
			String[] split = docId.split(":");
			String type = split[0];
			Uri contentUri = null;
			if ("image".equals(type)) {
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if ("video".equals(type)) {
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if ("audio".equals(type)) {
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
			if (contentUri != null && split.length > 1) {
				return getDataColumn(context, contentUri, MediaStore.Images.Media._ID + "=?",
						new String[] { split[1] });
			}
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String column = MediaStore.Images.Media.DATA;
		String[] projection = { column };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			// Only the first row is read; providers without a _data column, or that refuse the
			// query, give null.
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(column);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			// 无权限或提供者不支持 _data 列
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static String copyToCache(Context context, Uri uri) {
		File dir = new File(context.getCacheDir(), "picked_images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Named by the current time, with a .jpg ending whatever the actual image type.
		File file = new File(dir, "picked_" + System.currentTimeMillis() + ".jpg");
		InputStream is = null;
		OutputStream os = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			if (is == null) {
				return null;
			}
			os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = is.read(buffer)) != -1) {
				os.write(buffer, 0, length);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			// Removes a partly written copy so no truncated file is left behind.
			file.delete();
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
