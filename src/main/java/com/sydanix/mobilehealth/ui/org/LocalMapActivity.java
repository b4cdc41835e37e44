/*
 * Shows a Baidu map of nearby medical organizations around the device's position. initView builds
 * the map at a default centre, shows a loading dialog and starts location updates once per second.
 * On the first fix, MyLocationListenner moves the camera, posts the position to the server through
 * buildNearOrgPoint and closes the dialog. JsonResponseListener turns each returned row into a
 * MedicalOrg marker, and the org rides in the marker's extra bundle under "data". Tapping a marker
 * fills the info panel and rebinds the nav button, tapping empty map clears the selection, and the
 * route-result handlers share mRouteOverlay with clearRouteOverlay.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.map.ZoomControlView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalMapActivity extends ActionBarActivity {

    private Log logger = LogFactory.getLog(LocalMapActivity.class);

    /**
     * Zoom level used for the initial view before any location fix arrives.
     */
    private static final float DEFAULT_ZOOM = 13.5f;

    /**
     * Index 0 is latitude and index 1 is longitude, matching the LatLng(lat, lng) order used when
     * building the initial centre.
     */
    private static float[] DEFAULT_CENTER_POINT = {26.091522f, 119.31297f};

    private Button mRouteBtn, mNavBtn;

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private ZoomControlView mZoomControlView;

    private LoadingDialog mLoadingDialog;
    private LocationClient mLocationClient;

    /**
     * Cleared on the first fix so that camera recentering, the server query and dialog dismissal
     * each happen once per activity instance.
     */
    boolean isFirstLoc = true;// 是否首次定位

    /**
     * Holds the route overlay currently drawn, or null; clearRouteOverlay removes it from the map
     * and resets it.
     */
    private OverlayManager mRouteOverlay;
    /**
     * Bottom panel for the selected organization; hidden until a marker is tapped, and showOrgInfo
     * stores that org as its tag.
     */
    private View mOrgInfoView;
    private ImageView mHospital;
    private TextView mOrgNameTv, mOrgLocationTv, mOrgDiatanceTv;
    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoader mImageLoader = ImageLoader.getInstance();

    private UserInfo mUserInfo;

    // 定位方式

    private MyLocationConfiguration.LocationMode mCurrentMode;
    BitmapDescriptor mCurrentMarker;

    /**
     * One icon shared by every organization marker; it is recycled in onDestroy.
     */
    private BitmapDescriptor mOrgBitmap;

    private RoutePlanSearch mRoutePlanSearch;

    /**
     * The info panel is hidden only after initView has looked it up, so these two calls must stay
     * in this order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localmap);
        setTitle(R.string.near_hospital);
        initView();
        mOrgInfoView.setVisibility(View.GONE);
    }

    /**
     * The loading dialog is shown before location starts because MyLocationListenner dismisses it
     * on the first fix. The map must also exist before it is handed to the zoom control and given
     * its listeners.
     */
    private void initView() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setLoadingText(getString(R.string.loading_is_locating));
        mLoadingDialog.setLoadingMode(LoadingDialog.LOADING_MODE_VERTICAL);
        mLoadingDialog.setLoadingMinTime(LoadingDialog.LOADING_MIN_TIME_MIDDLE);
        mLoadingDialog.show();
        mZoomControlView = (ZoomControlView) findViewById(R.id.zoom_controller);
        mOrgBitmap = BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_point);
        mOrgInfoView = findViewById(R.id.org_info);
        mOrgNameTv = ((TextView) mOrgInfoView.findViewById(R.id.tv_org_name));
        mOrgLocationTv = (TextView) mOrgInfoView.findViewById(R.id.tv_org_location);
        mRouteBtn = (Button) mOrgInfoView.findViewById(R.id.route_btn);
        mNavBtn = (Button) mOrgInfoView.findViewById(R.id.nav_btn);

        ViewGroup container = (ViewGroup) findViewById(R.id.map_container);
        BaiduMapOptions mapOptions = new BaiduMapOptions();
        // 默认隐藏地图比例尺
        mapOptions.scaleControlEnabled(false);
        // 默认隐藏缩放按钮
        mapOptions.zoomControlsEnabled(false);
        // The MapView is built in code so the options can turn off Baidu's scale bar and zoom
        // buttons; the custom ZoomControlView drives zooming instead.
        mMapView = new MapView(this, mapOptions);
        container.addView(mMapView);

        mBaiduMap = mMapView.getMap();

        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 设置中心点
        LatLng centerLL = new LatLng(DEFAULT_CENTER_POINT[0], DEFAULT_CENTER_POINT[1]);

        // Starts at DEFAULT_CENTER_POINT and DEFAULT_ZOOM; the first fix later animates the camera
        // away from here.
        MapStatus mMapStatus = new MapStatus.Builder().target(centerLL).zoom(DEFAULT_ZOOM).build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        mBaiduMap.setMapStatus(mMapStatusUpdate);

        mZoomControlView.setBaiduMap(mBaiduMap);

        // 定位初始化
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(new MyLocationListenner());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        // Asks for "bd09ll" coordinates, the system Baidu maps use, so fixes and markers line up
        // without conversion.
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Requests a fix every 1000 ms; each one refreshes the my-location dot, but only the first
        // triggers the server query.
        option.setScanSpan(1000);
        mLocationClient.setLocOption(option);
        mLocationClient.start();

        // Marker taps select an organization and empty-map taps clear it; the two listeners share
        // the info panel and route overlay.
        mBaiduMap.setOnMarkerClickListener(new ChooseOrgMarkerListener());
        mBaiduMap.setOnMapClickListener(new DefaultMapClickListener());
        mRouteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        // Route plan results come back through ProcessGetRoutePlanResultListener, which draws into
        // mRouteOverlay.
        mRoutePlanSearch = RoutePlanSearch.newInstance();
        mRoutePlanSearch.setOnGetRoutePlanResultListener(new ProcessGetRoutePlanResultListener());

    }

    /**
     * The action-bar home item closes the activity; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    /**
     * Safe to call repeatedly: the null check makes a second call do nothing.
     */
    private void clearRouteOverlay() {
        if (mRouteOverlay != null) {
            mRouteOverlay.removeFromMap();
            mRouteOverlay = null;
        }
    }

    /**
     * Reloads UserInfo on each call for its access key. The server receives longitude as "lon" and
     * latitude as "lan", and JsonResponseListener handles the reply.
     */
    private void buildNearOrgPoint(BDLocation location) {
        mUserInfo = UserInfo.getUserInfo(this);
        logger.debug("Charge location...");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("accessKey", mUserInfo.getAccessKey());
        params.put("lon", location.getLongitude());
        params.put("lan", location.getLatitude());
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_CHAT_NEAR_ORG, params,
                new JsonResponseListener(true)));
    }

    /**
     * Forwards the lifecycle to MapView and opens the analytics page session that onPause closes.
     */
    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("LocalMapActivity");
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("LocalMapActivity");
    }

    /**
     * Location is stopped first so no more fixes arrive. mMapView is nulled so
     * MyLocationListenner's null check drops any late callback. The shared marker icon is then
     * recycled.
     */
    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        mLocationClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mRoutePlanSearch.destroy();
        mMapView.onDestroy();
        mMapView = null;
        mOrgBitmap.recycle();

        super.onDestroy();
    }

    /**
     * 百度地图默认点击处理
     *
     */
    private class DefaultMapClickListener implements BaiduMap.OnMapClickListener {

        /**
         * A tap on empty map undoes a marker selection: it hides the info window and the panel and
         * removes any drawn route.
         */
        @Override
        public void onMapClick(LatLng ll) {
            mBaiduMap.hideInfoWindow();
            mOrgInfoView.setVisibility(View.GONE);
            clearRouteOverlay();
        }

        /**
         * Returning false leaves POI taps unconsumed.
         */
        @Override
        public boolean onMapPoiClick(MapPoi mp) {
            return false;
        }
    }

    private class JsonResponseListener extends BasicResponseListener<JSONObject> {

        /**
         * The cookie is passed straight to BasicResponseListener; buildNearOrgPoint supplies true.
         */
        public JsonResponseListener(Object cookie) {
            super(cookie);
        }

        /**
         * A timeout asks the user to check the network; any other error shows the generic
         * request-failed message.
         */
        @Override
        public void onError(NetroidError error) {
            if (error instanceof TimeoutError) {
                ToastUtil.toast(LocalMapActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(LocalMapActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(LocalMapActivity.this, R.string.warn_request_fail);
            }
        }

        /**
         * Every row in "rows" becomes one MedicalOrg and one marker. A missing key or wrong type
         * throws JSONException, which ends the whole loop. For example, with three rows where the
         * second lacks "phone", only the first marker is added.
         */
        @Override
        public void onSuccess(JSONObject response) {
            try {
                JSONArray jsonArray = response.getJSONArray("rows");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = (JSONObject) (jsonArray.get(i));
                    MedicalOrg medicalOrg = new MedicalOrg();
                    medicalOrg.setLon(obj.getDouble("lon"));
                    medicalOrg.setLan(obj.getDouble("lan"));
                    medicalOrg.setAddress(obj.getString("address"));
                    // "covers" may hold several image URLs separated by ';'; showOrgInfo displays
                    // only the first.
                    medicalOrg.setFirstCover(obj.getString("covers"));
                    medicalOrg.setName(obj.getString("name"));
                    medicalOrg.setInfo(obj.getString("info"));
                    medicalOrg.setPhone(obj.getString("phone"));
                    medicalOrg.setGrade(obj.getInt("grade"));
                    medicalOrg.setLevel(obj.getInt("level"));
                    medicalOrg.setOrgGradeDesc(obj.getString("gradeStr"));
                    String hosname = medicalOrg.getName();
                    // "lan" holds latitude, so it goes first in LatLng.
                    LatLng ll = new LatLng(medicalOrg.getLan(), medicalOrg.getLon());
                    logger.debug(ll);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", medicalOrg);

                    // The org is bundled under "data" so ChooseOrgMarkerListener can read it back.
                    // zIndex 9 sets the marker's stacking order among overlays.
                    OverlayOptions overlayOptions = new MarkerOptions().position(ll).icon(mOrgBitmap).zIndex(9).title(hosname).extraInfo(bundle);
                    mBaiduMap.addOverlay(overlayOptions);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The walking, transit and driving handlers differ only in overlay type. Each shows the first
     * returned route line and records it in mRouteOverlay.
     */
    private class ProcessGetRoutePlanResultListener implements OnGetRoutePlanResultListener {

        @Override
        public void onGetWalkingRouteResult(WalkingRouteResult result) {
            mLoadingDialog.dismiss();
            // Dismissing the dialog first means it closes on failure as well. A null result or any
            // code other than NO_ERROR ends with a toast.
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(getApplicationContext(), R.string.alert_no_found_route, Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                // 起终点或途经点地址有岐义
            } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                // Only the first of the returned route lines is drawn.
                WalkingRouteLine line = result.getRouteLines().get(0);
                WalkingRouteOverlay mWalkingRouteOverlay = new WalkingRouteOverlay(mBaiduMap);
                mWalkingRouteOverlay.setData(line);
                mWalkingRouteOverlay.addToMap();
                // zoomToSpan fits the camera to the whole route.
                mWalkingRouteOverlay.zoomToSpan();
                mRouteOverlay = mWalkingRouteOverlay;
                // Route length in metres from the route line, not the straight-line distance shown
                // in the info window.
                mOrgDiatanceTv.setText("距离：" + line.getDistance() + "米");


            }
        }

        @Override
        public void onGetTransitRouteResult(TransitRouteResult result) {
            mLoadingDialog.dismiss();
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(getApplicationContext(), R.string.alert_no_found_route, Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                // 起终点或途经点地址有岐义
            } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                // The previous route is removed before the new overlay replaces it in
                // mRouteOverlay.
                clearRouteOverlay();
                TransitRouteLine line = result.getRouteLines().get(0);
                TransitRouteOverlay mTransitRouteOverlay = new TransitRouteOverlay(mBaiduMap);
                mTransitRouteOverlay.setData(line);
                mTransitRouteOverlay.addToMap();
                mTransitRouteOverlay.zoomToSpan();
                mRouteOverlay = mTransitRouteOverlay;
                mOrgDiatanceTv.setText("距离：" + line.getDistance() + "米");
            }
        }

        @Override
        public void onGetDrivingRouteResult(DrivingRouteResult result) {
            mLoadingDialog.dismiss();
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(getApplicationContext(), R.string.alert_no_found_route, Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                // 起终点或途经点地址有岐义
            } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                clearRouteOverlay();
                DrivingRouteOverlay mDrivingRouteOverlay = new DrivingRouteOverlay(mBaiduMap);
                DrivingRouteLine line = result.getRouteLines().get(0);
                mDrivingRouteOverlay.setData(line);
                mDrivingRouteOverlay.addToMap();
                mDrivingRouteOverlay.zoomToSpan();
                mRouteOverlay = mDrivingRouteOverlay;
                mOrgDiatanceTv.setText("距离：" + line.getDistance() + "米");
            }
        }

    }

    /**
     * Handles marker taps. Only markers whose bundle holds a MedicalOrg are consumed; any other
     * marker returns false and gets the map's default handling.
     */
    private class ChooseOrgMarkerListener implements BaiduMap.OnMarkerClickListener {
        @Override
        public boolean onMarkerClick(Marker marker) {
            Bundle bundle = marker.getExtraInfo();
            if (bundle != null) {
                final Object data = bundle.get("data");
                if (data != null && data instanceof MedicalOrg) {
                    MedicalOrg org = (MedicalOrg) data;
                    // showOrgInfo later sets this same view to the org's address.
                    mOrgLocationTv.setText(TextUtils.isEmpty(org.getLocation()) ? "" : org.getLocation());
                    // 点击marker弹出InfoWindow
                    // 获取当前位置到marker的距离，获取当前位置
                    MyLocationData myLocationData = mBaiduMap.getLocationData();
                    // Uses the last position MyLocationListenner stored on the map, so the
                    // distance is measured from the most recent fix.
                    LatLng myLl = new LatLng(myLocationData.latitude, myLocationData.longitude);
                    LatLng aimLl = new LatLng(org.getLan(), org.getLon());
                    // Straight-line distance in metres, truncated to an int; for example, 1234.8 m
                    // is shown as 1234.
                    int distance = (int) DistanceUtil.getDistance(myLl, aimLl);
                    TextView tipTv = new TextView(getApplicationContext());
                    tipTv.setBackgroundResource(R.drawable.marker_tips);
                    tipTv.setPadding(30, 20, 30, 45);
                    tipTv.setTextColor(0xff000000);
                    tipTv.setText(org.getName() + " " + distance + "米");
                    // The negative y offset of 47 pixels lifts the bubble above the marker icon
                    // instead of covering it.
                    InfoWindow infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(tipTv), marker.getPosition(), -47,
                            new InfoWindow.OnInfoWindowClickListener() {
                                @Override
                                public void onInfoWindowClick() {

                                }
                            });
                    // Rebound on every tap, so the nav button always opens the detail screen for
                    // the most recently tapped org, passed as the "org" extra.
                    mNavBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MedicalOrg org = (MedicalOrg) data;
                            Intent i = new Intent(LocalMapActivity.this, MedicalOrgDetailActivity.class);
                            i.putExtra("org", org);
                            startActivity(i);
                        }
                    });
                    // Shows the bubble, fills the panel and drops any route drawn for a previous
                    // selection; returning true stops the map's default marker handling.
                    mBaiduMap.showInfoWindow(infoWindow);
                    showOrgInfo(org);
                    clearRouteOverlay();
                    return true;
                }
            }
            return false;
        }

        /**
         * Tags the panel with the org and fills name and address, with empty text for null values.
         */
        private void showOrgInfo(MedicalOrg org) {
            mOrgInfoView.setTag(org);
            mOrgInfoView.setVisibility(View.VISIBLE);
            mOrgNameTv.setText(org.getName() == null ? "" : org.getName());
            mOrgLocationTv.setText(org.getAddress() == null ? "" : org.getAddress());
            mHospital = (ImageView) findViewById(R.id.hospics);
            // With no cover URL, the image view keeps whatever it showed before.
            if (TextUtils.isEmpty(org.getFirstCover()))
            {}
            else
            {
                // Only the first URL is loaded; for example, "a.jpg;b.jpg" shows a.jpg.
                String[] Covers = org.getFirstCover().split(";");// 通过";"来分隔图片
                mImageLoader.displayImage(Covers[0], mHospital, mDisplayImageOptions);
            }
        }
    }

    /**
     * 定位SDK监听函数
     *
     */
    private class MyLocationListenner implements BDLocationListener {

        /**
         * Ignores null fixes and fixes that arrive after onDestroy has nulled mMapView. Every
         * other fix updates the my-location dot with its accuracy radius and a fixed direction of
         * 100.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null || mMapView == null)
                return;
            MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
                    .direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);

            // Only the first fix recentres the map, asks the server for nearby organizations and
            // closes the loading dialog; later fixes just move the dot.
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
                buildNearOrgPoint(location);
                mLoadingDialog.dismiss();
            }
        }

    }
}
