/*
 * Maps the pager's virtual positions onto the real page list: getCount, toRealPosition and
 * middlePosition all derive from the list size, and addSlider notifies the pager of each change.
 */
package com.sydanix.mobilehealth.widget.imageslider;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.sydanix.mobilehealth.widget.imageslider.SliderTypes.BaseSliderView;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播的适配器。两页及以上时，页数是实际页数的 LOOPS 倍，位置 i 显示第 i % 实际页数 页，
 * 这样向后翻页时总能接着翻下去；只有一页时不循环。
 */
public class SliderAdapter extends PagerAdapter {

	/** 循环时页数是实际页数的倍数 */
	static final int LOOPS = 10000;

	private final List<BaseSliderView> mSliders = new ArrayList<BaseSliderView>();

	public void addSlider(BaseSliderView slider) {
		mSliders.add(slider);
		notifyDataSetChanged();
	}

	/** 实际的页数 */
	public int getRealCount() {
		return mSliders.size();
	}

	/** 位置对应的实际页下标；没有页时为 -1 */
	public int toRealPosition(int position) {
		int real = getRealCount();
		// With 3 real pages, position 15001 maps to page 1.
		return real == 0 ? -1 : position % real;
	}

	/** 循环区间正中、显示第 realPosition 页的位置 */
	public int middlePosition(int realPosition) {
		int real = getRealCount();
		if (real <= 1) {
			return 0;
		}
		// For 3 pages, page 1 sits at 3 * 5000 + 1 = 15001, leaving about 15000 positions to turn
		// through in either direction.
		return real * (LOOPS / 2) + realPosition % real;
	}

	@Override
	public int getCount() {
		int real = getRealCount();
		// Zero or one page gives a count of 0 or 1, so a single page cannot be swiped; 3 pages
		// give 30000.
		return real <= 1 ? real : real * LOOPS;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// 每个位置新建自己的 View：实际页少时，同一页可能同时在两侧出现
		View v = mSliders.get(toRealPosition(position)).getView();
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// 页数变化后位置与页的对应关系改变，所有页面都重新生成
		return POSITION_NONE;
	}
}
