/*
 * Stand-in for the Baidu Map SDK's OnGetRoutePlanResultListener (the old three-method form the
 * callers implement): RoutePlanSearch answers through it on the main thread.
 */
package com.baidu.mapapi.search.route;

public interface OnGetRoutePlanResultListener {

	void onGetWalkingRouteResult(WalkingRouteResult result);

	void onGetTransitRouteResult(TransitRouteResult result);

	void onGetDrivingRouteResult(DrivingRouteResult result);
}
