package com.sydanix.mobilehealth.widget.charting.buffer;

import com.sydanix.mobilehealth.widget.charting.data.Entry;
import com.sydanix.mobilehealth.widget.charting.interfaces.datasets.IScatterDataSet;

/**
 * 散点的坐标缓冲：按 x、y 交替存放每个点的值（y 乘以动画进度 phaseY），
 * 交给 ShapeRenderer 在变换到屏幕坐标后绘制。
 */
public class ScatterBuffer {

	/** x0, y0, x1, y1 ... */
	public final float[] buffer;
	/** 已写入的位置 */
	protected int index = 0;
	/** 动画进度，1 表示完整显示 */
	protected float phaseX = 1f;
	protected float phaseY = 1f;

	/**
	 * @param size 缓冲的长度，每个点占 2 个位置
	 */
	public ScatterBuffer(int size) {
		buffer = new float[size];
	}

	public void setPhases(float phaseX, float phaseY) {
		this.phaseX = phaseX;
		this.phaseY = phaseY;
	}

	/**
	 * 把数据集中前 entryCount * phaseX 个点写入缓冲（超出缓冲长度的点被舍弃）。
	 */
	public void feed(IScatterDataSet data) {
		reset();
		// For example, 10 entries at phaseX 0.35 give 3.5, so four points (i = 0..3) are written.
		float size = data.getEntryCount() * phaseX;
		// Both slots of a point must fit; with an odd-length buffer the last slot stays unused.
		for (int i = 0; i < size && index + 1 < buffer.length; i++) {
			Entry e = data.getEntryForIndex(i);
			buffer[index++] = e.getX();
			buffer[index++] = e.getY() * phaseY;
		}
	}

	/** 已写入的 float 个数 */
	public int size() {
		return index;
	}

	public void reset() {
		index = 0;
	}
}
