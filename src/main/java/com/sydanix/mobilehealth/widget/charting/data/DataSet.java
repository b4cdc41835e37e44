/*
 * Holds a list of chart points with a label and a colour, and keeps the x and y bounds current.
 * Adding a point widens them at once, while removing a point or clearing recomputes them over the
 * whole list. getEntryIndex depends on the list being sorted by x; addEntryOrdered keeps that
 * order and addEntry appends without reordering.
 */
package com.sydanix.mobilehealth.widget.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组点（按 x 从小到大排列）及其标签、颜色；同时记录 x、y 的最小值和最大值。
 */
public class DataSet<T extends Entry> {

	/** 数据点 */
	protected List<T> mValues;
	/** 图例中显示的名称 */
	private String mLabel;
	/** 绘制颜色（ARGB） */
	private int mColor = 0xFF8CEAFF;

	/**
	 * For an empty set the getters return these values: Float.MAX_VALUE for the minimums and
	 * -Float.MAX_VALUE for the maximums.
	 */
	protected float mYMax = -Float.MAX_VALUE;
	protected float mYMin = Float.MAX_VALUE;
	protected float mXMax = -Float.MAX_VALUE;
	protected float mXMin = Float.MAX_VALUE;

	public DataSet(List<T> values, String label) {
		this.mLabel = label;
		// A given list is used as-is, not copied, so edits made to it elsewhere change the set but
		// not the bounds until calcMinMax() runs.
		this.mValues = values == null ? new ArrayList<T>() : values;
		calcMinMax();
	}

	/**
	 * 重新计算 x、y 的范围；没有点时保持初始的极值。
	 */
	public void calcMinMax() {
		mYMax = -Float.MAX_VALUE;
		mYMin = Float.MAX_VALUE;
		mXMax = -Float.MAX_VALUE;
		mXMin = Float.MAX_VALUE;
		for (T e : mValues) {
			calcMinMax(e);
		}
	}

	protected void calcMinMax(T e) {
		if (e == null) {
			return;
		}
		if (e.getX() < mXMin) mXMin = e.getX();
		if (e.getX() > mXMax) mXMax = e.getX();
		if (e.getY() < mYMin) mYMin = e.getY();
		if (e.getY() > mYMax) mYMax = e.getY();
	}

	public int getEntryCount() {
		return mValues.size();
	}

	public T getEntryForIndex(int index) {
		return mValues.get(index);
	}

	public List<T> getValues() {
		return mValues;
	}

	/**
	 * 按 x 顺序插入一个点（x 相同的点排在已有点之后），并更新范围。
	 */
	public void addEntryOrdered(T e) {
		if (e == null) {
			return;
		}
		calcMinMax(e);
		int index = mValues.size();
		// Scans back from the end, so appending in rising x costs one comparison; inserting 3 into
		// x values 1, 3, 5 stops before 5 and lands after the existing 3.
		while (index > 0 && mValues.get(index - 1).getX() > e.getX()) {
			index--;
		}
		mValues.add(index, e);
	}

	/**
	 * 追加到末尾并更新范围。
	 */
	public boolean addEntry(T e) {
		if (e == null) {
			return false;
		}
		calcMinMax(e);
		return mValues.add(e);
	}

	public boolean removeEntry(T e) {
		if (e == null) {
			return false;
		}
		boolean removed = mValues.remove(e);
		if (removed) {
			// The removed point may have been an extreme, so all bounds are rebuilt.
			calcMinMax();
		}
		return removed;
	}

	/**
	 * 返回 x 值最接近给定 x 的点的下标；没有点时返回 -1。
	 */
	public int getEntryIndex(float xValue) {
		if (mValues.isEmpty()) {
			return -1;
		}
		int low = 0;
		int high = mValues.size() - 1;
		while (low < high) {
			int m = (low + high) / 2;
			float d1 = Math.abs(mValues.get(m).getX() - xValue);
			float d2 = Math.abs(mValues.get(m + 1).getX() - xValue);
			// Ties move right: for x values 0 and 2 and a target of 1, both distances are 1, so
			// index 1 is returned.
			if (d2 <= d1) {
				low = m + 1;
			} else {
				high = m;
			}
		}
		return low;
	}

	public void clear() {
		mValues.clear();
		calcMinMax();
	}

	public float getYMin() {
		return mYMin;
	}

	public float getYMax() {
		return mYMax;
	}

	public float getXMin() {
		return mXMin;
	}

	public float getXMax() {
		return mXMax;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		this.mLabel = label;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		this.mColor = color;
	}

	@Override
	public String toString() {
		return "DataSet, label: " + (mLabel == null ? "" : mLabel) + ", entries: " + mValues.size();
	}
}
