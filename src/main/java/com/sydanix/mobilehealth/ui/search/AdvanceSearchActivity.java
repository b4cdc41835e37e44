/*
 * Searches hospitals or signable doctors and teams by keyword, one page at a time. search() and a
 * change of the type radio button both call onRefresh, which clears both adapters, bumps
 * mSearchSeq and requests the first page; onLoadMore requests the next page while mStart is below
 * mTotal. Each request carries a SearchCookie with its sequence number, its type and whether it is
 * a first page. SearchResponseListener drops any response whose cookie no longer matches the
 * current search, then parses the rows into that type's adapter. The list shows whichever adapter
 * mType selects.
 */
package com.sydanix.mobilehealth.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.main.HospitalMainTabWrapActivity;
import com.sydanix.mobilehealth.ui.service.doctor.HomeDoctorOrTeamDetailActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页搜索：按关键字查找医院（URL_MEDICAL_ORG_LIST）或可签约的医生/团队
 * （URI_SIGNABLE_DOCTOR_TEAM_LIST），两者都带 search 参数，每页 20 条，上拉加载更多。
 * 点医院打开医院主页，点医生/团队打开其详情页。
 */
public class AdvanceSearchActivity extends BaseActivity implements XListView.IXListViewListener {

	/** 搜索医院 */
	private static final int TYPE_HOSPITAL = 0;
	/** 搜索医生或团队 */
	private static final int TYPE_DOCTOR = 1;

	private EditText mSearchEt;
	private XListView mListView;
	private LoadingView mLoadingView;
	private HospitalAdapter mHospitalAdapter;
	private DoctorAdapter mDoctorAdapter;
	private UserInfo mUserInfo;
	private Location mLocation;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOrgImageOptions;
	private DisplayImageOptions mDoctorImageOptions;

