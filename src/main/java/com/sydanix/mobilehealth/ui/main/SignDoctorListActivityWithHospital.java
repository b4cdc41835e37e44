/*
 * Lists the signable doctors and teams of one medical organisation, in pages, with a search box
 * and a single location lookup. onRefresh, search and onLoadMore post to the same endpoint, and
 * JsonResponseListener writes the rows into SignDoctorPaginationAdapter. A refresh or search bumps
 * mRequestSeq, and each listener keeps the value current when it was built, so only the newest
 * request's reply touches the list. mStart is shared paging state: a refresh or search sets it
 * from the first page, and each load-more adds to it. Tapping a row opens the detail screen, and
 * tapping its button opens sign-up; both get a Doctor built from the row.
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
import com.sydanix.mobilehealth.data.news.MedicalOrg;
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
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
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

public class SignDoctorListActivityWithHospital extends BaseActivity implements XListView.IXListViewListener {
	private static final Log logger = LogFactory.getLog(SignDoctorListActivityWithHospital.class);

	private XListView mXListView;
	private LoadingView mLoadingView;
	private LoadingDialog mLoadingDialog;
	private SignDoctorPaginationAdapter mSignDoctorPaginationAdapter;
	private String searchTv;
	/**
	 * Bumped by onRefresh and search before they post. Listeners compare their captured copy
	 * against it, so replies from older requests are dropped.
	 */
	private int mRequestSeq;

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;
	private UserInfo mUserInfo;
	private EditText mEditText;

	public static final String PARAM_MEDICAL_ORG = "org";
	
	private MedicalOrg mMedicalOrg;

	// 定位
	private Location mLocation;
	private static final int LOCATION_STATUS_LOADING = 0;
	private static final int LOCATION_STATUS_FINISH = 1;
	/**
	 * Starts at FINISH so that the first startLocation call builds and starts a client.
	 */
	private int mLocationStatus = LOCATION_STATUS_FINISH;

	private LocationClient mLocationClient;
	/**
	 * Formats whole metres in getDistanceStr, e.g. 850.4 becomes "850".
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("0");
	/**
	 * Formats kilometres to two decimals, e.g. 1234 m / 1000 = 1.234 becomes "1.23".
	 */
	private DecimalFormat mDecimalFormat2 = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_doctor);

		initView();
	}

	private void initView() {
		mEditText = (EditText) findViewById(R.id.search_sign_doctor_or_team_et);
		
		// This extra must be present, because every request reads its org id.
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);

		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_default_doctor).showImageOnFail(R.mipmap.ic_default_doctor).cacheOnDisk(true).displayer(new CircleDisplayer()) // 设置成圆形图片
				.build();

		// Each keystroke sends a new request. Clearing the box falls back to onRefresh, which also
		// drops searchTv, so later load-more pages are unfiltered again.
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TextUtils.isEmpty(s)) {
					onRefresh();
				} else {
					search(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mLocation = Location.getLocation(this);
		// A stored value of 0 from getLan() starts one location lookup. Otherwise the saved
		// location is used and no client is created.
		if (mLocation.getLan() == 0) {
			// 启动定位服务
			startLocation();
		}

		mXListView = (XListView) findViewById(android.R.id.list);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);

		// While the adapter is empty, the LoadingView stands in for the list and carries the load
		// and fail states. Tapping it after a failure retries with onRefresh.
		mXListView.setEmptyView(mLoadingView);
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				onRefresh();
			}
		});

		mSignDoctorPaginationAdapter = new SignDoctorPaginationAdapter(this);
		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(true);
		// Only paging at the bottom is enabled. Pull-to-refresh stays off, and a fresh first page
		// comes from onRefresh or from the search box.
		mXListView.setPullRefreshEnable(false);
		mXListView.setAdapter(mSignDoctorPaginationAdapter);

		mUserInfo = UserInfo.getUserInfo(this);

		mLoadingDialog = new LoadingDialog(this);

		onRefresh();
	}

	@Override
	public void onRefresh() {
		logger.debug("onRefresh...");
		Map<String, Object> params = new HashMap<String, Object>();
		// Resets paging to the first page and makes any reply still pending stale before the new
		// request goes out.
		mStart = 0;
		mRequestSeq++;
		searchTv = null;
		params.put("start", "" + mStart);
		params.put("limit", "" + mLimit);
		params.put("orgId", mMedicalOrg.getOrgId());

		// The listener is built after the bump, so it captures the new sequence. Its true flag
		// makes onSuccess replace the list rather than append to it.
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_SIGNABLE_DOCTOR_TEAM_LIST_WITH_HOSPITAL, params, new JsonResponseListener(true)));

	}

	private void search(String search) {
		Map<String, Object> param = new HashMap<String, Object>();
		mStart = 0;
		mRequestSeq++;
		param.put("start", "" + mStart);
		param.put("limit", "" + mLimit);
		param.put("orgId", mMedicalOrg.getOrgId());
		param.put("search", search);
		// Kept so that onLoadMore asks for the next page of the same filtered result.
		searchTv = search;
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_SIGNABLE_DOCTOR_TEAM_LIST_WITH_HOSPITAL, param, new JsonResponseListener(true)));
	}

	private class Condition {
		private String query;
	}

	/**
	 * With a scan span set, callbacks can keep coming. isNeedFresh makes sure only the first fix
	 * that carries an address is saved, after which the client is stopped and status returns to
	 * FINISH.
	 */
	private class MyLocationListenner implements BDLocationListener {
		private boolean isNeedFresh = true;

		@Override
		public void onReceiveLocation(BDLocation location) {
			logger.debug("定位城市：city=" + location.getCity());
			if (isNeedFresh && location.hasAddr()) {
				isNeedFresh = false;
				String place = location.getCity() + location.getDistrict() + location.getStreet() + location.getStreetNumber();
				mLocation.saveLocation(location.getCityCode(), place, location.getLatitude(), location.getLongitude());
				mLocationClient.stop();
				mLocationStatus = LOCATION_STATUS_FINISH;
			}
		}
	}

	private void startLocation() {
		// The guard stops a second client from being created while one is still looking up a
		// location.
		if (mLocationStatus != LOCATION_STATUS_LOADING) {
			mLocationClient = new LocationClient(this);
			mLocationClient.registerLocationListener(new MyLocationListenner());
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			// Asks for a fix every 1000 ms until the listener stops the client.
			option.setScanSpan(1000);
			option.setIsNeedAddress(true);
			mLocationClient.setLocOption(option);
			mLocationClient.start();
			mLocationStatus = LOCATION_STATUS_LOADING;
		}
	}

	@Override
	public void onLoadMore() {
		logger.debug("onLoadMore...");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("start", "" + mStart);
		params.put("limit", "" + mLimit);
		params.put("orgId", mMedicalOrg.getOrgId());
		params.put("accessKey", mUserInfo.getAccessKey());
		if (searchTv != null) {
			params.put("search", searchTv);
		}
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_SIGNABLE_DOCTOR_TEAM_LIST_WITH_HOSPITAL, params, new JsonResponseListener(false)));
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {
		/**
		 * Initialised when the listener is constructed, which is right after onRefresh or search
		 * has bumped mRequestSeq.
		 */
		private final int mSeq = mRequestSeq;

		/**
		 * The argument is passed to the base as the cookie. onSuccess reads getCookie() back as a
		 * Boolean: true replaces the list, false appends to it.
		 */
		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
			// The blocking dialog appears only when rows are already on screen. An empty list
			// already shows the LoadingView as its empty view.
			if (mSignDoctorPaginationAdapter.getCount() > 0) {
				mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
				mLoadingDialog.show();
			}
		}

		@Override
		public void onFinish() {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			// Stale reply: a newer refresh or search has started since this request, so its rows
			// must not overwrite the newer list.
			if (mSeq != mRequestSeq) {
				return;
			}
			boolean isRefresh = false;
			if (getCookie() != null) {
				isRefresh = (Boolean) getCookie();
			}
			try {
				int total = response.getInt("total");
				if (total > 0) {
					if (isRefresh) {
						// A refresh shows page one and enables load-more only when total exceeds
						// DEFAULT_LIMIT, the page size this screen requests.
						if (total <= DEFAULT_LIMIT) {
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}
						JSONArray jsonArray = response.getJSONArray("rows");
						// The first page sets the paging offset. For example, 10 rows returned
						// makes the next load-more ask from start 10.
						mStart = jsonArray.length();
						JSONObject obj;
						List<Map<String, Object>> doctors = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < jsonArray.length(); i++) {
							obj = (JSONObject) jsonArray.get(i);
							Map<String, Object> doctor = new HashMap<String, Object>();
							doctor.put("opId", obj.get("opId"));
							doctor.put("name", obj.get("name"));
							doctor.put("category", (Integer) obj.get("category"));
							doctor.put("info", obj.get("info"));
							doctor.put("iconRes", obj.get("iconRes"));
							doctor.put("orgName", obj.get("orgName"));
							doctor.put("teamSize", obj.get("teamSize"));
							doctor.put("signedCount", obj.get("signedCount"));
							doctor.put("orgId", obj.get("orgId"));
							doctor.put("doctorId", obj.get("doctorId"));
							
							doctors.add(doctor);
						}
						
						logger.debug("===" + doctors.size());
						if (doctors.size() == 0) {
							mLoadingView.setLoadingState(1);
						} else {
							// The old rows are replaced wholesale, so the list never mixes results
							// from different queries.
							mSignDoctorPaginationAdapter.notifyDataSetInvalidated();
							mSignDoctorPaginationAdapter.getItems().clear();
							mSignDoctorPaginationAdapter.getItems().addAll(doctors);
							mSignDoctorPaginationAdapter.notifyDataSetChanged();
						}
					} else {
						JSONArray jsonArray = response.getJSONArray("rows");
						// Worked example: total 25 with a first page of 10 gives mStart 10. The
						// next page adds 10 (mStart 20) and leaves paging on. A page of 5 reaches
						// 25 >= 25 and turns paging off.
						mStart += jsonArray.length();
						if (mStart >= total) {
							mXListView.setPullLoadEnable(false);
						}
						JSONObject obj;
						List<Map<String, Object>> doctors = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < jsonArray.length(); i++) {
							obj = (JSONObject) jsonArray.get(i);
							Map<String, Object> doctor = new HashMap<String, Object>();
							doctor.put("opId", obj.get("opId"));
							doctor.put("name", obj.get("name"));
							doctor.put("category", (Integer) obj.get("category"));
							doctor.put("info", obj.get("info"));
							doctor.put("iconRes", obj.get("iconRes"));
							doctor.put("orgName", obj.get("orgName"));
							doctor.put("teamSize", obj.get("teamSize"));
							doctor.put("signedCount", obj.get("signedCount"));
							doctor.put("orgId", obj.get("orgId"));
							doctor.put("doctorId", obj.get("doctorId"));

							doctors.add(doctor);
						}
						
						logger.debug("===" + doctors.size());
						if (doctors.size() == 0) {
							mLoadingView.setLoadingState(1);
						} else {
							mSignDoctorPaginationAdapter.notifyDataSetInvalidated();
							// Appended after the rows already shown, keeping server order.
							mSignDoctorPaginationAdapter.getItems().addAll(doctors);
							mSignDoctorPaginationAdapter.notifyDataSetChanged();
						}
					}
				} else {
					// An empty result clears the list only on a refresh or search. On a load-more
					// nothing changes, though stopLoadMore below still ends the spinner.
					if (isRefresh) {
						mSignDoctorPaginationAdapter.getItems().clear();
						mSignDoctorPaginationAdapter.notifyDataSetChanged();
						mLoadingView.setLoadingState(1);

					}
				}
			} catch (JSONException e) {
				// A reply without "total" or "rows", or with a wrong type, ends here and puts the
				// LoadingView into state 2, the same state onError uses.
				e.printStackTrace();
				mLoadingView.setLoadingState(2);

			} finally {
				// Runs on every outcome of the parse, so the load-more footer never stays
				// spinning.
				mXListView.stopLoadMore();
			}

			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Stale errors are ignored for the same reason stale successes are: a newer request
			// owns the list.
			if (mSeq != mRequestSeq) {
				return;
			}
			// A timeout gets a check-network warning. Server and other errors share the generic
			// request-failed toast.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(SignDoctorListActivityWithHospital.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(SignDoctorListActivityWithHospital.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(SignDoctorListActivityWithHospital.this, R.string.warn_request_fail);
			}
			mLoadingView.setLoadingState(2);
			mXListView.stopLoadMore();
		}

	}

	/**
	 * Each row is a Map built in onSuccess, holding opId, name, category, info, iconRes, orgName,
	 * teamSize, signedCount, orgId and doctorId.
	 */
	private class SignDoctorPaginationAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;

		private List<Map<String, Object>> mItems;

		public SignDoctorPaginationAdapter(Context context) {
			this(context, new ArrayList<Map<String, Object>>());
		}

		public SignDoctorPaginationAdapter(Context context, List<Map<String, Object>> items) {

			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		/**
		 * Never returns null, so onSuccess can clear and add to the list directly.
		 */
		public List<Map<String, Object>> getItems() {
			if (mItems == null) {
				mItems = new ArrayList<Map<String, Object>>();
			}
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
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

				// The listeners are attached once per inflated row. They read the Doctor from the
				// tag of the clicked view, so a recycled row opens whichever item it was last
				// bound to.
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
			
			holder.nameTV.setText(doctor.get("name").toString());
			
			Integer category = (Integer) doctor.get("category");
			String resCategory = null;
			// Category 0 shows the personal label and category 1 shows the team label with
			// teamSize. Any other value leaves the label null, and setText then shows nothing.
			if(category==0){
				resCategory = getString(R.string.personal);
			}else if(category==1){
				resCategory = getString(R.string.people, doctor.get("teamSize"));
			}
			
			String iconRes = (String) doctor.get("iconRes");
			// Without an image URL, category 0 gets the single-person head and every other
			// category gets the team head. Otherwise the image is loaded as a circle, with the
			// doctor placeholder for an empty URI or a failed load.
			if(TextUtils.isEmpty(iconRes)){
				if(category==0){
					holder.iconIV.setImageResource(R.mipmap.img_head_one);
				}else{
					holder.iconIV.setImageResource(R.mipmap.img_head_team);
				}
			}else{
				mImageLoader.displayImage(iconRes, holder.iconIV, mDisplayImageOptions);
			}
			
			holder.categoryTV.setText(resCategory);
			holder.orgNameTV.setText(doctor.get("orgName").toString());
			
			holder.distanceTV.setVisibility(View.INVISIBLE);
			
			// 列表签约人数
			holder.signedCountTV.setText(getString(R.string.signed_service_count, doctor.get("signedCount").toString()));

			// A new Doctor is built on every bind and tagged on both click targets. It is this
			// object that gets passed to the detail and sign-up screens. opId becomes its team id.
			Doctor mDoctor = new Doctor();
			mDoctor.setName((String) doctor.get("name"));
			mDoctor.setDoctorId((String) doctor.get("doctorId"));
			mDoctor.setTeamId(doctor.get("opId").toString());
			mDoctor.setCategory((Integer) doctor.get("category"));
			mDoctor.setOrgId((String) doctor.get("orgId"));
			
			
			holder.mButton.setTag(mDoctor);
			holder.detailLl.setTag(mDoctor);
			
			return convertView;
		}

		private class ViewHolder {

			private TextView nameTV;
			private TextView categoryTV;
			private TextView orgNameTV;
			private TextView distanceTV;
			private TextView signedCountTV;
			private TextView mButton;
			private CircleImageView iconIV;
			private LinearLayout detailLl;
		}

		/**
		 * Expects metres. null gives the unknown label, more than 500000 gives the very-far label,
		 * under 1000 gives whole metres, and anything else is converted to kilometres.
		 */
		private String getDistanceStr(Double distance) {
			String string;
			if (distance == null) {
				string = getString(R.string.unknown);
			} else if (distance > 500000) {
				string = getString(R.string.distance_very_far);
			} else if (distance < 1000) {
				string = getString(R.string.distance_meter, mDecimalFormat.format(distance));
			} else {
				distance = distance / 1000;
				string = getString(R.string.distance_kilometer, mDecimalFormat2.format(distance));
			}
			return string;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with onPageEnd in onPause, so the analytics page span covers the time this screen
		// is in the foreground.
		MobclickAgent.onPageStart("SignDoctorListActivityWithHospital");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SignDoctorListActivityWithHospital");
	}

	@Override
	protected void onDestroy() {
		// A client exists only if startLocation ran. Stopping it here ends the periodic fixes when
		// no address ever arrived.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onDestroy();
	}
}
