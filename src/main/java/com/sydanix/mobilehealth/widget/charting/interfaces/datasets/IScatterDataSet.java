package com.sydanix.mobilehealth.widget.charting.interfaces.datasets;

import com.sydanix.mobilehealth.widget.charting.data.Entry;
import com.sydanix.mobilehealth.widget.charting.renderer.scatter.ShapeRenderer;

/**
 * 散点数据集：ShapeRenderer 从这里读取点、颜色和形状大小。
 */
public interface IScatterDataSet {

	/** 点的个数 */
	int getEntryCount();

	/** 下标处的点 */
	Entry getEntryForIndex(int index);

	/** 下标处点的颜色（ARGB） */
	int getColor(int index);

	/** 形状的大小（像素） */
	float getScatterShapeSize();

	/** 形状中间空心部分的半径（像素），0 表示实心 */
	float getScatterShapeHoleRadius();

	/** 空心部分的颜色（ARGB） */
	int getScatterShapeHoleColor();

	/** 绘制每个点形状的渲染器 */
	ShapeRenderer getShapeRenderer();
}
