package com.sydanix.mobilehealth.widget.stikkyheader;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sydanix.mobilehealth.widget.stikkyheader.animator.HeaderStikkyAnimator;

/**
 * Makes a header view that lies over the top of a list collapse as the list scrolls:
 * <pre>
 * StikkyHeaderBuilder.stickTo(listView).setHeader(headerView).minHeightHeader(px)
 *         .animator(new HeaderStikkyAnimator()).build();
 * </pre>
 * The list gets an empty, non-selectable header row as tall as the header view, so its first real
 * row starts below the header; as the list scrolls the header moves up with it until only
 * minHeightHeader pixels of it remain.
 */
public abstract class StikkyHeaderBuilder {

	protected View mHeader;
	protected int mMinHeight;
	protected HeaderStikkyAnimator mAnimator;

	public static StikkyHeaderBuilder stickTo(ListView listView) {
		return new ListViewBuilder(listView);
	}

	public StikkyHeaderBuilder setHeader(View header) {
		mHeader = header;
		return this;
	}

	/**
	 * @param minHeight
	 *            pixels of the header that stay visible when it has collapsed
	 */
	public StikkyHeaderBuilder minHeightHeader(int minHeight) {
		mMinHeight = minHeight;
		return this;
	}

	public StikkyHeaderBuilder animator(HeaderStikkyAnimator animator) {
		mAnimator = animator;
		return this;
	}

	/**
	 * Installs the sticky behaviour. The header must have been set.
	 */
	public abstract void build();

	private static class ListViewBuilder extends StikkyHeaderBuilder {
		private final ListView mListView;
		private View mSpacer;

		ListViewBuilder(ListView listView) {
			mListView = listView;
		}

		@Override
		public void build() {
			if (mHeader == null) {
				throw new IllegalStateException("You must set a header view");
			}
			if (mAnimator == null) {
				mAnimator = new HeaderStikkyAnimator();
			}
			mSpacer = new View(mListView.getContext());
			// The spacer starts 0 px high until setupHeight knows the header's height. It needs
			// AbsListView params because it is a list row.
			mSpacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
			// The spacer has no data and is not selectable, so it takes no clicks or focus.
			mListView.addHeaderView(mSpacer, null, false);
			// This replaces any scroll listener already set on the list.
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					mAnimator.onScroll(getScrolledY(firstVisibleItem));
				}
			});

			// Before the first layout the header's height is 0. In that case the spacer is sized
			// on the first layout that gives the header a height, and the listener then removes
			// itself.
			if (mHeader.getHeight() > 0) {
				setupHeight(mHeader.getHeight());
			} else {
				mHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (mHeader.getHeight() > 0) {
							mHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							setupHeight(mHeader.getHeight());
						}
					}
				});
			}
		}

		private void setupHeight(int headerHeight) {
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mSpacer.getLayoutParams();
			lp.height = headerHeight;
			mSpacer.setLayoutParams(lp);
			mAnimator.setupAnimator(mHeader, mMinHeight, headerHeight);
			// Applies the current scroll at once, so a list that is already scrolled shows the
			// header in the right place.
			mAnimator.onScroll(getScrolledY(mListView.getFirstVisiblePosition()));
		}

		/**
		 * How far the list has scrolled past its top; once the spacer row is off screen this is at
		 * least its whole height.
		 */
		private int getScrolledY(int firstVisibleItem) {
			// While the spacer is the first child, its top (0 or negative) gives the exact scroll;
			// for example, a top of -40 means 40 px scrolled.
			if (firstVisibleItem == 0 && mListView.getChildCount() > 0 && mListView.getChildAt(0) == mSpacer) {
				return -mSpacer.getTop();
			}
			if (firstVisibleItem == 0) {
				return 0;
			}
			// Once the spacer is off screen, any value of at least its height fully collapses the
			// header.
			return mSpacer.getLayoutParams().height;
		}
	}
}
