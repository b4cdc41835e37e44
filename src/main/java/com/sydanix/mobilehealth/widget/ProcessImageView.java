package com.sydanix.mobilehealth.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * ImageView that can show an upload in progress: while processing, the part of the image not yet
 * done (from the top down) is covered by a dark veil and the percentage is written in the middle.
 */
public class ProcessImageView extends ImageView {

	/**
	 * Alpha 0xAA gives black at about two-thirds opacity.
	 */
	private static final int VEIL_COLOR = 0xAA000000;

	private final Paint mVeilPaint = new Paint();
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mProcessing;
	private int mProgress;

	public ProcessImageView(Context context) {
		super(context);
		init();
	}

	public ProcessImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProcessImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mVeilPaint.setColor(VEIL_COLOR);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// 16sp is converted to pixels once, at construction.
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics()));
	}

	/**
	 * Turns the progress veil on or off.
	 */
	public void setProcessing(boolean processing) {
		mProcessing = processing;
		invalidate();
	}

	/**
	 * @param progress
	 *            percent done, clamped to 0..100
	 */
	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mProcessing) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		// The veil covers the share still to do, so it shrinks from the bottom up.
		float veilBottom = height * (100 - mProgress) / 100f;
		canvas.drawRect(0, 0, width, veilBottom, mVeilPaint);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Ascent is negative, so this puts the middle of the glyphs on the vertical centre.
		float baseline = height / 2f - (fm.ascent + fm.descent) / 2f;
		canvas.drawText(mProgress + "%", width / 2f, baseline, mTextPaint);
	}
}
