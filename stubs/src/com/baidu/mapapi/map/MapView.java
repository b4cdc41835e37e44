/*
 * Stand-in for the Baidu Map SDK's MapView. The map renderer is not rebuilt: this is a plain
 * view with a neutral background that states that no map can be drawn and summarises the map's
 * state (centre, zoom, markers, routes, own position). With zoomControlsEnabled it shows zoom
 * buttons that change the map's zoom. The BaiduMap from getMap() keeps all state; the summary is
 * brought up to date between onResume() and onPause().
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.util.Locale;

public final class MapView extends FrameLayout {

	private final BaiduMap mMap = new BaiduMap();
	private final TextView mSummary;
	private ZoomControls mZoomControls;
	private boolean mResumed = false;
	private boolean mDestroyed = false;

	public MapView(Context context, BaiduMapOptions options) {
		super(context);
		if (options == null) {
			options = new BaiduMapOptions();
		}
		setBackgroundColor(0xFFE9E5DC);

		mSummary = new TextView(context);
		mSummary.setTextColor(0xFF444444);
		mSummary.setGravity(Gravity.CENTER);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		mSummary.setPadding(pad, pad, pad, pad);
		addView(mSummary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		if (options.zoomControlsEnabled) {
			mZoomControls = new ZoomControls(context);
			mZoomControls.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mMap.setMapStatus(MapStatusUpdateFactory.zoomIn());
				}
			});
			mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mMap.setMapStatus(MapStatusUpdateFactory.zoomOut());
				}
			});
			addView(mZoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.RIGHT));
		}

		mMap.setOnStateChangedListener(new BaiduMap.OnStateChangedListener() {
			@Override
			public void onStateChanged(BaiduMap map) {
				refresh();
			}
		});
		refresh();
	}

	public BaiduMap getMap() {
		return mMap;
	}

	public void onResume() {
		mResumed = true;
		refresh();
	}

	public void onPause() {
		mResumed = false;
	}

	/** Releases the map's state; the view shows nothing afterwards. */
	public void onDestroy() {
		mDestroyed = true;
		mResumed = false;
		mMap.clear();
		removeAllViews();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mMap.setViewSize(w, h);
	}

	/** The summary follows the state while the view is resumed, as the SDK renders only then. */
	private void refresh() {
		if (mDestroyed || !mResumed) {
			return;
		}
		MapStatus status = mMap.getMapStatus();
		int markers = 0;
		int lines = 0;
		for (Overlay overlay : mMap.getOverlays()) {
			if (overlay instanceof Marker) {
				markers++;
			} else if (overlay instanceof Polyline) {
				lines++;
			}
		}
		StringBuilder text = new StringBuilder("地图无法在此显示\n");
		text.append(String.format(Locale.US, "中心 %.5f, %.5f  缩放 %.1f", status.target.latitude,
				status.target.longitude, status.zoom));
		text.append("\n标注 ").append(markers).append("  路线 ").append(lines);
		MyLocationData me = mMap.getLocationData();
		if (mMap.isMyLocationEnabled() && me != null) {
			text.append(String.format(Locale.US, "\n我的位置 %.5f, %.5f", me.latitude, me.longitude));
		}
		mSummary.setText(text);
		if (mZoomControls != null) {
			mZoomControls.setIsZoomInEnabled(status.zoom < mMap.getMaxZoomLevel());
			mZoomControls.setIsZoomOutEnabled(status.zoom > mMap.getMinZoomLevel());
		}
	}
}
