/*
 * Shows a paged list of care-guide articles for one medical organization and opens a tapped
 * article in HospitalGuideInfoWeb. The organization arrives as a serializable intent extra, and
 * each request posts its id with the start offset and page size to the guide endpoint through
 * Netroid. HospitalResponseListener either replaces the adapter's items (refresh) or appends them
 * (load more), then moves mStart and the list's load-more switch to match the server's total.
 * onRefresh resets the offset to zero, while onLoadMore sends the offset left by the last page.
 */
package com.sydanix.mobilehealth.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalNews;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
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

public class HospitalGuideActivity extends BaseActivity implements XListView.IXListViewListener {

	private LoadingView mLoadingView;
	private XListView mListView;
	private MedicalNewsAdapter mMedicalNewsAdapter;
	/**
	 * Intent extra key under which the caller must put a MedicalOrg; without it mMedicalOrg is
	 * null and the first request throws on getOrgId.
	 */
	public static final String PARAM_MEDICAL_ORG = "org";

	private List<MedicalNews> orgNews = new ArrayList<MedicalNews>();
	private MedicalOrg mMedicalOrg;
	protected static final String PARAM_START = "start";
	protected static final String PARAM_LIMIT = "limit";
	protected static final int DEFAULT_START = 0;
	protected static final int DEFAULT_LIMIT = 20;
	protected int mLimit = DEFAULT_LIMIT;
	/**
	 * Offset of the next row to ask for; onRefresh resets it to 0 and each successful response
	 * advances it by the number of rows returned.
	 */
	protected int mStart = DEFAULT_START;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		setTitle("就诊指南");
		initView();
	}

	private void initView() {
		mMedicalNewsAdapter = new MedicalNewsAdapter(this);
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);
		mListView = (XListView) findViewById(android.R.id.list);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		// A tap on the failed-load view retries from the first page.
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				HospitalGuideActivity.this.onRefresh();
			}
		});
		// The loading view stands in for the list while the adapter is empty.
		mListView.setEmptyView(mLoadingView);
		mListView = (XListView) findViewById(android.R.id.list);
		mListView.setXListViewListener(this);
		mListView.setPullLoadEnable(true);
		// With pull-to-refresh off, onRefresh runs from this method and from the retry tap.
		mListView.setPullRefreshEnable(false);
		mListView.setAdapter(mMedicalNewsAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long arg3) {
				Intent intent = new Intent(HospitalGuideActivity.this, HospitalGuideInfoWeb.class);
				// The row's MedicalNews comes from the tag set in getView, so the click needs no
				// lookup by position.
				intent.putExtra(HospitalGuideInfoWeb.PARAM_MEDICAL_ORG, (MedicalNews)view.getTag());
	        	startActivity(intent);
			}
		});

		// Loads the first page as soon as the views are wired.
		onRefresh();

	}

	private void loadNews() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(PARAM_START, "" + mStart);
		param.put(PARAM_LIMIT, "" + mLimit);
		param.put("orgId", mMedicalOrg.getOrgId());
		JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_HOSPITAL_CURE_GUIDE, param, new HospitalResponseListener());
		Netroid.addRequest(request);
	}

	private class HospitalResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onSuccess(JSONObject response) {
			// When the request cookie is a Boolean it picks between replacing and appending; with
			// no cookie the response is treated as a further page. A non-Boolean cookie throws
			// ClassCastException, which the outer catch logs.
			boolean isRefresh = false;
			if (getCookie() != null) {
				isRefresh = (Boolean) getCookie();
			}
			JSONArray jsonArray;
			JSONObject obj;
			try {
				try {
					// getInt throws JSONException when "total" is absent, which skips the whole
					// update and only prints the trace.
					int total = response.getInt("total");
					if (total > 0) {
						if (isRefresh) {
							// Load-more stays on only when the server holds more rows than one
							// default page of 20.
							if (total <= DEFAULT_LIMIT) {
								mListView.setPullLoadEnable(false);
							} else {
								mListView.setPullLoadEnable(true);
							}
							jsonArray = response.getJSONArray("rows");
							// After a refresh the offset equals the rows just shown; for example,
							// 20 rows returned gives mStart 20 for the next onLoadMore.
							mStart = jsonArray.length();
							List<MedicalNews> orgs = new ArrayList<MedicalNews>();
							for (int i = 0; i < jsonArray.length(); i++) {
								obj = (JSONObject) jsonArray.get(i);
								MedicalNews p = new MedicalNews();
								p.setNewsTitle(obj.getString("title"));
								p.setNewsInfo(obj.getString("content"));
								p.setOpId(obj.getString("opId"));
								p.setCreateTime(obj.getString("createTime"));
								orgs.add(p);
							}
							logger.debug("===" + orgNews.size());
							mMedicalNewsAdapter.notifyDataSetInvalidated();
							// Clearing before adding makes a refresh replace the list rather than
							// extend it.
							mMedicalNewsAdapter.getItems().clear();
							mMedicalNewsAdapter.getItems().addAll(orgs);
							mMedicalNewsAdapter.notifyDataSetChanged();
						} else {
							jsonArray = response.getJSONArray("rows");
							mStart += jsonArray.length();
							// Example: a total of 45 with pages of 20, 20 and 5 moves mStart to
							// 20, 40, then 45, and 45 >= 45 turns load-more off.
							if (mStart >= total) {
								mListView.setPullLoadEnable(false);
							} else {
								mListView.setPullLoadEnable(true);
							}
							List<MedicalNews> orgs = new ArrayList<MedicalNews>();
							for (int i = 0; i < jsonArray.length(); i++) {
								obj = (JSONObject) jsonArray.get(i);
								MedicalNews p = new MedicalNews();
								p.setNewsTitle(obj.getString("title"));
								p.setNewsInfo(obj.getString("content"));
								p.setOpId(obj.getString("opId"));
								p.setCreateTime(obj.getString("createTime"));
								orgs.add(p);
							}
							logger.debug("===" + orgNews.size());
							mMedicalNewsAdapter.notifyDataSetInvalidated();
							mMedicalNewsAdapter.getItems().addAll(orgs);
							mMedicalNewsAdapter.notifyDataSetChanged();
						}
					} else {
						// A zero total empties the list, whether refreshing or appending, and sets
						// the loading view to state 1.
						mMedicalNewsAdapter.getItems().clear();
						mMedicalNewsAdapter.notifyDataSetChanged();
						mLoadingView.setLoadingState(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		@Override
		public void onError(NetroidError error) {
			// Ends the footer's loading indicator and sets the loading view to state 3.
			mListView.stopLoadMore();
			mLoadingView.setLoadingState(3);
		}

	};

	@Override
	public void onRefresh() {
		logger.debug("onRefresh...");
		Map<String, Object> params = new HashMap<String, Object>();
		// Starting again at 0 makes the next response a first page.
		mStart = DEFAULT_START;
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		params.put("orgId", mMedicalOrg.getOrgId());
		JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_HOSPITAL_CURE_GUIDE, params, new HospitalResponseListener());
		Netroid.addRequest(request);
	}

	@Override
	public void onLoadMore() {
		logger.debug("onLoadMore...");
		Map<String, Object> params = new HashMap<String, Object>();
		// Asks for the page after the rows already loaded, using the offset the last response
		// left.
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		params.put("orgId", mMedicalOrg.getOrgId());
		JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_HOSPITAL_CURE_GUIDE, params, new HospitalResponseListener());
		Netroid.addRequest(request);
	}
	
	/**
	 * Backs the list with a mutable list that the response listener edits through getItems before
	 * calling notifyDataSetChanged.
	 */
	private class MedicalNewsAdapter extends BaseAdapter {

		private List<MedicalNews> mItems;
		private LayoutInflater mLayoutInflater;

		public MedicalNewsAdapter(Context context) {
			this(context, new ArrayList<MedicalNews>());
		}

		public MedicalNewsAdapter(Context context, List<MedicalNews> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		public List<MedicalNews> getItems() {
			// Creates the list on first use so callers can always add to the result.
			if (mItems == null) {
				mItems = new ArrayList<MedicalNews>();
			}
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public MedicalNews getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change when the rows are replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list offers one and inflates only when it does
			// not.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_medical_guide_info, parent, false);
			}

			MedicalNews orgNew = mItems.get(position);
			// Stores the item on the row so the click listener can pass it to the detail page.
			convertView.setTag(orgNew);
			TextView title = (TextView) convertView.findViewById(R.id.tv_org_news);
			title.setText(orgNew.getNewsTitle());
			return convertView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are reported in pairs from onResume and onPause under the same page
		// name.
		MobclickAgent.onPageStart("HospitalNewsActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HospitalNewsActivity");
	}
	
}
