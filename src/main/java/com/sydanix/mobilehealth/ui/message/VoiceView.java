/*
 * FrameLayout subclass whose three constructors only pass their arguments to the superclass, so it
 * behaves exactly like FrameLayout.
 */
package com.sydanix.mobilehealth.ui.message;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VoiceView extends FrameLayout {

	public VoiceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VoiceView(Context context) {
		super(context);
	}

}
