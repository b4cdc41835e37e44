/*
 * Part of the Baidu Location SDK stand-in: the stand-in's own list of city centres with Baidu's
 * city codes, for the cities that the app's city table (res/raw/mobile_hospital) lists. A fix
 * gets the code of the nearest centre.
 */
package com.baidu.location;

final class CityCentres {

	/** Baidu city code, latitude, longitude of the city centre. */
	private static final Object[][] CENTRES = {
			{ "131", 39.9042, 116.4074 }, // 北京
			{ "289", 31.2304, 121.4737 }, // 上海
			{ "300", 26.0745, 119.2965 }, // 福州
			{ "194", 24.4798, 118.0894 }, // 厦门
			{ "254", 26.2636, 117.6389 }, // 三明
			{ "134", 24.8741, 118.6757 }, // 泉州
	};

	private CityCentres() {
	}

	/** The Baidu city code of the centre nearest to the point. */
	static String nearest(double latitude, double longitude) {
		String code = "";
		double best = Double.MAX_VALUE;
		// Any point, however far, gets one of these six codes, unlike Baidu's own city lookup.
		for (Object[] centre : CENTRES) {
			float[] metres = new float[1];
			android.location.Location.distanceBetween(latitude, longitude, (Double) centre[1], (Double) centre[2], metres);
			if (metres[0] < best) {
				best = metres[0];
				code = (String) centre[0];
			}
		}
		return code;
	}
}
