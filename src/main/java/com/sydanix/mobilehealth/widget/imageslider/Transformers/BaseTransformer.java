/*
 * A page transformer that runs three steps on each page for each frame: it resets the page,
 * applies the subclass effect, then reports transitions to an optional animation listener. The
 * reset step and the post step share a weak map holding each page's last position. From it they
 * tell whether a page is leaving the centre, entering from off screen, settling at the centre, or
 * has just left. Weak keys let page views that the pager drops be collected.
 */
package com.sydanix.mobilehealth.widget.imageslider.Transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.sydanix.mobilehealth.widget.imageslider.Animations.BaseAnimationInterface;

import java.util.WeakHashMap;

/**
 * 翻页效果的基类。每次变换先把页面复位（不旋转、不缩放、不透明），
 * 再交给子类的 onTransform，最后按页面位置通知自定义动画（BaseAnimationInterface）。
 *
 * position 是页面相对当前位置的偏移：0 为正中，-1 为左边一整页，1 为右边一整页。
 * isPagingEnabled 为 false 时，页面被平移回原处（叠在一起），由子类的效果完成切换；
 * 为 true 时保留 ViewPager 的正常滑动。
 */
public abstract class BaseTransformer implements ViewPager.PageTransformer {

	private BaseAnimationInterface mCustomAnimationInterface;

	/** 每个页面上一次的位置，用来判断它是正在离开还是正在进入 */
	private final WeakHashMap<View, Float> mLastPositions = new WeakHashMap<View, Float>();

	/**
	 * 子类实现的翻页效果
	 */
	protected abstract void onTransform(View view, float position);

	@Override
	public void transformPage(View view, float position) {
		// Order matters: the reset runs first so the subclass starts from neutral values, and the
		// post step runs last so it sees the final position.
		onPreTransform(view, position);
		onTransform(view, position);
		onPostTransform(view, position);
	}

	/**
	 * 是否隐藏整页之外的页面
	 */
	protected boolean hideOffscreenPages() {
		return true;
	}

	/**
	 * 是否保留 ViewPager 自己的滑动
	 */
	protected boolean isPagingEnabled() {
		return false;
	}

	/**
	 * 复位页面，并在页面开始移动时通知自定义动画。
	 */
	protected void onPreTransform(View view, float position) {
		final float width = view.getWidth();

		ViewHelper.setRotationX(view, 0);
		ViewHelper.setRotationY(view, 0);
		ViewHelper.setRotation(view, 0);
		ViewHelper.setScaleX(view, 1);
		ViewHelper.setScaleY(view, 1);
		ViewHelper.setPivotX(view, 0);
		ViewHelper.setPivotY(view, 0);
		ViewHelper.setTranslationY(view, 0);
		// With paging disabled, this cancels the pager's own offset. For example, a width of 1080
		// at position 0.5 gives -540, which puts the page back at x 0.
		ViewHelper.setTranslationX(view, isPagingEnabled() ? 0f : -width * position);

		if (hideOffscreenPages()) {
			// For example, positions -1 and 1.2 give alpha 0, while position 0.3 gives alpha 1.
			ViewHelper.setAlpha(view, position <= -1f || position >= 1f ? 0f : 1f);
		} else {
			ViewHelper.setAlpha(view, 1f);
		}

		// Only pages that are partly on screen and off centre, strictly between -1 and 1 and not
		// 0, can trigger the prepare callbacks.
		if (mCustomAnimationInterface != null && position > -1f && position < 1f && position != 0f) {
			Float last = mLastPositions.get(view);
			// With no recorded position, for example on the first frame after the map is cleared,
			// no prepare callback fires.
			if (last != null) {
				if (last == 0f) {
					// 从正中开始移动：当前页正在离开
					mCustomAnimationInterface.onPrepareCurrentItemLeaveScreen(view);
				} else if (last <= -1f || last >= 1f) {
					// 从屏幕外开始移动：下一页正在进入
					mCustomAnimationInterface.onPrepareNextItemShowInScreen(view);
				}
			}
		}
	}

	/**
	 * 页面停在正中时通知“出现”，移出屏幕时通知“消失”，各只通知一次。
	 */
	protected void onPostTransform(View view, float position) {
		if (mCustomAnimationInterface == null) {
			return;
		}
		Float last = mLastPositions.get(view);
		if (position == 0f) {
			// A page first seen at 0 also gets onNextItemAppear. The position recorded below keeps
			// it from firing again while the page stays centred.
			if (last == null || last != 0f) {
				mCustomAnimationInterface.onNextItemAppear(view);
			}
		} else if (position <= -1f || position >= 1f) {
			// This fires only when the previous frame had the page on screen, so a page that stays
			// off screen does not report again.
			if (last != null && last > -1f && last < 1f) {
				mCustomAnimationInterface.onCurrentItemDisappear(view);
			}
		}
		// The position is recorded after the checks, so both steps compare against the previous
		// frame.
		mLastPositions.put(view, position);
	}

	public void setCustomAnimationInterface(BaseAnimationInterface animationInterface) {
		mCustomAnimationInterface = animationInterface;
		// Positions recorded under the old listener are dropped, so the new listener gets no
		// events based on them.
		mLastPositions.clear();
	}
}
