/*
 * Shows a paged, searchable list of doctors and doctor teams that the user can sign with, fetched
 * by POST from the signable doctor-team list endpoint. onRefresh restarts at offset zero and bumps
 * a request sequence number, and onLoadMore asks for the next page from the current offset. Both
 * hand the JSON reply to JsonResponseListener, which ignores replies whose sequence number is
 * stale, copies each row into a map, and either replaces or appends the adapter's items. When no
 * saved latitude exists, the Baidu location client is started and saves the first located address.
 * The adapter turns each map into a row and tags two clickable views with a Doctor built from it,
 * opening the sign-up or detail screen.
 */
package com.sydanix.mobilehealth.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.service.doctor.HomeDoctorOrTeamDetailActivity;
import com.sydanix.mobilehealth.ui.service.sign.SignUpActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.circleimageview.CircleImageView;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签约医生列表页面
 */
public class SignDoctorListActivity extends BaseActivity implements XListView.IXListViewListener {

    private static final Log logger = LogFactory.getLog(SignDoctorListActivity.class);

    private LoadingView mLoadingView;
    private XListView mXListView;
    private SignDoctorPaginationAdapter mSignDoctorPaginationAdapter;

    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoader mImageLoader = ImageLoader.getInstance();

    private static final int LOCATION_STATUS_LOADING = 0;
    private static final int LOCATION_STATUS_FINISH = 1;
    /**
     * Starts as FINISH so that the first startLocation call really starts the client; while it is
     * LOADING, startLocation creates no second client.
     */
    private int mLocationStatus = LOCATION_STATUS_FINISH;
    private LocationClient mLocationClient;
    /**
     * Saved location read at startup; whether its place string is empty decides if coordinates go
     * into the refresh request.
     */
    private Location mLocation;

