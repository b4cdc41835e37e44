package com.sydanix.mobilehealth.widget.circleimageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round image view (de.hdodenhof:circleimageview): the image is cropped to a circle, with an
 * optional border (attributes civ_border_width, civ_border_color, civ_border_overlay,
 * civ_fill_color).
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * All constructors pass straight through, so the library view reads the civ_ attributes from
	 * attrs and defStyle.
	 */
	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
