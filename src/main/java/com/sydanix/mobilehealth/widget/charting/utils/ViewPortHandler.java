/*
 * Keeps the chart size, the content rectangle inside the offsets, and a touch matrix holding scale
 * and translation; renderers query the content edges and the is-in-bounds tests. Right and bottom
 * offsets are not stored but derived as chart size minus the rectangle's right and bottom, so they
 * depend on the current chart size.
 */
package com.sydanix.mobilehealth.widget.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * 图表的可视区域：整个图表的宽高、扣除四周偏移后的内容区域，以及缩放/平移用的触控矩阵。
 * 渲染器通过它判断一个像素位置是否在内容区域之内。
 */
public class ViewPortHandler {

	/** 缩放、平移的矩阵 */
	protected final Matrix mMatrixTouch = new Matrix();
	/** 内容区域（扣除四周偏移） */
	protected RectF mContentRect = new RectF();

	protected float mChartWidth = 0f;
	protected float mChartHeight = 0f;

	private final float[] mMatrixBuffer = new float[9];

	public ViewPortHandler() {
	}

	/**
	 * 设置图表的宽高；保持当前的四周偏移重新计算内容区域。
	 */
	public void setChartDimens(float width, float height) {
		// Offsets are read before the size changes because right and bottom are derived from the
		// old size; for width 100 with content right 90 the right offset is 10, and after resizing
		// to 200 the content right becomes 190.
		float offsetLeft = this.offsetLeft();
		float offsetTop = this.offsetTop();
		float offsetRight = this.offsetRight();
		float offsetBottom = this.offsetBottom();

		mChartHeight = height;
		mChartWidth = width;

		restrainViewPort(offsetLeft, offsetTop, offsetRight, offsetBottom);
	}

	public boolean hasChartDimens() {
		return mChartHeight > 0 && mChartWidth > 0;
	}

	/**
	 * 按四周的偏移（像素）确定内容区域。
	 */
	public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
		mContentRect.set(offsetLeft, offsetTop, mChartWidth - offsetRight, mChartHeight - offsetBottom);
	}

	public float offsetLeft() {
		return mContentRect.left;
	}

	public float offsetRight() {
		return mChartWidth - mContentRect.right;
	}

	public float offsetTop() {
		return mContentRect.top;
	}

	public float offsetBottom() {
		return mChartHeight - mContentRect.bottom;
	}

	public float contentTop() {
		return mContentRect.top;
	}

	public float contentLeft() {
		return mContentRect.left;
	}

	public float contentRight() {
		return mContentRect.right;
	}

	public float contentBottom() {
		return mContentRect.bottom;
	}

	public float contentWidth() {
		return mContentRect.width();
	}

	public float contentHeight() {
		return mContentRect.height();
	}

	public RectF getContentRect() {
		return mContentRect;
	}

	public float getChartHeight() {
		return mChartHeight;
	}

	public float getChartWidth() {
		return mChartWidth;
	}

	/** 内容区域宽、高中较小的一个 */
	public float getSmallestContentExtension() {
		return Math.min(mContentRect.width(), mContentRect.height());
	}

	public Matrix getMatrixTouch() {
		return mMatrixTouch;
	}

	/**
	 * 换成新的触控矩阵（复制其值）。
	 */
	public void refresh(Matrix newMatrix) {
		mMatrixTouch.set(newMatrix);
	}

	public float getScaleX() {
		// Scale and translation are copied out of the matrix into one reused nine-float buffer on
		// each call.
		mMatrixTouch.getValues(mMatrixBuffer);
		return mMatrixBuffer[Matrix.MSCALE_X];
	}

	public float getScaleY() {
		mMatrixTouch.getValues(mMatrixBuffer);
		return mMatrixBuffer[Matrix.MSCALE_Y];
	}

	public float getTransX() {
		mMatrixTouch.getValues(mMatrixBuffer);
		return mMatrixBuffer[Matrix.MTRANS_X];
	}

	public float getTransY() {
		mMatrixTouch.getValues(mMatrixBuffer);
		return mMatrixBuffer[Matrix.MTRANS_Y];
	}

	public boolean isInBoundsX(float x) {
		return isInBoundsLeft(x) && isInBoundsRight(x);
	}

	public boolean isInBoundsY(float y) {
		return isInBoundsTop(y) && isInBoundsBottom(y);
	}

	public boolean isInBounds(float x, float y) {
		return isInBoundsX(x) && isInBoundsY(y);
	}

	/** 小数误差内（1/100 像素）仍算在边界上 */
	public boolean isInBoundsLeft(float x) {
		// Accepts x up to one pixel left of the content edge: with left 10, x 9.5 passes and 8.9
		// fails.
		return mContentRect.left <= x + 1;
	}

	public boolean isInBoundsRight(float x) {
		// x is truncated toward zero to two decimals, then may exceed the right edge by up to one
		// pixel: 100.567 becomes 100.56, which passes for right 99.6.
		x = (float) ((int) (x * 100.f)) / 100.f;
		return mContentRect.right >= x - 1;
	}

	public boolean isInBoundsTop(float y) {
		// Top and bottom have no one-pixel allowance.
		return mContentRect.top <= y;
	}

	public boolean isInBoundsBottom(float y) {
		y = (float) ((int) (y * 100.f)) / 100.f;
		return mContentRect.bottom >= y;
	}
}
