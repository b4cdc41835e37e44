/*
 * Stand-in for the Baidu Location SDK's LocationClient. There is no Baidu positioning service:
 * the position is the newest of Android's LocationManager last known locations (GPS only when
 * setOpenGps(true)); while started, the client also asks those providers for updates so the
 * last known location stays fresh. start() reports the first fix on the main thread, then one
 * every scan span (>= 1000 ms), or just once for a smaller span, until stop(). With
 * setIsNeedAddress(true) the address comes from android.location.Geocoder, looked up off the
 * main thread; a fix waits for its lookup, and a lookup that fails gives a fix without address.
 * Coordinates are converted into the system setCoorType asks for (see CoordTransform).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class LocationClient {

	/** Two fixes closer in time than this are compared by accuracy instead of age. */
	private static final long SAME_TIME_MS = 60 * 1000L;
	/** An address looked up for a point this close (metres) is used again. */
	private static final float SAME_PLACE_M = 100f;

	private static final ExecutorService GEOCODER_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BDLocation-geocoder");
			t.setDaemon(true);
			return t;
		}
	});

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();

	private boolean mStarted = false;
	/** Changes on every start and stop, so results of an earlier run are dropped. */
	private int mRun = 0;
	private boolean mGeocodePending = false;

	private Location mUpdatedFix;
	private LocationListener mUpdatesListener;

	private Location mGeocodedFix;
	private Address mGeocodedAddress;

	private final Runnable mScan = new Runnable() {
		@Override
		public void run() {
			if (!mStarted) {
				return;
			}
			locateOnce();
			if (mOption.getScanSpan() >= 1000) {
				mMainHandler.postDelayed(this, mOption.getScanSpan());
			}
		}
	};

	public LocationClient(Context context) {
		Context app = context.getApplicationContext();
		mContext = app != null ? app : context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/** Takes a copy of the option; a running client restarts its scan with it. */
	public void setLocOption(LocationClientOption option) {
		mOption = option == null ? new LocationClientOption() : option.copy();
		if (mStarted) {
			stop();
			start();
		}
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mRun++;
		requestUpdates();
		mMainHandler.post(mScan);
	}

	public void stop() {
		if (!mStarted) {
			return;
		}
		mStarted = false;
		mRun++;
		mMainHandler.removeCallbacks(mScan);
		removeUpdates();
	}

	private void locateOnce() {
		final int run = mRun;
		final Location fix = newestFix();
		if (fix == null) {
			deliver(new BDLocation(), run);
			return;
		}
		double[] ll = CoordTransform.fromWgs84(mOption.getCoorType(), fix.getLatitude(), fix.getLongitude());
		final BDLocation location = new BDLocation(ll[0], ll[1], fix.hasAccuracy() ? fix.getAccuracy() : 0f);
		if (!mOption.isNeedAddress() || !Geocoder.isPresent()) {
			deliver(location, run);
			return;
		}
		if (mGeocodedFix != null && mGeocodedFix.distanceTo(fix) <= SAME_PLACE_M) {
			fillAddress(location, mGeocodedAddress);
			deliver(location, run);
			return;
		}
		if (mGeocodePending) {
			// The lookup for an earlier fix is still running; its result will be reported.
			return;
		}
		mGeocodePending = true;
		final Geocoder geocoder = new Geocoder(mContext, Locale.CHINA);
		GEOCODER_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Address address = null;
				boolean answered = false;
				try {
					List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
					answered = true;
					if (found != null && !found.isEmpty()) {
						address = found.get(0);
					}
				} catch (Exception e) {
					// No geocoding service reachable: the fix is reported without an address.
				}
				final Address result = address;
				final boolean cache = answered;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mGeocodePending = false;
						if (cache) {
							mGeocodedFix = fix;
							mGeocodedAddress = result;
						}
						fillAddress(location, result);
						deliver(location, run);
					}
				});
			}
		});
	}

	private static void fillAddress(BDLocation location, Address address) {
		if (address == null) {
			return;
		}
		String city = address.getLocality();
		if (city == null) {
			city = address.getSubAdminArea();
		}
		location.setAddress(city, address.getSubLocality(), address.getThoroughfare(), address.getSubThoroughfare());
	}

	private void deliver(BDLocation location, int run) {
		if (!mStarted || run != mRun) {
			return;
		}
		for (BDLocationListener listener : mListeners) {
			listener.onReceiveLocation(location);
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	private boolean usable(String provider) {
		return mOption.isOpenGps() || !LocationManager.GPS_PROVIDER.equals(provider);
	}

	private Location newestFix() {
		Location best = mUpdatedFix;
		LocationManager lm = locationManager();
		if (lm == null) {
			return best;
		}
		for (String provider : lm.getAllProviders()) {
			if (!usable(provider)) {
				continue;
			}
			try {
				best = better(best, lm.getLastKnownLocation(provider));
			} catch (SecurityException e) {
				// Location permission not granted: this provider gives nothing.
			} catch (IllegalArgumentException e) {
				// Provider went away.
			}
		}
		return best;
	}

	private static Location better(Location a, Location b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		long dt = b.getTime() - a.getTime();
		if (Math.abs(dt) < SAME_TIME_MS && a.hasAccuracy() && b.hasAccuracy()) {
			return b.getAccuracy() < a.getAccuracy() ? b : a;
		}
		return dt > 0 ? b : a;
	}

	private void requestUpdates() {
		LocationManager lm = locationManager();
		if (lm == null) {
			return;
		}
		mUpdatesListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				mUpdatedFix = better(mUpdatedFix, location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				// Only the fixes themselves are used.
			}

			@Override
			public void onProviderEnabled(String provider) {
				// Enabled providers are read at the next scan.
			}

			@Override
			public void onProviderDisabled(String provider) {
				// A disabled provider simply stops giving fixes.
			}
		};
		long interval = Math.max(1000, mOption.getScanSpan());
		for (String provider : lm.getProviders(true)) {
			if (!usable(provider) || LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				continue;
			}
			try {
				lm.requestLocationUpdates(provider, interval, 0f, mUpdatesListener, Looper.getMainLooper());
			} catch (SecurityException e) {
				// Without permission only last known locations (if any) are read.
			} catch (IllegalArgumentException e) {
				// Provider went away.
			}
		}
	}

	private void removeUpdates() {
		LocationManager lm = locationManager();
		if (lm != null && mUpdatesListener != null) {
			try {
				lm.removeUpdates(mUpdatesListener);
			} catch (SecurityException e) {
				// Nothing was registered.
			}
		}
		mUpdatesListener = null;
	}
}
