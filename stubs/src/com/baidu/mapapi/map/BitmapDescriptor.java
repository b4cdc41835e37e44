/*
 * Stand-in for the Baidu Map SDK's BitmapDescriptor: the picture of a marker or info window,
 * either a drawable resource id or a bitmap drawn from a view (BitmapDescriptorFactory).
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	final int resId;
	private Bitmap bitmap;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}

	BitmapDescriptor(Bitmap bitmap) {
		this.resId = 0;
		this.bitmap = bitmap;
	}

	/** Frees the bitmap drawn from a view, if any. */
	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
