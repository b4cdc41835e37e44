/*
 * Stand-in for daimajia's AndroidSwipeLayout SwipeLayout (not served by a registry), written
 * from its callers: a list row whose first child is the bottom view (for example a delete
 * button) and whose last child is the surface. Dragging the surface to the left, or open(),
 * slides it aside to reveal the bottom view, which sits at the right edge; close() slides it
 * back. A drag that is let go settles open or closed by speed and by how far it went. A tap on
 * the closed surface is passed to the enclosing AdapterView as an item click, a tap on the open
 * surface closes it. SwipeListeners hear every step.
 */
package com.daimajia.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one bottom view at the right edge, uncovered by translating the surface; the library also
 * offers other drag edges and show modes.
 */
public class SwipeLayout extends FrameLayout {

	public interface SwipeListener {
		void onStartOpen(SwipeLayout layout);

		void onOpen(SwipeLayout layout);

		void onStartClose(SwipeLayout layout);

		void onClose(SwipeLayout layout);

		void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

		void onHandRelease(SwipeLayout layout, float xvel, float yvel);
	}

	private static final int CLOSE = 0;
	private static final int MIDDLE = 1;
	private static final int OPEN = 2;
	private static final long SETTLE_MS = 200;

	private final List<SwipeListener> mListeners = new ArrayList<SwipeListener>();
	private final int mTouchSlop;
	private final int mMinFlingVelocity;

	/** Where the surface is: 0 closed, -dragDistance open. */
	private int mOffset = 0;
	/** The state the row is heading for or rests in. */
	private boolean mOpen = false;
	/** The last state the listeners were told about. */
	private int mReported = CLOSE;

