package com.baidu.mapapi.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DistanceUtilTest {

	/**
	 * Tolerances are in metres.
	 */
	@Test
	public void getDistanceIsTheGreatCircleDistance() {
		// One degree along a meridian is 1/360 of the Earth's circumference (mean radius 6371008.8 m).
		assertEquals(111195.08, DistanceUtil.getDistance(new LatLng(0, 0), new LatLng(1, 0)), 0.5);
		// A quarter of the equator.
		assertEquals(10007557.2, DistanceUtil.getDistance(new LatLng(0, 0), new LatLng(0, 90)), 1);
		// A null endpoint returns -1 instead of throwing; the zero delta requires the exact value.
		assertEquals(-1, DistanceUtil.getDistance(null, new LatLng(0, 0)), 0);
	}
}
