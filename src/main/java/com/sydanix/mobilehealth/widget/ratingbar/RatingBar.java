package com.sydanix.mobilehealth.widget.ratingbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydanix.mobilehealth.R;

/**
 * 星级评分条：一排星星，点击第 n 颗星把评分设为 n 并通知监听器。
 * <p>
 * setStar(float) shows a score rounded to the nearest half star (a half star is the fill image
 * clipped to its left half unless starHalf is given). setmClickable(false) makes it read-only.
 * <p>
 * Attributes (attrs_widget.xml, declare-styleable RatingBar): starCount, starEmpty, starFill,
 * starHalf, starImageSize, starPadding, starClickable.
 */
public class RatingBar extends LinearLayout {

	/**
	 * Called when the user picks a score by clicking a star.
	 */
	public interface OnRatingChangeListener {
		/**
		 * @param ratingCount
		 *            the picked score, 1 to the star count
		 */
		void onRatingChange(int ratingCount);
	}

	private static final int DEFAULT_STAR_COUNT = 5;

	private boolean mClickable;
	private int mStarCount;
	private int mStarImageSize;
	private int mStarPadding;
	private Drawable mStarEmptyDrawable;
	private Drawable mStarFillDrawable;
	private Drawable mStarHalfDrawable;
	private OnRatingChangeListener mOnRatingChangeListener;

	public RatingBar(Context context) {
		this(context, null);
	}

	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatingBar);
		mStarCount = a.getInteger(R.styleable.RatingBar_starCount, DEFAULT_STAR_COUNT);
		mStarImageSize = a.getDimensionPixelSize(R.styleable.RatingBar_starImageSize,
				(int) (20 * getResources().getDisplayMetrics().density));
		mStarPadding = a.getDimensionPixelSize(R.styleable.RatingBar_starPadding,
				(int) (4 * getResources().getDisplayMetrics().density));
		mStarEmptyDrawable = a.getDrawable(R.styleable.RatingBar_starEmpty);
		mStarFillDrawable = a.getDrawable(R.styleable.RatingBar_starFill);
		mStarHalfDrawable = a.getDrawable(R.styleable.RatingBar_starHalf);
		mClickable = a.getBoolean(R.styleable.RatingBar_starClickable, true);
		a.recycle();

		// starHalf may stay null; newHalfDrawable then builds a half star from these two.
		if (mStarEmptyDrawable == null) {
			mStarEmptyDrawable = getResources().getDrawable(R.drawable.rating_star_empty);
		}
		if (mStarFillDrawable == null) {
			mStarFillDrawable = getResources().getDrawable(R.drawable.rating_star_fill);
		}

		// The star count is fixed here. setStar expects exactly mStarCount children, all of them
		// these ImageViews.
		for (int i = 0; i < mStarCount; ++i) {
			ImageView imageView = createStar(i);
			addView(imageView);
		}
	}

	private ImageView createStar(final int index) {
		ImageView imageView = new ImageView(getContext());
		LayoutParams lp = new LayoutParams(mStarImageSize, mStarImageSize);
		// The gap goes after every star but the last.
		lp.rightMargin = index < mStarCount - 1 ? mStarPadding : 0;
		imageView.setLayoutParams(lp);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageDrawable(newEmptyDrawable());
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A read-only bar still receives clicks; they are ignored here.
				if (mClickable) {
					int rating = index + 1;
					// Only a click notifies the listener. Calling setStar from code does not.
					setStar(rating);
					if (mOnRatingChangeListener != null) {
						mOnRatingChangeListener.onRatingChange(rating);
					}
				}
			}
		});
		return imageView;
	}

	/**
	 * Lets the user change the score by clicking (true, the default) or makes the bar read-only.
	 */
	public void setmClickable(boolean clickable) {
		mClickable = clickable;
	}

	public void setOnRatingChangeListener(OnRatingChangeListener onRatingChangeListener) {
		mOnRatingChangeListener = onRatingChangeListener;
	}

	/**
	 * Shows the score: whole stars filled, a remainder of at least half a star (after rounding to
	 * the nearest half) as a half star, the rest empty. Scores are clamped to 0..star count.
	 */
	public void setStar(float starCount) {
		// Rounds to the nearest half star: 3.3 gives round(6.6)=7, so 3.5; 3.2 gives 6, so 3.0. A
		// value exactly halfway, such as 3.25, rounds up to 3.5.
		float rating = Math.round(starCount * 2) / 2f;
		if (rating < 0) {
			rating = 0;
		} else if (rating > mStarCount) {
			rating = mStarCount;
		}
		int full = (int) rating;
		// True only for a .5 remainder, since rating is a whole or half number.
		boolean half = rating - full > 0;
		for (int i = 0; i < mStarCount; ++i) {
			ImageView star = (ImageView) getChildAt(i);
			if (i < full) {
				star.setImageDrawable(newFillDrawable());
			} else if (i == full && half) {
				star.setImageDrawable(newHalfDrawable());
			} else {
				star.setImageDrawable(newEmptyDrawable());
			}
		}
	}

	private Drawable newEmptyDrawable() {
		// Each star gets its own mutated copy, so a change to one star's drawable does not show on
		// the others.
		return mStarEmptyDrawable.getConstantState().newDrawable().mutate();
	}

	private Drawable newFillDrawable() {
		return mStarFillDrawable.getConstantState().newDrawable().mutate();
	}

	private Drawable newHalfDrawable() {
		if (mStarHalfDrawable != null) {
			return mStarHalfDrawable.getConstantState().newDrawable().mutate();
		}
		// The fill image clipped to its left half, over the empty image.
		ClipDrawable clip = new ClipDrawable(newFillDrawable(), Gravity.LEFT, ClipDrawable.HORIZONTAL);
		// The level runs from 0 to 10000, so 5000 shows the left half of the fill image.
		clip.setLevel(5000);
		return new LayerDrawable(new Drawable[] { newEmptyDrawable(), clip });
	}
}
