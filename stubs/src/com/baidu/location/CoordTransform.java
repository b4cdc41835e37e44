/*
 * Part of the Baidu Location SDK stand-in: converts the device's WGS-84 fix into the coordinate
 * system LocationClientOption.setCoorType asks for, with the published GCJ-02 and BD-09
 * transformations (GCJ-02 applies inside China only; BD-09 is derived from GCJ-02).
 */
package com.baidu.location;

final class CoordTransform {

	private static final double A = 6378245.0; // Krasovsky 1940 semi-major axis
	private static final double EE = 0.00669342162296594323; // its eccentricity squared
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	private CoordTransform() {
	}

	/** Returns {latitude, longitude} of a WGS-84 point in the coordinate system named by coorType. */
	static double[] fromWgs84(String coorType, double lat, double lon) {
		if (LocationClientOption.COOR_BD09LL.equals(coorType)) {
			double[] gcj = wgs84ToGcj02(lat, lon);
			return gcj02ToBd09(gcj[0], gcj[1]);
		}
		if (LocationClientOption.COOR_GCJ02.equals(coorType)) {
			return wgs84ToGcj02(lat, lon);
		}
		return new double[] { lat, lon };
	}

	static boolean outOfChina(double lat, double lon) {
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	static double[] wgs84ToGcj02(double lat, double lon) {
		if (outOfChina(lat, lon)) {
			return new double[] { lat, lon };
		}
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lon + dLon };
	}

	static double[] gcj02ToBd09(double lat, double lon) {
		double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
