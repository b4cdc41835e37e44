/*
 * Shows a paged list of medical organizations that the server returns from POST requests to the
 * organization-list URL. The first location fix from the Baidu location client is stored and
 * triggers the first load. Refresh requests, from search, retry or that first fix, restart at
 * offset 0 and replace the list. Load-more requests continue from mStart and append. Every request
 * shares one response listener type; its Boolean cookie tells replace from append, and it moves
 * mStart and the footer's load-more flag. Tapping a row opens the detail screen, for a result when
 * the host tab activity asks for a choice.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.sydanix.mobilehealth.data.Area;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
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

public class AllAreaTabFragment extends ListFragment implements
		XListView.IXListViewListener {
	/**
	 * Page size sent as "limit"; onSuccess also compares the total against it to decide whether
	 * load-more stays enabled.
	 */
	private static final int DEFAULT_LIMIT = 20;
	private static final int DEFAULT_START = 0;
	private static final String PARAM_START = "start";
	private static final String PARAM_LIMIT = "limit";
	private static final int TOKEN_QUERY_CONTENT = 0x1;
	private UserInfo mUserInfo;
	private static final Log logger = LogFactory
			.getLog(AllAreaTabFragment.class);
	private LoadingDialog mLoadingDialog;
	private LocationClient mLocationClient;
	private MedicalOrgPaginationAdapter mMedicalOrgPaginationAdapter;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;
	private int mLimit = DEFAULT_LIMIT;
	/**
	 * Offset of the next page to fetch: set to 0 by onRefresh, set to the row count after a
	 * refresh, and increased by each appended page's row count.
	 */
	private int mStart = DEFAULT_START;
	private DecimalFormat mDecimalFormat = new DecimalFormat("0");
	private DecimalFormat mDecimalFormat2 = new DecimalFormat("0.00");
	/**
	 * Stays null until the first location fix, so requests sent before then carry no "lon"/"lan"
	 * parameters.
	 */
	private BDLocation mBDLocation;
	private XListView mXListView;
	private LoadingView mLoadingView;
	private EditText mSearchEt;
	private Button mSearchBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_medical_org_all_area,
				container, false);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	/**
	 * Runs from onViewCreated because getListView() needs the inflated layout. That layout must
	 * hold an XListView whose empty view is a LoadingView; otherwise the casts or the listener
	 * call below throw.
	 */
	private void initViews(View view) {
		mUserInfo = UserInfo.getUserInfo(getActivity());

		mLoadingDialog = new LoadingDialog(getActivity());
		mSearchEt = (EditText) view.findViewById(R.id.search_et);
		mSearchBtn = (Button) view.findViewById(R.id.search_btn);

		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_default_app)
				.showImageOnFail(R.mipmap.ic_default_app).cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(2)).build();
		mXListView = (XListView) getListView();
		mLoadingView = (LoadingView) getListView().getEmptyView();
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				// Retrying after a failure reloads from the first page with the current search
				// text.
				onRefresh();
			}
		});
		mMedicalOrgPaginationAdapter = new MedicalOrgPaginationAdapter(
				getActivity());
		mXListView.setXListViewListener(this);
		// Pull-to-refresh is off, so only search, retry and the first location fix reload from
		// offset 0. Load-more starts on and is switched by onSuccess.
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(false);
		mXListView.setAdapter(mMedicalOrgPaginationAdapter);
		mXListView.setOnItemClickListener(new ChooseOrgListener());
		mSearchBtn.setOnClickListener(new SearchOrgListener());

		// 定位
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		mLocationClient = new LocationClient(getActivity());
		mLocationClient.registerLocationListener(new MyLocationListenner());
		LocationClientOption locationOption = new LocationClientOption();
		locationOption.setOpenGps(true); // 打开gps
		locationOption.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 1000 ms, but MyLocationListenner acts on the first fix only.
		locationOption.setScanSpan(1000);
		mLocationClient.setLocOption(locationOption);
		mLocationClient.start();
	}
	
	@Override
	public void onDestroy() {
		// Ends the location updates that initViews started.
		mLocationClient.stop();
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		logger.debug("onRefresh...");
		Map<String, Object> params = new HashMap<String, Object>();
		// Resetting the offset makes the reply replace the whole list instead of being appended.
		mStart = DEFAULT_START;
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		// The search text is saved here, so later load-more pages keep this filter even if the
		// user edits the field. Here it is always sent, empty or not; onLoadMore leaves it out
		// when empty.
		mSearchOrgName = mSearchEt.getText().toString();
		params.put("orgName", mSearchOrgName);
		params.put("accessKey", mUserInfo.getAccessKey());
		if (mBDLocation != null) {
			params.put("lon", mBDLocation.getLongitude()); // 经度
			params.put("lan", mBDLocation.getLatitude()); // 纬度
		}
		// Cookie true marks this reply as a refresh that replaces the list.
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URL_MEDICAL_ORG_LIST, params,
				new JsonResponseListener(true)));
	}

	@Override
	public void onLoadMore() {
		logger.debug("onLoadMore...");
		Map<String, Object> params = new HashMap<String, Object>();
		// Uses the offset left by the previous successful reply. For example, after a refresh
		// returning 20 rows this requests start=20.
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		params.put("accessKey", mUserInfo.getAccessKey());
		if (!TextUtils.isEmpty(mSearchOrgName)) {
			params.put("orgName", mSearchOrgName);
		}
		if (mBDLocation != null) {
			params.put("lon", mBDLocation.getLongitude()); // 经度
			params.put("lan", mBDLocation.getLatitude()); // 纬度
		}
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URL_MEDICAL_ORG_LIST, params,
				new JsonResponseListener(false)));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AllAreaTabFragment"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AllAreaTabFragment");
	}

	/**
	 * Handles replies to both request kinds. The Boolean cookie given to the constructor decides
	 * whether rows replace or extend the adapter's list.
	 */
	private class JsonResponseListener extends
			BasicResponseListener<JSONObject> {

		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
			// The dialog is shown only when rows are already listed; on an empty list the
			// LoadingView empty view is visible instead.
			if (mMedicalOrgPaginationAdapter.getCount() > 0) {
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
			// A null cookie counts as a load-more reply.
			if (getCookie() != null) {
				isRefresh = (Boolean) getCookie();
			}
			try {
				int total = response.getInt("total");
				if (total > 0) {
					if (isRefresh) {
						// A total within one page means nothing is left to fetch. For example,
						// total 15 turns load-more off and total 35 turns it on.
						if (total <= DEFAULT_LIMIT) {
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}
						JSONArray jsonArray = response.getJSONArray("rows");
						// The next load-more begins right after the rows just received, e.g. 20
						// rows give start=20.
						mStart = jsonArray.length();
						List<MedicalOrg> orgs = new ArrayList<MedicalOrg>();
						for (int i = 0; i < jsonArray.length(); i++) {
							// Each JSON getter throws JSONException if its key is missing or has
							// the wrong type; the catch below then sets the loading view to state
							// 2.
							JSONObject obj = (JSONObject) jsonArray.get(i);
							MedicalOrg org = new MedicalOrg();
							org.setAccount(obj.getString("account"));
							org.setAreaId(obj.getString("areaId"));
							org.setLevel(obj.getInt("level"));
							org.setGrade(obj.getInt("grade"));
							org.setInfo(obj.getString("info"));
							org.setIconUrl(obj.getString("iconUrl"));
							org.setName(obj.getString("name"));
							org.setFocused(obj.getBoolean("focused"));
							org.setAuthed(obj.getBoolean("authed"));
							org.setFirstCover(obj.getString("covers"));
							org.setOrgGradeDesc(obj.getString("gradeStr"));
							org.setPhone(obj.getString("phone"));
							org.setAddress(obj.getString("address"));
							org.setDistance(obj.getDouble("distance"));
							orgs.add(org);
						}
						logger.debug("===" + orgs.size());
						// The adapter is invalidated before its list changes and notified after
						// the list has been rebuilt.
						mMedicalOrgPaginationAdapter.notifyDataSetInvalidated();
						mMedicalOrgPaginationAdapter.getItems().clear();
						mMedicalOrgPaginationAdapter.getItems().addAll(orgs);
						mMedicalOrgPaginationAdapter.notifyDataSetChanged();

					} else {
						JSONArray jsonArray = response.getJSONArray("rows");
						// The offset grows by the rows in this page. For example, mStart 20 plus
						// 15 rows with total 35 gives 35 >= 35, so load-more turns off.
						mStart = mStart + jsonArray.length();
						if (mStart >= total) {
							mXListView.setPullLoadEnable(false);
						}
						List<MedicalOrg> orgs = new ArrayList<MedicalOrg>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							MedicalOrg org = new MedicalOrg();
							org.setAccount(obj.getString("account"));
							org.setAreaId(obj.getString("areaId"));
							org.setLevel(obj.getInt("level"));
							org.setGrade(obj.getInt("grade"));
							org.setInfo(obj.getString("info"));
							org.setIconUrl(obj.getString("iconUrl"));
							org.setName(obj.getString("name"));
							org.setFocused(obj.getBoolean("focused"));
							org.setAuthed(obj.getBoolean("authed"));
							org.setFirstCover(obj.getString("covers"));
							org.setOrgGradeDesc(obj.getString("gradeStr"));
							org.setPhone(obj.getString("phone"));
							org.setAddress(obj.getString("address"));
							org.setDistance(obj.getDouble("distance"));
							orgs.add(org);
						}
						logger.debug("===" + orgs.size());
						mMedicalOrgPaginationAdapter.notifyDataSetInvalidated();
						// Appends without clearing, so rows that an earlier page already returned
						// would be listed twice.
						mMedicalOrgPaginationAdapter.getItems().addAll(orgs);
						mMedicalOrgPaginationAdapter.notifyDataSetChanged();
					}
				} else {
					// An empty result clears the list and sets state 1 only for a refresh; an
					// empty load-more page leaves the list and footer as they were.
					if (isRefresh) {
						mMedicalOrgPaginationAdapter.getItems().clear();
						mMedicalOrgPaginationAdapter.notifyDataSetChanged();
						mLoadingView.setLoadingState(1);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
			} finally {
				// Runs for both successful and failed parsing, so the footer's loading indicator
				// always stops.
				mXListView.stopLoadMore();
			}
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Only a timeout shows the network-check message; server errors and all other errors
			// show the request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(getActivity(), R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			} else {
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			}
			// Sets the same state 2 used for parse failures, even when rows are already listed.
			mLoadingView.setLoadingState(2);
			mXListView.stopLoadMore();
		}
	}

	/**
	 * Holds the organizations in one list that onSuccess changes directly through getItems();
	 * onSuccess also sends the change notifications.
	 */
	private class MedicalOrgPaginationAdapter extends BaseAdapter {
		private List<MedicalOrg> mItems;
		private LayoutInflater mLayoutInflater;
		private String[] orgLevelArray;
		private String[] comNatureArray;
		private String[] majorNatureArray;

		public MedicalOrgPaginationAdapter(Context context) {
			this(context, new ArrayList<MedicalOrg>());
		}

		public MedicalOrgPaginationAdapter(Context context,
				List<MedicalOrg> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
			orgLevelArray = getResources().getStringArray(R.array.org_level);
			comNatureArray = getResources().getStringArray(
					R.array.org_com_nature);
			majorNatureArray = getResources().getStringArray(
					R.array.org_major_nature);
		}

		/**
		 * Creates an empty list if the field is null, so callers can always clear or add to what
		 * this returns.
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
			return mItems.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_medical_org, parent, false);
			}
			MedicalOrg org = mItems.get(position);
			ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon);
			// The ImageView's tag keeps the URL last loaded into it, so a recycled row that
			// already shows the same icon is not loaded again.
			String tag = iconIv.getTag() == null ? "" : iconIv.getTag()
					.toString();
			String iconUrl = org.getIconUrl() == null ? "" : org.getIconUrl();
			// A missing or empty URL shows the default icon and clears the tag, so a later real
			// URL will load.
			if ("".equals(iconUrl)) {
				iconIv.setImageResource(R.mipmap.ic_default_app);
				iconIv.setTag("");
			} else if (!tag.equals(iconUrl)) {
				mImageLoader.displayImage(org.getIconUrl(), iconIv,
						mDisplayImageOptions);
				iconIv.setTag(iconUrl);
			}

			TextView orgNameTv = (TextView) convertView
					.findViewById(R.id.tv_org_name);
			orgNameTv.setText(org.getName());
			TextView orgQualityTv = (TextView) convertView
					.findViewById(R.id.tv_org_quality);
			orgQualityTv.setText(org.getOrgGradeDesc() == null ? "" : org
					.getOrgGradeDesc());
			TextView orgAreaTv = (TextView) convertView
					.findViewById(R.id.tv_org_area);
			// Builds the area text from the organization's area id, joining name parts with a
			// space.
			orgAreaTv.setText(Area.getFullAreaName(org.getAreaId(), " "));

			return convertView;
		}

		/**
		 * Maps a level starting at 1 onto the array: level 1 gives element 0. Values below 1 or
		 * above the array length give an empty string.
		 */
		private String getLevelGrade(int level) {
			StringBuffer sb = new StringBuffer();
			if (level <= orgLevelArray.length && level >= 1) {
				sb.append(orgLevelArray[level - 1]);
			}
			return sb.toString();
		}

		private String getDistanceStr(double distance) {
			return null;
		}
	}

	/**
	 * Written by onRefresh and read by onLoadMore, so every page of one listing uses the same
	 * organization-name filter.
	 */
	private String mSearchOrgName;

	private class ChooseOrgListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			MedicalOrg org = (MedicalOrg) parent.getAdapter().getItem(position);
			// Rows without an account do nothing when tapped.
			if (!TextUtils.isEmpty(org.getAccount())) {
				Intent intent = new Intent(getActivity(),
						MedicalOrgDetailActivity.class);
				intent.putExtra("org", org);
				// The host activity must be a MedicalOrgTabActivity, or this cast throws
				// ClassCastException.
				if (((MedicalOrgTabActivity) getActivity())
						.isChooseReturnMedicalOrg()) {
					intent.putExtra("choose_return_medical_org", true);
					// The detail screen's result comes back to this fragment's onActivityResult
					// with request code 0.
					startActivityForResult(intent, 0);
				} else {
					startActivity(intent);
				}
			}
		}
	}

	private class SearchOrgListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// A new search always starts again at the first page.
			onRefresh();
		}
	}

	/**
	 * 实现定位回调监听
	 */
	private class MyLocationListenner implements BDLocationListener {
		/**
		 * Only the first fix is stored and starts a load. Later fixes from the 1000 ms updates are
		 * ignored, so requests keep using that first position.
		 */
		private boolean isFirstLoc = true; // 是否首次定位

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (isFirstLoc) {
				isFirstLoc = false;
				mBDLocation = location;
				onRefresh();
			}
		}
	}

}
