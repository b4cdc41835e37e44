/*
 * Stand-in for TransitRouteOverlay from Baidu's map demo code: shows a transit route line on a
 * BaiduMap (see RouteLineOverlay).
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.TransitRouteLine;

public class TransitRouteOverlay extends RouteLineOverlay {

	public TransitRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(TransitRouteLine line) {
		setRouteLine(line);
	}

	@Override
	int getLineColor() {
		return 0xFFE07B12;
	}
}
