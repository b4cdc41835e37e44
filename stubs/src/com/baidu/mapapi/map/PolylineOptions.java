/*
 * Stand-in for the Baidu Map SDK's PolylineOptions: builds a Polyline of at least two points.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks for at least two points only on adding; the Baidu SDK's points() already rejects fewer.
 */
public final class PolylineOptions extends OverlayOptions {

	private List<LatLng> points;
	private int color = 0xFF000000;
	private int width = 5;

	public PolylineOptions() {
	}

	public PolylineOptions points(List<LatLng> points) {
		this.points = points;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	@Override
	Overlay createOverlay() {
		if (points == null || points.size() < 2) {
			throw new IllegalStateException("when you add polyline, you must at least supply 2 points");
		}
		Polyline line = new Polyline();
		line.points = Collections.unmodifiableList(new ArrayList<LatLng>(points));
		line.color = color;
		line.width = width;
		return line;
	}
}
