/*
 * Stand-in for the Baidu Map SDK's MapStatusUpdateFactory: makes the status changes the callers
 * apply (whole status, new centre, one zoom level in or out, fit a box).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {

	private MapStatusUpdateFactory() {
	}

	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return MapStatusUpdate.newStatus(status);
	}

	public static MapStatusUpdate newLatLng(LatLng latLng) {
		return MapStatusUpdate.newTarget(latLng);
	}

	public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
		return MapStatusUpdate.fitBounds(bounds);
	}

	public static MapStatusUpdate zoomIn() {
		return MapStatusUpdate.zoomBy(1f);
	}

	public static MapStatusUpdate zoomOut() {
		return MapStatusUpdate.zoomBy(-1f);
	}
}