    /**
     * "0" prints whole meters and "0.00" prints kilometers with two decimals, both used by
     * getDistanceStr.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("0");
    private DecimalFormat mDecimalFormat2 = new DecimalFormat("0.00");
    private UserInfo mUserInfo;
    private EditText searchET;
    /**
     * Current search box text; it stays null until the first edit and is sent unchanged by both
     * request kinds.
     */
    private String search;
    /**
     * Each onRefresh increments this, and every listener captures the value when it is built; a
     * reply is acted on only if its captured value still equals the current one. onLoadMore does
     * not increment it, so a load-more built under value 3 is dropped if a refresh moves the value
     * to 4 before the reply arrives.
     */
    private int mRequestSeq;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_doctor);

        initView();
    }

    private void initView() {
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_default_doctor)
                .showImageOnFail(R.mipmap.ic_default_doctor)
                .cacheOnDisk(true)
                .displayer(new CircleDisplayer())
                .build();

        // A latitude of exactly zero is read as no saved fix and starts locating; the first
        // request below is still sent without waiting for it.
        mLocation = Location.getLocation(this);
        if (mLocation.getLan() == 0) {
            startLocation();
        }
        mXListView = (XListView) findViewById(android.R.id.list);
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        // The loading view is shown whenever the adapter has no rows, which is where the load
        // states set in the listener become visible.
        mXListView.setEmptyView(mLoadingView);
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                // Tapping the failed-load view reloads from the first page.
                onRefresh();
            }
        });

        mSignDoctorPaginationAdapter = new SignDoctorPaginationAdapter(this);
        mXListView.setXListViewListener(this);
        // Pull-up paging is on and pull-down refresh is off, so refreshes come from onCreate,
        // search edits and the fail view instead.
        mXListView.setPullLoadEnable(true);
        mXListView.setPullRefreshEnable(false);
        mXListView.setAdapter(mSignDoctorPaginationAdapter);

        // Must be loaded before the onRefresh at the end of this method, because building the
        // request reads its access key.
        mUserInfo = UserInfo.getUserInfo(this);

        searchET = (EditText) findViewById(R.id.search_sign_doctor_or_team_et);
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                logger.debug("===================" + search);
                // Every keystroke starts a refresh, so typing "ab" sends two requests; the
                // sequence number lets only the second reply change the list.
                search = s.toString();
                onRefresh();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        onRefresh();
    }

    @Override
    public void onRefresh() {
        logger.debug("onRefresh...");

        Map<String, Object> params = new HashMap<String, Object>();
        // Reset so that, until this refresh succeeds, a load-more asks from the first row;
        // onSuccess then sets it to the number of rows received.
        mStart = 0;
        // Incremented before the listener is built, so the listener's captured sequence number
        // matches this request.
        mRequestSeq++;
        params.put("start", mStart + "");          //下拉刷新起始条数为0
        params.put("limit", mLimit + "");
        params.put("accessKey", mUserInfo.getAccessKey());
        // Coordinates are sent only once a place string has been saved, and they come from the
        // saved location, not from a locate still in progress.
        if (!TextUtils.isEmpty(mLocation.getPlace())) {
            params.put("lon", mLocation.getLon());
            params.put("lan", mLocation.getLan());
        }
        // Null on the initial load, before the user has typed anything.
        params.put("search",search);
        JsonObjectPostRequest request = new JsonObjectPostRequest(
                AppConfig.NetWork.URI_SIGNABLE_DOCTOR_TEAM_LIST,
                params, new JsonResponseListener(true));

        Netroid.addRequest(request);
    }

    private void startLocation() {

        if (mLocationStatus != LOCATION_STATUS_LOADING) {

            mLocationClient = new LocationClient(this);

            mLocationClient.registerLocationListener(new MyLocationListenner());
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);// 打开gps
            option.setCoorType("bd09ll"); // 设置坐标类型
            // A scan span of 1000 ms asks for a fix every second; the listener stops the client
            // after the first fix that has an address.
            option.setScanSpan(1000);
            option.setIsNeedAddress(true);
            mLocationClient.setLocOption(option);
            mLocationClient.start();

            mLocationStatus = LOCATION_STATUS_LOADING;
        }
    }

    /**
     * 定位SDK监听函数
     */
    private class MyLocationListenner implements BDLocationListener {

        /**
         * Makes sure only one fix is saved, even if more callbacks arrive before stop takes
         * effect.
         */
        private boolean isNeedFresh = true;

        @Override
        public void onReceiveLocation(BDLocation location) {

            // Receive Location
            logger.debug("定位城市：city=" + location.getCity());
            if (isNeedFresh && location.hasAddr()) {
                isNeedFresh = false;
                // City, district, street and street number are joined with no separators.
                String place = location.getCity() + location.getDistrict() + location.getStreet() + location.getStreetNumber();
                // Arguments go in the order city code, place, latitude, longitude.
                mLocation.saveLocation(location.getCityCode(), place,
                        location.getLatitude(), location.getLongitude());
                mLocationClient.stop();
                mLocationStatus = LOCATION_STATUS_FINISH;
            }
        }
    }

    @Override
    public void onLoadMore() {
        logger.debug("onLoadMore...");
        Map<String, Object> params = new HashMap<String, Object>();
        // The offset is mStart, which the last successful reply left at the number of rows shown.
        // Unlike onRefresh, this sends no coordinates and keeps the current sequence number.
        params.put("start", mStart + "");
        params.put("limit", mLimit + "");
        params.put("accessKey", mUserInfo.getAccessKey());                //获取当前用户的token
        params.put("search",search);
        JsonObjectPostRequest request = new JsonObjectPostRequest(
                AppConfig.NetWork.URI_SIGNABLE_DOCTOR_TEAM_LIST,
                params, new JsonResponseListener(false));
        Netroid.addRequest(request);
    }

    private class JsonResponseListener extends
            BasicResponseListener<JSONObject> {

        /**
         * A field initializer runs while the listener is constructed, so this holds mRequestSeq as
         * it was when the request was built.
         */
        private final int mSeq = mRequestSeq;

        public JsonResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onSuccess(JSONObject response) {
            // A stale reply returns before the try block, so it neither touches the list nor calls
            // stopLoadMore.
            if (mSeq != mRequestSeq) {
                return;
            }
            boolean isRefresh = false;// 是否是刷新 true表示下拉刷新，false表示加载更多

            // The cookie is the Boolean given to the constructor; a null cookie is handled as a
            // load-more.
            if (getCookie() != null) {
                isRefresh = (Boolean) getCookie();
            }
            try {
                // getInt throws JSONException when "total" is missing or not numeric, which the
                // catch below turns into load state 2.
                int total = response.getInt("total");   //总条数
                if (total > 0) {
                    if (isRefresh) {                                           //如果为刷新
                        // This compares against DEFAULT_LIMIT: if total is no larger, the first
                        // page already holds every row, so paging is turned off; otherwise it is
                        // turned back on after an earlier search may have disabled it.
                        if (total <= DEFAULT_LIMIT) {
                            mXListView.setPullLoadEnable(false);
                        } else {
                            mXListView.setPullLoadEnable(true);
                        }

                        JSONArray jsonArray = response.getJSONArray("rows");
                        // For example, if 10 rows come back, the next load-more asks from offset
                        // 10.
                        mStart = jsonArray.length();  //开始条数设为本次返回的条数

                        List<Map<String, Object>> doctors = new ArrayList<Map<String, Object>>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);

                            Map<String, Object> doctor = new HashMap<String, Object>();
                            doctor.put("opId", obj.get("opId"));
                            doctor.put("name", obj.get("name"));
                            // category must be a JSON integer, and getView compares it with 0 and
                            // 1.
                            doctor.put("category", (Integer) obj.get("category"));
                            doctor.put("info", obj.get("info"));
                            doctor.put("iconRes", obj.get("iconRes"));
                            doctor.put("orgName", obj.get("orgName"));
                            doctor.put("teamSize", obj.get("teamSize"));
                            doctor.put("signedCount", obj.get("signedCount"));
                            // getDouble throws if distance is missing or not numeric, so one bad
                            // row fails the whole page through the catch below.
                            doctor.put("distance", obj.getDouble("distance"));
                            doctor.put("orgId",obj.get("orgId"));                //签约医生机构id
                            doctor.put("doctorId",obj.get("doctorId"));           //签约医生Id
                            doctors.add(doctor);
                        }

                        logger.debug("===" + doctors.size());
                        // The adapter's own list is cleared and refilled in place, because
                        // getItems returns the very list the adapter reads.
                        mSignDoctorPaginationAdapter.notifyDataSetInvalidated();
                        mSignDoctorPaginationAdapter.getItems().clear();
                        mSignDoctorPaginationAdapter.getItems().addAll(doctors);
                        mSignDoctorPaginationAdapter.notifyDataSetChanged();
                    } else {                                                        //如果为加载更多

                        JSONArray jsonArray = response.getJSONArray("rows");
                        // For example, mStart 10 plus 10 new rows gives 20; with total 20, pull-up
                        // paging is switched off.
                        mStart = mStart + jsonArray.length();
                        if (mStart >= total) {
                            mXListView.setPullLoadEnable(false);
                        }

                        List<Map<String, Object>> doctors = new ArrayList<Map<String, Object>>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);

                            Map<String, Object> doctor = new HashMap<String, Object>();
                            doctor.put("opId", obj.get("opId"));
                            doctor.put("name", obj.get("name"));
                            doctor.put("category", (Integer) obj.get("category"));
                            doctor.put("info", obj.get("info"));
                            doctor.put("iconRes", obj.get("iconRes"));
                            doctor.put("orgName", obj.get("orgName"));
                            doctor.put("teamSize", obj.get("teamSize"));
                            doctor.put("signedCount", obj.get("signedCount"));
                            doctor.put("distance", obj.getDouble("distance"));
                            doctor.put("orgId",obj.get("orgId"));
                            doctor.put("doctorId",obj.get("doctorId"));
                            doctors.add(doctor);
                        }

                        logger.debug("===" + doctors.size());
                        mSignDoctorPaginationAdapter.notifyDataSetInvalidated();
                        // Rows are appended after the existing ones; nothing is cleared on a
                        // load-more.
                        mSignDoctorPaginationAdapter.getItems().addAll(doctors);
                        mSignDoctorPaginationAdapter.notifyDataSetChanged();
                    }
                } else {                                                 //如果服务条数为0
                    // On a refresh with zero results, the list is emptied so the empty view
                    // appears in state 1. A load-more with zero results leaves the list unchanged.
                    if (isRefresh) {
                        mSignDoctorPaginationAdapter.getItems().clear();
                        mSignDoctorPaginationAdapter.notifyDataSetChanged();
                        mLoadingView.setLoadingState(1);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure shows the same state 2 that the error path shows.
                mLoadingView.setLoadingState(2);
            } finally {
                // Runs for parse failures too, so the footer's loading indicator always ends once
                // a current reply has been handled.
                mXListView.stopLoadMore();
            }

            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // Stale errors are logged but otherwise ignored, as in onSuccess.
            if (mSeq != mRequestSeq) {
                return;
            }
            mXListView.stopLoadMore();

            // Timeouts get the check-network message; server errors and every other error get the
            // same request-failed message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(SignDoctorListActivity.this,
                        R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(SignDoctorListActivity.this,
                        R.string.warn_request_fail);
            } else {
                ToastUtil.toast(SignDoctorListActivity.this,
                        R.string.warn_request_fail);
            }

            mLoadingView.setLoadingState(2);

        }

    }

    private class SignDoctorPaginationAdapter extends BaseAdapter {

        /**
         * This is the same list object that getItems hands to the listener, which mutates it
         * directly.
         */
        private List<Map<String, Object>> mItems;

        private LayoutInflater mLayoutInflater;

        public SignDoctorPaginationAdapter(Context context) {
            this(context, new ArrayList<Map<String, Object>>());
        }

        public SignDoctorPaginationAdapter(Context context,
                                           List<Map<String, Object>> items) {
            mLayoutInflater = LayoutInflater.from(context);
            this.mItems = items;
        }

        /**
         * Creates the list lazily if it is null; getCount and getItem read mItems directly without
         * this check.
         */
        public List<Map<String, Object>> getItems() {
            if (mItems == null) {
                mItems = new ArrayList<Map<String, Object>>();
            }
            return mItems;
        }

        @Override
        public int getCount() {
            return this.mItems.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The holder and both click listeners are made only when a row is first inflated.
            // Because the listeners read the Doctor from the clicked view's tag, the tag set at
            // each bind decides which doctor opens.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_sign_doctor_team, parent, false);
                holder = new ViewHolder();

                holder.nameTV = (TextView) convertView.findViewById(R.id.tv_sign_doctor_or_team_name);
                holder.categoryTV = (TextView) convertView.findViewById(R.id.tv_sign_category);
                holder.orgNameTV = (TextView) convertView.findViewById(R.id.tv_sign_org_name);
                holder.distanceTV = (TextView) convertView.findViewById(R.id.tv_sign_org_distance);
                holder.signedCountTV = (TextView) convertView.findViewById(R.id.tv_signed_count);
                holder.mButton = (TextView) convertView.findViewById(R.id.btn_sign_apply_for);
                holder.detailLl = (LinearLayout) convertView.findViewById(R.id.doctor_team_detail_ll);
                holder.iconIV = (CircleImageView) convertView.findViewById(R.id.icon_iv);

                holder.mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Doctor mDoctor = (Doctor) view.getTag();
                        Intent intent = new Intent(view.getContext(), SignUpActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("doctorSignUp", mDoctor);
                        intent.putExtras(mBundle);
                        startActivity(intent);
                    }
                });

                holder.detailLl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Doctor mDoctor = (Doctor) v.getTag();
                        Intent intent = new Intent(v.getContext(), HomeDoctorOrTeamDetailActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("doctorSignUp", mDoctor);
                        intent.putExtras(mBundle);
                        startActivity(intent);
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            Map<String, Object> doctor = mItems.get(position);
            // The values come from JSONObject.get, which throws on missing keys, so name, orgName
            // and signedCount are never Java null here; a JSON null shows as the text "null".
            holder.nameTV.setText(doctor.get("name").toString());
            // Category 0 gets the personal label and 1 gets the team-size label; any other value
            // leaves resCategory null, which shows as empty text.
            Integer category = (Integer) doctor.get("category");
            String resCategory = null;
            if (category == 0) {
                resCategory = getString(R.string.personal);
            } else if (category == 1) {
                resCategory = (getString(R.string.people, doctor.get("teamSize")));
            }
            String iconRes = (String) doctor.get("iconRes");
            // With no icon URL, category 0 gets the single-head placeholder and every other
            // category gets the team placeholder.
            if (TextUtils.isEmpty(iconRes)) {
                if (category == 0) {
                    holder.iconIV.setImageResource(R.mipmap.img_head_one);
                } else {
                    holder.iconIV.setImageResource(R.mipmap.img_head_team);
                }
            } else {
                mImageLoader.displayImage(iconRes, holder.iconIV, mDisplayImageOptions);
            }
            holder.categoryTV.setText(resCategory);
            holder.orgNameTV.setText(doctor.get("orgName").toString());
            // The cast holds because onSuccess stored distance through getDouble.
            holder.distanceTV.setText(getDistanceStr((Double) doctor.get("distance")));
            holder.signedCountTV.setText(getString(R.string.signed_service_count, doctor.get("signedCount").toString()));

            Doctor mDoctor = new Doctor();
            // opId is converted with toString, so it may be a number, but doctorId, orgId and name
            // are cast and must arrive as JSON strings.
            mDoctor.setDoctorId((String)doctor.get("doctorId"));   //医生id
            mDoctor.setTeamId(doctor.get("opId").toString());    //医生团队id
            mDoctor.setCategory((Integer) doctor.get("category")); //医生业务中心（个人0或团队1）
            mDoctor.setOrgId((String)doctor.get("orgId"));           //机构id
            mDoctor.setName((String)doctor.get("name"));              //医生名字
            // Both clickable views share one Doctor object, so sign-up and detail receive
            // identical data under the same "doctorSignUp" key.
            holder.mButton.setTag(mDoctor);
            holder.detailLl.setTag(mDoctor);

            return convertView;
        }

        /**
         * Distances are in meters. For example, 850.4 gives "850" meters, 1000 gives "1.00" km,
         * 1500 gives "1.50" km, exactly 500000 still gives "500.00" km, and anything above it is
         * very far. A null distance gives the unknown label.
         */
        private String getDistanceStr(Double distance) {

            String string;
            if (distance == null) {
                string = getString(R.string.unknown);
            } else if (distance > 500 * 1000.00D) {
                string = getString(R.string.distance_very_far);
            } else if (distance < 1000.00D) {
                string = getString(R.string.distance_meter, mDecimalFormat.format(distance));
            } else {
                Double distance_kilometer = distance / 1000.00D;
                string = getString(R.string.distance_kilometer, mDecimalFormat2.format(distance_kilometer));
            }

            return string;
        }

        /**
         * Caches the row's child views so that a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            private TextView nameTV;
            private TextView categoryTV;
            private TextView orgNameTV;
            private TextView distanceTV;
            private TextView signedCountTV;
            private TextView mButton;
            private LinearLayout detailLl;
            private CircleImageView iconIV;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page-start and page-end analytics events are paired in onResume and onPause under the
        // same page name.
        MobclickAgent.onPageStart("SignDoctorListActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SignDoctorListActivity");
    }

    @Override
    protected void onDestroy() {
        // The client is null when no locate was needed. Stopping it here ends the one-second
        // updates if no fix with an address arrived before the activity is destroyed.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        super.onDestroy();
    }
}
