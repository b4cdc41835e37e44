/*
 * Stand-in for the Baidu Map SDK's Polyline: a line through points on the map (route overlays).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {

	List<LatLng> points;
	int color;
	int width;

	Polyline() {
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
