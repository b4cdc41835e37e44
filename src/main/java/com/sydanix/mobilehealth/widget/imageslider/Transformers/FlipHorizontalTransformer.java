/*
 * Flips pages about their vertical centre line, turning them 180 degrees per unit of position. A
 * page is hidden once its turn passes 90 degrees, so position 0.6 gives 108 degrees and alpha 0.
 */
package com.sydanix.mobilehealth.widget.imageslider.Transformers;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * 水平翻转
 */
public class FlipHorizontalTransformer extends BaseTransformer {
	@Override
	protected void onTransform(View view, float position) {
		final float rotation = 180 * position;
		ViewHelper.setAlpha(view, rotation > 90.0f || rotation < -90.0f ? 0 : 1);
		ViewHelper.setPivotY(view, view.getHeight() * 0.5f);
		ViewHelper.setPivotX(view, view.getWidth() * 0.5f);
		ViewHelper.setRotationY(view, rotation);

	}
}
