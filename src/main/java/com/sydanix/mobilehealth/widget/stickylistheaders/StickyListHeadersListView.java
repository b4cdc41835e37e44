package com.sydanix.mobilehealth.widget.stickylistheaders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List whose section headers stick to the top (se.emilsjolander:stickylistheaders). Give it a
 * {@link StickyListHeadersAdapter}.
 */
public class StickyListHeadersListView extends se.emilsjolander.stickylistheaders.StickyListHeadersListView {

	/**
	 * These constructors only forward to the library view, so the class can be created in code or
	 * inflated from layout XML.
	 */
	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
