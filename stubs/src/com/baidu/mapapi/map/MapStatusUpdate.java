/*
 * Stand-in for the Baidu Map SDK's MapStatusUpdate: one change of the map's status, made by
 * MapStatusUpdateFactory and applied by BaiduMap.setMapStatus / animateMapStatus.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {

	static final int NEW_STATUS = 0;
	static final int NEW_TARGET = 1;
	static final int ZOOM_BY = 2;
	static final int FIT_BOUNDS = 3;

	/** World width in pixels at zoom 0 for the Mercator scale used to fit bounds. */
	private static final double TILE_PX = 256;
	/** Part of the view a fitted span may fill. */
	private static final double FIT_PART = 0.85;

	private final int kind;
	private MapStatus status;
	private LatLng target;
	private float zoomBy;
	private LatLngBounds bounds;

	private MapStatusUpdate(int kind) {
		this.kind = kind;
	}

	static MapStatusUpdate newStatus(MapStatus status) {
		MapStatusUpdate u = new MapStatusUpdate(NEW_STATUS);
		u.status = status;
		return u;
	}

	static MapStatusUpdate newTarget(LatLng target) {
		MapStatusUpdate u = new MapStatusUpdate(NEW_TARGET);
		u.target = target;
		return u;
	}

	static MapStatusUpdate zoomBy(float amount) {
		MapStatusUpdate u = new MapStatusUpdate(ZOOM_BY);
		u.zoomBy = amount;
		return u;
	}

	static MapStatusUpdate fitBounds(LatLngBounds bounds) {
		MapStatusUpdate u = new MapStatusUpdate(FIT_BOUNDS);
		u.bounds = bounds;
		return u;
	}

	/** The status after this update, for a map of the given size in pixels (0 when unknown). */
	MapStatus applyTo(MapStatus current, int width, int height, float minZoom, float maxZoom) {
		LatLng newTarget = current.target;
		float newZoom = current.zoom;
		switch (kind) {
			case NEW_STATUS:
				if (status != null) {
					if (status.target != null) {
						newTarget = status.target;
					}
					if (!Float.isNaN(status.zoom)) {
						newZoom = status.zoom;
					}
				}
				break;
			case NEW_TARGET:
				if (target != null) {
					newTarget = target;
				}
				break;
			case ZOOM_BY:
				newZoom = current.zoom + zoomBy;
				break;
			case FIT_BOUNDS:
				if (bounds != null) {
					newTarget = bounds.getCenter();
					newZoom = fitZoom(bounds, width, height, current.zoom);
				}
				break;
			default:
				break;
		}
		newZoom = Math.max(minZoom, Math.min(maxZoom, newZoom));
		return new MapStatus(newTarget, newZoom);
	}

	/** The largest zoom at which the bounds fit the view on a Web Mercator scale. */
	private static float fitZoom(LatLngBounds b, int width, int height, float currentZoom) {
		double w = (width > 0 ? width : TILE_PX) * FIT_PART;
		double h = (height > 0 ? height : TILE_PX) * FIT_PART;
		double dx = (b.northeast.longitude - b.southwest.longitude) / 360.0;
		double dy = Math.abs(mercatorY(b.northeast.latitude) - mercatorY(b.southwest.latitude));
		if (dx <= 0 && dy <= 0) {
			return currentZoom;
		}
		double zx = dx > 0 ? log2(w / (TILE_PX * dx)) : Double.MAX_VALUE;
		double zy = dy > 0 ? log2(h / (TILE_PX * dy)) : Double.MAX_VALUE;
		return (float) Math.min(zx, zy);
	}

	private static double mercatorY(double lat) {
		double rad = Math.toRadians(Math.max(-85, Math.min(85, lat)));
		return Math.log(Math.tan(Math.PI / 4 + rad / 2)) / (2 * Math.PI);
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}
}
