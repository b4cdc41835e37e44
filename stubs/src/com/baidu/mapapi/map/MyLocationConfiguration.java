/*
 * Stand-in for the Baidu Map SDK's MyLocationConfiguration; the callers use only its LocationMode.
 */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	/** How the location layer follows the device: NORMAL leaves the map where it is. */
	public enum LocationMode {
		NORMAL, FOLLOWING, COMPASS
	}

	/**
	 * The SDK builds this from a mode, a direction flag and a marker icon; this stub cannot be
	 * constructed at all.
	 */
	private MyLocationConfiguration() {
	}
}
