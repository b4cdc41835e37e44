package com.sydanix.mobilehealth.widget.charting.listener;

import android.view.MotionEvent;

/**
 * 触控接口
 */
public interface OnChartGestureListener {
	/**
	 * 触控开始
	 * @param me The motion event that started the gesture.
	 * @param lastPerformedGesture A value that indicates the last gesture that was performed on the chart.
	 */

	public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);
	/**
	 * 触控结束
	 * @param me The motion event that preceded the gesture end.
	 * @param lastPerformedGesture A value that indicates the last gesture that was performed on the chart.
	 */
	public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);
	/**
	 * 长按触发
	 */
	public void onChartLongPressed(MotionEvent me);
	/**
	 * 双击触发
	 */
	public void onChartDoubleTapped(MotionEvent me);
	/**
	 * 单击触发
	 */
	public void onChartSingleTapped(MotionEvent me);
	/**
	 * 高速水平或垂直移动时触发
	 */
	public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);
	/**
	 * 缩放时触发
	 */
	public void onChartScale(MotionEvent me, float scaleX, float scaleY);
	/**
	 * chart平移时触发
	 */
	public void onChartTranslate(MotionEvent me, float dX, float dY);
}
