/*
 * Fades slider pages by position. Inside the range -1 to 1, alpha is 1 minus the distance from
 * zero, so -0.25 gives 0.75. Outside that range, alpha is 0.6.
 */
package com.sydanix.mobilehealth.widget.imageslider.Transformers;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * 淡入 / 淡出
 */
public class FadeTransformer extends BaseTransformer {
	@Override
	protected void onTransform(View view, float position) {

		if (position < -1 || position > 1) {
			ViewHelper.setAlpha(view, 0.6f);

		} else if (position <= 0 || position <= 1) {

			ViewHelper.setAlpha(view, position <= 0 ? position + 1 : 1 - position);

		} else if (position == 0) {
			ViewHelper.setAlpha(view, 1);
		}

	}
}
