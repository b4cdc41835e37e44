/*
 * Draws a vertical column of index labels and reports which label the finger is over while it is
 * pressed or dragged. onMeasure sets the width to the widest label plus horizontal padding, then
 * calls recomputeTop. recomputeTop picks the column's top from the vertical gravity and shrinks
 * the gap between labels when the column would not fit. onDraw and onTouchEvent both use those two
 * values, so labels are placed and hit-tested correctly only after a measure pass with the current
 * labels. The listener fires only when the label under the finger changes within one gesture.
 */
package com.sydanix.mobilehealth.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

public class AlphaIndexerView extends TextView {

	public static final String[] STRS_CHAR_BIG = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", };
	public static final String[] STRS_CHAR_SMALL = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
			"n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", };
	public static final String[] STRS_CHAR_NUMBER = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
	/**
	 * Y offset where the first label's cell starts, set by recomputeTop and never below 0.
	 */
	private int mTextAreaTop;
	/**
	 * Gap in pixels actually used between labels: the preferred gap when the column fits, and
	 * smaller, down to 0, when it must be squeezed.
	 */
	private float mTextDistance;
	/**
	 * Preferred gap in pixels, 3 dp unless changed by setMaxCharDistanceVertical.
	 */
	private int mMaxTextDistance;
	private String[] mTexts;
	/**
	 * Label picked in the current gesture, or -1; it stops the listener from firing again while
	 * the finger stays on the same label.
	 */
	private int mLastSelIndex = -1;

	private OnIndexSelectListener mListener;

	/**
	 * 自定义
	 */
	private String[] costomIndex = { "A", "B" };

	public interface OnIndexSelectListener {
		/**
		 * 回调方法
		 * 
		 * @param alphaIndexView
		 *            当前view
		 * @param text
		 *            当前字符
		 */
		void onIndexSelected(AlphaIndexerView alphaIndexView, String text);
	}

	public AlphaIndexerView(Context context) {
		super(context);
		init(context);
	}

	public AlphaIndexerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AlphaIndexerView(Context context, AttributeSet attrs, int def) {
		super(context, attrs, def);
		init(context);
	}
	
	/**
	 * 自定义索引
	 */
	public void setCustomIndex(String[] customIndex) {
		this.costomIndex = customIndex;
		mTexts = customIndex;
		requestLayout();
		invalidate();
	}

	private void init(Context context) {
		mTexts = costomIndex;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts 3 dp to pixels for this display; at a density of 2 this gives 6 pixels.
		mMaxTextDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
		mTextDistance = mMaxTextDistance;
	}

	public void setTextArrays(String[] textsArray) {
		mTexts = textsArray;
		requestLayout();
	}

	public void setTextArrays(int resId) {
		mTexts = getResources().getStringArray(resId);
		requestLayout();
	}

	public void setMaxCharDistanceVertical(float distance, boolean isPix) {
		if (isPix) {
			// A pixel distance is truncated to an int; a dp distance is first scaled by the
			// display density.
			mMaxTextDistance = (int) distance;
		} else {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			mMaxTextDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, distance, dm);
		}
		requestLayout();
	}

	public void setOnIndexSelectListener(OnIndexSelectListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass measure supplies the height; only the width is replaced below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = getMeasuredHeight();
		int width = 0;
		TextPaint paint = getPaint();
		// Runs with the final measured height so the top offset and gap match what onDraw will
		// use.
		recomputeTop(height);
		int pl = getPaddingLeft();
		int pr = getPaddingRight();
		if (mTexts != null) {
			int len = mTexts.length;
			for (int i = 0; i < len; ++i) {
				int textWidth = (int) Layout.getDesiredWidth(mTexts[i], paint);
				if (width < textWidth) {
					width = textWidth;
				}
			}
		}
		width += pl + pr;
		setMeasuredDimension(width, height);
	}

	/**
	 * Example: 26 labels with 20 px text and a 6 px preferred gap need 26*20 + 6*25 = 670 px. In a
	 * 600 px view with no padding the gap becomes (600 - 520) / 25 = 3.2 px, and a centered top of
	 * (600 - 670) >> 1 = -35 is clamped to 0.
	 */
	private void recomputeTop(int height) {
		if (null != mTexts) {
			TextPaint paint = getPaint();
			paint.setTextAlign(Paint.Align.CENTER);

			float textHeight = getTextHeight(paint);

			int length = mTexts.length;

			int pt = getPaddingTop();
			int pb = getPaddingBottom();
			int maxHeight = height - pt - pb;
			float totalTextHeight = textHeight * length;
			int totalHeight = (int) (totalTextHeight + mMaxTextDistance * (length - 1));
			int gravity = getGravity();
			// 0x70 is the vertical part of Android gravity; any vertical gravity other than the
			// three cases leaves mTextAreaTop at its previous value.
			int vGravity = gravity & 0x70;
			switch (vGravity) {
			case Gravity.CENTER_VERTICAL:
				// Centering uses the full height and ignores padding.
				mTextAreaTop = (height - totalHeight) >> 1;
				break;
			case Gravity.TOP:
				mTextAreaTop = pt;
				// If the column would run past the bottom edge, it is moved up so that it ends at
				// the view's bottom.
				if (mTextAreaTop + totalHeight > height) {
					mTextAreaTop = height - totalHeight;
				}
				break;
			case Gravity.BOTTOM:
				mTextAreaTop = height - pb - totalHeight;
				break;
			default:
				break;
			}
			if (mTextAreaTop < 0) {
				mTextAreaTop = 0;
			}

			// With a single label taller than the space, the division by zero gives negative
			// infinity, which the check below turns into a gap of 0.
			if (totalHeight > maxHeight) {
				mTextDistance = (maxHeight - totalTextHeight) / (length - 1);
				if (mTextDistance < 0) {
					mTextDistance = 0;
				}
			} else {
				mTextDistance = mMaxTextDistance;
			}
		}
	}

	private float getTextHeight(Paint paint) {
		FontMetrics fm = paint.getFontMetrics();
		// Line height from the font's lowest to highest extent; top is negative, so the difference
		// is positive.
		return fm.bottom - fm.top;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();

		// super.onDraw is not called, so only this background and the labels below are painted,
		// not the TextView's own text.
		Drawable bg = getBackground();
		if (bg != null) {
			bg.setBounds(0, 0, w, h);
			bg.draw(canvas);
		}

		if (mTexts != null) {
			TextPaint paint = getPaint();
			paint.setTextAlign(Paint.Align.CENTER);
			// The color follows the current drawable state, falling back to black.
			paint.setColor(getTextColors().getColorForState(getDrawableState(), Color.BLACK));

			float textHeight = getTextHeight(paint);
			float blockSize = textHeight + mTextDistance;
			// The baseline of the first label is the bottom of its cell minus the font's descent
			// below the baseline.
			float y = mTextAreaTop + textHeight;
			y -= paint.getFontMetrics().bottom;
			int centerX = w >> 1;
			int len = mTexts.length;

			for (int i = 0; i < len; ++i) {
				canvas.drawText(mTexts[i], centerX, y, paint);
				y += blockSize;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The method always returns true, so this view keeps receiving the move and up events of
		// the gesture.
		super.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		TextPaint paint = getPaint();
		float fontHeight = getTextHeight(paint);
		float blockHeight = fontHeight + mTextDistance;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastSelIndex = -1;
			// falls through: a press selects like a move
		case MotionEvent.ACTION_MOVE:
			if (mTexts == null) {
				mLastSelIndex = -1;
			} else {
				float y = event.getY();
				// Example: with mTextAreaTop 0, 20 px text and a 3.2 px gap, a touch at y = 50
				// gives (int)(50 / 23.2) = 2. The cast truncates toward zero, so a touch less than
				// one block above the column still maps to index 0.
				int index = (int) ((y - mTextAreaTop) / blockHeight);
				if (index < 0 || index >= mTexts.length) {
					// Leaving the column clears the selection, so coming back onto the same label
					// fires the listener again.
					mLastSelIndex = -1;
				} else {
					// Bottom of the label's text, excluding the gap below it. For a touch at y =
					// 45 in the example, the index is 1 and the bottom is 2*23.2 - 3.2 = 43.2, so
					// the touch lies in the gap and changes nothing.
					float bottom = mTextAreaTop + (index + 1) * blockHeight - mTextDistance;
					if (y <= bottom && index != mLastSelIndex) {
						mLastSelIndex = index;
						if (null != mListener) {
							mListener.onIndexSelected(this, mTexts[mLastSelIndex]);
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastSelIndex = -1;
			break;
		}

		return true;
	}
}
