package com.sydanix.mobilehealth.widget.pullscrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * ScrollView that stretches: pulled down at its top (or up at its bottom) the content follows the
 * finger at half speed and springs back when released. Releasing after pulling down at least
 * {@link #PULL_DOWN_TRIGGER_DIPS} dp calls {@link ScrollDownListener#scrollDown()}, which callers
 * use as pull-to-refresh.
 */
public class StretchScrollView extends ScrollView {

	/** Pull-down distance, dp, that triggers ScrollDownListener on release. */
	public static final int PULL_DOWN_TRIGGER_DIPS = 60;

	/**
	 * The content moves half as far as the finger: a 120 px drag stretches it by 60 px.
	 */
	private static final float OFFSET_RATIO = 0.5f;
	private static final int SPRING_BACK_DURATION = 300;

	/**
	 * Told when the view was pulled down far enough and released.
	 */
	public interface ScrollDownListener {
		void scrollDown();
	}

	private ScrollDownListener mScrollDownListener;
	private float mLastY;
	private float mDownY;
	private final int mTouchSlop;
	/** Current stretch in pixels: positive pulled down, negative pulled up. */
	private float mStretch;
	private final int mTriggerDistance;

	public StretchScrollView(Context context) {
		this(context, null);
	}

	public StretchScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converted to pixels once. At density 2 this is 120 px of stretch, which takes a 240 px
		// drag at OFFSET_RATIO 0.5.
		mTriggerDistance = (int) (PULL_DOWN_TRIGGER_DIPS * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The stretch takes the place of the platform's edge glow, so the glow is turned off.
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public void setOnScrollDownListener(ScrollDownListener listener) {
		mScrollDownListener = listener;
	}

	private View getInner() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mLastY = mDownY;
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull down at the top is taken from the children even when the content is too
			// short to scroll, so the view can stretch.
			if (getInner() != null && getScrollY() <= 0 && ev.getY() - mDownY > mTouchSlop) {
				mLastY = ev.getY();
				// Continue from the content's current offset, so a pull that starts while the
				// content is still springing back does not jump.
				mStretch = getInner().getTranslationY();
				return true;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View inner = getInner();
		if (inner == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			// Stop any spring-back still running, so the new touch continues from where the
			// content is now.
			inner.animate().cancel();
			mStretch = inner.getTranslationY();
			break;
		case MotionEvent.ACTION_MOVE: {
			float y = ev.getY();
			float dy = y - mLastY;
			mLastY = y;
			// How far the content can scroll, e.g. 1000 px of content in a 600 px view with no
			// padding gives 400. When the content fits, this is 0, and atTop and atBottom are then
			// both true.
			int maxScroll = Math.max(0, inner.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
			boolean atTop = getScrollY() <= 0;
			boolean atBottom = getScrollY() >= maxScroll;
			// Stretch only at an edge, and only when pulling outward or already stretched. Moving
			// back therefore undoes the stretch before normal scrolling resumes.
			if ((atTop && (dy > 0 || mStretch > 0)) || (atBottom && (dy < 0 || mStretch < 0))) {
				float next = mStretch + dy * OFFSET_RATIO;
				// Moving back past the rest position ends the stretch instead of reversing it.
				if ((mStretch > 0 && next < 0) || (mStretch < 0 && next > 0)) {
					next = 0;
				}
				mStretch = next;
				inner.setTranslationY(mStretch);
				// Consuming the move keeps the ScrollView from also scrolling by it.
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mStretch != 0) {
				// Only an UP after pulling down far enough triggers the listener. A CANCEL or a
				// pull up never does.
				boolean trigger = ev.getActionMasked() == MotionEvent.ACTION_UP && mStretch >= mTriggerDistance;
				mStretch = 0;
				inner.animate().translationY(0).setDuration(SPRING_BACK_DURATION).start();
				if (trigger && mScrollDownListener != null) {
					mScrollDownListener.scrollDown();
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
}
