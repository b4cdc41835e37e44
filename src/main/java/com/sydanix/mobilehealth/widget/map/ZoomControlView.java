/*
 * Builds a two-button zoom control for a map. The constructor stacks a zoom-in button above a
 * zoom-out button. A click on either button only has an effect after setBaiduMap supplies the map.
 * Each click applies one zoom step and then re-enables or disables the buttons from the map's zoom
 * level and its limits.
 */
package com.sydanix.mobilehealth.widget.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.sydanix.mobilehealth.R;

public class ZoomControlView extends RelativeLayout {

	private BaiduMap mBaiduMap;
	private Button mZoomInBtn;
	private Button mZoomOutBtn;

	public ZoomControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public ZoomControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ZoomControlView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Creates both buttons in code, so no layout file is needed, and attaches each one to a
	 * listener that fixes its direction.
	 */
	private void initView() {
		mZoomInBtn = new Button(getContext());
		RelativeLayout.LayoutParams mZoomInBtnLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mZoomInBtn.setLayoutParams(mZoomInBtnLp);
		mZoomInBtn.setBackgroundResource(R.drawable.zoomin_seletor);
		// The id must be set before the zoom-out rule below refers to it, or the RelativeLayout
		// cannot place the second button under this one.
		mZoomInBtn.setId(R.id.zoom_in);
		mZoomInBtn.setOnClickListener(new ZoomListenner(ZoomListenner.ZOOM_IN));
		this.addView(mZoomInBtn);

		mZoomOutBtn = new Button(getContext());
		RelativeLayout.LayoutParams mZoomOutBtnLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mZoomOutBtnLp.addRule(RelativeLayout.BELOW, R.id.zoom_in);
		mZoomOutBtn.setLayoutParams(mZoomOutBtnLp);
		mZoomOutBtn.setBackgroundResource(R.drawable.zoomout_seletor);
		mZoomOutBtn.setOnClickListener(new ZoomListenner(ZoomListenner.ZOOM_OUT));
		this.addView(mZoomOutBtn);
	}
	
	/**
	 * Until this is called, clicks are ignored because onClick checks for a null map.
	 */
	public void setBaiduMap(BaiduMap mBaiduMap) {
		this.mBaiduMap = mBaiduMap;
	}

	private class ZoomListenner implements OnClickListener {
		public static final int ZOOM_IN = 0x0;
		public static final int ZOOM_OUT = 0x1;
		private int mZoom = 0;

		public ZoomListenner(int zoom) {
			mZoom = zoom;
		}

		@Override
		public void onClick(View v) {
			if (mBaiduMap != null) {
				MapStatusUpdate mMapStatusUpdate;
				if (mZoom == ZOOM_IN) {
					mMapStatusUpdate = MapStatusUpdateFactory.zoomIn();
				} else {
					mMapStatusUpdate = MapStatusUpdateFactory.zoomOut();
				}
				mBaiduMap.setMapStatus(mMapStatusUpdate);
				// Both buttons are re-enabled first, so leaving a limit restores the other button.
				// Then the out button is disabled at or below the minimum zoom, and the in button
				// is disabled at or above the maximum.
				mZoomInBtn.setEnabled(true);
				mZoomOutBtn.setEnabled(true);
				if (mBaiduMap.getMapStatus().zoom <= mBaiduMap.getMinZoomLevel()) {
					mZoomOutBtn.setEnabled(false);
				}
				if (mBaiduMap.getMapStatus().zoom >= mBaiduMap.getMaxZoomLevel()) {
					mZoomInBtn.setEnabled(false);
				}
			}

		}
	}
}
