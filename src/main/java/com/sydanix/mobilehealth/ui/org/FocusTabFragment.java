/*
 * Shows the signed-in user's followed hospitals as a paged list. onViewCreated wires the
 * XListView, its LoadingView empty view and the adapter, then calls onRefresh. onRefresh resets
 * mStart to 0 and load posts accessKey, start and limit; onLoadMore posts the next page from the
 * current mStart. JsonResponseListener turns each row into a MedicalOrg, replaces the adapter's
 * list on a refresh or appends to it otherwise, and sets mStart to the new row count so the next
 * page starts there. A tapped row's MedicalOrg is read back from the row view's tag to open the
 * detail screen.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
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
 * “我的关注”标签页（MedicalOrgTabActivity 的第二个标签）：我关注的医院。
 * 
 * Pages through URI_MY_FOCUS_HOSPITAL (accessKey, start, limit) with pull to refresh and load
 * more. Like the "all areas" tab, a row opens MedicalOrgDetailActivity; when the browser was
 * opened with "choose_return_medical_org" the detail screen is opened for a result, which the
 * browser hands back to its caller.
 */
public class FocusTabFragment extends Fragment implements XListView.IXListViewListener {

	private static final Log logger = LogFactory.getLog(FocusTabFragment.class);

	private static final String EXTRA_CHOOSE_RETURN_MEDICAL_ORG = "choose_return_medical_org";
	private static final String PARAM_START = "start";
	private static final String PARAM_LIMIT = "limit";
	private static final int DEFAULT_LIMIT = 20;

