/*
 * Stand-in for the Baidu Map SDK's Marker: a point on the map with its icon, title and the
 * Bundle the caller attached (getExtraInfo, from Overlay).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

	LatLng position;
	BitmapDescriptor icon;
	String title;

	Marker() {
	}

	public LatLng getPosition() {
		return position;
	}
}
