package com.sydanix.mobilehealth.widget.imageslider.Transformers;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * 扭曲
 */
public class RotateUpTransformer extends BaseTransformer {
	/**
	 * Degrees of rotation per unit of position, so position 1 tilts the page -15 degrees.
	 */
	private static final float ROT_MOD = -15f;

	/**
	 * Swings each page about its top-centre point and clears any horizontal translation, so only
	 * the rotation moves it.
	 */
	@Override
	protected void onTransform(View view, float position) {

		final float width = view.getWidth();
		final float rotation = ROT_MOD * position;

		ViewHelper.setPivotX(view, width * 0.5f);
		ViewHelper.setPivotY(view, 0.0f);
		ViewHelper.setTranslationX(view, 0.0f);
		ViewHelper.setRotation(view, rotation);

	}

	/**
	 * Returns true for the BaseTransformer hook.
	 */
	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

}
