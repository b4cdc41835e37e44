package com.sydanix.mobilehealth.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * ImageView with two faces: the image it is given and a flipped drawable. A click turns it over
 * around its vertical axis, showing the other face from the half-way point on; a second click
 * turns it back.
 */
public class FlipImageView extends ImageView implements View.OnClickListener {

	private static final int DEFAULT_DURATION = 500;

	private Drawable mFrontDrawable;
	private Drawable mFlippedDrawable;
	private boolean mIsFlipped;
	private boolean mIsFlipping;
	private int mDuration = DEFAULT_DURATION;

	public FlipImageView(Context context) {
		super(context);
		init();
	}

	public FlipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlipImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnClickListener(this);
	}

	/**
	 * Duration of a whole flip, ms.
	 */
	public void setDuration(int duration) {
		mDuration = duration;
	}

	/**
	 * The drawable shown on the back face.
	 */
	public void setFlippedDrawable(Drawable flippedDrawable) {
		mFlippedDrawable = flippedDrawable;
		if (mIsFlipped) {
			// While the back face is up, a new back drawable shows at once.
			super.setImageDrawable(flippedDrawable);
		}
	}

	@Override
	public void onClick(View v) {
		toggleFlip();
	}

	/**
	 * Turns the view over to its other face, animated. Ignored while a flip is running or when no
	 * flipped drawable was set.
	 */
	private void toggleFlip() {
		// Clicks during an animation are dropped, so the two halves never overlap.
		if (mIsFlipping || mFlippedDrawable == null) {
			return;
		}
		// The front is captured only on the front side. When flipped, getDrawable() returns the
		// back face.
		if (!mIsFlipped) {
			// The front face is whatever image the view shows now.
			mFrontDrawable = getDrawable();
		}
		mIsFlipping = true;
		// Each half takes half the duration, at least 1 ms: 500 gives 250 + 250.
		final int half = Math.max(1, mDuration / 2);
		FlipAnimation firstHalf = new FlipAnimation(0, 90);
		firstHalf.setDuration(half);
		firstHalf.setInterpolator(new AccelerateInterpolator());
		firstHalf.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The face is swapped at 90°, when the view is edge-on and the change cannot be
				// seen.
				mIsFlipped = !mIsFlipped;
				FlipImageView.super.setImageDrawable(mIsFlipped ? mFlippedDrawable : mFrontDrawable);
				// Starting at -90 continues the turn in the same direction, and the new face ends
				// unmirrored at 0.
				FlipAnimation secondHalf = new FlipAnimation(-90, 0);
				secondHalf.setDuration(half);
				secondHalf.setInterpolator(new DecelerateInterpolator());
				secondHalf.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Only here is the next click accepted.
						mIsFlipping = false;
					}
				});
				startAnimation(secondHalf);
			}
		});
		startAnimation(firstHalf);
	}

	/**
	 * Rotation around the view's vertical centre line, seen in perspective.
	 */
	private static class FlipAnimation extends Animation {
		private final float mFromDegrees;
		private final float mToDegrees;
		private final Camera mCamera = new Camera();
		private float mCenterX;
		private float mCenterY;

		FlipAnimation(float fromDegrees, float toDegrees) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
			// The transform is dropped after each half; the swapped drawable alone holds the
			// flipped state.
			setFillAfter(false);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			mCenterX = width / 2f;
			mCenterY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// For example, at interpolatedTime 0.5 the first half is at 45°.
			float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			mCamera.save();
			mCamera.rotateY(degrees);
			mCamera.getMatrix(matrix);
			mCamera.restore();
			// Moving the centre to the origin and back rotates around the middle, not the left
			// edge.
			matrix.preTranslate(-mCenterX, -mCenterY);
			matrix.postTranslate(mCenterX, mCenterY);
		}
	}
}
