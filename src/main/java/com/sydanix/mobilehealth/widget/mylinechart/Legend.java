/*
 * A mutable pair of a colour resource id and a label for one chart legend entry; either can be
 * changed after construction through the setters.
 */
package com.sydanix.mobilehealth.widget.mylinechart;

/**
 * 图例：一个颜色圆点加一段文字。颜色是颜色资源 id（R.color.xxx），由图表通过 getColor 解析。
 */
public class Legend {

	/** 颜色资源 id */
	private int color;
	/** 图例文字 */
	private String text;

	public Legend(int color, String text) {
		this.color = color;
		this.text = text;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
