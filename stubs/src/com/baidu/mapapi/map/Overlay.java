/*
 * Stand-in for the Baidu Map SDK's Overlay: something added to a BaiduMap (marker, line), kept
 * in the map's state until remove().
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {

	BaiduMap map;
	int zIndex;
	Bundle extraInfo;

	Overlay() {
	}

	/** Takes the overlay off its map; a second call does nothing. */
	public void remove() {
		if (map != null) {
			map.removeOverlay(this);
			map = null;
		}
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
