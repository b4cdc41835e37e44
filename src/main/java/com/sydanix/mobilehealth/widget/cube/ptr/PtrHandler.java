package com.sydanix.mobilehealth.widget.cube.ptr;

import android.view.View;

/**
 * If you decide you want the UI to be refreshed, the
 * {@link #onRefreshBegin(PtrFrameLayout)} will be invoked. You can do your
 * work(for example request data from network) there.
 */
public interface PtrHandler {

	/**
	 * 当PtrFrameLayout 处于刷新状态时调用<br>
	 * 
	 * @param frame
	 *            PtrFrameLayout
	 */
	public void onRefreshBegin(final PtrFrameLayout frame);

	/**
	 * 检查是否可以开始刷新数据<br>
	 * 如果视图不在顶部，就不能刷新，或者正在刷新
	 * 
	 * @param frame
	 *            PtrFrameLayout
	 * @param content
	 *            刷新的content视图(例如 TextView, ListView, GridView or etc.)
	 * @param header
	 *            刷新视图
	 */
	public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header);

}
