/*
 * Shows a paged list of doctors or teams that can be signed with, for the one doctor passed in the
 * launching intent, and lets the user open a sign-up or detail screen for any row. onRefresh and
 * onLoadMore post start, limit and doctorId to the same endpoint, and a JsonResponseListener whose
 * cookie is true or false either replaces or appends rows in the adapter. The offset mStart is
 * shared between these requests and their callback, so the callback must update it before the next
 * page is asked for. If no saved location exists yet, a Baidu LocationClient is started and
 * stopped after the first fix that has an address.
 */
package com.sydanix.mobilehealth.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

/**
 * 签约列表
 */

public class SignDoctorListActivityWithDoctor extends BaseActivity implements XListView.IXListViewListener {

	private static final Log logger = LogFactory.getLog(SignDoctorListActivityWithDoctor.class);

	public static final String PARAM_MEDICAL_ORG = "org";
	public static final String PARAM_MEDICAL_DOCTOR = "doctor";

	private ImageLoader mImageLoader = ImageLoader.getInstance();

	private SignDoctorPaginationAdapter mSignDoctorPaginationAdapter;

	private XListView mXListView;
	private LoadingView mLoadingView;
	/**
	 * Not read anywhere in this class; requests are keyed by the intent's doctor instead.
	 */
	private String mOrgId="f98049680a414acdba091169df384a98";

	private LoadingDialog mLoadingDialog;
	private Location mLocation;

	private static final int LOCATION_STATUS_LOADING = 0;
	private static final int LOCATION_STATUS_FINISH = 1;
	/**
	 * Starts as FINISH so the first startLocation call passes its guard; the listener sets it back
	 * to FINISH after it saves a location.
	 */
	private int mLocationStatus = LOCATION_STATUS_FINISH;

	private LocationClient mLocationClient;
	private UserInfo mUserInfo;
	private MedicalOrg mMedicalOrg;
	private Doctor mDoctor;
	private DisplayImageOptions mDisplayImageOptions;

	/**
	 * mDecimalFormat gives whole metres and mDecimalFormat2 gives kilometres to two decimals, both
	 * for getDistanceStr.
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("0");
	private DecimalFormat mDecimalFormat2 = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_doctor_with_doctor);
		initView();
	}

	private void initView() {
		// Precondition: the intent must carry a Doctor under PARAM_MEDICAL_DOCTOR, because
		// onRefresh and onLoadMore call getDoctorId on it with no null check.
		mDoctor = (Doctor) getIntent().getSerializableExtra(PARAM_MEDICAL_DOCTOR);

		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_default_doctor)
				.showImageOnFail(R.mipmap.ic_default_doctor)
				.cacheOnDisk(true)
				.displayer(new CircleDisplayer())
				.build();

		// A zero getLan value on the saved location is treated as no saved position, so only then
		// is a fix requested.
		mLocation = Location.getLocation(this);
		if (mLocation.getLan() == 0) {
			startLocation();
		}
		mXListView = (XListView) findViewById(android.R.id.list);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		// As the list's empty view, the LoadingView shows only while the adapter has no rows, so
		// its empty and fail states appear only before any data is loaded or after a refresh
		// clears it.
		mXListView.setEmptyView(mLoadingView);
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

			@Override
			public void onClick() {
				// Tapping the failed state retries from the first page, not from the current
				// offset.
				onRefresh();
			}
		});
		mSignDoctorPaginationAdapter = new SignDoctorPaginationAdapter(this);
		mXListView.setXListViewListener(this);
		// Pull-to-load is on until a response shows no more rows remain; pull-to-refresh is off,
		// so a full reload happens only on create or after a failed load is tapped.
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(false);
		mXListView.setAdapter(mSignDoctorPaginationAdapter);

		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);
		onRefresh();
	}

	@Override
	public void onRefresh() {
		logger.debug("onRefresh...");

		Map<String, Object> body = new HashMap<String, Object>();

		// Resets the inherited offset to the first page; the callback then sets it to the number
		// of rows received.
		mStart = 0;
		body.put("start", "" + mStart);
		body.put("limit", "" + mLimit);
		body.put("doctorId",mDoctor.getDoctorId());

		// The cookie true marks this response for replacing the list rather than appending to it.
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_SIGNABLE_DOCTOR_TEAM_LIST_WITH_DOCTOR, body,
				new JsonResponseListener(true)));
	}

	private void startLocation() {
		// The guard stops a second client from being created while one is still locating.
		if (mLocationStatus != LOCATION_STATUS_LOADING) {
			mLocationClient = new LocationClient(this);
			mLocationClient.registerLocationListener(new MyLocationListenner());
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll"); // 设置坐标类型
			// With a 1000 ms scan span the client reports every second until the listener stops
			// it.
			option.setScanSpan(1000);
			option.setIsNeedAddress(true);
			mLocationClient.setLocOption(option);
			mLocationClient.start();
			mLocationStatus = LOCATION_STATUS_LOADING;
		}
	}

	private class Condition {
		private String query;
	}

	@Override
	public void onLoadMore() {
		logger.debug("onLoadMore...");
		Map<String, Object> body = new HashMap<String, Object>();
		// Sends the current offset unchanged; only the response callback advances mStart, so two
		// load-more calls made before a reply would ask for the same page.
		body.put("start", "" + mStart);
		body.put("limit", "" + mLimit);
		body.put("doctorId",mDoctor.getDoctorId());
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_SIGNABLE_DOCTOR_TEAM_LIST_WITH_DOCTOR, body,
				new JsonResponseListener(false)));
	}

	/**
	 * JSON 请求回调监听器
	 */
	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

