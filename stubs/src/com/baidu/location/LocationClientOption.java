/*
 * Stand-in for the Baidu Location SDK's LocationClientOption: the settings a LocationClient
 * reads (GPS use, coordinate system of the reported fix, scan interval, address lookup).
 */
package com.baidu.location;

public class LocationClientOption {

	/** Coordinate systems a fix can be reported in. The SDK's default is "gcj02". */
	static final String COOR_GCJ02 = "gcj02";
	static final String COOR_BD09LL = "bd09ll";

	private boolean openGps = false;
	private String coorType = COOR_GCJ02;
	private int scanSpan = 0;
	private boolean isNeedAddress = false;

	public LocationClientOption() {
	}

	/** Whether the GPS provider may be used as a source of fixes. */
	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** "gcj02" (default) or "bd09ll"; anything else reports the device's WGS-84 fix. */
	public void setCoorType(String coorType) {
		this.coorType = coorType == null ? COOR_GCJ02 : coorType.toLowerCase();
	}

	/** Interval between fixes in ms; below 1000 the client reports once per start(). */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** Whether fixes carry an address (looked up with android.location.Geocoder). */
	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	boolean isOpenGps() {
		return openGps;
	}

	String getCoorType() {
		return coorType;
	}

	int getScanSpan() {
		return scanSpan;
	}

	boolean isNeedAddress() {
		return isNeedAddress;
	}

	LocationClientOption copy() {
		LocationClientOption o = new LocationClientOption();
		o.openGps = openGps;
		o.coorType = coorType;
		o.scanSpan = scanSpan;
		o.isNeedAddress = isNeedAddress;
		return o;
	}
}
