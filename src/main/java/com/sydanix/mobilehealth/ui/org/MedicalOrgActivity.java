/*
 * Lists medical organisations fetched from the server page by page, and lets the user filter,
 * search and pick one. onCreate wires the header (back button and search box), then initView
 * builds the list, the three filter popups and the location button, and fires the first onRefresh.
 * Each filter choice, search keystroke or retry tap goes through onRefresh, which restarts paging
 * at offset 0. Scrolling to the bottom calls onLoadMore, which sends the same filters with the
 * current offset. Both post to one URL, and JsonResponseListener uses a Boolean cookie to decide
 * whether to replace or append the adapter rows.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.main.HospitalMainTabWrapActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.city.City;
import com.sydanix.mobilehealth.widget.city.CityChooserActivity;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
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
 * 功能：选择医院
 */
public class MedicalOrgActivity extends FragmentActivity implements
		XListView.IXListViewListener {
	/**
	 * Request code a caller uses when it starts this screen to pick a hospital; CHANNEL_SELECTOR
	 * is derived from it as 2 - 1 = 1.
	 */
	public static final int REQUEST_CODE_SELECTOR = 2;
	/**
	 * Values for the CHANNEL extra. 0 opens the hospital page on tap, and 1 returns the picked
	 * hospital through setResult.
	 */
	public static final int CHANNEL_VIEW = 0;
	public static final int CHANNEL_SELECTOR = REQUEST_CODE_SELECTOR - 1;

	public static final String CHANNEL = "channel";
	/**
	 * Result extra keys filled by ChooseOrgListener when the channel is CHANNEL_SELECTOR.
	 */
	public static final String HOSPITAL_ID = "hospitalId";
	public static final String HOSPITAL_NAME = "hospitalName";
	public static final String HOSPITAL_CODE = "hospitalCode";

	/**
	 * Request code for CityChooserActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_SWITCH_CITY = 1;

	/**
	 * Guards startLocation. While the status is LOADING a second tap does not create another
	 * LocationClient, and MyLocationListenner sets it back to FINISH.
	 */
	private static final int LOCATION_STATUS_LOADING = 0;
	private static final int LOCATION_STATUS_FINISH = 1;

	public Log logger = LogFactory.getLog(getClass());

	private TextView mPlaceTv;
	private ImageButton mLocationIb;
	private LocationClient mLocationClient;

	private ConCategoryPopupWindow mConCategoryPopupWindow;
	private ConAreaPopupWindow mConAreaPopupWindow;
	private ConSortPopupWindow mConSortPopupWindow;

	private XListView mXListView;
	private LoadingView mLoadingView;

	private ImageLoader mImageLoader;
	private MedicalOrgPaginationAdapter mMedicalOrgPaginationAdapter;
	private TextView mCategoryTv;
	private TextView mAreaTv;
	private TextView mSortTv;
	private DisplayImageOptions mDisplayImageOptions;

	/**
	 * Paging parameter names sent to the server, with a start offset and a page size of 20 rows.
	 */
	protected static final String PARAM_START = "start";
	protected static final String PARAM_LIMIT = "limit";

	protected static final int DEFAULT_START = 0;
	protected static final int DEFAULT_LIMIT = 20;

	protected int mLimit = DEFAULT_LIMIT;
	/**
	 * Offset of the next page. onRefresh resets it to 0, and onSuccess advances it by the number
	 * of rows received.
	 */
	protected int mStart = DEFAULT_START;

	private UserInfo mUserInfo;

	/**
	 * Distance formats: two decimals for kilometres and none for metres, used by getDistanceStr.
	 */
	private DecimalFormat mDecimalFormat2 = new DecimalFormat("0.00");
	private DecimalFormat mDecimalFormat = new DecimalFormat("0");

	private Location mLocation;

	/**
	 * Filters sent with every list request. changeConCategory, changeConArea and changeConSort
	 * mutate it before each onRefresh.
	 */
	private Condition mCondition;
	/**
	 * Starts at FINISH so the first startLocation call is allowed to proceed.
	 */
	private int mLocationStatus = LOCATION_STATUS_FINISH;
	private ImageView backIV;
	private TextView hearderTitleTV;
	private ImageView searchIV;
	private EditText searchET;
	private ImageView cleanAllIV;
	/**
	 * Read from the CHANNEL intent extra in initView, and defaults to CHANNEL_VIEW when the caller
	 * gives none.
	 */
	private int channel = CHANNEL_VIEW;
	/**
	 * Current search text, updated on every keystroke and sent as the "search" parameter. It stays
	 * null until the user types.
	 */
	private String search;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_org);
		// initHeader runs first, but its listeners only call onRefresh on user input, after
		// initView has set mUserInfo, mLocation and mCondition.
		initHeader();
		initView();
	}

	private void initHeader() {
		backIV = (ImageView) findViewById(R.id.back_iv);
		hearderTitleTV = (TextView) findViewById(R.id.header_title_tv);
		searchIV = (ImageView) findViewById(R.id.search_iv);
		searchET = (EditText) findViewById(R.id.search_et);
		cleanAllIV = (ImageView) findViewById(R.id.clean_all_iv);
		backIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MedicalOrgActivity.this.finish();
			}
		});

		// Tapping the search icon hides both the icon and the title and reveals the search field;
		// nothing in this class hides the field again.
		searchIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				hearderTitleTV.setVisibility(View.GONE);
				searchET.setVisibility(View.VISIBLE);
			}
		});

		searchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each character typed or deleted triggers a full refresh from offset 0. The clear
				// button also reaches here through setText(null), which reloads the list with an
				// empty search.
				search = s.toString();
				// The clear button is shown only while the field has text.
				if (TextUtils.isEmpty(s)) {
					cleanAllIV.setVisibility(View.GONE);
				} else {
					cleanAllIV.setVisibility(View.VISIBLE);
				}
				onRefresh();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		cleanAllIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchET.setText(null);
			}
		});
	}

	private void initView() {
		// Any value other than 1 behaves like CHANNEL_VIEW when a row is tapped.
		channel = getIntent().getIntExtra(CHANNEL, CHANNEL_VIEW);

		mUserInfo = UserInfo.getUserInfo(this);

		mImageLoader = ImageLoader.getInstance();
		// Rows with an empty or failing cover URL show default_hsp_img. Covers are cached on disk
		// and drawn with a corner radius of 10.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.default_hsp_img)
				.showImageOnFail(R.mipmap.default_hsp_img).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		mLocation = Location.getLocation(this);

		mPlaceTv = (TextView) findViewById(R.id.place_tv);
		mLocationIb = (ImageButton) findViewById(R.id.location_ib);
		mLocationIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startLocation();
			}
		});
		// A stored latitude of 0 makes the screen request a fresh fix right away. The place label
		// is set just below, and startLocation replaces it with a "locating" text while the fix is
		// pending.
		if (mLocation.getLan() == 0) {
			startLocation();
		}
		mPlaceTv.setText(mLocation.getPlace());

		mCondition = new Condition();
		// The initial area filter is the stored location's area code, so the first request is
		// scoped to that area.
		mCondition.area = mLocation.getAreaCode();

		mXListView = (XListView) this.findViewById(android.R.id.list);
		mLoadingView = (LoadingView) this.findViewById(android.R.id.empty);
		// LoadingView stands in for the list while the adapter is empty. Its fail-click retry goes
		// through onRefresh.
		mXListView.setEmptyView(mLoadingView);
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				onRefresh();
			}
		});
		mMedicalOrgPaginationAdapter = new MedicalOrgPaginationAdapter(this);
		mXListView.setXListViewListener(this);
		// Pull-to-refresh is off, so refreshing happens only through filters, search or retry.
		// Load-more starts on, and onSuccess switches it off once the server total is reached.
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(false);
		mXListView.setAdapter(mMedicalOrgPaginationAdapter);
		// Each popup is built on its first tap and reused afterwards, so its listener is attached
		// only once.
		mXListView.setOnItemClickListener(new ChooseOrgListener());

		mCategoryTv = (TextView) findViewById(R.id.category_tv);
		View categoryView = findViewById(R.id.category_ll);
		categoryView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mConCategoryPopupWindow == null) {
					mConCategoryPopupWindow = new ConCategoryPopupWindow(
							MedicalOrgActivity.this);
					mConCategoryPopupWindow
							.setOnConItemChooseListener(new ConCategoryPopupWindow.OnConItemChooseListener() {

								@Override
								public void onChoose(int con, ConCategoryPopupWindow.ConItem item) {
									mCategoryTv.setText(item.getName());
									// The popup reports which of its groups the item came from in
									// con, and changeConCategory keeps only that one category
									// field set.
									changeConCategory(con, item.getCode());
									onRefresh();
								}
							});
				}
				mConCategoryPopupWindow.showAsDropDown(view);
			}
		});

		mAreaTv = (TextView) findViewById(R.id.area_tv);
		mAreaTv.setText(mLocation.getCity());
		View areaView = findViewById(R.id.area_ll);
		areaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mConAreaPopupWindow == null) {
					// The area popup is seeded with the current location's area code and city
					// name.
					ConAreaPopupWindow.AreaItem areaItem = new ConAreaPopupWindow.AreaItem();
					areaItem.setCode(mLocation.getAreaCode());
					areaItem.setName(mLocation.getCity());
					mConAreaPopupWindow = new ConAreaPopupWindow(
							MedicalOrgActivity.this, areaItem);
					mConAreaPopupWindow
							.setOnConItemChooseListener(new ConAreaPopupWindow.OnConItemChooseListener() {

								@Override
								public void onChoose(ConAreaPopupWindow.AreaItem item) {
									mAreaTv.setText(item.getName());
									changeConArea(item.getCode());
									onRefresh();
								}

							});
					mConAreaPopupWindow
							.setOnSwitchCityListener(new ConAreaPopupWindow.OnSwitchCityListener() {

								@Override
								public void openCity() {
									// Switching city leaves the popup open and waits for the
									// chooser's answer in onActivityResult.
									Intent intent = new Intent(
											MedicalOrgActivity.this,
											CityChooserActivity.class);
									startActivityForResult(intent,
											REQUEST_CODE_SWITCH_CITY);
								}
							});
				}
				mConAreaPopupWindow.showAsDropDown(view);
			}
		});
		mSortTv = (TextView) findViewById(R.id.sort_tv);
		View sortView = findViewById(R.id.sort_ll);
		sortView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mConSortPopupWindow == null) {
					mConSortPopupWindow = new ConSortPopupWindow(
							MedicalOrgActivity.this);
					mConSortPopupWindow
							.setOnConItemChooseListener(new ConSortPopupWindow.OnConItemChooseListener() {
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
		// Loads the first page with the initial area filter.
		onRefresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The city result is applied only while the area popup is still showing; otherwise the
		// chosen City is dropped. The popup must already exist here, because only its switch-city
		// listener starts this request.
		if (REQUEST_CODE_SWITCH_CITY == requestCode) {
			if (resultCode == RESULT_OK) {
				if (mConAreaPopupWindow.isShowing()) {
					data.getStringExtra("data");
					// The chooser returns a Serializable City under the "data" extra. This handler
					// updates the area label and the popup but does not touch mCondition.area or
					// reload the list.
					City city = (City) data.getSerializableExtra("data");
					ConAreaPopupWindow.AreaItem cityItem = new ConAreaPopupWindow.AreaItem();
					cityItem.setName(city.getName());
					cityItem.setCode(city.getAreaCode());
					mAreaTv.setText(city.getName());
					mConAreaPopupWindow.switchCity(cityItem);
				}
			}
		}
	}

	private void startLocation() {
		if (mLocationStatus != LOCATION_STATUS_LOADING) {
			// Each call creates a new client and a new listener, so the listener's isNeedFresh
			// flag starts true for every locating run.
			mLocationClient = new LocationClient(this);
			mLocationClient.registerLocationListener(new MyLocationListenner());
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			// Asks for repeated fixes at a 1000 ms span with address lookup. MyLocationListenner
			// stops the client after the first fix that carries an address.
			option.setScanSpan(1000);
			option.setIsNeedAddress(true);
			mLocationClient.setLocOption(option);
			mPlaceTv.setText(getString(R.string.loading_is_locating));
			mLocationClient.start();
			// Set last, after start, so the guard above blocks re-entry until the listener reports
			// back.
			mLocationStatus = LOCATION_STATUS_LOADING;
		}
	}

	/**
	 * 
	 * @param con
	 *            {0:医院等级，1:医院性质，2：医院类别}
	 */
	private void changeConCategory(int con, String orgCode) {

		// Only one of the three category fields is non-null at a time. Any con other than 0 or 1,
		// for example 2 or 5, falls into the last branch and sets orgClass.
		if (con == 0) {
			mCondition.orgGrade = orgCode;
			mCondition.orgKind = null;
			mCondition.orgClass = null;
		} else if (con == 1) {
			mCondition.orgGrade = null;
			mCondition.orgKind = orgCode;
			mCondition.orgClass = null;
		} else {
			mCondition.orgGrade = null;
			mCondition.orgKind = null;
			mCondition.orgClass = orgCode;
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
		// Resets the offset before building parameters, so a refresh always asks for rows 0 to 19
		// whatever was loaded before.
		mStart = 0;
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		params.put("accessKey", mUserInfo.getAccessKey());
		// Coordinates are sent only when a place name is stored. Without one the request carries
		// no lon or lan keys.
		if (!TextUtils.isEmpty(mLocation.getPlace())) {
			params.put("lon", mLocation.getLon());
			params.put("lan", mLocation.getLan());
		}
		// Unset filters are put as null values, so every key is present in the map. How nulls are
		// encoded is left to JsonObjectPostRequest.
		params.put("orgGrade", mCondition.orgGrade);
		params.put("orgKind", mCondition.orgKind);
		params.put("orgClass", mCondition.orgClass);
		params.put("area", mCondition.area);
		params.put("sort", mCondition.sort);
		params.put("search", search);
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URL_MEDICAL_ORG_LIST, params,
				new JsonResponseListener(true)));
	}

	@Override
	public void onLoadMore() {
		logger.debug("onLoadMore...");
		Map<String, Object> params = new HashMap<String, Object>();
		// Uses the offset left by the previous response. For example, after a refresh that
		// returned 20 rows, this asks for start 20 with limit 20.
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		params.put("accessKey", mUserInfo.getAccessKey());
		if (!TextUtils.isEmpty(mLocation.getPlace())) {
			params.put("lon", mLocation.getLon());
			params.put("lan", mLocation.getLan());
		}
		params.put("orgGrade", mCondition.orgGrade);
		params.put("orgKind", mCondition.orgKind);
		params.put("orgClass", mCondition.orgClass);
		params.put("area", mCondition.area);
		params.put("sort", mCondition.sort);
		params.put("search", search);
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URL_MEDICAL_ORG_LIST, params,
				new JsonResponseListener(false)));
	}

	/**
	 * Adapter over a growing list of MedicalOrg rows. JsonResponseListener mutates the list
	 * through getItems and then notifies the adapter.
	 */
	private class MedicalOrgPaginationAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private List<MedicalOrg> mItems;

		public MedicalOrgPaginationAdapter(Context context) {
			this(context, new ArrayList<MedicalOrg>());
		}

		public MedicalOrgPaginationAdapter(Context context,
				List<MedicalOrg> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		/**
		 * Recreates the list if it is null, so callers can always clear or addAll. getCount and
		 * getItem read mItems directly.
		 */
		public List<MedicalOrg> getItems() {
			if (mItems == null) {
				mItems = new ArrayList<MedicalOrg>();
			}
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public MedicalOrg getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Reuses a recycled row when one is given, so every field below must be reset for the
			// new position.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_medical_org, parent, false);
			}

			MedicalOrg org = mItems.get(position);
			// The row keeps its MedicalOrg as the tag, which ChooseOrgListener reads back on tap.
			convertView.setTag(org);

			ImageView iconIv = (ImageView) convertView
					.findViewById(R.id.icon);

			// The icon's tag holds the URL last loaded into this ImageView. A recycled row that
			// already shows the same URL skips a second displayImage call.
			String tag;
			if (iconIv.getTag() == null) {
				tag = "";
			} else {
				tag = iconIv.getTag().toString();
			}

			String iconUrl = TextUtils.isEmpty(org.getFirstCover()) ? ""
					: org.getFirstCover();

			// An empty cover resets the icon to the default image and clears the tag, so a later
			// row with a real URL will load it.
			if ("".equals(iconUrl)) {
				iconIv.setImageResource(R.mipmap.default_hsp_img);
				iconIv.setTag("");
			} else if (!tag.equals(iconUrl)) {
				mImageLoader.displayImage(org.getFirstCover(), iconIv,
						mDisplayImageOptions);
				iconIv.setTag(iconUrl);
			}

			TextView orgNameTv = (TextView) convertView
					.findViewById(R.id.tv_org_name);
			orgNameTv.setText(org.getName());

			TextView orgGradeTv = (TextView) convertView
					.findViewById(R.id.grade_tv);
			// The grade badge is hidden when there is no description, and it is set on every bind
			// because rows are reused.
			if (!TextUtils.isEmpty(org.getOrgGradeDesc())) {
				orgGradeTv.setText(org.getOrgGradeDesc());
				orgGradeTv.setVisibility(View.VISIBLE);
			} else {
				orgGradeTv.setVisibility(View.GONE);
			}

			TextView doctorCountTv = (TextView) convertView
					.findViewById(R.id.doctor_count_tv);
			doctorCountTv.setText(getString(R.string.doctor_count,
					org.getDoctorCount() + ""));

			TextView distanceTv = (TextView) convertView
					.findViewById(R.id.distance_tv);
			distanceTv.setText(getDistanceStr(org.getDistance()));

			return convertView;
		}

		/**
		 * Distance is treated as metres. Values above 500000 show the "very far" text, and 750.4
		 * gives "750" with the metre text. 2500 gives "2.50" with the kilometre text, and exactly
		 * 500000 falls into the kilometre branch as "500.00".
		 */
		private String getDistanceStr(double distance) {
			if (distance > 500000) {
				return getString(R.string.distance_very_far);
			} else if (distance < 1000) {
				return getString(R.string.distance_meter,
						mDecimalFormat.format(distance));
			} else {
				return getString(R.string.distance_kilometer,
						mDecimalFormat2.format(distance / 1000));
			}
		}
	}

	/**
	 * Handles responses for both request kinds. The cookie given at construction is true for a
	 * refresh and false for a load-more.
	 */
	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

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
			boolean isRefresh = false;
			boolean hasMore = false;
			// A null cookie leaves isRefresh false, so the response is handled as a load-more.
			if (getCookie() != null) {
				isRefresh = (Boolean) getCookie();
			}

			try {
				int total = response.getInt("total");
				// A total of 0 or less skips parsing entirely. Only a refresh then empties the
				// list, and a load-more leaves it unchanged.
				if (total > 0) {
					if (isRefresh) {
						// After the first page, load-more is enabled only when the server total
						// exceeds 20. For example, a total of 45 enables it and a total of 20
						// disables it.
						if (total <= DEFAULT_LIMIT) {
							hasMore = false;
							mXListView.setPullLoadEnable(hasMore);
						} else {
							hasMore = true;
							mXListView.setPullLoadEnable(hasMore);
						}
						JSONArray jsonArray = response.getJSONArray("rows");
						// The next offset equals the rows actually received, which may be fewer
						// than the page size.
						mStart = jsonArray.length();
						List<MedicalOrg> orgs = new ArrayList<MedicalOrg>();
						MedicalOrg org;
						JSONObject obj;
						for (int i = 0; i < jsonArray.length(); i++) {
							// Each row must carry all of these keys with matching types. A missing
							// key throws JSONException, which abandons the whole page and shows
							// load state 2.
							obj = (JSONObject) jsonArray.get(i);
							org = new MedicalOrg();
							org.setOrgId(obj.getString("opId"));
							org.setName(obj.getString("name"));
							// The hospital page shows orgGrade as the grade's name, as the home tab
							// fills it.
							org.setOrgGrade(obj.getString("orgGradeDesc"));
							org.setFirstCover(obj.getString("firstCover"));
							org.setOrgGradeDesc(obj.getString("orgGradeDesc"));
							org.setMedicareType(obj.getInt("medicareType"));
							org.setOrgEmail(obj.getString("orgEmail"));
							org.setDistance(obj.getDouble("distance"));
							org.setDoctorCount(obj.getInt("doctorCount"));
							org.setOrgClass(obj.getInt("orgClass"));
							org.setOrgKind(obj.getInt("orgKind"));
							org.setDeptCount(obj.getInt("deptCount"));
							org.setAddress(obj.getString("address"));
							org.setCode(obj.getString("code"));
							org.setInfo(obj.getString("info"));
							org.setPhone(obj.getString("phone"));
							org.setBusLine(obj.getString("busLine"));
							org.setIsFocus(obj.getInt("focusCount"));
							org.setFocusCount(obj.getInt("focusCount"));
							org.setLon(obj.getDouble("lon"));
							org.setLan(obj.getDouble("lan"));
							orgs.add(org);
						}
						logger.debug("===" + orgs.size());
						// The list is invalidated before it is cleared and refilled, and then
						// reported as changed so the view rebinds from the new rows.
						mMedicalOrgPaginationAdapter.notifyDataSetInvalidated();
						mMedicalOrgPaginationAdapter.getItems().clear();
						mMedicalOrgPaginationAdapter.getItems().addAll(orgs);
						mMedicalOrgPaginationAdapter.notifyDataSetChanged();
					} else {
						JSONArray jsonArray = response.getJSONArray("rows");
						// Example with total 45: the pages arrive as 20, 20 and 5 rows. mStart
						// goes 20, 40, 45, and load-more is switched off when it reaches 45.
						mStart = mStart + jsonArray.length();
						if (mStart >= total) {
							hasMore = false;
							mXListView.setPullLoadEnable(hasMore);
						}
						List<MedicalOrg> orgs = new ArrayList<MedicalOrg>();
						MedicalOrg org;
						JSONObject obj;
						for (int i = 0; i < jsonArray.length(); i++) {
							obj = (JSONObject) jsonArray.get(i);
							org = new MedicalOrg();
							org.setOrgId(obj.getString("opId"));
							org.setName(obj.getString("name"));
							org.setFirstCover(obj.getString("firstCover"));
							org.setCode(obj.getString("code"));
							org.setOrgGrade(obj.getString("orgGradeDesc"));
							org.setOrgGradeDesc(obj.getString("orgGradeDesc"));
							org.setMedicareType(obj.getInt("medicareType"));
							org.setOrgEmail(obj.getString("orgEmail"));
							org.setDistance(obj.getDouble("distance"));
							org.setDoctorCount(obj.getInt("doctorCount"));
							org.setOrgClass(obj.getInt("orgClass"));
							org.setOrgKind(obj.getInt("orgKind"));
							org.setDeptCount(obj.getInt("deptCount"));
							org.setAddress(obj.getString("address"));
							org.setInfo(obj.getString("info"));
							org.setPhone(obj.getString("phone"));
							org.setBusLine(obj.getString("busLine"));
							org.setIsFocus(obj.getInt("focusCount"));
							org.setFocusCount(obj.getInt("focusCount"));
							org.setLon(obj.getDouble("lon"));
							org.setLan(obj.getDouble("lan"));
							orgs.add(org);
						}
						logger.debug("===" + orgs.size());
						mMedicalOrgPaginationAdapter.notifyDataSetInvalidated();
						// Appends without clearing, so the rows from earlier pages stay in order
						// ahead of this page.
						mMedicalOrgPaginationAdapter.getItems().addAll(orgs);
						mMedicalOrgPaginationAdapter.notifyDataSetChanged();
					}
				} else {
					if (isRefresh) {
						mMedicalOrgPaginationAdapter.getItems().clear();
						mMedicalOrgPaginationAdapter.notifyDataSetChanged();
						// The list is emptied before the loading state is set, so LoadingView, as
						// the empty view, is the one shown.
						mLoadingView.setLoadingState(1);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
			} finally {
				// Runs for every outcome, so the footer never stays stuck in its loading state
				// after a reply.
				mXListView.stopLoadMore();
			}

			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// A timeout asks the user to check the network. Server errors and every other
			// NetroidError show the same request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(MedicalOrgActivity.this,
						R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(MedicalOrgActivity.this,
						R.string.warn_request_fail);
			} else {
				ToastUtil.toast(MedicalOrgActivity.this,
						R.string.warn_request_fail);
			}
			// The same load state 2 as a parse failure, whose fail-click runs onRefresh again.
			mLoadingView.setLoadingState(2);
			mXListView.stopLoadMore();
		}

	}

	private class MyLocationListenner implements BDLocationListener {

		/**
		 * Makes each listener act on at most one address-bearing fix. Fixes without an address are
		 * ignored and the client keeps running.
		 */
		private boolean isNeedFresh = true;

		@Override
		public void onReceiveLocation(BDLocation location) {
			logger.debug("定位城市：city=" + location.getCity());
			if (isNeedFresh && location.hasAddr()) {
				isNeedFresh = false;
				// The place text joins city, district, street and street number with no
				// separators.
				String place = location.getCity() + location.getDistrict()
						+ location.getStreet() + location.getStreetNumber();
				// Saves the city code, place and coordinates into the shared Location. This only
				// updates the label; mCondition and the list stay as they are until the next
				// refresh.
				mLocation.saveLocation(location.getCityCode(), place,
						location.getLatitude(), location.getLongitude());
				mLocationClient.stop();
				mPlaceTv.setText(mLocation.getPlace());
				mLocationStatus = LOCATION_STATUS_FINISH;
			}
		}
	}

	private class ChooseOrgListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads the org from the tag set in getView instead of indexing the adapter by
			// position.
			MedicalOrg org = (MedicalOrg) view.getTag();

			logger.debug("view===" + view);
			logger.debug("view==tag=" + org);

			// CHANNEL_VIEW and any unknown channel both open the hospital page with the MedicalOrg
			// passed as the "org" extra.
			if (channel == CHANNEL_VIEW) {
				Intent intent = new Intent(MedicalOrgActivity.this,
						HospitalMainTabWrapActivity.class);
				intent.putExtra("org", org);
				startActivity(intent);
			} else if (channel == CHANNEL_SELECTOR) {
				// Selector mode returns only the id, name and code and closes this screen.
				Intent intent = new Intent();

				intent.putExtra(HOSPITAL_ID, org.getOrgId());
				intent.putExtra(HOSPITAL_NAME, org.getName());
				intent.putExtra(HOSPITAL_CODE, org.getCode());

				setResult(RESULT_OK, intent);
				finish();
			} else {
				Intent intent = new Intent(MedicalOrgActivity.this,
						HospitalMainTabWrapActivity.class);
				intent.putExtra("org", org);
				startActivity(intent);
			}
		}
	}

	/**
	 * Mutable filter set shared by onRefresh and onLoadMore. A null field is sent as a null
	 * parameter value.
	 */
	private class Condition {
		private String orgGrade;
		private String orgKind;
		private String orgClass;
		private String area;
		private String sort;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page timing is paired between onResume and onPause under the same page name.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("MedicalOrgActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("MedicalOrgActivity");
	}

	@Override
	protected void onDestroy() {
		// The client exists only if startLocation ran, so the null check covers screens that never
		// located.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onDestroy();
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}
}