	/**
	 * Starts as hospital search, matching the adapter set in onCreate.
	 */
	private int mType = TYPE_HOSPITAL;
	/** 当前结果对应的关键字 */
	private String mKeyword;
	/** 服务器给出的结果总数 */
	private int mTotal;
	/** 每次新搜索加一；迟到的旧结果按此丢弃 */
	private int mSearchSeq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advance_search);
		setTitle(R.string.main_advance_search_title);

		mUserInfo = UserInfo.getUserInfo(this);
		mLocation = Location.getLocation(this);
		mOrgImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.default_hsp_img)
				.showImageOnFail(R.mipmap.default_hsp_img)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
		mDoctorImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_default_doctor)
				.showImageOnFail(R.mipmap.ic_default_doctor)
				.cacheOnDisk(true)
				.displayer(new CircleDisplayer()).build();

		mHospitalAdapter = new HospitalAdapter(this);
		mDoctorAdapter = new DoctorAdapter(this);

		mListView = (XListView) findViewById(android.R.id.list);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		mListView.setEmptyView(mLoadingView);
		// Pull-to-refresh stays off. A new search starts only from the keyword box, the type
		// buttons or a retry.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mHospitalAdapter);
		mListView.setOnItemClickListener(new ResultClickListener());
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				// A retry only means something once a search has run; before that, the tap does
				// nothing.
				if (!TextUtils.isEmpty(mKeyword)) {
					onRefresh();
				}
			}
		});
		// Before any search, the empty view shows the keyword prompt instead of a loading state.
		mLoadingView.setLoadingState(R.mipmap.face_nothing, R.string.main_advance_search_tip);

		mSearchEt = (EditText) findViewById(R.id.search_et);
		mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on the keyboard's search action or when Enter is released. Returning true
				// marks the event as handled.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP)) {
					search();
					return true;
				}
				return false;
			}
		});
		Button searchBtn = (Button) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		RadioGroup typeRg = (RadioGroup) findViewById(R.id.search_type_rg);
		typeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mType = checkedId == R.id.search_doctor_rb ? TYPE_DOCTOR : TYPE_HOSPITAL;
				// Changing mType also makes isStale reject responses still in flight for the old
				// type, even before onRefresh bumps the sequence.
				mListView.setAdapter(mType == TYPE_DOCTOR ? mDoctorAdapter : mHospitalAdapter);
				// 换了类别就按当前关键字重新搜索
				if (!TextUtils.isEmpty(mKeyword)) {
					onRefresh();
				}
			}
		});
	}

	/**
	 * 取输入框的关键字开始一次新搜索；关键字为空时提示。
	 */
	private void search() {
		// The text is trimmed, so a keyword of only spaces counts as empty. An empty keyword
		// leaves the current results and mKeyword unchanged.
		String keyword = mSearchEt.getText().toString().trim();
		if (TextUtils.isEmpty(keyword)) {
			ToastUtil.shakeAndToast(this, mSearchEt, getString(R.string.main_advance_search_tip));
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
		}
		// Stored before onRefresh, so the first page and later pages all use this keyword even if
		// the box is edited meanwhile.
		mKeyword = keyword;
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// Any response from an earlier search now fails isStale. For example, a slow first page of
		// search 3 that arrives after search 4 has started is ignored.
		mSearchSeq++;
		mStart = DEFAULT_START;
		mTotal = 0;
		// Both lists are cleared, not only the current one, so switching type never shows rows
		// from an older keyword.
		mHospitalAdapter.getItems().clear();
		mHospitalAdapter.notifyDataSetChanged();
		mDoctorAdapter.getItems().clear();
		mDoctorAdapter.notifyDataSetChanged();
		// Load-more stays off until a page reports a total above the rows held.
		mListView.setPullLoadEnable(false);
		mLoadingView.setLoadingState(LoadingView.STATE_LOADING);
		request(true);
	}

	@Override
	public void onLoadMore() {
		// Guards against a load-more pull when every row is already held; it only closes the
		// footer and disables further pulls.
		if (mStart < mTotal) {
			request(false);
		} else {
			mListView.stopLoadMore();
			mListView.setPullLoadEnable(false);
		}
	}

	private void request(boolean refresh) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		params.put(ACCESS_KEY, mUserInfo.getAccessKey());
		params.put("search", mKeyword);
		// Coordinates are sent only when a place is known; mLocation is read once in onCreate.
		if (!TextUtils.isEmpty(mLocation.getPlace())) {
			params.put("lon", mLocation.getLon());
			params.put("lan", mLocation.getLan());
		}
		String url = mType == TYPE_DOCTOR ? AppConfig.NetWork.URI_SIGNABLE_DOCTOR_TEAM_LIST
				: AppConfig.NetWork.URL_MEDICAL_ORG_LIST;
		// The cookie records seq and type at send time, for isStale to compare against later.
		Netroid.addRequest(new JsonObjectPostRequest(url, params,
				new SearchResponseListener(new SearchCookie(mSearchSeq, mType, refresh))));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AdvanceSearchActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AdvanceSearchActivity");
	}

	/** 一次请求属于哪次搜索、哪一类、是否第一页 */
	private static class SearchCookie {
		final int seq;
		final int type;
		final boolean refresh;

		SearchCookie(int seq, int type, boolean refresh) {
			this.seq = seq;
			this.type = type;
			this.refresh = refresh;
		}
	}

	private class SearchResponseListener extends BasicResponseListener<JSONObject> {

		SearchResponseListener(SearchCookie cookie) {
			super(cookie);
		}

		private boolean isStale() {
			SearchCookie cookie = (SearchCookie) getCookie();
			// A response is stale once a newer search has started or the type has changed since it
			// was sent.
			return cookie.seq != mSearchSeq || cookie.type != mType;
		}

		@Override
		public void onSuccess(JSONObject response) {
			// Stale results are dropped before they touch mTotal, mStart or the adapters.
			if (isStale()) {
				return;
			}
			SearchCookie cookie = (SearchCookie) getCookie();
			try {
				// A missing total or rows counts as 0 instead of failing; only a row that is not
				// an object throws.
				mTotal = response.optInt("total", 0);
				JSONArray rows = response.optJSONArray("rows");
				int count = rows == null ? 0 : rows.length();
				for (int i = 0; i < count; i++) {
					JSONObject obj = rows.getJSONObject(i);
					// Rows go to the adapter of the type the request was made for, which isStale
					// has just shown to equal mType.
					if (cookie.type == TYPE_DOCTOR) {
						mDoctorAdapter.getItems().add(parseDoctor(obj));
					} else {
						mHospitalAdapter.getItems().add(parseOrg(obj));
					}
				}
				mStart += count;
				currentAdapter().notifyDataSetChanged();
				// count > 0 stops endless paging if the server returns an empty page while still
				// reporting a larger total. With total 45 and pages of 20, 20 and 5, mStart
				// reaches 45 and load-more turns off.
				mListView.setPullLoadEnable(count > 0 && mStart < mTotal);
				// Looks at the whole list, so the empty message appears only when no rows are held
				// at all, meaning the first page was empty.
				if (currentAdapter().getCount() == 0) {
					mLoadingView.setLoadingState(R.mipmap.face_nothing, R.string.main_advance_search_empty);
				}
			} catch (JSONException e) {
				logger.error(e);
				// A failed first page shows the fail state; a failed later page keeps the rows
				// already shown.
				if (cookie.refresh) {
					mLoadingView.setLoadingState(LoadingView.STATE_LOAD_FAIL);
				}
			}
		}

		@Override
		public void onError(NetroidError error) {
			super.onError(error);
			if (isStale()) {
				return;
			}
			// On a failed first page, the empty list gives way to the fail state and its retry. A
			// failed later page only shows a toast, so the rows stay visible.
			if (((SearchCookie) getCookie()).refresh) {
				mLoadingView.setLoadingState(LoadingView.STATE_LOAD_FAIL);
			} else {
				ToastUtil.toast(AdvanceSearchActivity.this, R.string.warn_request_fail);
			}
		}

		@Override
		public void onFinish() {
			// Runs for stale responses too; it only closes the load-more footer.
			mListView.stopLoadMore();
		}
	}

	private BaseAdapter currentAdapter() {
		return mType == TYPE_DOCTOR ? mDoctorAdapter : mHospitalAdapter;
	}

	private static MedicalOrg parseOrg(JSONObject obj) {
		MedicalOrg org = new MedicalOrg();
		org.setOrgId(obj.optString("opId"));
		org.setName(obj.optString("name"));
		org.setCode(obj.optString("code"));
		org.setOrgGrade(obj.optString("orgGradeDesc"));
		org.setOrgGradeDesc(obj.optString("orgGradeDesc"));
		org.setFirstCover(obj.optString("firstCover"));
		org.setDistance(obj.has("distance") ? obj.optDouble("distance") : null);
		org.setDoctorCount(obj.optInt("doctorCount"));
		org.setAddress(obj.optString("address"));
		org.setInfo(obj.optString("info"));
		org.setPhone(obj.optString("phone"));
		org.setBusLine(obj.optString("busLine"));
		org.setOrgEmail(obj.optString("orgEmail"));
		org.setFocusCount(obj.optInt("focusCount"));
		org.setIsFocus(obj.optInt("focusCount"));
		// -1 marks a hospital that reports no medicareType.
		org.setMedicareType(obj.optInt("medicareType", -1));
		org.setLon(obj.optDouble("lon", 0));
		org.setLan(obj.optDouble("lan", 0));
		return org;
	}

	private static Doctor parseDoctor(JSONObject obj) {
		Doctor doctor = new Doctor();
		doctor.setTeamId(obj.optString("opId"));
		doctor.setDoctorId(obj.optString("doctorId"));
		doctor.setName(obj.optString("name"));
		// DoctorAdapter draws category 0 as a single doctor and any other value as a team.
		doctor.setCategory(obj.optInt("category"));
		doctor.setOrgId(obj.optString("orgId"));
		doctor.setOrgName(obj.optString("orgName"));
		doctor.setIconUrl(obj.optString("iconRes"));
		doctor.setInfo(obj.optString("info"));
		return doctor;
	}

	private class ResultClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 列表带下拉头，getItemAtPosition 会跳过它取到本行的数据
			Object item = parent.getItemAtPosition(position);
			// Chooses by the row's object type; header, footer or empty rows match neither type
			// and are ignored.
			if (item instanceof MedicalOrg) {
				Intent intent = new Intent(AdvanceSearchActivity.this, HospitalMainTabWrapActivity.class);
				intent.putExtra(HospitalMainTabWrapActivity.EXTRA_ORG, (MedicalOrg) item);
				startActivity(intent);
			} else if (item instanceof Doctor) {
				Intent intent = new Intent(AdvanceSearchActivity.this, HomeDoctorOrTeamDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("doctorSignUp", (Doctor) item);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	private class HospitalAdapter extends BaseAdapter {
		private final LayoutInflater mLayoutInflater;
		private final List<MedicalOrg> mItems = new ArrayList<MedicalOrg>();

		HospitalAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}

		/**
		 * The live list, filled by the response listener and cleared by onRefresh.
		 */
		List<MedicalOrg> getItems() {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_medical_org, parent, false);
			}
			MedicalOrg org = getItem(position);
			ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon);
			// An empty cover address gets the default hospital picture from mOrgImageOptions, so
			// reused rows never keep an old image.
			mImageLoader.displayImage(org.getFirstCover(), iconIv, mOrgImageOptions);
			((TextView) convertView.findViewById(R.id.tv_org_name)).setText(org.getName());
			TextView gradeTv = (TextView) convertView.findViewById(R.id.grade_tv);
			// parseOrg fills this grade from orgGradeDesc, the same value it stores as the grade
			// description.
			gradeTv.setText(org.getOrgGrade());
			((TextView) convertView.findViewById(R.id.tv_org_quality)).setText(null);
			((TextView) convertView.findViewById(R.id.doctor_count_tv))
					.setText(getString(R.string.doctor_count, "" + org.getDoctorCount()));
			((TextView) convertView.findViewById(R.id.tv_org_area)).setText(org.getAddress());
			((TextView) convertView.findViewById(R.id.distance_tv)).setText(null);
			return convertView;
		}
	}

	private class DoctorAdapter extends BaseAdapter {
		private final LayoutInflater mLayoutInflater;
		private final List<Doctor> mItems = new ArrayList<Doctor>();

		DoctorAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}

		List<Doctor> getItems() {
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Doctor getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_advance_search_doctor, parent, false);
			}
			Doctor doctor = getItem(position);
			ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
			if (TextUtils.isEmpty(doctor.getIconUrl())) {
				// With no icon address, the placeholder depends on category: 0 shows the
				// single-person head, any other value the team head.
				iconIv.setImageResource(doctor.getCategory() == 0 ? R.mipmap.img_head_one : R.mipmap.img_head_team);
			} else {
				mImageLoader.displayImage(doctor.getIconUrl(), iconIv, mDoctorImageOptions);
			}
			((TextView) convertView.findViewById(R.id.name_tv)).setText(doctor.getName());
			((TextView) convertView.findViewById(R.id.category_tv)).setText(
					doctor.getCategory() == 0 ? R.string.personal : R.string.main_team);
			((TextView) convertView.findViewById(R.id.org_name_tv)).setText(doctor.getOrgName());
			return convertView;
		}
	}
}
