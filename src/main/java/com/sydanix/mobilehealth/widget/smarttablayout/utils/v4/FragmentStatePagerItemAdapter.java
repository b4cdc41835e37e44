package com.sydanix.mobilehealth.widget.smarttablayout.utils.v4;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * FragmentStatePagerAdapter over a {@link FragmentPagerItems} list: pages away from the current
 * one are destroyed and only their state is kept.
 */
public class FragmentStatePagerItemAdapter extends FragmentStatePagerAdapter {

	private final FragmentPagerItems mPages;

	public FragmentStatePagerItemAdapter(FragmentManager fm, FragmentPagerItems pages) {
		super(fm);
		mPages = pages;
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentStatePagerAdapter calls this whenever a page must be built again after it was
		// destroyed, so it must return a new fragment on every call.
		return mPages.get(position).instantiate(mPages.getContext());
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mPages.get(position).getTitle();
	}
}
