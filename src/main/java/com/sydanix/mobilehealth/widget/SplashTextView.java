/*
 * Fades the text from fully opaque to invisible, optionally repeating, and hides the view when a
 * single fade ends. splash cancels any running fade, makes the view visible and starts a new
 * Animator stored in mAnimator. Each Animator checks that it is still the one stored there, so one
 * that has been replaced stops changing the view and ends.
 */
package com.sydanix.mobilehealth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;
import android.widget.TextView;

/**
 * 闪烁的文字
 * 
 */
public class SplashTextView extends TextView {
	/**
	 * The fade currently in charge; an Animator that no longer matches this field does nothing.
	 */
	private Animator mAnimator;

	public SplashTextView(Context context) {
		super(context);
	}

	public SplashTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SplashTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void splash(int duration, int count) {
		if (null != mAnimator) {
			mAnimator.cancel();
			mAnimator = null;
		}
		setVisibility(VISIBLE);
		mAnimator = new Animator();
		// A duration of zero or less falls back to 1000 ms.
		if (duration > 0) {
			mAnimator.setDuration(duration);
		} else {
			mAnimator.setDuration(1000);
		}
		// count becomes the repeat count, so splash(d, 3) plays the fade 4 times; a count of 0 or
		// 1 plays it once.
		if (count > 1) {
			mAnimator.setRepeatCount(count);
		}
		startAnimation(mAnimator);
	}

	public void splash() {
		splash(-1, 1);
	}

	class Animator extends AlphaAnimation {
		public Animator() {
			// Alpha runs from 1 to 0, with an accelerating interpolator so the fade speeds up
			// toward the end.
			super(1, 0);
			setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (mAnimator == this) {
				if (interpolatedTime >= 1) {
					// splash sets a repeat count of either 0 or at least 2, so only a single fade
					// hides the view when it ends.
					if (getRepeatCount() < 2) {
						setVisibility(View.GONE);
					}
				} else {
					// The view is shown again during a pass if something hid it.
					if (getVisibility() != View.VISIBLE) {
						setVisibility(View.VISIBLE);
					}
				}
				super.applyTransformation(interpolatedTime, t);
			}
		}

		@Override
		public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
			// Returning false tells the framework this replaced animation has ended, so it stops
			// running.
			if (mAnimator != this) {
				return false;
			}
			return super.getTransformation(currentTime, outTransformation, scale);
		}
	}
}
