/*
 * Shows a paged list of signable doctors and doctor teams for one medical organization, fetched by
 * POST and shown in an XListView. onCreate builds the views and calls onRefresh, which requests
 * the first page from offset zero; onLoadMore requests the next page from offset mStart. Both
 * requests use JsonResponseListener, whose Boolean cookie tells a refresh from a load-more, so
 * onSuccess either replaces or appends the adapter's rows and updates mStart and the pull-to-load
 * state. Each row's Doctor, stored as a view tag, is what the sign-up and detail screens receive
 * when the row's button or body is tapped.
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

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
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
 * 签约医生/签约团队医院
 */
public class DrugListActivityWithHospital extends BaseActivity  implements XListView.IXListViewListener{

	private final static Log logger = LogFactory.getLog(SignDoctorListActivityWithHospital.class);

	/**
	 * Intent extra key for the MedicalOrg whose orgId is sent with every request.
	 */
	public final static String PARAM_MEDICAL_ORG = "org";
	
	/**
	 * 签约医生列表
	 */
	private LoadingView mLoadingView;
	private XListView mXListView;
	private DrugPaginationAdapter mDrugPaginationAdapter;

	/**
	 * Shown only while a request runs and the list already has rows; when the list is empty, the
	 * LoadingView empty view shows the loading state instead.
	 */
	private LoadingDialog mLoadingDialog;
	
	/**
	 * Read once from the PARAM_MEDICAL_ORG extra in initView, and every request reads its orgId,
	 * so the activity must be started with this extra set.
	 */
	private MedicalOrg mMedicalOrg;

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Built in initView for remote row icons: it falls back to the default doctor image for an
	 * empty URI or a failed load, and draws through CircleDisplayer.
	 */
	private DisplayImageOptions mDisplayImageOptions;

