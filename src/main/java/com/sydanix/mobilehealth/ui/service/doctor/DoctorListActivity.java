/*
 * Shows a paged list of doctors in one department, filtered by grade, area and sort order chosen
 * from three drop-down pop-ups. Each filter choice writes into the shared Condition, updates its
 * label and calls onRefresh. onRefresh resets the page offset mStart and posts the whole condition
 * to the doctor-list endpoint, while onLoadMore posts the same parameters starting at the current
 * mStart. JsonResponseListener parses the returned rows into Doctor objects, replaces or appends
 * the adapter's list depending on whether the request was a refresh, and turns pull-to-load-more
 * on or off from the reported total. Tapping a row opens one of two doctor screens depending on
 * the doctor's consult and sign flags.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.org.ConAreaPopupWindow;
import com.sydanix.mobilehealth.ui.org.ConSortPopupWindow;
import com.sydanix.mobilehealth.ui.org.DoctorGradePopupWindow;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.city.City;
import com.sydanix.mobilehealth.widget.city.CityChooserActivity;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorListActivity extends BaseActivity implements XListView.IXListViewListener {

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Formats distances in metres as whole numbers; mDecimalFormat2 formats kilometres to two
	 * decimals, both only inside getDistanceStr.
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("0");
	private DecimalFormat mDecimalFormat2 = new DecimalFormat("0.00");
	private TextView mCategoryTv;
	private TextView mAreaTv;
	private TextView mSortTv;
	private DoctorGradePopupWindow mConCategoryPopupWindow;
	private ConAreaPopupWindow mConAreaPopupWindow;
	private ConSortPopupWindow mConSortPopupWindow;
	private LoadingView mLoadingView;
	private XListView mXListView;
	private MedicalOrgPaginationAdapter mMedicalOrgPaginationAdapter;
	/**
	 * The single filter state shared by every popup callback and by both request builders, so a
	 * page loaded by onLoadMore always uses the filters of the last refresh.
	 */
	private Condition mCondition;
	private LoadingDialog mLoadingDialog;
	private DisplayImageOptions mDisplayImageOptions;
	private Location mLocation;
	private static final int REQUEST_CODE_SWITCH_CITY = 1;
	/**
	 * Read once from the launching intent; it is both the screen title and the department
	 * parameter of every request.
	 */
	private String departmentName;

	/**
	 * A null field is still put into the request map, so an unset filter is sent as a null value
	 * rather than left out.
	 */
	private class Condition {
		private String doctorGrade;
		private String teachGrade;
		private String serviceType;
		private String area;
		private String sort;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department_doctor);
		Intent intent = getIntent();
		// getExtras() is used without a null check, so the launching intent must carry a
		// departmentName extra.
		departmentName = intent.getExtras().getString("departmentName");
		setTitle(departmentName);
		initView();
	}

	private TextView mExpect;

	private void initView() {
		mLoadingDialog = new LoadingDialog(this);
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_empty_contact)
				.showImageOnFail(R.mipmap.ic_empty_contact).cacheOnDisk(true).displayer(new CircleDisplayer()).build();

		// The saved location supplies both the starting area filter and the label shown on the
		// area button, so the list first loads for the user's own area.
		mLocation = Location.getLocation(this);

		mCondition = new Condition();
		mCondition.area = mLocation.getAreaCode();

		mXListView = (XListView) findViewById(android.R.id.list);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);

		// While the adapter is empty the list shows the LoadingView instead, which is where
		// first-load progress and load states appear.
		mXListView.setEmptyView(mLoadingView);
		// Tapping the view after a failed load retries with a full refresh from offset zero.
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				onRefresh();
			}
		});
		mMedicalOrgPaginationAdapter = new MedicalOrgPaginationAdapter(this);
		mXListView.setXListViewListener(this);
		// Only pull-up paging is offered; a refresh happens on first load, on retry and after any
		// filter change.
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(false);
		mXListView.setAdapter(mMedicalOrgPaginationAdapter);
		mXListView.setOnItemClickListener(new ChooseOrgListener());

		/**
		 * 类别
		 */
		mCategoryTv = (TextView) findViewById(R.id.category_tv);
		View categoryView = findViewById(R.id.category_ll);
		categoryView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Each popup is built on first tap and reused afterwards, so it keeps its own
				// selection between openings.
				if (mConCategoryPopupWindow == null) {
					mConCategoryPopupWindow = new DoctorGradePopupWindow(DoctorListActivity.this);
					mConCategoryPopupWindow.setOnConItemChooseListener(new DoctorGradePopupWindow.OnConItemChooseListener() {
						@Override
						public void onChoose(int con, DoctorGradePopupWindow.ConItem item) {
							mCategoryTv.setText(item.getName());
							// con selects which one of the three grade-type filters the code sets;
							// see changeConCategory.
							changeConCategory(con, item.getCode());
							onRefresh();
						}
					});
				}
				mConCategoryPopupWindow.showAsDropDown(view);
			}
		});

		/**
		 * 地区
		 */
		mAreaTv = (TextView) findViewById(R.id.area_tv);
		mAreaTv.setText(mLocation.getCity());

		View areaView = findViewById(R.id.area_ll);
		areaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mConAreaPopupWindow == null) {
					// The area popup is seeded with the saved location so it starts on the same
					// area already sent as mCondition.area.
					ConAreaPopupWindow.AreaItem areaItem = new ConAreaPopupWindow.AreaItem();
					areaItem.setCode(mLocation.getAreaCode());
					areaItem.setName(mLocation.getCity());
					mConAreaPopupWindow = new ConAreaPopupWindow(DoctorListActivity.this, areaItem);
					mConAreaPopupWindow.setOnConItemChooseListener(new ConAreaPopupWindow.OnConItemChooseListener() {
						@Override
						public void onChoose(ConAreaPopupWindow.AreaItem item) {
							mAreaTv.setText(item.getName());
							changeConArea(item.getCode());
							onRefresh();
						}
					});

					// Choosing another city leaves this screen for the city chooser; the result
					// comes back through onActivityResult with REQUEST_CODE_SWITCH_CITY.
					mConAreaPopupWindow.setOnSwitchCityListener(new ConAreaPopupWindow.OnSwitchCityListener() {
						@Override
						public void openCity() {
							Intent intent = new Intent(DoctorListActivity.this, CityChooserActivity.class);
							startActivityForResult(intent, REQUEST_CODE_SWITCH_CITY);
						}
					});
				}
				mConAreaPopupWindow.showAsDropDown(view);
			}
		});

		/**
		 * 排序
		 */
		mSortTv = (TextView) findViewById(R.id.sort_tv);
		View sortView = findViewById(R.id.sort_ll);
		sortView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mConSortPopupWindow == null) {
					mConSortPopupWindow = new ConSortPopupWindow(DoctorListActivity.this);
					mConSortPopupWindow.setOnConItemChooseListener(new ConSortPopupWindow.OnConItemChooseListener() {
						@Override
						public void onChoose(ConSortPopupWindow.SortItem item) {
							mSortTv.setText(item.getName());
							changeConSort(item.getCode());
							onRefresh();
						}
					});
				}
				mConSortPopupWindow.showAsDropDown(view);
			}
		});
		// Starts the first page load as soon as the views and filters are ready.
		onRefresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_CODE_SWITCH_CITY == requestCode) {
			if (resultCode != RESULT_OK) {
				return;
			}
			// The chosen city is handed to the area popup only if it is still open; otherwise the
			// result has no effect and the filter stays unchanged.
			if (mConAreaPopupWindow.isShowing()) {
				data.getStringExtra("data");
				// The chooser returns its City as a Serializable extra under the key "data", and
				// its name and area code become a new AreaItem.
				City city = (City) data.getSerializableExtra("data");
				ConAreaPopupWindow.AreaItem cityItem = new ConAreaPopupWindow.AreaItem();
				cityItem.setName(city.getName());
				cityItem.setCode(city.getAreaCode());
				mConAreaPopupWindow.switchCity(cityItem);
			}
		}
	}

	/**
	 * Keeps the three grade filters mutually exclusive: con 0 sets doctorGrade, con 1 sets
	 * teachGrade, and any other value sets serviceType, and the other two are always cleared. For
	 * example con 1 with code "x" sends teachGrade "x" with doctorGrade and serviceType null.
	 */
	private void changeConCategory(int con, String value) {
		if (con == 0) {
			mCondition.doctorGrade = value;
			mCondition.teachGrade = null;
			mCondition.serviceType = null;
		} else if (con == 1) {
			mCondition.doctorGrade = null;
			mCondition.teachGrade = value;
			mCondition.serviceType = null;
		} else {
			mCondition.doctorGrade = null;
			mCondition.teachGrade = null;
			mCondition.serviceType = value;
		}
	}

	private void changeConArea(String areaCode) {
		mCondition.area = areaCode;
	}

	private void changeConSort(String sort) {
		mCondition.sort = sort;
	}

	@Override
	public void onRefresh() {
		logger.debug("onRefresh...");
		Map<String, Object> params = new HashMap<String, Object>();
		// Resetting the offset first makes a refresh always fetch the first page, whatever had
		// been loaded before.
		mStart = 0;
		params.put("start", "" + mStart);
		params.put("limit", "" + mLimit);
		params.put("doctorGrade", mCondition.doctorGrade);
		params.put("teachGrade", mCondition.teachGrade);
		params.put("serviceType", mCondition.serviceType);
		params.put("area", mCondition.area);
		params.put("sort", mCondition.sort);
		params.put("department", departmentName);
		// The cookie true marks this response as a refresh, so the listener replaces the list
		// instead of appending.
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DOCTOR_LIST, params, new JsonResponseListener(true)));

	}

	@Override
	public void onLoadMore() {
		logger.debug("onLoadMore...");
		Map<String, Object> params = new HashMap<String, Object>();
		// mStart is not reset here; it is the count of rows already loaded, which the success
		// handler advances after each page.
		params.put("start", "" + mStart);
		params.put("limit", "" + mLimit);
		params.put("doctorGrade", mCondition.doctorGrade);
		params.put("teachGrade", mCondition.teachGrade);
		params.put("serviceType", mCondition.serviceType);
		params.put("area", mCondition.area);
		params.put("sort", mCondition.sort);
		params.put("department", departmentName);
		// Cookie false makes the listener append the returned rows to the current list.
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DOCTOR_LIST, params, new JsonResponseListener(false)));
	}

	private class MedicalOrgPaginationAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private List<Doctor> mItems;

		public MedicalOrgPaginationAdapter(Context context) {
			this(context, new ArrayList<Doctor>());
		}

		public MedicalOrgPaginationAdapter(Context context, List<Doctor> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		/**
		 * Recreates the backing list if it is null, so callers can always clear or add to the
		 * returned list.
		 */
		public List<Doctor> getItems() {
			if (mItems == null) {
				mItems = new ArrayList<Doctor>();
			}
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Doctor getItem(int i) {
			return mItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Item ids are just positions, so they change when the list is refreshed.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.item_doctor_list, viewGroup, false);
			}

			Doctor doc = mItems.get(i);
			ImageView iconIv = (ImageView) view.findViewById(R.id.icon);
			// The icon's tag remembers the URL last sent to this ImageView, so a recycled row that
			// already shows the same URL is not reloaded. An empty URL shows the placeholder and
			// resets the tag to "", so a later real URL differs from it and loads.
			String tag = iconIv.getTag() == null ? "" : iconIv.getTag().toString();
			String iconUrl = TextUtils.isEmpty(doc.getIconUrl()) ? "" : doc.getIconUrl();
			if ("".equals(iconUrl)) {
				iconIv.setImageResource(R.mipmap.ic_empty_contact);
				iconIv.setTag("");
			} else if (!tag.equals(iconUrl)) {
				mImageLoader.displayImage(doc.getIconUrl(), iconIv, mDisplayImageOptions);
				iconIv.setTag(iconUrl);
			}
			TextView orgNameTv = (TextView) view.findViewById(R.id.tv_doctor_name);
			orgNameTv.setText(doc.getName());

			TextView doctorCountTv = (TextView) view.findViewById(R.id.doctor_grade_tv);
			doctorCountTv.setText(getString(R.string.doctor_technical_name, doc.getTechnicalName()));

			TextView distanceTv = (TextView) view.findViewById(R.id.cure_count_tv);
			distanceTv.setText(doc.getConsultCount() + "次");

			TextView expect = (TextView) view.findViewById(R.id.dortor_expect);
			expect.setText("   擅长： " + doc.getExpert());

			TextView consultableTv = (TextView) view.findViewById(R.id.ic_ask);
			// Both badges are hidden with GONE, not INVISIBLE, so they take no space for doctors
			// without that service.
			consultableTv.setVisibility(doc.isConsultable() ? View.VISIBLE : View.GONE);

			TextView signableTv = (TextView) view.findViewById(R.id.ic_sign);
			signableTv.setVisibility(doc.isSignable() ? View.VISIBLE : View.GONE);

			// The row view carries its Doctor so the click listener can read it straight from the
			// tapped view.
			view.setTag(doc);
			return view;
		}

		/**
		 * Picks a unit by range: above 500000 gives the very-far text, below 1000 gives metres
		 * such as 850 giving "850", and anything else gives kilometres such as 2500 giving "2.50".
		 */
		private String getDistanceStr(double distance) {
			if (distance > 500000d) {
				return getString(R.string.distance_very_far);
			} else if (distance < 1000d) {
				return getString(R.string.distance_meter, mDecimalFormat.format(distance));
			} else {
				return getString(R.string.distance_kilometer, mDecimalFormat2.format(distance / 1000d));
			}
		}
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
			// The dialog appears only when rows are already on screen; with an empty list the
			// LoadingView empty view is what the user sees instead.
			if (mMedicalOrgPaginationAdapter.getCount() > 0) {
				mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
				mLoadingDialog.show();
			}
		}

		@Override
		public void onFinish() {
			// Dismisses only a dialog that is showing, since onPreExecute skips it when the list
			// was empty.
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A null cookie counts as a load-more response.
				boolean isRefresh = getCookie() == null ? false : (Boolean) getCookie();
				int total = response.getInt("total");
				if (total > 0) {
					if (isRefresh) {
						// After a refresh, paging stays on only when the server reports more rows
						// than DEFAULT_LIMIT.
						if (total <= DEFAULT_LIMIT) {
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}
						JSONArray jsonArray = response.getJSONArray("rows");
						// The offset becomes the number of rows actually received, and the next
						// onLoadMore request starts there.
						mStart = jsonArray.length();

						List<Doctor> doctors = new ArrayList<Doctor>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							Doctor doctor = new Doctor();
							// Each getString, getInt and getBoolean throws JSONException when a
							// key is missing, which abandons the whole response and reaches the
							// catch below.
							doctor.setOrgName(obj.getString("orgName"));
							doctor.setDeptName(obj.getString("platfromDeptName"));
							doctor.setOrgId(obj.getString("hospitalOrgId"));
							doctor.setDoctorId(obj.getString("opId"));
							doctor.setCode(obj.getString("code"));
							doctor.setName(obj.getString("name"));
							doctor.setIconUrl(obj.getString("iconUrl"));
							doctor.setTechnicalNo(obj.getString("technicalNo"));
							doctor.setTechnicalName(obj.getString("technicalName"));
							doctor.setTeachName(obj.getString("teachName"));
							doctor.setTeachNo(obj.getString("teachNo"));
							doctor.setExpert(obj.getString("expert"));
							doctor.setInfo(obj.getString("info"));
							// The IM account opens the online consult on the doctor's home page.
							doctor.setIm(obj.optString("im"));
							doctor.setConsultCount(obj.getInt("consultCount"));
							doctor.setSignable(obj.getBoolean("signable"));
							doctor.setConsultable(obj.getBoolean("consultable"));
							doctor.setIsFocus(obj.getInt("focus"));
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

							try {
								String dateTime = obj.getString("workTime");
								// org.json returns the text "null" for a JSON null, so both checks
								// are needed before parsing; a date that fails to parse is only
								// logged and workTime stays unset.
								if (dateTime != null && (!dateTime.equals("null"))) {
									long time = sdf.parse(dateTime).getTime();
									doctor.setWorkTime(time);
								}

							} catch (ParseException e) {
								logger.error(e);
							}
							doctors.add(doctor);
						}
						logger.debug("===" + doctors.size());

						// The whole list is swapped in one step: clear, add the parsed rows, then
						// notify the list view.
						mMedicalOrgPaginationAdapter.notifyDataSetInvalidated();
						mMedicalOrgPaginationAdapter.getItems().clear();
						mMedicalOrgPaginationAdapter.getItems().addAll(doctors);
						mMedicalOrgPaginationAdapter.notifyDataSetChanged();
					} else {
						JSONArray jsonArray = response.getJSONArray("rows");
						// Appends the page size to the offset and stops paging once it reaches the
						// total; for example with total 25, pages of 10 and 10 give 20 and paging
						// stays on, then 5 more give 25 and paging is turned off.
						mStart += jsonArray.length();
						if (mStart >= total) {
							mXListView.setPullLoadEnable(false);
						}
						List<Doctor> doctors = new ArrayList<Doctor>();

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							Doctor doctor = new Doctor();
							doctor.setOrgName(obj.getString("orgName"));
							doctor.setDeptName(obj.getString("platfromDeptName"));
							doctor.setOrgId(obj.getString("hospitalOrgId"));
							doctor.setDoctorId(obj.getString("opId"));
							doctor.setCode(obj.getString("code"));
							doctor.setName(obj.getString("name"));
							doctor.setIconUrl(obj.getString("iconUrl"));
							doctor.setTechnicalNo(obj.getString("technicalNo"));
							doctor.setTechnicalName(obj.getString("technicalName"));
							doctor.setTeachName(obj.getString("teachName"));
							doctor.setTeachNo(obj.getString("teachNo"));
							doctor.setExpert(obj.getString("expert"));
							doctor.setInfo(obj.getString("info"));
							// optString gives an empty string when "im" is absent, so a doctor
							// without it still parses.
							doctor.setIm(obj.optString("im"));
							doctor.setConsultCount(obj.getInt("consultCount"));
							doctor.setSignable(obj.getBoolean("signable"));
							doctor.setConsultable(obj.getBoolean("consultable"));
							doctor.setIsFocus(obj.getInt("focus"));
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

							try {
								String dateTime = obj.getString("workTime");
								if (dateTime != null && (!dateTime.equals("null"))) {
									long time = sdf.parse(dateTime).getTime();
									doctor.setWorkTime(time);
								}

							} catch (ParseException e) {
								logger.error(e);
							}
							doctors.add(doctor);
						}
						logger.debug("===" + doctors.size());

						// Unlike a refresh, the existing rows are kept and the new page is added
						// after them.
						mMedicalOrgPaginationAdapter.notifyDataSetInvalidated();
						mMedicalOrgPaginationAdapter.getItems().addAll(doctors);
						mMedicalOrgPaginationAdapter.notifyDataSetChanged();
					}

				} else {
					// A zero total on refresh empties the list and sets the empty view to state 1;
					// on load-more nothing changes except that the footer is stopped.
					if (isRefresh) {
						mMedicalOrgPaginationAdapter.getItems().clear();
						mMedicalOrgPaginationAdapter.notifyDataSetChanged();
						mLoadingView.setLoadingState(1);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// State 2 is the same state onError sets.
				mLoadingView.setLoadingState(2);
			} finally {
				// Runs even on a parse error so the load-more footer never stays spinning.
				mXListView.stopLoadMore();
			}
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Timeouts get the check-network message; every other error gets the request-failed
			// message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(DoctorListActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(DoctorListActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(DoctorListActivity.this, R.string.warn_request_fail);
			}
			// Also stops the load-more footer, since the finally block in onSuccess does not run
			// on errors.
			mLoadingView.setLoadingState(2);
			mXListView.stopLoadMore();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts page tracking under this screen's name; onPause ends it under the same name, so
		// the two calls stay paired.
		MobclickAgent.onPageStart("DoctorListActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DoctorListActivity");
	}

	private class ChooseOrgListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Reads the Doctor from the row's tag set in getView rather than from the position
			// argument.
			Doctor doctor = (Doctor) view.getTag();
			// A doctor offering consult or signing opens the home screen with a "doctor" extra;
			// any other doctor opens the introduction screen with a "doctorIntroduce" extra.
			if (doctor.isConsultable() || doctor.isSignable()) {
				Intent intent = new Intent(DoctorListActivity.this, DoctorHomeActivity.class);
				logger.debug("view===" + view);
				logger.debug("view==tag=" + (Doctor) view.getTag());
				intent.putExtra("doctor", doctor);
				startActivity(intent);
			} else {
				Intent intent = new Intent(DoctorListActivity.this, DoctorIntroduceActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("doctorIntroduce", doctor);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		}
	}
}
