/*
 * Leaves pages at negative positions untouched and shifts pages at positive positions left by
 * width times position, so 0.5 on a 400-wide page gives -200.
 */
package com.sydanix.mobilehealth.widget.imageslider.Transformers;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * 叠加效果
 */
public class StackTransformer extends BaseTransformer {
	@Override
	protected void onTransform(View view, float position) {
		ViewHelper.setTranslationX(view, position < 0 ? 0f : -view.getWidth() * position);
	}
}
