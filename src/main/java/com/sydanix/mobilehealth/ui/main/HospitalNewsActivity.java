/*
 * Shows a paged list of one organization's announcements and opens the tapped one in
 * HospitalNewsInfoWeb. Each page is a POST to the publish endpoint with start, limit and orgId.
 * onRefresh resets the offset to 0 and runs at startup and on the load-fail retry; onLoadMore asks
 * for the page at the current offset. HospitalResponseListener turns the rows into MedicalNews
 * items. It replaces the adapter's list when its cookie yields true and appends otherwise, then
 * advances mStart and turns pull-to-load on or off.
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

public class HospitalNewsActivity extends BaseActivity implements XListView.IXListViewListener {
	public static final String PARAM_MEDICAL_ORG="org";
	private List<MedicalNews> orgNews = new ArrayList<>();

	private XListView mListView;
	/** listview适配器 */
	private MedicalNewsAdapter mMedicalNewsAdapter;
	
	// 加载中视图
	private LoadingView mLoadingView;
    private MedicalOrg mMedicalOrg;
    protected static final String PARAM_START = "start";
    protected static final int DEFAULT_START = 0;
	protected static final String PARAM_LIMIT = "limit";
	protected static final int DEFAULT_LIMIT = 20;
	protected int mLimit = DEFAULT_LIMIT;
	/**
	 * Offset of the next page to request. A replace sets it to the row count, and an append adds
	 * the row count. Example: total 45, first page 20 rows gives 20; next 20 gives 40, still under
	 * 45; last 5 gives 45, which disables pull-to-load.
	 */
	protected int mStart = DEFAULT_START;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        setTitle("院内公告");
        initView();
    }
    private void initView() {
    	mMedicalNewsAdapter = new MedicalNewsAdapter(this);
    	// The org must be present, because every request dereferences it for getOrgId.
    	mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);
    	mListView = (XListView) findViewById(android.R.id.list);
    	mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				onRefresh();
			}
		});
		// The LoadingView stands in for the list while the adapter is empty, and tapping it after
		// a failure re-runs onRefresh.
		mListView.setEmptyView(mLoadingView);

		mListView = (XListView) findViewById(android.R.id.list);
    	mListView.setXListViewListener(this);
    	mListView.setPullLoadEnable(true);
    	// Pull-to-refresh is off, so onRefresh is reached only from startup and the failure retry,
    	// while pull-to-load drives onLoadMore.
    	mListView.setPullRefreshEnable(false);
    	 // 初始化适配器
		mListView.setAdapter(mMedicalNewsAdapter);
	       // 为listview设置监听事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 打开公告详情
				Intent intent = new Intent(HospitalNewsActivity.this, HospitalNewsInfoWeb.class);
				// The tag is the MedicalNews that getView bound to this row, so the tapped row's
				// own item is passed on.
				intent.putExtra(HospitalNewsInfoWeb.PARAM_MEDICAL_ORG, (MedicalNews)view.getTag());
				startActivity(intent);
			}
		});
		onRefresh();
    }
    /** 加载动态数据 */
	private void loadNews() {
		Map<String, Object> param = new HashMap<>();
		param.put(PARAM_START, "" + mStart);
		param.put(PARAM_LIMIT, "" + mLimit);
		param.put("orgId",mMedicalOrg.getOrgId());
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HOSPITAL_PUBLISH_ALL, param,
				new HospitalResponseListener()));
	}
	/** 下拉刷新 */
	@Override
	public void onRefresh() {
		logger.debug("onRefresh...");
		Map<String, Object> params = new HashMap<>();
		// Resetting the offset first makes this request fetch the first page again.
		mStart = DEFAULT_START;
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		params.put("orgId",mMedicalOrg.getOrgId());
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HOSPITAL_PUBLISH_ALL, params,
				new HospitalResponseListener()));
	}

	/** 上拉加载 */
	@Override public void onLoadMore() {
		logger.debug("onLoadMore...");
		Map<String, Object> params = new HashMap<>();
		// Unlike onRefresh, the offset is not reset, so the request continues from where the last
		// response left it.
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);
		params.put("orgId",mMedicalOrg.getOrgId());
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HOSPITAL_PUBLISH_ALL, params,
				new HospitalResponseListener()));
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are reported in pairs under the same name so the analytics can time
		// the visit.
		MobclickAgent.onPageStart("HospitalNewsActivity"); //统计页面
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HospitalNewsActivity");
	}
	/**
	 * Backs the list with a mutable item list that the response listener clears and fills through
	 * getItems.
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
			// getItems recreates the list if it is null, so callers can always clear or add to the
			// result.
			if (mItems == null) {
				mItems = new ArrayList<>();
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_medical_org_news, parent, false);
			}
			MedicalNews orgNew = mItems.get(position);
			// Storing the item on the row view lets the click listener recover it without using
			// the position.
			convertView.setTag(orgNew);
			TextView title = (TextView) convertView.findViewById(R.id.tv_org_news);
			TextView date = (TextView) convertView.findViewById(R.id.date_tv);
			date.setText(orgNew.getCreateTime());
			title.setText(orgNew.getNewsTitle());
			return convertView;
		}
	}


	/** 获取院内动态信息列表 */
	private class HospitalResponseListener extends BasicResponseListener<JSONObject> {
		@Override
		public void onSuccess(JSONObject response) {
			// Without a cookie, isRefresh stays false and the response is treated as an append.
			boolean isRefresh=false;
			if (getCookie() != null) {
				isRefresh = (Boolean) getCookie();
			}
			try {
				// A missing total or rows field throws JSONException, which is caught below and
				// leaves the list unchanged.
				int total = response.getInt("total");
				if(total>0) {
					if(isRefresh) {
						// 如果总记录数没有超过设定的limit值,则关闭上拉加载
						if(total<=DEFAULT_LIMIT){
							mListView.setPullLoadEnable(false);
						}else{
							mListView.setPullLoadEnable(true);
						}
						// 更新start值
						JSONArray jsonArray = response.getJSONArray("rows");
						mStart = jsonArray.length();
						List<MedicalNews> orgs = new ArrayList<>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							MedicalNews org = new MedicalNews();
							org.setNewsTitle(obj.getString("title"));
							org.setNewsInfo(obj.getString("content"));
							org.setOpId(obj.getString("opId"));
							org.setCreateTime(obj.getString("createTime"));
							orgs.add(org);
						}
						// 更新数据源,更新界面
						logger.debug("===" + orgNews.size());
						// The adapter is invalidated, emptied, refilled and then notified, so the
						// list shows only this first page.
						mMedicalNewsAdapter.notifyDataSetInvalidated();
						mMedicalNewsAdapter.getItems().clear();
						mMedicalNewsAdapter.getItems().addAll(orgs);
						mMedicalNewsAdapter.notifyDataSetChanged();
					}else{
						// 追加加载
						JSONArray jsonArray = response.getJSONArray("rows");
						// Each append moves the offset by the rows actually returned, not by the
						// limit.
						mStart += jsonArray.length();
						if (mStart >= total) {
							mListView.setPullLoadEnable(false);
						} else {
							mListView.setPullLoadEnable(true);
						}
						List<MedicalNews> orgs = new ArrayList<>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							MedicalNews org = new MedicalNews();
							org.setNewsTitle(obj.getString("title"));
							org.setNewsInfo(obj.getString("content"));
							org.setOpId(obj.getString("opId"));
							org.setCreateTime(obj.getString("createTime"));
							orgs.add(org);
						}
						// 更新数据源,更新界面
						logger.debug("===" + orgNews.size());
						mMedicalNewsAdapter.notifyDataSetInvalidated();
						mMedicalNewsAdapter.getItems().addAll(orgs);
						mMedicalNewsAdapter.notifyDataSetChanged();
					}
				}else{
					// A total of zero or less empties the list, so the loading view becomes
					// visible with state 1.
					mMedicalNewsAdapter.getItems().clear();
					mMedicalNewsAdapter.notifyDataSetChanged();
					mLoadingView.setLoadingState(1);// 更新界面
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				logger.error(e);
			}
		}

		@Override
		public void onError(NetroidError error) {
			// Stopping load-more resets the footer after a failed page, and the loading view is
			// switched to state 3.
			mListView.stopLoadMore();
			mLoadingView.setLoadingState(3);
		}
	}

}
