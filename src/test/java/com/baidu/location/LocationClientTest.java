/*
 * Checks, under Robolectric, that the location client turns the device's last known GPS fix into
 * exactly one callback. The fix is planted on the shadow LocationManager, and the client is
 * started with GPS on and the bd09ll coordinate type. The main looper is then run so the queued
 * report is delivered. The result must be converted yet still near the fix, keep the fix's
 * accuracy as its radius, and carry no address.
 */
package com.baidu.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationClientTest {

	@Test
	public void startHandsTheDevicePositionToTheListener() {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(26.0745);
		fix.setLongitude(119.2965);
		fix.setAccuracy(25f);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		final List<BDLocation> received = new ArrayList<BDLocation>();
		LocationClient client = new LocationClient(app);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				received.add(location);
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		client.setLocOption(option);
		client.start();
		assertTrue("reported later, on the main thread", received.isEmpty());
		// Runs the tasks queued on the main looper so the pending report reaches the listener
		// before stop is called.
		shadowOf(Looper.getMainLooper()).idle();
		client.stop();

		assertEquals(1, received.size());
		BDLocation location = received.get(0);
		float[] metres = new float[1];
		// distanceBetween writes the distance in metres into metres[0].
		Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), location.getLatitude(), location.getLongitude(), metres);
		// bd09ll lies a few hundred metres from the WGS-84 fix in Fuzhou.
		assertTrue(metres[0] > 100 && metres[0] < 1500);
		// The radius must equal the fix's 25 m accuracy exactly; the option asks for no address,
		// and none is expected.
		assertEquals(25f, location.getRadius(), 0f);
		assertFalse(location.hasAddr());
		assertNull(location.getCity());
	}
}