		/**
		 * The cookie is the boxed Boolean from onRefresh or onLoadMore; onSuccess reads it to
		 * choose replace or append.
		 */
		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
			// The blocking dialog appears only when rows are already shown; on an empty list the
			// LoadingView acts as the progress indicator.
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
			boolean isRefresh = false;
			// A null cookie leaves isRefresh false, so the response is handled as an appended
			// page.
			if (getCookie() != null) {
				isRefresh = (boolean) getCookie();
			}
			try {
				int total = response.getInt("total");

				if (total > 0) {
					if (isRefresh) {
						// Whether more pages exist is judged by comparing the server's total with
						// DEFAULT_LIMIT, not with the mLimit value that was sent.
						if (total <= DEFAULT_LIMIT) {
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}
						JSONArray jsonArray = response.getJSONArray("rows");
						// After a refresh the offset equals the rows received, e.g. 10 rows gives
						// mStart 10 for the next load-more.
						mStart = jsonArray.length();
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
							doctor.put("orgId", obj.get("orgId"));
							doctor.put("doctorId", obj.get("doctorId"));
							doctors.add(doctor);
						}
						logger.debug("===" + doctors.size());
						if (doctors.size() == 0) {
							mLoadingView.setLoadingState(1);
						} else {
							// The whole item list is replaced in place: the old rows are cleared
							// and the new ones added before the list is notified.
							mSignDoctorPaginationAdapter.notifyDataSetInvalidated();
							mSignDoctorPaginationAdapter.getItems().clear();
							mSignDoctorPaginationAdapter.getItems().addAll(doctors);
							mSignDoctorPaginationAdapter.notifyDataSetChanged();
						}
					} else {
						JSONArray jsonArray = response.getJSONArray("rows");
						// The offset advances by every row received, so paging follows the
						// server's row count.
						mStart += jsonArray.length();
						// Example: total 25 with pages of 10 gives mStart 10, then 20 (loading
						// stays on), then 25, which reaches total and turns loading off.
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
							doctor.put("orgId", obj.get("orgId"));
							doctor.put("doctorId", obj.get("doctorId"));
							doctors.add(doctor);
						}
						logger.debug("===" + doctors.size());
						// On a load-more with no rows the list still has items, so the empty-state
						// call is not visible and mStart stays the same.
						if (doctors.size() == 0) {
							mLoadingView.setLoadingState(1);
						} else {
							mSignDoctorPaginationAdapter.notifyDataSetInvalidated();
							mSignDoctorPaginationAdapter.getItems().addAll(doctors);
							mSignDoctorPaginationAdapter.notifyDataSetChanged();
						}
					}
				} else {
					// A total of zero or less clears the list only on refresh; a load-more with no
					// total changes nothing but still stops the footer in the finally block.
					if (isRefresh) {
						mSignDoctorPaginationAdapter.getItems().clear();
						mSignDoctorPaginationAdapter.notifyDataSetChanged();
						mLoadingView.setLoadingState(1);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// State 2 is the same state onError sets, and it makes the LoadingView clickable
				// to retry through onRefresh.
				mLoadingView.setLoadingState(2);
			} finally {
				// Runs whether parsing worked or not, so the load-more footer never stays spinning
				// after a reply.
				mXListView.stopLoadMore();
			}
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Timeouts get a network warning; every other error type gets the same request-failed
			// message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(SignDoctorListActivityWithDoctor.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(SignDoctorListActivityWithDoctor.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(SignDoctorListActivityWithDoctor.this, R.string.warn_request_fail);
			}
			mLoadingView.setLoadingState(2);
			// Without this the load-more footer would keep its loading state after a failed
			// request.
			mXListView.stopLoadMore();
		}

	}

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

		public List<Map<String, Object>> getItems() {
			// Lazily replaces a null list so callers can always clear or add to the returned list;
			// getCount and getItem use mItems directly.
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
				holder.detailLl=(LinearLayout) convertView.findViewById(R.id.doctor_team_detail_ll);
				holder.iconIV = (CircleImageView) convertView.findViewById(R.id.icon_iv);

				// Listeners are attached once per inflated view and read the Doctor from the
				// view's tag when clicked, so a recycled row always opens the Doctor last bound in
				// getView.
				holder.mButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Doctor mDoctor=(Doctor) view.getTag();
						Intent intent=new Intent(view.getContext(), SignUpActivity.class);
						Bundle mBundle=new Bundle();
						mBundle.putSerializable("doctorSignUp", mDoctor);
						intent.putExtras(mBundle);
						startActivity(intent);
					}
				});
				// The detail screen gets the same Doctor object under the same "doctorSignUp" key
				// as the sign-up screen.
				holder.detailLl.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Doctor mDoctor=(Doctor) v.getTag();
						Intent intent=new Intent(v.getContext(), HomeDoctorOrTeamDetailActivity.class);
						Bundle mBundle=new Bundle();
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
			// Category 0 shows the personal label and 1 shows the team size; any other value
			// leaves resCategory null, so the category text is set to null.
			if (category == 0) {
				resCategory = getString(R.string.personal);
			} else if (category == 1) {
				resCategory = getString(R.string.people, doctor.get("teamSize"));
			}

			String iconRes = (String) doctor.get("iconRes");
			// With no icon URL a local head image is chosen, the single-head one for category 0
			// and the team one otherwise; a URL is loaded with the circular options, which fall
			// back to the default doctor image when the load fails.
			if (TextUtils.isEmpty(iconRes)) {
				if (category == 0) {
					holder.iconIV.setImageResource(R.mipmap.img_head_one);
				}else {
					holder.iconIV.setImageResource(R.mipmap.img_head_team);
				}
			} else {
				mImageLoader.displayImage(iconRes, holder.iconIV, mDisplayImageOptions);
			}

			holder.categoryTV.setText(resCategory);
			holder.orgNameTV.setText(doctor.get("orgName").toString());
			// Hidden rather than gone so the row keeps its layout; getDistanceStr is not called
			// here.
			holder.distanceTV.setVisibility(View.INVISIBLE);
			holder.signedCountTV.setText(getString(R.string.signed_service_count, doctor.get("signedCount").toString()));
			// A fresh Doctor is built on each bind from the row map, with opId as the team id, so
			// the tags always match the row currently shown.
			Doctor mDoctor=new Doctor();
			mDoctor.setName((String)doctor.get("name"));
			mDoctor.setDoctorId((String)doctor.get("doctorId"));
			mDoctor.setTeamId(doctor.get("opId").toString());
			mDoctor.setCategory((Integer) doctor.get("category"));
			mDoctor.setOrgId((String)doctor.get("orgId"));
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
		 * Converts metres to a label: null gives unknown, over 500000 gives very far, below 1000
		 * gives whole metres such as 750, otherwise kilometres, e.g. 1234.5 gives 1.23.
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
				Double d = distance / 1000;
				string = getString(R.string.distance_kilometer, mDecimalFormat2.format(d));
			}
			return string;
		}
	}

	/**
	 * 实现实位回调监听
	 */
	private class MyLocationListenner implements BDLocationListener {

		/**
		 * Ensures only the first fix that has an address is saved, even if more callbacks arrive
		 * before the client stops.
		 */
		private boolean isNeedFresh = true;

		@Override
		public void onReceiveLocation(BDLocation location) {
			logger.debug("定位城市：city=" + location.getCity());
			if (isNeedFresh && location.hasAddr()) {
				isNeedFresh = false;
				// The place string joins city, district, street and street number with no
				// separators.
				String place = location.getCity() + location.getDistrict() + location.getStreet()
						+ location.getStreetNumber();
				mLocation.saveLocation(location.getCityCode(), place, location.getLatitude(), location.getLongitude());

				// Stops the one-second updates and sets the status back so a later startLocation
				// may run again.
				mLocationClient.stop();
				mLocationStatus = LOCATION_STATUS_FINISH;
			}
		}

	}
	
    @Override
    protected void onResume()
    {
	super.onResume();
	// 友盟数据统计
	MobclickAgent.onPageStart("SignDoctorListActivityWithDoctor");
    }

    @Override
    protected void onPause()
    {
	super.onPause();
	MobclickAgent.onPageEnd("SignDoctorListActivityWithDoctor");
    }

    @Override
    protected void onDestroy()
    {
	// The client exists only if startLocation ran; stopping it here ends updates that may still be
	// running when the activity is destroyed.
	if (mLocationClient != null) {
		mLocationClient.stop();
	}
	super.onDestroy();
    }
}
