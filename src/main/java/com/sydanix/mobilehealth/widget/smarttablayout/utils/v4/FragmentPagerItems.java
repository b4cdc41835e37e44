package com.sydanix.mobilehealth.widget.smarttablayout.utils.v4;

import android.content.Context;

import java.util.ArrayList;

/**
 * Ordered list of the pages of a pager, with the context their fragments are created in.
 */
public class FragmentPagerItems extends ArrayList<FragmentPagerItem> {

	private static final long serialVersionUID = 1L;

	private final Context mContext;

	public FragmentPagerItems(Context context) {
		// The context every fragment of this list is created in, for as long as the list is used.
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
}
