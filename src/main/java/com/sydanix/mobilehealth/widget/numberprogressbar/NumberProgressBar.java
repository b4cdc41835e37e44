package com.sydanix.mobilehealth.widget.numberprogressbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Progress bar with the percentage drawn on the bar (com.daimajia.numberprogressbar). Attributes:
 * progress_current, progress_max, progress_reached_color, progress_unreached_color,
 * progress_text_size, progress_text_color, ...
 */
public class NumberProgressBar extends com.daimajia.numberprogressbar.NumberProgressBar {

	/**
	 * All three constructors are kept so the bar can be created in code or inflated from XML, with
	 * or without a default style.
	 */
	public NumberProgressBar(Context context) {
		super(context);
	}

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