	/**
	 * Offset of the next page. onRefresh resets it to 0 and each successful page sets it to the
	 * adapter's row count. load never advances it, so a failed page is asked for again from the
	 * same offset.
	 */
	private int mStart = 0;
	private UserInfo mUserInfo;
	private XListView mXListView;
	private LoadingView mLoadingView;
	private Adapter mAdapter;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.xlistview_default, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Rounded-corner hospital images, with the default hospital picture for an empty or failed
		// address, cached on disk.
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.default_hsp_img)
				.showImageOnFail(R.mipmap.default_hsp_img).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(10))
				.build();
		mUserInfo = UserInfo.getUserInfo(getActivity());
		mXListView = (XListView) view.findViewById(android.R.id.list);
		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		// While the adapter is empty, the LoadingView stands in for the list and shows its
		// loading, empty or failed state.
		mXListView.setEmptyView(mLoadingView);
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				// A retry after a failure always starts again from the first page.
				onRefresh();
			}
		});
		mAdapter = new Adapter(getActivity());
		mXListView.setXListViewListener(this);
		mXListView.setPullRefreshEnable(true);
		mXListView.setPullLoadEnable(true);
		mXListView.setAdapter(mAdapter);
		mXListView.setOnItemClickListener(new ChooseOrgListener());
		// Called last, once the adapter and listeners are in place, so the first page's response
		// finds them ready.
		onRefresh();
	}

	@Override
	public void onRefresh() {
		mStart = 0;
		load(true);
	}

	@Override
	public void onLoadMore() {
		load(false);
	}

	/**
	 * The refresh flag travels as the listener's cookie, so onSuccess knows whether to replace the
	 * list or append to it. start and limit are sent as strings.
	 */
	private void load(boolean refresh) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + DEFAULT_LIMIT);
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_FOCUS_HOSPITAL, params,
				new JsonResponseListener(refresh)));
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

		public JsonResponseListener(boolean refresh) {
			super(refresh);
		}

		@Override
		public void onFinish() {
			// Runs once the request ends and stops the list's pull-to-refresh and load-more
			// indicators.
			mXListView.stopAll();
		}

		@Override
		public void onSuccess(JSONObject response) {
			// The Boolean cookie passed in by load. It is true for a first page.
			boolean isRefresh = (Boolean) getCookie();
			try {
				// total, rows and every field read with a get method throw JSONException when
				// absent. One incomplete row therefore fails the whole page, and the catch below
				// shows the fail state without changing the list, because rows are only added
				// after the loop.
				int total = response.getInt("total");
				JSONArray rows = response.getJSONArray("rows");
				List<MedicalOrg> orgs = new ArrayList<MedicalOrg>();
				for (int i = 0; i < rows.length(); i++) {
					JSONObject obj = rows.getJSONObject(i);
					MedicalOrg org = new MedicalOrg();
					org.setOrgId(obj.getString("opId"));
					org.setName(obj.getString("name"));
					org.setCode(obj.getString("code"));
					org.setOrgGradeDesc(obj.getString("gradeName"));
					org.setFirstCover(obj.getString("covers"));
					org.setDistance(obj.getDouble("distance"));
					org.setDoctorCount(obj.getInt("doctorCount"));
					org.setAddress(obj.getString("address"));
					org.setInfo(obj.getString("info"));
					org.setPhone(obj.getString("phone"));
					org.setBusLine(obj.getString("busLine"));
					org.setLon(obj.getDouble("lon"));
					org.setLan(obj.getDouble("lan"));
					org.setFocusCount(obj.getInt("focusCount"));
					// Every row here is followed.
					org.setIsFocus(1);
					// The detail screen indexes its labels with these; absent values mean 0
					// (公立, 综合).
					org.setOrgKind(obj.optInt("orgKind", 0));
					org.setOrgClass(obj.optInt("orgClass", 0));
					org.setDeptCount(obj.optInt("deptCount", 0));
					orgs.add(org);
				}
				// A first page replaces the list; a later page is appended to it.
				if (isRefresh) {
					mAdapter.getItems().clear();
				}
				mAdapter.getItems().addAll(orgs);
				mAdapter.notifyDataSetChanged();
				// The next start is the number of rows now held. With total 45 and pages of 20 it
				// becomes 20, 40, then 45, and at 45 load-more is switched off.
				mStart = mAdapter.getCount();
				mXListView.setPullLoadEnable(mStart < total);
				// Only a first page with total 0 shows the empty state. An empty later page leaves
				// the rows as they are.
				if (isRefresh && total == 0) {
					mLoadingView.setLoadingState(LoadingView.STATE_LOAD_EMPTY);
				}
			} catch (JSONException e) {
				logger.error(e);
				mLoadingView.setLoadingState(LoadingView.STATE_LOAD_FAIL);
			}
		}

		@Override
		public void onError(NetroidError error) {
			// Errors on a first page and on a later page are handled the same way: a toast, and
			// the LoadingView set to its fail state.
			ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			mLoadingView.setLoadingState(LoadingView.STATE_LOAD_FAIL);
		}
	}

	private class Adapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private List<MedicalOrg> mItems = new ArrayList<MedicalOrg>();

		public Adapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}

		public List<MedicalOrg> getItems() {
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
			// The row's MedicalOrg is kept on the view, so the click listener can find it without
			// mapping positions past the list's header.
			convertView.setTag(R.id.data, org);
			ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon);
			// An empty cover sets the default picture directly, which also replaces any image left
			// on a reused row.
			if (TextUtils.isEmpty(org.getFirstCover())) {
				iconIv.setImageResource(R.mipmap.default_hsp_img);
			} else {
				mImageLoader.displayImage(org.getFirstCover(), iconIv, mDisplayImageOptions);
			}
			((TextView) convertView.findViewById(R.id.tv_org_name)).setText(org.getName());
			((TextView) convertView.findViewById(R.id.grade_tv)).setText(org.getOrgGradeDesc());
			((TextView) convertView.findViewById(R.id.doctor_count_tv)).setText(getString(R.string.doctor_count,
					org.getDoctorCount()));
			((TextView) convertView.findViewById(R.id.tv_org_area)).setText(org.getAddress());
			return convertView;
		}
	}

	private class ChooseOrgListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MedicalOrg org = (MedicalOrg) view.getTag(R.id.data);
			if (org == null) {
				// header or footer row of the XListView
				return;
			}
			Intent intent = new Intent(getActivity(), MedicalOrgDetailActivity.class);
			intent.putExtra(MedicalOrgDetailActivity.PARAM_MEDICAL_ORG, org);
			// The flag is copied from the hosting activity's intent, so the detail screen is also
			// told it was opened to choose a hospital.
			if (getActivity().getIntent().getBooleanExtra(EXTRA_CHOOSE_RETURN_MEDICAL_ORG, false)) {
				intent.putExtra(EXTRA_CHOOSE_RETURN_MEDICAL_ORG, true);
				// The fragment's result goes through the activity, which hands it back to its own
				// caller.
				getActivity().startActivityForResult(intent, 0);
			} else {
				startActivity(intent);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking, paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("FocusTabFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FocusTabFragment");
	}
}
