/*
 * Base for chart touch handlers: it owns a GestureDetector that reports back into its own
 * SimpleOnGestureListener callbacks, keeps the current touch mode as an int and the last finished
 * gesture as a ChartGesture, and passes that last gesture to an optional OnChartGestureListener at
 * the start and end of an action.
 */
package com.sydanix.mobilehealth.widget.charting.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.sydanix.mobilehealth.widget.charting.highlight.Highlight;

/**
 * 图表触控的基类：识别手势，并在手势开始、结束时通知 OnChartGestureListener。
 * 子类在 onTouch 中把事件交给 mGestureDetector，并记录 mLastGesture。
 */
public abstract class ChartTouchListener<T extends View> extends GestureDetector.SimpleOnGestureListener
		implements View.OnTouchListener {

	/**
	 * 手势类型
	 */
	public enum ChartGesture {
		NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
	}

	/** 触控状态 */
	protected static final int NONE = 0;
	/**
	 * The int modes track a touch in progress and are separate from ChartGesture; POST_ZOOM has no
	 * ChartGesture counterpart.
	 */
	protected static final int DRAG = 1;
	protected static final int X_ZOOM = 2;
	protected static final int Y_ZOOM = 3;
	protected static final int PINCH_ZOOM = 4;
	protected static final int POST_ZOOM = 5;
	protected static final int ROTATE = 6;

	/** 最近一次完成的手势 */
	protected ChartGesture mLastGesture = ChartGesture.NONE;
	/** 当前的触控状态 */
	protected int mTouchMode = NONE;
	/** 最近一次高亮的点 */
	protected Highlight mLastHighlighted;

	protected GestureDetector mGestureDetector;
	protected T mChart;
	protected OnChartGestureListener mGestureListener;

	public ChartTouchListener(T chart) {
		this.mChart = chart;
		// Registering this object as the detector's listener means the gestures the detector
		// recognises arrive in this class's overridable callbacks.
		mGestureDetector = new GestureDetector(chart.getContext(), this);
	}

	public void setOnChartGestureListener(OnChartGestureListener listener) {
		this.mGestureListener = listener;
	}

	/**
	 * 手势开始时调用，把上一次的手势告诉监听者。
	 */
	public void startAction(MotionEvent me) {
		if (mGestureListener != null) {
			mGestureListener.onChartGestureStart(me, mLastGesture);
		}
	}

	/**
	 * 手势结束时调用。
	 */
	public void endAction(MotionEvent me) {
		if (mGestureListener != null) {
			mGestureListener.onChartGestureEnd(me, mLastGesture);
		}
	}

	public void setLastHighlighted(Highlight high) {
		mLastHighlighted = high;
	}

	public int getTouchMode() {
		return mTouchMode;
	}

	public ChartGesture getLastGesture() {
		return mLastGesture;
	}

	/** 两点间的距离 */
	protected static float distance(float eventX, float startX, float eventY, float startY) {
		float dx = eventX - startX;
		float dy = eventY - startY;
		// Arguments are paired as x, startX, y, startY; for example (3, 0, 4, 0) gives 5.
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
