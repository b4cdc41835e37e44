package com.sydanix.mobilehealth.ui.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情处理：把文字中的表情代码 "#[face/png/NAME.png]#" 换成 assets 里的表情图片。
 * <p>
 * The code is what MessageActivity.getFace puts into the input box; the part between "#[" and "]#"
 * is the picture's path under assets. A code whose picture is missing stays as plain text.
 */
public class FaceHandler {

	/**
	 * "#[" + an asset path under face/ + "]#". The path may hold no "]" so two codes next to each
	 * other are matched separately.
	 */
	private static final Pattern FACE_PATTERN = Pattern.compile("#\\[(face/[^\\]#\\[]+?\\.png)\\]#");

	/**
	 * Size of a face in a chat bubble, relative to the bubble's text size.
	 */
	private static final float SCALE_ANIMATE = 1.5f;
	/**
	 * Size of a face in a one-line snippet (conversation list), relative to its text size.
	 */
	private static final float SCALE_STATIC = 1.2f;

	/**
	 * Decoded face pictures by asset path; the set is small and shared by every list row.
	 */
	private static final Map<String, Bitmap> sFaceCache = new HashMap<String, Bitmap>();

	private FaceHandler() {
	}

	/**
	 * Faces for a chat bubble: drawn a half larger than the bubble's text, so they stand out. The
	 * face set ships as still pictures (face/png), which is what the bubble shows.
	 *
	 * @return the text with face codes as pictures; an empty builder for null text
	 */
	public static SpannableStringBuilder animateHandler(Context context, TextView textView, String content) {
		return handle(context, textView, content, SCALE_ANIMATE);
	}

	/**
	 * Faces for a short one-line text (the conversation list's last message): drawn about as high as
	 * the text, so the line keeps its height.
	 *
	 * @return the text with face codes as pictures; an empty builder for null text
	 */
	public static SpannableStringBuilder staticHandler(Context context, TextView textView, String content) {
		return handle(context, textView, content, SCALE_STATIC);
	}

	/**
	 * Each match gets an ImageSpan over the whole code, so the string keeps its code characters.
	 * For "hi#[face/png/a.png]#" (20 characters) the span covers 2 to 20.
	 */
	private static SpannableStringBuilder handle(Context context, TextView textView, String content, float scale) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (content == null) {
			return sb;
		}
		sb.append(content);
		int size = faceSize(context, textView, scale);
		Matcher m = FACE_PATTERN.matcher(content);
		while (m.find()) {
			Bitmap bitmap = loadFace(context, m.group(1));
			if (bitmap == null) {
				// A face that could not be loaded keeps its code as plain text.
				continue;
			}
			// A drawable per match, since bounds are set per use; the bitmap itself comes from the
			// shared cache.
			Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
			drawable.setBounds(0, 0, size, size);
			sb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sb;
	}

	/**
	 * Face edge in pixels: the text size of the view times scale, or 20dp times scale without a view.
	 */
	private static int faceSize(Context context, TextView textView, float scale) {
		float textSize;
		// A view whose text size is 0 falls back to 20dp.
		if (textView != null && textView.getTextSize() > 0) {
			textSize = textView.getTextSize();
		} else {
			textSize = 20 * context.getResources().getDisplayMetrics().density;
		}
		// E.g. text size 30px gives 45px in a bubble and 36px in a snippet; at least 1px so the
		// drawable always has an area.
		return Math.max(1, Math.round(textSize * scale));
	}

	private static Bitmap loadFace(Context context, String assetPath) {
		synchronized (sFaceCache) {
			// containsKey, not a null test, so a missing face, cached as null, is not looked for
			// again.
			if (sFaceCache.containsKey(assetPath)) {
				return sFaceCache.get(assetPath);
			}
		}
		// Read outside the lock so a slow read does not hold up other lookups; two threads may
		// both decode a face, and the last put stays.
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = context.getAssets().open(assetPath);
			// Data that cannot be decoded gives null, which is cached like a missing file.
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			// 没有这个表情，保留原文字
			bitmap = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		synchronized (sFaceCache) {
			sFaceCache.put(assetPath, bitmap);
		}
		return bitmap;
	}
}
