/*
 * Identifies a selected point by its data set index and x/y values, and carries the pixel position
 * where it was drawn; the three-argument constructor leaves both pixel fields at 0 until setDraw
 * is called.
 */
package com.sydanix.mobilehealth.widget.charting.highlight;

/**
 * 被选中（高亮）的点：所在数据集的下标、点的 x/y 值，以及它在屏幕上的像素位置。
 */
public class Highlight {

	/** 点的 x 值 */
	private float mX = Float.NaN;
	/** 点的 y 值 */
	private float mY = Float.NaN;
	/** 点在屏幕上的位置（像素） */
	private float mXPx;
	private float mYPx;
	/** 点所在数据集的下标 */
	private int mDataSetIndex;

	public Highlight(float x, float y, int dataSetIndex) {
		this.mX = x;
		this.mY = y;
		this.mDataSetIndex = dataSetIndex;
	}

	public Highlight(float x, float y, float xPx, float yPx, int dataSetIndex) {
		this(x, y, dataSetIndex);
		this.mXPx = xPx;
		this.mYPx = yPx;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public float getXPx() {
		return mXPx;
	}

	public float getYPx() {
		return mYPx;
	}

	/**
	 * 记录点被绘制的位置（像素）。
	 */
	public void setDraw(float x, float y) {
		this.mXPx = x;
		this.mYPx = y;
	}

	public int getDataSetIndex() {
		return mDataSetIndex;
	}

	/**
	 * 同一数据集中同一个 x、y 即为同一个高亮。
	 */
	public boolean equalTo(Highlight h) {
		if (h == null) {
			return false;
		}
		// Floats are compared exactly, with no tolerance; because NaN never equals itself, a
		// highlight whose x or y is NaN is not equalTo any highlight, itself included.
		return this.mDataSetIndex == h.mDataSetIndex && this.mX == h.mX && this.mY == h.mY;
	}

	@Override
	public String toString() {
		return "Highlight, x: " + mX + ", y: " + mY + ", dataSetIndex: " + mDataSetIndex;
	}
}
