/*
 * Implements the four page-turn hooks: three of them hide the page's description layout, and
 * onNextItemAppear shows it and slides it up from one layout height below its resting top; pages
 * without that layout are left alone.
 */
package com.sydanix.mobilehealth.widget.imageslider.Animations;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;
import com.sydanix.mobilehealth.R;

/**
 * 描述文字的动画：翻页开始时隐藏页面上的描述栏，页面停到正中后描述栏从底部滑上来。
 */
public class DescriptionAnimation implements BaseAnimationInterface {

	/** 描述栏滑入的时长（毫秒） */
	private static final long SHOW_DURATION = 500;

	@Override
	public void onPrepareCurrentItemLeaveScreen(View current) {
		hideDescription(current);
	}

	@Override
	public void onPrepareNextItemShowInScreen(View next) {
		hideDescription(next);
	}

	@Override
	public void onCurrentItemDisappear(View view) {
		// 离开屏幕的页面保持隐藏，下次停到正中时再滑入
		hideDescription(view);
	}

	@Override
	public void onNextItemAppear(View view) {
		View descriptionLayout = view.findViewById(R.id.slider_description_layout);
		if (descriptionLayout != null) {
			// 以布局位置为终点，上一次滑入未结束时也落在同一处
			float layoutY = descriptionLayout.getTop();
			descriptionLayout.setVisibility(View.VISIBLE);
			ObjectAnimator.ofFloat(descriptionLayout, "y", layoutY + descriptionLayout.getHeight(), layoutY)
					.setDuration(SHOW_DURATION).start();
		}
	}

	private void hideDescription(View page) {
		View descriptionLayout = page.findViewById(R.id.slider_description_layout);
		if (descriptionLayout != null) {
			descriptionLayout.setVisibility(View.INVISIBLE);
		}
	}
}
