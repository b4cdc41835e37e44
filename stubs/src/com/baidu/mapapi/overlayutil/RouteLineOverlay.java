/*
 * Part of the stand-in for Baidu's map demo overlays: what the driving, transit and walking
 * route overlays share. A route line is shown as a line through all its steps' points plus a
 * start and an end marker (titled 起点 / 终点).
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.ArrayList;
import java.util.List;

abstract class RouteLineOverlay extends OverlayManager {

	private static final int LINE_WIDTH = 10;

	private RouteLine<? extends RouteStep> mRouteLine;

	RouteLineOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	void setRouteLine(RouteLine<? extends RouteStep> routeLine) {
		mRouteLine = routeLine;
	}

	/** Colour of the route's line (ARGB). */
	abstract int getLineColor();

	@Override
	public final List<OverlayOptions> getOverlayOptions() {
		List<OverlayOptions> options = new ArrayList<OverlayOptions>();
		if (mRouteLine == null) {
			return options;
		}
		// One line and two titled end markers only; the demo overlays also mark each step's node
		// and use icon images for the ends.
		List<LatLng> points = new ArrayList<LatLng>();
		for (RouteStep step : mRouteLine.getAllStep()) {
			for (LatLng point : step.getWayPoints()) {
				if (points.isEmpty() || !same(points.get(points.size() - 1), point)) {
					points.add(point);
				}
			}
		}
		if (points.size() >= 2) {
			options.add(new PolylineOptions().points(points).color(getLineColor()).width(LINE_WIDTH));
		}
		if (mRouteLine.getStarting() != null && mRouteLine.getStarting().getLocation() != null) {
			options.add(new MarkerOptions().position(mRouteLine.getStarting().getLocation()).title("起点").zIndex(10));
		}
		if (mRouteLine.getTerminal() != null && mRouteLine.getTerminal().getLocation() != null) {
			options.add(new MarkerOptions().position(mRouteLine.getTerminal().getLocation()).title("终点").zIndex(10));
		}
		return options;
	}

	private static boolean same(LatLng a, LatLng b) {
		return a.latitude == b.latitude && a.longitude == b.longitude;
	}
}
