/*
 * Holds one chart point as two floats plus an opaque payload; copy and equalTo treat the payload
 * by reference, so two points are equal only when they share the same payload object.
 */
package com.sydanix.mobilehealth.widget.charting.data;

/**
 * 图表中的一个点：x 值、y 值，以及可选的附加数据。
 */
public class Entry {

	/** x 轴上的值 */
	private float x = 0f;
	/** y 轴上的值 */
	private float y = 0f;
	/** 随点携带的任意数据，绘图时不使用 */
	private Object mData = null;

	public Entry() {
	}

	public Entry(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Entry(float x, float y, Object data) {
		this(x, y);
		this.mData = data;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public Object getData() {
		return mData;
	}

	public void setData(Object data) {
		this.mData = data;
	}

	/**
	 * 复制一个新的点，附加数据按引用共享。
	 */
	public Entry copy() {
		return new Entry(x, y, mData);
	}

	/**
	 * 比较 x、y 与附加数据是否相同（附加数据按引用比较）。
	 */
	public boolean equalTo(Entry e) {
		if (e == null) {
			return false;
		}
		if (e.mData != this.mData) {
			return false;
		}
		// Coordinates match within a tolerance of 0.00001: x values 1.0 and 1.000005 compare
		// equal, while 1.0 and 1.0001 do not.
		return Math.abs(e.x - this.x) <= 0.00001f && Math.abs(e.y - this.y) <= 0.00001f;
	}

	@Override
	public String toString() {
		return "Entry, x: " + x + " y: " + y;
	}
}
