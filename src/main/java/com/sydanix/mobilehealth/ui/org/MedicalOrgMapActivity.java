/*
 * Shows a map that tracks the device's position and draws a driving route from it to a medical
 * organisation passed in the launching intent under PARAM_MEDICAL_ORG. initView builds the map,
 * centres it on a fixed default point, starts periodic location updates and registers the
 * route-search listener. Each location fix handled by MyLocationListenner moves the position
 * marker and, when the organisation has coordinates, starts a driving search.
 * ProcessGetRoutePlanResultListener then draws the returned route and keeps it in mRouteOverlay.
 * The loading dialog shown at start is closed by the first fix or by a route result, and onDestroy
 * stops location and search before destroying the map view.
 */
package com.sydanix.mobilehealth.ui.org;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

public class MedicalOrgMapActivity extends BaseActivity {
	public static final String PARAM_MEDICAL_ORG = "org";
	/**
	 * Zoom level applied together with the default centre before any location fix arrives.
	 */
	private static final float DEFAULT_ZOOM = 13.5f;
	
	/**
	 * Initial map centre, latitude first and longitude second; it only holds until the first
	 * location fix moves the camera.
	 */
	private static float[] DEFAULT_CENTER_POINT = { 26.091522f, 119.31297f };

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LoadingDialog mLoadingDialog;

	private LocationClient mLocationClient;
	private RoutePlanSearch mRoutePlanSearch;
	
	private MedicalOrg mMedicalOrg;
	private LatLng mOrgLatLng;
	/**
	 * Route currently drawn on the map, or null; clearRouteOverlay removes it so that a new result
	 * does not draw a second route on top of the old one.
	 */
	private OverlayManager mRouteOverlay;
	
