package com.sydanix.mobilehealth.widget.smarttablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;

/**
 * Horizontal strip of tabs bound to a ViewPager with {@link #setViewPager(ViewPager)}.
 * <p>
 * One tab is built per page, either by the {@link TabProvider} given to
 * {@link #setCustomTabView(TabProvider)} or as a plain TextView with the page title. Clicking a
 * tab shows its page; the tab of the current page is marked selected (View.setSelected), and an
 * indicator line under it follows the pager while it scrolls.
 * <p>
 * Attributes (attrs_widget.xml, declare-styleable SmartTabLayout): stl_indicatorColor,
 * stl_indicatorThickness, stl_underlineColor, stl_underlineThickness, stl_dividerColor,
 * stl_dividerThickness, stl_distributeEvenly, stl_defaultTabTextColor, stl_defaultTabTextSize,
 * stl_defaultTabTextHorizontalPadding.
 */
public class SmartTabLayout extends HorizontalScrollView {

	/**
	 * Builds the view of one tab.
	 */
	public interface TabProvider {
		/**
		 * @param container
		 *            the strip the view is added to (use it for layout params only)
		 * @param position
		 *            page position
		 * @param adapter
		 *            the pager's adapter
		 * @return the tab view, never null
		 */
		View createTabView(ViewGroup container, int position, PagerAdapter adapter);
	}

	private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
	private static final int DEFAULT_INDICATOR_THICKNESS_DIPS = 3;
	private static final int DEFAULT_UNDERLINE_COLOR = 0x26000000;
	private static final int DEFAULT_UNDERLINE_THICKNESS_DIPS = 1;
	private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;
	private static final int DEFAULT_TAB_TEXT_SIZE_SP = 14;
	private static final int DEFAULT_TAB_TEXT_HORIZONTAL_PADDING_DIPS = 16;
	private static final int DEFAULT_TAB_TEXT_COLOR = 0xFF333333;

	private final TabStrip mTabStrip;
	private final boolean mDistributeEvenly;
	private final ColorStateList mTabTextColors;
	private final float mTabTextSize;
	private final int mTabTextHorizontalPadding;
	private final int mTitleOffset;

	private ViewPager mViewPager;
	private TabProvider mTabProvider;
	private final InternalViewPagerListener mPageListener = new InternalViewPagerListener();

	public SmartTabLayout(Context context) {
		this(context, null);
	}

	public SmartTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SmartTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Disable the Scroll Bar
		setHorizontalScrollBarEnabled(false);
		// Make sure that the Tab Strips fills this View
		setFillViewport(true);

