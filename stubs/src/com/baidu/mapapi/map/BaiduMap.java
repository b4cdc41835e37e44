/*
 * Stand-in for the Baidu Map SDK's BaiduMap, the controller of a MapView. No map is rendered:
 * the status (centre, zoom), the location layer, the overlays, the info window and the listeners
 * are kept as state, which the MapView stand-in summarises as text. Zoom runs from 3 to 21.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	/** Lets the MapView stand-in redraw its summary when the state changes. */
	interface OnStateChangedListener {
		void onStateChanged(BaiduMap map);
	}

	private static final float MIN_ZOOM = 3f;
	private static final float MAX_ZOOM = 21f;
	/** The SDK's initial view: central Beijing at zoom 12. */
	private static final MapStatus INITIAL_STATUS = new MapStatus(new LatLng(39.914935, 116.403119), 12f);

	private MapStatus mStatus = INITIAL_STATUS;
	private boolean mMyLocationEnabled = false;
	private MyLocationData mLocationData;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private InfoWindow mInfoWindow;
	private OnMarkerClickListener mMarkerClickListener;
	private OnMapClickListener mMapClickListener;
	private int mWidth, mHeight;
	private OnStateChangedListener mStateListener;

	BaiduMap() {
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		changed();
	}

	public void setMyLocationData(MyLocationData data) {
		mLocationData = data;
		changed();
	}

	public MyLocationData getLocationData() {
		return mLocationData;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update != null) {
			mStatus = update.applyTo(mStatus, mWidth, mHeight, MIN_ZOOM, MAX_ZOOM);
			changed();
		}
	}

	/** Without a renderer there is nothing to animate: the status changes at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public MapStatus getMapStatus() {
		return mStatus;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public Overlay addOverlay(OverlayOptions options) {
		if (options == null) {
			return null;
		}
		Overlay overlay = options.createOverlay();
		overlay.map = this;
		mOverlays.add(overlay);
		changed();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		if (mOverlays.remove(overlay)) {
			changed();
		}
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		mInfoWindow = infoWindow;
		changed();
	}

	public void hideInfoWindow() {
		if (mInfoWindow != null) {
			mInfoWindow = null;
			changed();
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	List<Overlay> getOverlays() {
		return Collections.unmodifiableList(mOverlays);
	}

	InfoWindow getInfoWindow() {
		return mInfoWindow;
	}

	void setViewSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	void setOnStateChangedListener(OnStateChangedListener listener) {
		mStateListener = listener;
	}

	/** Drops every overlay, the info window and the listeners (MapView.onDestroy). */
	void clear() {
		for (Overlay overlay : mOverlays) {
			overlay.map = null;
		}
		mOverlays.clear();
		mInfoWindow = null;
		mMarkerClickListener = null;
		mMapClickListener = null;
		mStateListener = null;
	}

	private void changed() {
		if (mStateListener != null) {
			mStateListener.onStateChanged(this);
		}
	}
}