	public static final DrivingRoutePlanOption DrivingRoutePlanOption = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_org_map);
		
		setTitle(R.string.title_map_nav);
		initView();
	}

	private void initView() {
		// The organisation is read from the intent here, and its coordinates decide whether any
		// routing happens.
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);
		logger.debug(mMedicalOrg);
		// A value of 0 for both lan and lon counts as unknown, so mOrgLatLng stays null and no
		// route search is ever started; only the user's position is shown. For example, lan 26.1
		// with lon 0 still passes, because one of the two values is above zero.
		if(mMedicalOrg.getLan() > 0 || mMedicalOrg.getLon() >0){
			mOrgLatLng = new LatLng(mMedicalOrg.getLan(), mMedicalOrg.getLon());
		}
		ViewGroup container = (ViewGroup) findViewById(R.id.map_container);
		// The dialog stays up until the first location fix or route result; the location listener
		// also uses isShowing to recognise the first fix.
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setLoadingText(getString(R.string.loading_is_locating));
		mLoadingDialog.setLoadingMode(LoadingDialog.LOADING_MODE_VERTICAL);
		mLoadingDialog.setLoadingMinTime(LoadingDialog.LOADING_MIN_TIME_MIDDLE);
		mLoadingDialog.show();
		
		BaiduMapOptions mapOptions = new BaiduMapOptions();
		mapOptions.scaleControlEnabled(true);
		mapOptions.zoomControlsEnabled(true);

		// The map view is created in code with scale and zoom controls, then added to the
		// container taken from the layout.
		mMapView = new MapView(this, mapOptions);
		container.addView(mMapView);

		mBaiduMap = mMapView.getMap();
		// Needed so that setMyLocationData in the listener draws the position marker.
		mBaiduMap.setMyLocationEnabled(true);
		// 初始化中心点
		LatLng centerLL = new LatLng(DEFAULT_CENTER_POINT[0], DEFAULT_CENTER_POINT[1]);
		MapStatus mMapStatus = new MapStatus.Builder().target(centerLL)
				.zoom(DEFAULT_ZOOM).build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);

		// 定位初始化
		mLocationClient = new LocationClient(this);
		// Once the client is started, fixes arrive about every 5000 ms, so the listener runs
		// repeatedly rather than once.
		mLocationClient.registerLocationListener(new MyLocationListenner());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(5000);// 间隔时间 ms
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		
		// Search results are delivered asynchronously to ProcessGetRoutePlanResultListener.
		mRoutePlanSearch = RoutePlanSearch.newInstance();
		mRoutePlanSearch.setOnGetRoutePlanResultListener(new ProcessGetRoutePlanResultListener());
	}
	
	/**
	 * Does nothing when no route is drawn; otherwise it takes the overlay off the map and forgets
	 * it.
	 */
	private void clearRouteOverlay(){
		if(mRouteOverlay != null){
			mRouteOverlay.removeFromMap();
			mRouteOverlay = null;
		}
	}

	/**
	 * 定位SDK监听函数
	 */
	private class MyLocationListenner implements BDLocationListener {
		/**
		 * Runs on every periodic fix. It updates the marker using the fix's accuracy radius,
		 * recentres the map only on the first fix, and then asks for a driving route from the fix
		 * to the organisation.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			LatLng ll = new LatLng(location.getLatitude(),
					location.getLongitude());
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			// While the dialog is still showing, before the first fix, the camera is animated to
			// the fix and the dialog is closed; later fixes move only the marker and leave the
			// user's panning alone.
			if(mLoadingDialog.isShowing()){
				mBaiduMap.animateMapStatus(u);
				mLoadingDialog.dismiss();
			}

			if(mOrgLatLng != null){
				// 设置驾车开始节点,结束节点
				DrivingRoutePlanOption drivingRoutePlanOption = new DrivingRoutePlanOption();
				// A new driving search is issued on every fix, so the route is recomputed from the
				// latest position about every 5 seconds.
				PlanNode fromPlanNode = PlanNode.withLocation(ll);
				PlanNode toPlanNode = PlanNode.withLocation(mOrgLatLng);
				drivingRoutePlanOption.from(fromPlanNode).to(toPlanNode);
				
				mRoutePlanSearch.drivingSearch(drivingRoutePlanOption);
			}
		}
	}

	private class ProcessGetRoutePlanResultListener implements OnGetRoutePlanResultListener {
		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {
			// Each result handler closes the loading dialog first. When the result is missing or
			// carries any error, it shows a short toast and draws nothing.
			mLoadingDialog.dismiss();
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(getApplicationContext(),
						R.string.alert_no_found_route, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
				// 起点或终点有歧义，需要选择具体的城市列表或地址列表
			} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {

				// Only the first returned route line is drawn, and the map is then zoomed to fit
				// it.
				WalkingRouteLine line = result.getRouteLines().get(0);
				WalkingRouteOverlay mWalkingRouteOverlay = new WalkingRouteOverlay(mBaiduMap);
				mWalkingRouteOverlay.setData(line);
				mWalkingRouteOverlay.addToMap();
				mWalkingRouteOverlay.zoomToSpan();
				mRouteOverlay = mWalkingRouteOverlay;
			}
		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult result) {
			mLoadingDialog.dismiss();
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(getApplicationContext(),
						R.string.alert_no_found_route, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
				// 起点或终点有歧义，需要选择具体的城市列表或地址列表
			} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				
				clearRouteOverlay();
				TransitRouteLine line = result.getRouteLines().get(0);
				TransitRouteOverlay mTransitRouteOverlay = new TransitRouteOverlay(mBaiduMap);
				mTransitRouteOverlay.setData(line);
				mTransitRouteOverlay.addToMap();
				mTransitRouteOverlay.zoomToSpan();
				mRouteOverlay = mTransitRouteOverlay;
			}
		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			mLoadingDialog.dismiss();
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(getApplicationContext(),
						R.string.alert_no_found_route, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
				// 起点或终点有歧义，需要选择具体的城市列表或地址列表
			} else if(result.error == SearchResult.ERRORNO.NO_ERROR){
				
				// The previous route is removed before the new one is added, so repeated searches
				// from successive fixes leave a single route on the map.
				clearRouteOverlay();
				DrivingRouteOverlay mDrivingRouteOverlay = new DrivingRouteOverlay(mBaiduMap);
				// The first route line is drawn; unlike the walking and transit handlers, the
				// camera is not zoomed to the route.
				DrivingRouteLine line = result.getRouteLines().get(0);
				mDrivingRouteOverlay.setData(line);
				mDrivingRouteOverlay.addToMap();
				mRouteOverlay = mDrivingRouteOverlay;
			}
		}
	}

	@Override
	protected void onResume() {
		// The map view is given the activity's resume and pause calls so that it follows the
		// activity's lifecycle.
		mMapView.onResume();
		super.onResume();
		MobclickAgent.onPageStart("MedicalOrgMapActivity");
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
		MobclickAgent.onPageEnd("MedicalOrgMapActivity");
	}

	@Override
	protected void onDestroy() {
		// Location updates stop before the map is torn down. mMapView is then set to null, so any
		// fix still delivered afterwards returns early in onReceiveLocation.
		mLocationClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mRoutePlanSearch.destroy();
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}
}
