package com.sydanix.mobilehealth.widget.parallax;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * ScrollView with a header image (set by {@link #setImageViewToParallax(ImageView)}): while the
 * content scrolls the image moves at half speed, and pulling down at the top stretches the image
 * taller (up to twice its height); on release it shrinks back.
 */
public class ParallaxScrollView extends ScrollView {

	private static final float ZOOM_RATIO = 2f;
	private static final int RESET_DURATION = 300;

	private ImageView mImageView;
	/** The image's height at rest, read from its first layout. */
	private int mImageViewHeight = -1;

	public ParallaxScrollView(Context context) {
		super(context);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The header image to move and stretch. It should sit in its own container at the top of the
	 * content, so the container clips it.
	 */
	public void setImageViewToParallax(ImageView imageView) {
		mImageView = imageView;
		// A height of 0 means no layout has happened yet. The rest height is then read later by
		// getRestHeight.
		mImageViewHeight = imageView.getHeight() > 0 ? imageView.getHeight() : -1;
	}

	private int getRestHeight() {
		// This reads the height lazily. Until the image has been laid out, the rest height stays
		// at 0 or below, and stretching and reset are skipped.
		if (mImageViewHeight <= 0 && mImageView != null) {
			mImageViewHeight = mImageView.getHeight();
		}
		return mImageViewHeight;
	}

	private void setImageHeight(int height) {
		ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
		lp.height = height;
		// Changing the layout params triggers a new layout, which the container clips.
		mImageView.setLayoutParams(lp);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		int restHeight = getRestHeight();
		if (mImageView != null && restHeight > 0 && isTouchEvent) {
			int current = mImageView.getHeight();
			// deltaY is negative when pulling down, so the image grows by half the pull. For
			// example, with a rest height of 400, a pull of -60 gives 430. The height is capped at
			// 800 (ZOOM_RATIO × rest).
			if (deltaY < 0 && scrollY <= 0) {
				// Pulling down at the top: stretch the image by half the pull.
				int newHeight = Math.min((int) (restHeight * ZOOM_RATIO), current - deltaY / 2);
				if (newHeight != current) {
					setImageHeight(newHeight);
				}
				// super is not called here, so the ScrollView does not move for this delta while
				// the image absorbs it.
				return true;
			} else if (deltaY > 0 && current > restHeight) {
				// Pushing back up while stretched: shrink first, scroll after.
				setImageHeight(Math.max(restHeight, current - deltaY));
				return true;
			}
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
				maxOverScrollY, isTouchEvent);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mImageView != null) {
			// The image lags behind the content by half the scroll distance.
			mImageView.setTranslationY(Math.max(0, t) / 2f);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// The reset starts on both up and cancel, so an interrupted drag also returns the image to
		// its rest height.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mImageView != null) {
			int restHeight = getRestHeight();
			if (restHeight > 0 && mImageView.getHeight() > restHeight) {
				ResetAnimation animation = new ResetAnimation(mImageView.getHeight(), restHeight);
				animation.setDuration(RESET_DURATION);
				animation.setInterpolator(new DecelerateInterpolator());
				mImageView.startAnimation(animation);
			}
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Shrinks the image from its stretched height back to its rest height.
	 */
	private class ResetAnimation extends Animation {
		private final int mFromHeight;
		private final int mToHeight;

		ResetAnimation(int fromHeight, int toHeight) {
			mFromHeight = fromHeight;
			mToHeight = toHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear from mFromHeight to mToHeight. The DecelerateInterpolator set by the caller
			// shapes the timing.
			setImageHeight((int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime));
		}
	}
}