	/**
	 * Supplies the accessKey sent with load-more requests; refresh requests send no accessKey.
	 */
	private UserInfo mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_doctor);
		initView();
		// The first page is requested only after initView, because onRefresh needs the mMedicalOrg
		// and the adapter that initView sets up.
		onRefresh();
	}

	private void initView() {
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);

		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_default_doctor)
				.showImageOnFail(R.mipmap.ic_default_doctor).cacheOnDisk(true).displayer(new CircleDisplayer()).build();
		
		mXListView = (XListView)findViewById(android.R.id.list);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		// While the adapter is empty, the XListView shows mLoadingView in place of rows, so the
		// loading, empty and failed states all appear there.
		mXListView.setEmptyView(mLoadingView);
		// Tapping the failed-state view retries from the first page, not from the current offset.
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
		    @Override
		    public void onClick() {
		      onRefresh();
		    }
		  });
		mDrugPaginationAdapter = new DrugPaginationAdapter(this);

		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(true);
		// Only pull-to-load-more is enabled; the first page is fetched by onRefresh from onCreate
		// and again from the retry click.
		mXListView.setPullRefreshEnable(false);
		mXListView.setAdapter(mDrugPaginationAdapter);

		mUserInfo = UserInfo.getUserInfo(this);

		mLoadingDialog = new LoadingDialog(this);
	}

	@Override
	public void onRefresh() {
		logger.debug("onRefresh...");

		Map<String,Object> params = new HashMap<String, Object>();
		// Resetting the offset makes this response replace the list rather than add to it; the
		// true cookie below tells onSuccess to do so.
		mStart = 0;
		params.put("start", mStart + "");
		params.put("limit", mLimit + "");
		params.put("orgId", mMedicalOrg.getOrgId());

		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_SIGNABLE_DOCTOR_TEAM_LIST_WITH_HOSPITAL,
				params, new JsonResponseListener(true)));
	}

	@Override
	public void onLoadMore() {
		logger.debug("onLoadMore...");

		Map<String,Object> params = new HashMap<String, Object>();
		// mStart holds the number of rows already loaded, so the server returns the page that
		// follows them; the false cookie marks this response as an append.
		params.put("start", mStart + "");
		params.put("limit", mLimit + "");
		params.put("accessKey", mUserInfo.getAccessKey());
		params.put("orgId", mMedicalOrg.getOrgId());

		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_SIGNABLE_DOCTOR_TEAM_LIST_WITH_HOSPITAL,
				params, new DrugListActivityWithHospital.JsonResponseListener(false)));
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {
		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
			// With no rows yet, the empty LoadingView is already visible, so the dialog is raised
			// only over a non-empty list, for example during load-more.
			if (mDrugPaginationAdapter.getCount() > 0) {
				mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
				mLoadingDialog.show();
			}
		}

		@Override
		public void onFinish() {
			// Dismisses the dialog raised in onPreExecute; the isShowing check covers requests
			// that started with an empty list and so never raised it.
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			// The cookie is the Boolean given to the constructor: true from onRefresh and false
			// from onLoadMore; a null cookie is treated as load-more.
			boolean isRefresh = false;
			if (getCookie() != null) {
				isRefresh = (Boolean)getCookie();
			}
			try {

				// total is the server's count of all matching rows, not the size of this page;
				// getInt throws JSONException when the field is missing, which ends in the catch
				// below.
				int total = response.getInt("total");
				if (total > 0) {
					if (isRefresh) {
						// DEFAULT_LIMIT, the page size requested, decides whether more pages exist
						// after a refresh.
						if (total <= DEFAULT_LIMIT) {
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}


						JSONArray jsonArray = response.getJSONArray("rows");

						// After a refresh the offset equals the number of rows just received, so
						// the next onLoadMore starts right after them.
						mStart = jsonArray.length();

						List<Map<String, Object>> doctors = new ArrayList<Map<String, Object>>();
						JSONObject obj;
						// Each row is copied into a map with the ten keys that getView and the
						// Doctor tag read; a missing key makes get throw JSONException, which
						// fails the whole page.
						for (int i = 0; i < jsonArray.length(); i++) {
							obj = (JSONObject) jsonArray.get(i);

							Map<String, Object> doctor = new HashMap<String, Object>();

							doctor.put("opId", obj.get("opId"));
							doctor.put("name", obj.get("name"));
							doctor.put("category", (Integer)obj.get("category"));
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

						// A positive total with an empty rows array sets the LoadingView state and
						// leaves the current rows in place.
						if (doctors.size() == 0) {
							mLoadingView.setLoadingState(1);
						} else {
							// The invalidated notice goes out before the list is cleared and
							// refilled, and the changed notice after, so the view redraws from the
							// new rows.
							mDrugPaginationAdapter.notifyDataSetInvalidated();
							mDrugPaginationAdapter.getItems().clear();
							mDrugPaginationAdapter.getItems().addAll(doctors);
							mDrugPaginationAdapter.notifyDataSetChanged();
						}
					} else {
						JSONArray jsonArray = response.getJSONArray("rows");

						// Example with 10-row pages and a total of 25: refresh sets mStart to 10,
						// the first load-more raises it to 20 and the second to 25, and since 25
						// >= 25, load-more is switched off.
						mStart += jsonArray.length();

						if (mStart >= total) {
							mXListView.setPullLoadEnable(false);
						}

						List<Map<String, Object>> doctors = new ArrayList<Map<String, Object>>();

						JSONObject obj;

						for (int i = 0; i < jsonArray.length(); i++) {
							obj = (JSONObject) jsonArray.get(i);

							Map<String, Object> doctor = new HashMap<String, Object>();

							doctor.put("opId", obj.get("opId"));
							doctor.put("name", obj.get("name"));
							doctor.put("category", (Integer)obj.get("category"));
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

						// An empty page during load-more sets the LoadingView state, but the rows
						// already shown stay.
						if (doctors.size() == 0) {
							mLoadingView.setLoadingState(1);
						} else {
							mDrugPaginationAdapter.notifyDataSetInvalidated();
							// Adds to the existing rows without clearing them, so earlier pages
							// stay above the new one.
							mDrugPaginationAdapter.getItems().addAll(doctors);
							mDrugPaginationAdapter.notifyDataSetChanged();
						}
					}
				} else {
					// A zero total clears the list only on refresh; a load-more with a zero total
					// leaves the rows as they are and only stops the footer in the finally block.
					if (isRefresh) {
						mDrugPaginationAdapter.getItems().clear();
						mDrugPaginationAdapter.notifyDataSetChanged();
						mLoadingView.setLoadingState(1);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed response sets the same state as a network error in onError, so the
				// empty view offers the retry that calls onRefresh.
				mLoadingView.setLoadingState(2);
			} finally {
				// Runs both on success and on JSONException, so the load-more footer stops once
				// any response has been handled.
				mXListView.stopLoadMore();
			}

			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);

			// Timeouts get the check-network message; server errors and every other error get the
			// same request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(DrugListActivityWithHospital.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(DrugListActivityWithHospital.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(DrugListActivityWithHospital.this, R.string.warn_request_fail);
			}
			// Any error resets both the empty view's state and the footer, so the user can retry
			// by tapping or by pulling again.
			mLoadingView.setLoadingState(2);
			mXListView.stopLoadMore();
		}
	}
	

	/**
	 * Holds the rows as maps built in onSuccess; the listener edits the list through getItems and
	 * then notifies the adapter, so getCount and getView read the same list.
	 */
	private class DrugPaginationAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private List<Map<String, Object>> mItems;

		public DrugPaginationAdapter(Context context) {
			this(context, new ArrayList<Map<String, Object>>());
		}

		public DrugPaginationAdapter(Context context, List<Map<String, Object>> items) {
			mLayoutInflater = LayoutInflater.from(context);
			this.mItems = items;
		}

		/**
		 * Creates an empty list if mItems is null, so callers can always clear or add to the
		 * result.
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
			// Row ids are positions, so an id does not follow a doctor when a refresh replaces the
			// rows.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Click listeners are attached once per inflated row and read the Doctor from the
			// clicked view's tag, so a recycled row opens the screen with the Doctor it was last
			// bound to.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_sign_doctor_team, parent, false);
				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView.findViewById(R.id.tv_sign_doctor_or_team_name);
				holder.categoryTV = (TextView) convertView.findViewById(R.id.tv_sign_category);
				holder.orgNameTV = (TextView) convertView.findViewById(R.id.tv_sign_org_name);
				holder.distanceTV = (TextView) convertView.findViewById(R.id.tv_sign_org_distance);
				holder.signedCountTV = (TextView) convertView.findViewById(R.id.tv_signed_count);
				holder.mButton = (TextView) convertView.findViewById(R.id.btn_sign_apply_for);
				holder.detailLl = (LinearLayout)convertView.findViewById(R.id.doctor_team_detail_ll);
				holder.iconIV = (CircleImageView)convertView.findViewById(R.id.icon_iv);

				holder.mButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Doctor mDoctor = (Doctor)v.getTag();
						Intent intent = new Intent(
								v.getContext(),
								SignUpActivity.class);
						Bundle mBundle = new Bundle();
						// Passes the tapped row's Doctor under the key doctorSignUp, the same key
						// the detail click uses.
						mBundle.putSerializable("doctorSignUp", mDoctor);
						intent.putExtras(mBundle);

						startActivity(intent);
					}
				});

				holder.detailLl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Doctor doctor = (Doctor)v.getTag();
						Intent intent = new Intent(v.getContext(), HomeDoctorOrTeamDetailActivity.class);
						Bundle mBundle = new Bundle();
						mBundle.putSerializable("doctorSignUp", doctor);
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
			Integer category = (Integer)doctor.get("category");
			String resCategory = null;
			// Category 0 shows the personal label, and 1 shows the people label filled with
			// teamSize; any other value leaves the category text null.
			if (category == 0) {
				resCategory = getString(R.string.personal);
			} else if (category == 1) {
				resCategory = getString(R.string.people, doctor.get("teamSize"));
			}

			String iconRes = (String)doctor.get("iconRes");
			// With no icon URL, a local head image is chosen by category, and the team image
			// covers every category except 0; otherwise the URL is loaded with the circle options.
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
			// INVISIBLE rather than GONE keeps the space of the distance slot in the row layout.
			holder.distanceTV.setVisibility(View.INVISIBLE);
			holder.signedCountTV.setText(getString(R.string.signed_service_count, doctor.get("signedCount").toString()));

			// A new Doctor is built on every bind and set as the tag on both click targets,
			// replacing the one from the row's previous position; opId becomes its team id.
			Doctor mDoctor = new Doctor();
			mDoctor.setName((String)doctor.get("name"));
			mDoctor.setDoctorId((String)doctor.get("doctorId"));
			mDoctor.setTeamId(doctor.get("opId").toString());
			mDoctor.setCategory((Integer)doctor.get("category"));
			mDoctor.setOrgId((String)doctor.get("orgId"));

			holder.mButton.setTag(mDoctor);
			holder.detailLl.setTag(mDoctor);
			return convertView;
		}

		/**
		 * Takes a distance in meters. Null gives the unknown text, above 500000 gives the very-far
		 * text, below 1000 gives whole meters, and anything else gives kilometers with two
		 * decimals; for example, 850 formats as 850 and 2500 as 2.50.
		 */
		private String getDistanceStr(Double distance) {

			String string;

			if (distance == null) {
				string = getString(R.string.unknown);
			}else if (distance > 500000) {// 大于500 km
				string = getString(R.string.distance_very_far);
			} else if (distance < 1000) {
				string = getString(R.string.distance_meter, mDecimalFormat.format(distance));
			} else {
				Double d = distance / 1000;
				string = getString(R.string.distance_kilometer, mDecimalFormat2.format(d));
			}

			return string;
		}

		private class ViewHolder {
			private CircleImageView iconIV;
			private TextView nameTV;
			private TextView categoryTV;
			private TextView orgNameTV;
			private TextView distanceTV;
			private TextView signedCountTV;
			private TextView mButton;
			private LinearLayout detailLl;
		}
	}
	/**
	 * Used by getDistanceStr: no decimals for meters, two decimals for kilometers.
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("0");
	private DecimalFormat mDecimalFormat2 = new DecimalFormat("0.00");
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are reported under the same name in onResume and onPause, so the
		// analytics can pair each start with its end.
		MobclickAgent.onPageStart("SignDoctorListActivityWithHospital"); //统计页面，"SignDoctorListActivityWithHospital"为页面名称，可自定义
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd("SignDoctorListActivityWithHospital");
    }
}
