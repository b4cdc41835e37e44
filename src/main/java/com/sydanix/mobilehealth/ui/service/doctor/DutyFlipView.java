/*
 * Lays out seven flip image views in a row, one per day, each inside its own wrap-content
 * FrameLayout. All three constructors call init, which first removes any children, so init always
 * leaves exactly DAY_COUNT children.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.widget.FlipImageView;

/**
 * 自定义值班按钮翻转控件
 */
public class DutyFlipView extends LinearLayout {
	// -- define
	private static final int DAY_COUNT = 7;// 七天的值班数据

	public DutyFlipView(Context context) {
		super(context);
		init();
	}

	public DutyFlipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DutyFlipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		removeAllViews();
		setOrientation(HORIZONTAL);
		for (int i = 0; i < DAY_COUNT; i++) {
			FrameLayout container = new FrameLayout(getContext());
			FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			container.setLayoutParams(clp);
			FlipImageView flipIv = new FlipImageView(getContext());
			// Each view starts on ic_action_star_0 and flips to ic_action_star_10, with a duration
			// of 2000 in FlipImageView's own units.
			flipIv.setDuration(2000);
			flipIv.setImageResource(R.mipmap.ic_action_star_0);
			flipIv.setFlippedDrawable(getResources().getDrawable(R.mipmap.ic_action_star_10));
			container.addView(flipIv);
			addView(container);
		}
	}
}
