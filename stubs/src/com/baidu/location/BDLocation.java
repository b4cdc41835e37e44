/*
 * Stand-in for the Baidu Location SDK's BDLocation: one fix as the LocationClient stand-in
 * reports it. Position and radius come from Android's LocationManager; the address parts from
 * android.location.Geocoder when it answered. Without an address, hasAddr() is false and
 * getCity() is null; address parts Geocoder did not give are empty strings. The Baidu city code
 * is that of the nearest city centre in CityCentres. When no position is known at all the fix
 * carries the SDK's "no position" coordinates, 4.9E-324, a radius of 0 and an empty city code.
 */
package com.baidu.location;

public class BDLocation {

	/** The value the SDK reports for latitude and longitude when it has no position. */
	static final double NO_POSITION = Double.MIN_VALUE;

	private double latitude = NO_POSITION;
	private double longitude = NO_POSITION;
	private float radius = 0f;
	private boolean hasAddr = false;
	private String city = null;
	private String district = "";
	private String street = "";
	private String streetNumber = "";
	private String cityCode = "";

	BDLocation() {
	}

	BDLocation(double latitude, double longitude, float radius) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.cityCode = CityCentres.nearest(latitude, longitude);
	}

	/** Fills the address parts; a null part is kept as an empty string (city as null). */
	void setAddress(String city, String district, String street, String streetNumber) {
		this.hasAddr = true;
		this.city = city == null || city.length() == 0 ? null : city;
		this.district = emptyIfNull(district);
		this.street = emptyIfNull(street);
		this.streetNumber = emptyIfNull(streetNumber);
	}

	private static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return radius;
	}

	public boolean hasAddr() {
		return hasAddr;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	/** Baidu's own city code: that of the nearest city centre (CityCentres). */
	public String getCityCode() {
		return cityCode;
	}

	@Override
	public String toString() {
		return "BDLocation[lat=" + latitude + ", lon=" + longitude + ", radius=" + radius
				+ ", city=" + city + ", district=" + district + ", street=" + street + streetNumber + "]";
	}
}
