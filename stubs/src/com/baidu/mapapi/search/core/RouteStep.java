/*
 * Stand-in for the Baidu Map SDK's RouteStep: one leg of a route line, its points and length.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteStep {

	private final List<LatLng> wayPoints;
	private final int distance;

	public RouteStep(List<LatLng> wayPoints, int distance) {
		this.wayPoints = Collections.unmodifiableList(new ArrayList<LatLng>(wayPoints));
		this.distance = distance;
	}

	public List<LatLng> getWayPoints() {
		return wayPoints;
	}

	/** Metres. */
	public int getDistance() {
		return distance;
	}
}
