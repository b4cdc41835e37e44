package com.sydanix.mobilehealth.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.sydanix.mobilehealth.widget.wheel.adapters.WheelViewAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * Numeric wheel view: a vertical list of text items that the user spins by dragging or flinging.
 * The item on the centre line is the current item; it is drawn in full colour inside a highlight
 * band, the others fade towards the edges. When a drag or fling ends the wheel settles on the
 * nearest item. Every change of the current item is reported to the changing listeners.
 */
public class WheelView extends View {

	/** Default count of visible items */
	private static final int DEF_VISIBLE_ITEMS = 5;
	/** Duration of the settle animation, ms */
	private static final int JUSTIFY_DURATION = 200;
	/** Minimum drag, px, that counts as a scroll rather than a tap */
	private static final int MIN_DELTA_FOR_SCROLLING = 1;
	private static final int CENTER_BAND_COLOR = 0x1A2196F3;
	private static final int CENTER_LINE_COLOR = 0xFF90CAF9;

	private WheelViewAdapter mViewAdapter;
	private int mCurrentItem = 0;
	private int mVisibleItems = DEF_VISIBLE_ITEMS;
	private int mItemHeight = 0;
	/** Pixel offset of the items from their rest position; positive moves them down. */
	private float mScrollingOffset;

	private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBandPaint = new Paint();
	private final Paint mLinePaint = new Paint();

	private final GestureDetector mGestureDetector;
	private final Scroller mScroller;
	private int mLastScrollY;
	private boolean mIsScrollingPerformed;
	private boolean mFlinging;
	private boolean mJustifying;

