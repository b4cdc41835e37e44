package com.sydanix.mobilehealth.widget.stikkyheader.animator;

import android.view.View;

/**
 * Moves a sticky header up with the scrolled content until only its minimum height shows.
 * Subclasses may override {@link #onScroll(int)} (calling super) to animate other views from
 * {@link #getBoundedTranslatedRatio()}.
 */
public class HeaderStikkyAnimator {

	private View mHeader;
	/** Most negative translation of the header: minimum height minus full height. */
	private int mMaxTransaction;
	private float mBoundedTranslatedRatio;

	/**
	 * Called by the builder once the header's height is known.
	 */
	public void setupAnimator(View header, int minHeightHeader, int heightHeader) {
		mHeader = header;
		// Kept at 0 or below, so a minimum taller than the header never moves it down. For
		// example, min 50 and height 200 give -150.
		mMaxTransaction = Math.min(0, minHeightHeader - heightHeader);
	}

	/**
	 * @param scrolledY
	 *            how far, in pixels, the content has scrolled past the top
	 */
	public void onScroll(int scrolledY) {
		if (mHeader == null) {
			return;
		}
		// The header follows the scroll up to mMaxTransaction. A negative scrolledY would give a
		// positive value, which is cut to 0 below.
		float translation = Math.max(-scrolledY, mMaxTransaction);
		if (translation > 0) {
			translation = 0;
		}
		mHeader.setTranslationY(translation);
		// A header that cannot collapse has a ratio of 1 on any scroll; this branch also avoids
		// dividing by zero.
		if (mMaxTransaction == 0) {
			mBoundedTranslatedRatio = scrolledY > 0 ? 1f : 0f;
		} else {
			mBoundedTranslatedRatio = Math.max(0f, Math.min(1f, translation / mMaxTransaction));
		}
	}

	/**
	 * @return how far the header has collapsed: 0 at rest, 1 when only its minimum height shows
	 */
	public float getBoundedTranslatedRatio() {
		return mBoundedTranslatedRatio;
	}
}
