/*
 * A mutable float point backed by a small static pool. getInstance reuses a pooled object or
 * allocates a new one, and always overwrites x and y. recycleInstance returns an object to the
 * pool, up to the limit. Access to the pool is synchronized, but the points themselves are not.
 */
package com.sydanix.mobilehealth.widget.mylinechart;

import java.util.ArrayDeque;

/**
 * 一个 float 坐标点。图表中用作文字的锚点：x、y 是文字框宽、高的比例，
 * 例如 (0.5, 0) 表示文字框上边的中点对准绘制位置。
 * getInstance 先从池中取，用完可以 recycleInstance 放回。
 */
public class MPPointF {

	/** 池中最多保留的个数 */
	private static final int POOL_SIZE = 32;
	private static final ArrayDeque<MPPointF> sPool = new ArrayDeque<MPPointF>();

	public float x;
	public float y;

	public MPPointF() {
	}

	public MPPointF(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static MPPointF getInstance(float x, float y) {
		MPPointF result;
		synchronized (sPool) {
			result = sPool.poll();
		}
		// poll returns null when the pool is empty, so a new point is allocated.
		if (result == null) {
			result = new MPPointF();
		}
		result.x = x;
		result.y = y;
		return result;
	}

	public static MPPointF getInstance() {
		return getInstance(0f, 0f);
	}

	public static MPPointF getInstance(MPPointF copy) {
		return getInstance(copy.x, copy.y);
	}

	/**
	 * 放回池中；放回后调用者不应再使用它。
	 */
	public static void recycleInstance(MPPointF instance) {
		if (instance == null) {
			return;
		}
		synchronized (sPool) {
			// The contains check keeps one object from being pooled twice, which would hand it to
			// two callers. It scans at most 32 entries.
			if (sPool.size() < POOL_SIZE && !sPool.contains(instance)) {
				sPool.push(instance);
			}
		}
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	@Override
	public String toString() {
		return "MPPointF(" + x + ", " + y + ")";
	}
}
