/*
 * Leaves each page as the base reset puts it and keeps the pager's own translation, which gives a
 * plain horizontal swipe.
 */
package com.sydanix.mobilehealth.widget.imageslider.Transformers;

import android.view.View;

/**
 * 默认效果：普通的左右滑动。
 */
public class DefaultTransformer extends BaseTransformer {

	@Override
	protected void onTransform(View view, float position) {
		// 基类已把页面复位，并保留 ViewPager 的滑动（isPagingEnabled），无需再改动页面
	}

	@Override
	protected boolean isPagingEnabled() {
		return true;
	}
}