		final float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SmartTabLayout, defStyle, 0);
		int indicatorColor = a.getColor(R.styleable.SmartTabLayout_stl_indicatorColor, DEFAULT_INDICATOR_COLOR);
		int indicatorThickness = a.getDimensionPixelSize(R.styleable.SmartTabLayout_stl_indicatorThickness,
				(int) (DEFAULT_INDICATOR_THICKNESS_DIPS * density));
		int underlineColor = a.getColor(R.styleable.SmartTabLayout_stl_underlineColor, DEFAULT_UNDERLINE_COLOR);
		int underlineThickness = a.getDimensionPixelSize(R.styleable.SmartTabLayout_stl_underlineThickness,
				(int) (DEFAULT_UNDERLINE_THICKNESS_DIPS * density));
		int dividerColor = a.getColor(R.styleable.SmartTabLayout_stl_dividerColor, DEFAULT_DIVIDER_COLOR);
		int dividerThickness = a.getDimensionPixelSize(R.styleable.SmartTabLayout_stl_dividerThickness, 0);
		mDistributeEvenly = a.getBoolean(R.styleable.SmartTabLayout_stl_distributeEvenly, false);
		ColorStateList textColors = a.getColorStateList(R.styleable.SmartTabLayout_stl_defaultTabTextColor);
		// With this fallback, every state gets the same color. A selected tab only looks different
		// when stl_defaultTabTextColor is a selector.
		mTabTextColors = textColors != null ? textColors : ColorStateList.valueOf(DEFAULT_TAB_TEXT_COLOR);
		// Kept in pixels, and set with COMPLEX_UNIT_PX in createDefaultTabView, so the sp scaling
		// is applied only once.
		mTabTextSize = a.getDimension(R.styleable.SmartTabLayout_stl_defaultTabTextSize,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TAB_TEXT_SIZE_SP,
						getResources().getDisplayMetrics()));
		mTabTextHorizontalPadding = a.getDimensionPixelSize(
				R.styleable.SmartTabLayout_stl_defaultTabTextHorizontalPadding,
				(int) (DEFAULT_TAB_TEXT_HORIZONTAL_PADDING_DIPS * density));
		a.recycle();

		// Space kept to the left of the current tab when scrolling to it: 48 px at density 2.
		mTitleOffset = (int) (24 * density);
		mTabStrip = new TabStrip(context, indicatorColor, indicatorThickness, underlineColor, underlineThickness,
				dividerColor, dividerThickness);
		// Filling the viewport lets weighted tabs (stl_distributeEvenly) share the whole width.
		addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Sets the provider of the tab views. Call it before {@link #setViewPager(ViewPager)}, which
	 * builds the tabs.
	 */
	public void setCustomTabView(TabProvider provider) {
		mTabProvider = provider;
	}

	/**
	 * Binds the strip to the pager and (re)builds one tab per page of its current adapter. Calling
	 * it again, for example after the adapter was replaced, rebuilds the tabs.
	 */
	public void setViewPager(ViewPager viewPager) {
		// Detach from the previous pager so its page changes no longer move this strip.
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(mPageListener);
		}
		// The strip is always cleared. A null pager, or one without an adapter yet, leaves no tabs
		// until this is called again.
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		if (viewPager != null && viewPager.getAdapter() != null) {
			viewPager.addOnPageChangeListener(mPageListener);
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = mViewPager.getAdapter();
		final int current = mViewPager.getCurrentItem();
		for (int i = 0; i < adapter.getCount(); i++) {
			final View tabView = (mTabProvider == null) ? createDefaultTabView(adapter.getPageTitle(i))
					: mTabProvider.createTabView(mTabStrip, i, adapter);
			if (tabView == null) {
				throw new IllegalStateException("tabView is null.");
			}
			if (mDistributeEvenly) {
				// Width 0 with weight 1 gives every tab the same width. This replaces any layout
				// params the TabProvider set.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
				tabView.setLayoutParams(lp);
			}
			// This replaces any click listener the tab view already had.
			tabView.setOnClickListener(mTabClickListener);
			mTabStrip.addView(tabView);
			tabView.setSelected(i == current);
		}
		// Places the indicator under the current page before any page scroll is reported.
		mTabStrip.onViewPagerPageChanged(current, 0f);
	}

	private TextView createDefaultTabView(CharSequence title) {
		TextView textView = new TextView(getContext());
		textView.setGravity(Gravity.CENTER);
		textView.setText(title);
		textView.setTextColor(mTabTextColors);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTabTextSize);
		textView.setPadding(mTabTextHorizontalPadding, 0, mTabTextHorizontalPadding, 0);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		return textView;
	}

	private final OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tab is found by identity; its index is the page to show.
			for (int i = 0; i < mTabStrip.getChildCount(); i++) {
				if (v == mTabStrip.getChildAt(i)) {
					mViewPager.setCurrentItem(i);
					return;
				}
			}
		}
	};

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Only after a layout change, when tab positions are known. Before layout, getLeft() is 0
		// for every tab.
		if (changed && mViewPager != null) {
			scrollToTab(mViewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Scrolls the strip so that the tab at tabIndex (moved on by positionOffset of the next tab)
	 * stays in view.
	 */
	private void scrollToTab(int tabIndex, float positionOffset) {
		final int tabStripChildCount = mTabStrip.getChildCount();
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}
		View selectedChild = mTabStrip.getChildAt(tabIndex);
		// Part of the way toward the next tab: a 200 px wide tab at offset 0.25 adds 50 px.
		int extraOffset = (int) (positionOffset * selectedChild.getWidth());
		int targetScrollX = selectedChild.getLeft() + extraOffset;
		// The first tab at rest stays flush with the left edge. Any other position keeps
		// mTitleOffset of space before the tab.
		if (tabIndex > 0 || positionOffset > 0) {
			// If we're not at the first child and are mid-scroll, make sure we obey the offset
			targetScrollX -= mTitleOffset;
		}
		scrollTo(targetScrollX, 0);
	}

	private void updateSelectedTab(int position) {
		for (int i = 0, size = mTabStrip.getChildCount(); i < size; i++) {
			mTabStrip.getChildAt(i).setSelected(position == i);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = mTabStrip.getChildCount();
			// Positions outside the current tabs are ignored, e.g. while the strip is empty or
			// fewer tabs than pages were built.
			if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
				return;
			}
			mTabStrip.onViewPagerPageChanged(position, positionOffset);
			scrollToTab(position, positionOffset);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;
		}

		@Override
		public void onPageSelected(int position) {
			// During a drag or settle, onPageScrolled already moves the indicator. A page change
			// with no scroll in progress has to place it here.
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				mTabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
			updateSelectedTab(position);
		}
	}

	/**
	 * The row of tab views; draws the underline, the dividers and the selection indicator.
	 */
	private static class TabStrip extends LinearLayout {
		private final Paint mIndicatorPaint = new Paint();
		private final Paint mUnderlinePaint = new Paint();
		private final Paint mDividerPaint = new Paint();
		private final int mIndicatorThickness;
		private final int mUnderlineThickness;
		private final int mDividerThickness;

		private int mSelectedPosition;
		private float mSelectionOffset;

		TabStrip(Context context, int indicatorColor, int indicatorThickness, int underlineColor,
				int underlineThickness, int dividerColor, int dividerThickness) {
			super(context);
			// Without this, LinearLayout skips onDraw when it has no background, and nothing below
			// would be drawn.
			setWillNotDraw(false);
			mIndicatorPaint.setColor(indicatorColor);
			mIndicatorThickness = indicatorThickness;
			mUnderlinePaint.setColor(underlineColor);
			mUnderlineThickness = underlineThickness;
			mDividerPaint.setColor(dividerColor);
			mDividerPaint.setStrokeWidth(Math.max(dividerThickness, 0));
			mDividerThickness = dividerThickness;
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			mSelectedPosition = position;
			mSelectionOffset = positionOffset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			final int height = getHeight();
			final int childCount = getChildCount();

			// Thin underline along the entire bottom edge
			if (mUnderlineThickness > 0) {
				canvas.drawRect(0, height - mUnderlineThickness, getWidth(), height, mUnderlinePaint);
			}

			// Thick colored underline below the current selection
			if (childCount > 0 && mSelectedPosition < childCount) {
				View selectedTitle = getChildAt(mSelectedPosition);
				float left = selectedTitle.getLeft();
				float right = selectedTitle.getRight();
				if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
					// Draw the selection partway between the tabs
					View nextTitle = getChildAt(mSelectedPosition + 1);
					// Linear blend between the two tabs: at offset 0.25, with lefts of 0 and 200,
					// left is 50.
					left = mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left;
					right = mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right;
				}
				canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
			}

			// Vertical separators between the titles
			if (mDividerThickness > 0 && mDividerPaint.getColor() != Color.TRANSPARENT) {
				// Dividers span the middle half of the height: from 12 to 36 when the height is
				// 48.
				int separatorTop = height / 4;
				// No divider after the last tab.
				for (int i = 0; i < childCount - 1; i++) {
					View child = getChildAt(i);
					canvas.drawLine(child.getRight(), separatorTop, child.getRight(), height - separatorTop,
							mDividerPaint);
				}
			}
		}
	}
}
