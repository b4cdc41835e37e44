/*
 * Keeps one dot per real page in step with a ViewPager: a DataSetObserver on the pager's adapter
 * rebuilds all dots when the data changes, and a page change listener moves the white dot. Looping
 * positions are reduced modulo the real count, which for a SliderAdapter is its real page number
 * rather than the multiplied getCount.
 */
package com.sydanix.mobilehealth.widget.imageslider.Indicators;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydanix.mobilehealth.widget.imageslider.SliderAdapter;

/**
 * 轮播下方的一排圆点：每个实际页一个，当前页的点为白色，其余为半透明深灰。
 */
public class PagerIndicator extends LinearLayout {

	/**
	 * 圆点是否显示
	 */
	public enum IndicatorVisibility {
		Visible, Invisible
	}

	private static final int COLOR_SELECTED = 0xFFFFFFFF;
	private static final int COLOR_UNSELECTED = 0x88333333;
	/** 圆点直径与间距（dp） */
	private static final float DOT_SIZE_DP = 7f;
	private static final float DOT_PADDING_DP = 3f;

	private ViewPager mPager;
	private PagerAdapter mAdapter;
	private IndicatorVisibility mVisibility = IndicatorVisibility.Visible;
	/**
	 * Index of the white dot, or -1 when none is selected.
	 */
	private int mSelected = -1;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			redraw();
		}

		@Override
		public void onInvalidated() {
			redraw();
		}
	};

	private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			int count = getRealCount();
			if (count > 0) {
				select(position % count);
			}
		}
	};

	public PagerIndicator(Context context) {
		this(context, null);
	}

	public PagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/**
	 * 跟随 pager 的翻页；pager 必须已经设置了适配器。
	 */
	public void setViewPager(ViewPager pager) {
		// Throws IllegalStateException without an adapter. Listeners on any earlier pager and
		// adapter are removed first so only the new pair drives the dots; only the adapter present
		// at this call is observed.
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager has no adapter");
		}
		if (mPager != null) {
			mPager.removeOnPageChangeListener(mPageChangeListener);
		}
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mPager = pager;
		mAdapter = pager.getAdapter();
		mAdapter.registerDataSetObserver(mDataSetObserver);
		mPager.addOnPageChangeListener(mPageChangeListener);
		redraw();
	}

	public void setIndicatorVisibility(IndicatorVisibility visibility) {
		mVisibility = visibility;
		// INVISIBLE keeps the row's space in the layout, unlike GONE.
		setVisibility(visibility == IndicatorVisibility.Visible ? VISIBLE : INVISIBLE);
	}

	public IndicatorVisibility getIndicatorVisibility() {
		return mVisibility;
	}

	private int getRealCount() {
		if (mAdapter == null) {
			return 0;
		}
		if (mAdapter instanceof SliderAdapter) {
			return ((SliderAdapter) mAdapter).getRealCount();
		}
		return mAdapter.getCount();
	}

	/**
	 * 按实际页数重建圆点，并选中当前页。
	 */
	public void redraw() {
		removeAllViews();
		// The old dots are gone, so the selection is reset; otherwise select could skip the
		// current index as already chosen.
		mSelected = -1;
		int count = getRealCount();
		float density = getResources().getDisplayMetrics().density;
		// Rounded to the nearest pixel: at density 2 a dot is 7 * 2 + 0.5 = 14.5, cast to 14 px,
		// and each margin is 6 px.
		int size = (int) (DOT_SIZE_DP * density + 0.5f);
		int padding = (int) (DOT_PADDING_DP * density + 0.5f);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			LayoutParams lp = new LayoutParams(size, size);
			lp.setMargins(padding, padding, padding, padding);
			dot.setLayoutParams(lp);
			dot.setImageDrawable(makeDot(COLOR_UNSELECTED));
			addView(dot);
		}
		if (mPager != null && count > 0) {
			select(mPager.getCurrentItem() % count);
		}
	}

	private GradientDrawable makeDot(int color) {
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(color);
		return dot;
	}

	private void select(int index) {
		// Ignores a repeat of the current dot and any index outside the current dots, such as
		// before redraw has built them.
		if (index == mSelected || index < 0 || index >= getChildCount()) {
			return;
		}
		if (mSelected >= 0 && mSelected < getChildCount()) {
			((ImageView) getChildAt(mSelected)).setImageDrawable(makeDot(COLOR_UNSELECTED));
		}
		((ImageView) getChildAt(index)).setImageDrawable(makeDot(COLOR_SELECTED));
		mSelected = index;
	}

}
