package com.sydanix.mobilehealth.util.image;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * 圆形图片显示（头像等）：图片铺满控件，以控件中心、较短边为直径显示为圆形，无描边。
 * Uses universal-image-loader's own CircleBitmapDisplayer. Like every UIL displayer it applies only
 * to loaded images; the showImageOnFail / showImageForEmptyUri placeholders are shown as they are.
 */
public class CircleDisplayer extends CircleBitmapDisplayer {

	/**
	 * The parent's defaults give the borderless circle described above.
	 */
	public CircleDisplayer() {
		super();
	}
}