	private final List<OnWheelChangedListener> mChangingListeners = new LinkedList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mBandPaint.setColor(CENTER_BAND_COLOR);
		mLinePaint.setColor(CENTER_LINE_COLOR);
		// At least 1 px, so the band lines still show on low-density screens.
		mLinePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
		mScroller = new Scroller(context, new DecelerateInterpolator());
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any running fling or settle, so the finger takes over from the
				// current offset.
				if (!mScroller.isFinished()) {
					mScroller.forceFinished(true);
				}
				mFlinging = false;
				mJustifying = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mIsScrollingPerformed = true;
				// distanceY is the previous position minus the current one, so negating it moves
				// the items with the finger.
				doScroll(-distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Each fling starts the scroller at 0, and computeScroll passes doScroll only the
				// change since mLastScrollY.
				mLastScrollY = 0;
				// This is Integer.MAX_VALUE in both directions, so only stopAtEdge at the first or
				// last item bounds a fling.
				int maxY = 0x7FFFFFFF;
				mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -maxY, maxY);
				mFlinging = true;
				mJustifying = false;
				postInvalidateOnAnimation();
				return true;
			}
		});
		// With long press enabled, a finger held still would stop later moves from reaching
		// onScroll.
		mGestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * Sets the items. The current item is kept when the new adapter has it, otherwise it falls
	 * back to the last item.
	 */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		mViewAdapter = viewAdapter;
		int count = getItemsCount();
		// For example, current item 10 with a new 4-item adapter becomes 3; an empty adapter gives
		// 0.
		if (mCurrentItem >= count) {
			mCurrentItem = Math.max(0, count - 1);
		}
		mScrollingOffset = 0;
		// Reset so that getItemHeight measures again with the new adapter's text size.
		mItemHeight = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * Sets the desired count of visible items. The wheel's height (unless fixed by its layout) is
	 * this many item rows.
	 */
	public void setVisibleItems(int count) {
		mVisibleItems = Math.max(1, count);
		requestLayout();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Makes index the current item. Indexes outside the adapter's range are ignored. The changing
	 * listeners are told when the item really changes.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0 || index < 0 || index >= count) {
			return;
		}
		// Otherwise a running fling or settle would keep scrolling away from the new item.
		if (!mScroller.isFinished()) {
			mScroller.forceFinished(true);
		}
		mFlinging = false;
		mJustifying = false;
		mScrollingOffset = 0;
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			notifyChangingListeners(old, mCurrentItem);
		}
		invalidate();
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private int getItemsCount() {
		return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
	}

	private void updateTextPaint() {
		if (mViewAdapter != null) {
			mTextPaint.setTextSize(mViewAdapter.getTextSize());
			mTextPaint.setColor(mViewAdapter.getTextColor());
		}
	}

	private int getItemHeight() {
		// A value of 0 or less means not yet measured; the result is cached until setViewAdapter
		// resets it.
		if (mItemHeight <= 0) {
			updateTextPaint();
			Paint.FontMetrics fm = mTextPaint.getFontMetrics();
			// Text height plus as much again of spacing.
			float textHeight = fm.bottom - fm.top;
			if (textHeight <= 0) {
				// No font metrics: estimate the line height from the text size.
				textHeight = mTextPaint.getTextSize() * 1.2f;
			}
			// For example, a 20 px line gives ceil(36.0) = 36 px rows.
			mItemHeight = (int) Math.ceil(textHeight * 1.8f);
			// At least 1, so the divisions by item height in touch and scroll handling never
			// divide by zero.
			if (mItemHeight <= 0) {
				mItemHeight = 1;
			}
		}
		return mItemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		updateTextPaint();
		int maxTextWidth = 0;
		for (int i = 0, count = getItemsCount(); i < count; i++) {
			CharSequence text = mViewAdapter.getItemText(i);
			if (text != null) {
				maxTextWidth = Math.max(maxTextWidth, (int) Math.ceil(mTextPaint.measureText(text, 0, text.length())));
			}
		}
		// One item height is added as side margin around the widest text.
		int desiredWidth = maxTextWidth + getPaddingLeft() + getPaddingRight() + getItemHeight();
		int desiredHeight = getItemHeight() * mVisibleItems + getPaddingTop() + getPaddingBottom();
		// resolveSize keeps the result within the parent's constraints.
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int itemHeight = getItemHeight();
		int contentTop = getPaddingTop();
		int contentBottom = getHeight() - getPaddingBottom();
		float centerY = (contentTop + contentBottom) / 2f;
		float centerX = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;

		// 中间选中区域
		float bandTop = centerY - itemHeight / 2f;
		float bandBottom = centerY + itemHeight / 2f;
		canvas.drawRect(0, bandTop, getWidth(), bandBottom, mBandPaint);
		canvas.drawLine(0, bandTop, getWidth(), bandTop, mLinePaint);
		canvas.drawLine(0, bandBottom, getWidth(), bandBottom, mLinePaint);

		// The centre band is drawn even when there are no items.
		if (count == 0) {
			return;
		}
		updateTextPaint();
		int baseColor = mTextPaint.getColor();
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Shifts the baseline so the glyphs are vertically centred on y.
		float textCenterOffset = -(fm.ascent + fm.descent) / 2f;
		float halfHeight = Math.max(1f, (contentBottom - contentTop) / 2f);
		// Two extra rows on each side are drawn, so rows sliding in at the edges during a scroll
		// appear. For example, 5 visible items draw offsets -4 to 4.
		int range = mVisibleItems / 2 + 2;

		canvas.save();
		canvas.clipRect(0, contentTop, getWidth(), contentBottom);
		for (int i = -range; i <= range; i++) {
			int index = mCurrentItem + i;
			if (index < 0 || index >= count) {
				continue;
			}
			CharSequence text = mViewAdapter.getItemText(index);
			if (TextUtils.isEmpty(text)) {
				continue;
			}
			float y = centerY + i * itemHeight + mScrollingOffset;
			// Items fade with their distance from the centre line.
			float distance = Math.min(1f, Math.abs(y - centerY) / halfHeight);
			// Alpha runs from 255 on the centre line down to 76 at the edge; halfway gives (int)
			// (255 * 0.65) = 165.
			int alpha = (int) (255 * (1f - 0.7f * distance));
			// The adapter colour's own alpha is replaced by the fade alpha.
			mTextPaint.setColor((baseColor & 0x00FFFFFF) | (alpha << 24));
			canvas.drawText(text, 0, text.length(), centerX, y + textCenterOffset, mTextPaint);
		}
		canvas.restore();
		// Restores the colour the fade changed.
		mTextPaint.setColor(baseColor);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed even when the wheel is disabled or empty, so they do not reach
		// views behind it.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (getParent() != null) {
			// Stops a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (!mIsScrollingPerformed && action == MotionEvent.ACTION_UP) {
				// A tap above or below the centre moves one item that way.
				float distance = event.getY() - getHeight() / 2f;
				// Truncated, so a tap must be at least a full row from the centre. For example, 90
				// px below with 36 px rows moves 2 items.
				int items = (int) (distance / getItemHeight());
				if (items != 0) {
					setCurrentItem(clamp(mCurrentItem + items));
				}
			}
			mIsScrollingPerformed = false;
			// A fling settles on its own through finishScrolling.
			if (!mFlinging) {
				justify();
			}
		}
		return true;
	}

	private int clamp(int index) {
		return Math.max(0, Math.min(getItemsCount() - 1, index));
	}

	/**
	 * Moves the items by delta pixels, switching the current item each time a whole row has
	 * passed the centre. The wheel stops at its first and last items.
	 */
	private void doScroll(float delta) {
		int itemHeight = getItemHeight();
		int count = getItemsCount();
		if (count == 0) {
			mScrollingOffset = 0;
			return;
		}
		mScrollingOffset += delta;

		// Truncates toward zero, so the item changes only after a full row. For example, an offset
		// of 80 with 36 px rows gives 2 rows, the item 2 earlier, and 8 px left over.
		int rows = (int) (mScrollingOffset / itemHeight);
		int pos = mCurrentItem - rows;
		if (pos < 0) {
			pos = 0;
		} else if (pos > count - 1) {
			pos = count - 1;
		}
		// Keeps the drawn position unchanged while the current item switches.
		mScrollingOffset -= (mCurrentItem - pos) * itemHeight;
		// Past the first or last item the offset may not lead away from the items.
		if ((pos == 0 && mScrollingOffset > 0) || (pos == count - 1 && mScrollingOffset < 0)) {
			mScrollingOffset = 0;
			stopAtEdge();
		}
		if (pos != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = pos;
			notifyChangingListeners(old, mCurrentItem);
		}
		invalidate();
	}

	private void stopAtEdge() {
		if (mFlinging && !mScroller.isFinished()) {
			mScroller.forceFinished(true);
		}
	}

	/**
	 * Settles on the item nearest to the centre line.
	 */
	private void justify() {
		int itemHeight = getItemHeight();
		float offset = mScrollingOffset;
		if (offset == 0) {
			mJustifying = false;
			return;
		}
		int target = 0;
		// Rounds to the nearest row: past half a row it goes on to the next row, which doScroll
		// then selects; otherwise it goes back to 0.
		if (Math.abs(offset) > itemHeight / 2f) {
			target = offset > 0 ? itemHeight : -itemHeight;
		}
		// The cast truncates; gaps under MIN_DELTA_FOR_SCROLLING px are snapped directly.
		int distance = (int) (target - offset);
		if (Math.abs(distance) < MIN_DELTA_FOR_SCROLLING) {
			mScrollingOffset = 0;
			invalidate();
			return;
		}
		mLastScrollY = 0;
		mFlinging = false;
		mJustifying = true;
		mScroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int currY = mScroller.getCurrY();
			// Scroller positions count from 0, so only the difference since the last frame is
			// applied.
			int delta = currY - mLastScrollY;
			mLastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			if (mScroller.isFinished()) {
				finishScrolling();
			} else {
				postInvalidateOnAnimation();
			}
		} else if (mFlinging || mJustifying) {
			finishScrolling();
		}
	}

	private void finishScrolling() {
		if (mFlinging) {
			mFlinging = false;
			justify();
		} else if (mJustifying) {
			mJustifying = false;
			// A settle can leave a rounding remainder or be cut off at an edge; a remainder of a
			// pixel or more is settled again.
			if (Math.abs(mScrollingOffset) < 1f) {
				mScrollingOffset = 0;
				invalidate();
			} else {
				justify();
			}
		}
	}
}