	private ValueAnimator mAnimator;
	private VelocityTracker mVelocityTracker;
	private float mDownX, mDownY;
	private int mDragStartOffset;
	private boolean mDragging = false;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
	}

	public void addSwipeListener(SwipeListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/** Slides the surface aside to show the bottom view, telling the listeners. */
	public void open() {
		open(true, true);
	}

	/** Slides the surface back over the bottom view, telling the listeners. */
	public void close() {
		close(true, true);
	}

	public void open(boolean smooth, boolean notify) {
		moveTo(true, smooth, notify);
	}

	public void close(boolean smooth, boolean notify) {
		moveTo(false, smooth, notify);
	}

	private View getSurfaceView() {
		return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
	}

	private View getBottomView() {
		return getChildCount() < 2 ? null : getChildAt(0);
	}

	private int getDragDistance() {
		View bottom = getBottomView();
		return bottom == null ? 0 : bottom.getMeasuredWidth();
	}

	private void moveTo(boolean open, boolean smooth, boolean notify) {
		mOpen = open;
		cancelAnimation();
		int distance = getDragDistance();
		if (distance == 0) {
			// Not measured yet: onLayout puts the surface in place; listeners hear of it now.
			if (notify) {
				int status = open ? OPEN : CLOSE;
				if (mReported != status) {
					for (SwipeListener l : new ArrayList<SwipeListener>(mListeners)) {
						if (open) {
							l.onStartOpen(this);
							l.onOpen(this);
						} else {
							l.onStartClose(this);
							l.onClose(this);
						}
					}
				}
			}
			mReported = open ? OPEN : CLOSE;
			return;
		}
		int target = open ? -distance : 0;
		if (!smooth || target == mOffset) {
			setOffset(target, notify);
			return;
		}
		final boolean tell = notify;
		mAnimator = ValueAnimator.ofInt(mOffset, target);
		mAnimator.setDuration(SETTLE_MS);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Integer) animation.getAnimatedValue(), tell);
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mAnimator = null;
			}
		});
		mAnimator.start();
	}

	private void cancelAnimation() {
		if (mAnimator != null) {
			ValueAnimator running = mAnimator;
			mAnimator = null;
			running.cancel();
		}
	}

	private int statusOf(int offset) {
		int distance = getDragDistance();
		if (offset == 0) {
			return CLOSE;
		}
		return distance > 0 && offset <= -distance ? OPEN : MIDDLE;
	}

	private void setOffset(int offset, boolean notify) {
		mOffset = offset;
		View surface = getSurfaceView();
		if (surface != null && getBottomView() != null) {
			surface.setTranslationX(offset);
			showBottomView(offset != 0);
		}
		int status = statusOf(offset);
		if (notify) {
			List<SwipeListener> listeners = new ArrayList<SwipeListener>(mListeners);
			if (mReported == CLOSE && status != CLOSE) {
				for (SwipeListener l : listeners) {
					l.onStartOpen(this);
				}
			} else if (mReported == OPEN && status != OPEN) {
				for (SwipeListener l : listeners) {
					l.onStartClose(this);
				}
			}
			int left = surface == null ? 0 : surface.getLeft() + offset;
			int top = surface == null ? 0 : surface.getTop();
			for (SwipeListener l : listeners) {
				l.onUpdate(this, left, top);
			}
			if (status != mReported && status != MIDDLE) {
				for (SwipeListener l : listeners) {
					if (status == OPEN) {
						l.onOpen(this);
					} else {
						l.onClose(this);
					}
				}
			}
		}
		mReported = status;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View bottomView = getBottomView();
		if (bottomView == null) {
			return;
		}
		// The bottom view sits at the right edge, where the surface uncovers it.
		int bw = bottomView.getMeasuredWidth();
		int bTop = getPaddingTop();
		int r = right - left - getPaddingRight();
		bottomView.layout(r - bw, bTop, r, bTop + bottomView.getMeasuredHeight());
		if (!mDragging && mAnimator == null) {
			int target = mOpen ? -bw : 0;
			if (target != mOffset) {
				setOffset(target, false);
			} else {
				View surface = getSurfaceView();
				if (surface != null) {
					surface.setTranslationX(mOffset);
				}
				showBottomView(mOffset != 0);
			}
		}
	}

	/** The covered bottom view is hidden, so taps on the closed row never reach its buttons. */
	private void showBottomView(boolean show) {
		View bottomView = getBottomView();
		int visibility = show ? View.VISIBLE : View.INVISIBLE;
		if (bottomView != null && bottomView.getVisibility() != visibility) {
			bottomView.setVisibility(visibility);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getBottomView() == null || !isEnabled()) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchDown(ev);
				return false;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev);
				return maybeStartDrag(ev);
			default:
				return mDragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getBottomView() == null || !isEnabled()) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchDown(ev);
				return true;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev);
				if (mDragging || maybeStartDrag(ev)) {
					int distance = getDragDistance();
					int offset = mDragStartOffset + Math.round(ev.getX() - mDownX);
					setOffset(Math.max(-distance, Math.min(0, offset)), true);
				}
				return true;
			case MotionEvent.ACTION_UP:
				trackVelocity(ev);
				if (mDragging) {
					release();
				} else if (mOpen) {
					close();
				} else {
					performAdapterViewItemClick();
				}
				recycleVelocity();
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					release();
				}
				recycleVelocity();
				return true;
			default:
				return true;
		}
	}

	private void touchDown(MotionEvent ev) {
		cancelAnimation();
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDragStartOffset = mOffset;
		mDragging = false;
		recycleVelocity();
		trackVelocity(ev);
	}

	private boolean maybeStartDrag(MotionEvent ev) {
		if (mDragging) {
			return true;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			mDragging = true;
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		return mDragging;
	}

	private void release() {
		mDragging = false;
		float xvel = 0, yvel = 0;
		if (mVelocityTracker != null) {
			mVelocityTracker.computeCurrentVelocity(1000);
			xvel = mVelocityTracker.getXVelocity();
			yvel = mVelocityTracker.getYVelocity();
		}
		for (SwipeListener l : new ArrayList<SwipeListener>(mListeners)) {
			l.onHandRelease(this, xvel, yvel);
		}
		boolean open;
		if (xvel <= -mMinFlingVelocity) {
			open = true;
		} else if (xvel >= mMinFlingVelocity) {
			open = false;
		} else {
			open = -mOffset > getDragDistance() / 2;
		}
		moveTo(open, true, true);
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void recycleVelocity() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/** A tap on the closed row is an item click of the list holding it. */
	private void performAdapterViewItemClick() {
		ViewParent parent = getParent();
		if (parent instanceof AdapterView) {
			AdapterView<?> view = (AdapterView<?>) parent;
			int position = view.getPositionForView(this);
			if (position != AdapterView.INVALID_POSITION) {
				view.performItemClick(this, position, view.getItemIdAtPosition(position));
			}
		} else {
			performClick();
		}
	}

	/** Whether the row is open or opening. */
	public boolean isOpen() {
		return mOpen;
	}
}
