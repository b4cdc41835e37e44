package com.sydanix.mobilehealth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Where the device is: its last known GPS fix (WGS-84), with the location permission granted, and the
 * address its geocoder gives there. Robolectric's own geocoder answers nothing, so tests that need an
 * address run with this class as Geocoder's shadow ({@code @Config(shadows = Device.class)}).
 */
@Implements(Geocoder.class)
public class Device {

	/**
	 * Static and shared by every test in the run. Only the five-argument at() sets it; the
	 * two-argument one neither sets nor clears it, so an address set earlier stays.
	 */
	private static Address address;

	public static void at(double latitude, double longitude) {
		Application app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted before the fix is stored, so code that checks
		// either one before reading the last known location goes on.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The fix is 20 m accurate and stamped with the current time.
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The device at a point whose address is that city, district and street. */
	public static void at(double latitude, double longitude, String city, String district, String street) {
		at(latitude, longitude);
		address = new Address(Locale.CHINA);
		address.setLocality(city);
		address.setSubLocality(district);
		address.setThoroughfare(street);
	}

	@Implementation
	protected static boolean isPresent() {
		// Callers that check Geocoder.isPresent() go on to ask for an address.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// With no address set, an empty list. Otherwise it is the one address for any coordinates
		// and any maxResults.
		return address == null ? new ArrayList<Address>() : Collections.singletonList(address);
	}
}
