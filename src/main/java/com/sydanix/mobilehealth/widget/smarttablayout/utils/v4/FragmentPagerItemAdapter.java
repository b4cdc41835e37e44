package com.sydanix.mobilehealth.widget.smarttablayout.utils.v4;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * FragmentPagerAdapter over a {@link FragmentPagerItems} list: one page per item, titled by the
 * item. Pages once created are kept by the fragment manager.
 */
public class FragmentPagerItemAdapter extends FragmentPagerAdapter {

	private final FragmentPagerItems mPages;

	public FragmentPagerItemAdapter(FragmentManager fm, FragmentPagerItems pages) {
		super(fm);
		mPages = pages;
	}

	@Override
	public int getCount() {
		// Reads the live list. After the list changes, the pager has to be told with
		// notifyDataSetChanged.
		return mPages.size();
	}

	@Override
	public Fragment getItem(int position) {
		// Called only when the fragment manager has no fragment for this position yet. Editing an
		// item later does not replace a page that was already created.
		return mPages.get(position).instantiate(mPages.getContext());
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mPages.get(position).getTitle();
	}
}
