/*
 * Stand-in for the Baidu Map SDK's BaiduMapOptions: the options a MapView is built with. The
 * MapView stand-in shows its zoom buttons when zoomControlsEnabled; the scale setting is kept.
 */
package com.baidu.mapapi.map;

public final class BaiduMapOptions {

	boolean scaleControlEnabled = true;
	boolean zoomControlsEnabled = true;

	public BaiduMapOptions() {
	}

	public BaiduMapOptions scaleControlEnabled(boolean enabled) {
		scaleControlEnabled = enabled;
		return this;
	}

	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}
}
