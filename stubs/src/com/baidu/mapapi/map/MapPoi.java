/*
 * Stand-in for the Baidu Map SDK's MapPoi: a point of interest on the base map, passed to
 * BaiduMap.OnMapClickListener.onMapPoiClick. Without a rendered base map no POI exists here.
 */
package com.baidu.mapapi.map;

public final class MapPoi {

	/**
	 * The SDK's MapPoi carries a name and a position; this stub has neither and cannot be
	 * constructed.
	 */
	private MapPoi() {
	}
}
