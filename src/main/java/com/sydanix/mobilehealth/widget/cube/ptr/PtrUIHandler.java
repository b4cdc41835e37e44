package com.sydanix.mobilehealth.widget.cube.ptr;

/**
 * 有关ui视图相关处理事宜
 */
public interface PtrUIHandler {

	/**
	 * 下拉位置发生变化时调用
	 * 
	 * @param frame
	 *            视图
	 * @param isUnderTouch
	 *            是否是用户触摸时的状态
	 * @param status
	 *            当前状态
	 * @param currentPosY
	 *            当前全局位置
	 * @param lastPosY
	 *            最后全局位置
	 * @param currentPercent
	 *            改变当前全局位置百分比
	 * @param lastPercent
	 *            改变前全局位置百分比，历史值
	 */
	public void onUIPositionChange(final PtrFrameLayout frame, final boolean isUnderTouch, final byte status,
			final int currentPosY, final int lastPosY, final float currentPercent, final float lastPercent);

	/**
	 * When refresh begin 当刷新开始时
	 */
	public void onUIRefreshBegin(final PtrFrameLayout frame);

	/**
	 * When refresh complete 当刷新完成时
	 */
	public void onUIRefreshComplete(final PtrFrameLayout frame);

	/**
	 * It will be called when PtrFrameLayout is ready to roll to a certain
	 * distance.
	 */
	public void onUIRefreshPrepare(final PtrFrameLayout frame);

	/**
	 * When PtrFrameLayout is reset
	 */
	public void onUIReset(final PtrFrameLayout frame);
}
