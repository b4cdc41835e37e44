/*
 * Scales and fades pages around their centre.
 */
package com.sydanix.mobilehealth.widget.imageslider.Transformers;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * 缩放效果
 */
public class ZoomInTransformer extends BaseTransformer {

	@Override
	protected void onTransform(View view, float position) {
		// Scale shrinks symmetrically away from position zero: both -0.5 and 0.5 give 0.5, and 1.5
		// gives 0.5 through the absolute value.
		final float scale = position < 0 ? position + 1f : Math.abs(1f - position);
		ViewHelper.setScaleX(view, scale);
		ViewHelper.setScaleY(view, scale);
		ViewHelper.setPivotX(view, view.getWidth() * 0.5f);
		ViewHelper.setPivotY(view, view.getHeight() * 0.5f);
		// Pages beyond one position on either side are fully transparent.
		ViewHelper.setAlpha(view, position < -1f || position > 1f ? 0f : 1f - (scale - 1f));
	}
}
