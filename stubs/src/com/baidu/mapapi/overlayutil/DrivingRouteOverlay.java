/*
 * Stand-in for DrivingRouteOverlay from Baidu's map demo code: shows a driving route line on a
 * BaiduMap (see RouteLineOverlay).
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay extends RouteLineOverlay {

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(DrivingRouteLine line) {
		setRouteLine(line);
	}

	@Override
	int getLineColor() {
		return 0xFF3A7BD5;
	}
}
