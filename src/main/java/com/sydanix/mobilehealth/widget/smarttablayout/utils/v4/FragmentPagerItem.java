package com.sydanix.mobilehealth.widget.smarttablayout.utils.v4;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * One page of a {@link FragmentPagerItems} list: its title and the fragment class (with
 * arguments) to create for it.
 */
public class FragmentPagerItem {

	private final CharSequence mTitle;
	/**
	 * Only the class name is kept. Fragment.instantiate creates the fragment from it, so the class
	 * needs a public no-argument constructor.
	 */
	private final String mClassName;
	private final Bundle mArgs;

	protected FragmentPagerItem(CharSequence title, String className, Bundle args) {
		mTitle = title;
		mClassName = className;
		mArgs = args;
	}

	public static FragmentPagerItem of(CharSequence title, Class<? extends Fragment> clazz) {
		// Every page made here gets an argument Bundle, even an empty one. The three-argument form
		// with null args leaves the arguments null.
		return of(title, clazz, new Bundle());
	}

	public static FragmentPagerItem of(CharSequence title, Class<? extends Fragment> clazz, Bundle args) {
		return new FragmentPagerItem(title, clazz.getName(), args);
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	/**
	 * Creates the page's fragment. Each fragment gets its own copy of the arguments, so pages
	 * built from one shared Bundle do not see each other's changes.
	 */
	public Fragment instantiate(Context context) {
		Bundle args = mArgs == null ? null : new Bundle(mArgs);
		return Fragment.instantiate(context, mClassName, args);
	}
}
