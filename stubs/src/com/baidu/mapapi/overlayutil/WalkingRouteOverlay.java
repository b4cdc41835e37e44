/*
 * Stand-in for WalkingRouteOverlay from Baidu's map demo code: shows a walking route line on a
 * BaiduMap (see RouteLineOverlay).
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.WalkingRouteLine;

public class WalkingRouteOverlay extends RouteLineOverlay {

	public WalkingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(WalkingRouteLine line) {
		setRouteLine(line);
	}

	@Override
	int getLineColor() {
		return 0xFF2E9E4F;
	}
}
