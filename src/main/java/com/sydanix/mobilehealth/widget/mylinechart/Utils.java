/*
 * Draws text positioned by an anchor fraction of its box instead of by its baseline, optionally
 * rotated about the box centre. Each call overwrites the shared static Rect and FontMetrics, so
 * calls are meant to happen one at a time on the drawing thread.
 */
package com.sydanix.mobilehealth.widget.mylinechart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 图表的绘制工具。
 */
public final class Utils {

	private static final Rect sTextBounds = new Rect();
	private static final Paint.FontMetrics sFontMetrics = new Paint.FontMetrics();

	private Utils() {
	}

	/**
	 * 以锚点对齐的方式画一段文字（如 X 轴标签）。
	 * 文字框宽为文字宽度、高为一行的行高；anchor 给出文字框上被对准到 (x, y) 的位置，
	 * 以宽高的比例表示：(0, 0) 为左上角，(0.5, 0) 为上边中点，(0, 0.5) 为左边中点。
	 * angleDegrees 不为 0 时，文字绕文字框中心旋转，并按旋转后外框的大小对准锚点。
	 * 画笔的对齐方式在绘制后还原。
	 */
	public static void drawXAxisValue(Canvas c, String text, float x, float y, Paint paint,
			MPPointF anchor, float angleDegrees) {
		if (text == null) {
			return;
		}
		// The returned value is the recommended line spacing: descent minus ascent plus leading.
		final float lineHeight = paint.getFontMetrics(sFontMetrics);
		paint.getTextBounds(text, 0, text.length(), sTextBounds);
		final float textWidth = sTextBounds.width();

		// 文字从左上角开始画：去掉字形左侧的空白，基线下移一个 ascent
		float drawOffsetX = -sTextBounds.left;
		float drawOffsetY = -sFontMetrics.ascent;

		Paint.Align originalAlign = paint.getTextAlign();
		paint.setTextAlign(Paint.Align.LEFT);

		if (angleDegrees != 0f) {
			// 以文字框中心为原点绘制，便于绕中心旋转
			drawOffsetX -= textWidth * 0.5f;
			drawOffsetY -= lineHeight * 0.5f;

			float translateX = x;
			float translateY = y;
			// With a centre anchor no shift is needed, because rotation already happens about the
			// box centre. For example, with anchor (0.5, 0), angle 90, width 100 and line height
			// 20: rotatedHeight is 100, and translateY rises by 50, so the rotated box's top edge
			// sits at y.
			if (anchor.x != 0.5f || anchor.y != 0.5f) {
				double radians = Math.toRadians(angleDegrees);
				// Taking absolute values keeps the extents non-negative for any angle, for example
				// -45 or 135.
				float cos = (float) Math.abs(Math.cos(radians));
				float sin = (float) Math.abs(Math.sin(radians));
				float rotatedWidth = textWidth * cos + lineHeight * sin;
				float rotatedHeight = textWidth * sin + lineHeight * cos;
				translateX -= rotatedWidth * (anchor.x - 0.5f);
				translateY -= rotatedHeight * (anchor.y - 0.5f);
			}

			c.save();
			c.translate(translateX, translateY);
			c.rotate(angleDegrees);
			c.drawText(text, drawOffsetX, drawOffsetY, paint);
			c.restore();
		} else {
			// For example, anchor (0.5, 0) with width 100 moves the text 50 left, so it is centred
			// on x with its top at y.
			drawOffsetX -= textWidth * anchor.x;
			drawOffsetY -= lineHeight * anchor.y;
			c.drawText(text, x + drawOffsetX, y + drawOffsetY, paint);
		}

		paint.setTextAlign(originalAlign);
	}
}
