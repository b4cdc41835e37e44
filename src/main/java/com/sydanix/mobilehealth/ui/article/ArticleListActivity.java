/*
 * Shows a paged list of health articles fetched by POST from the article list endpoint, filtered
 * by a main category code and an optional sub-category code. Picking from the category or filter
 * popup updates those codes and calls onRefresh. onRefresh requests from row zero and onLoadMore
 * from mStart, each with an ArticleResponseListener whose cookie marks refresh or append. The
 * listener parses rows into BaikeArticle objects, updates mStart and the load-more switch, and
 * fills the adapter, whose rows carry their article as a tag for the click that opens
 * ArticleContentActivity.
 */
package com.sydanix.mobilehealth.ui.article;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.sydanix.mobilehealth.data.BaikeArticle;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章列表与文章类别的搜索
 */
public class ArticleListActivity extends BaseActivity implements XListView.IXListViewListener {
	
	/**
	 * 文章类别
	 */
	public static final String PARAM_EXTRA_ARTICLE_CATEGORY = "category";
	/**
	 * 文章编码
	 */
	public static final String PARAM_EXTRA_ARTICLE_CODE = "code";
	/**
	 * 文章类别
	 */
	private String mArticleCategory;
	/**
	 * 文章编码
	 */
	private String mArticleCode;
	/**
	 * 文章副编码
	 */
	private String mArticleSubCode;
	
	/**
	 * 主文章选择窗口
	 */
	private ArticleCategoryPopupWindow mMainArticleCategoryPopupWindow;
	/**
	 * 子文章选择窗口
	 */
	private ArticleCategoryPopupWindow mSubArticleCategoryPopupWindow;
	
	private TextView mCategoryTv;
	private TextView mDataFilterTv;
	
	private XListView mXListView;
	private ArticleItemAdapter mArticleItemAdapter;
	
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private LoadingView mLoadingView;
	private DisplayImageOptions mDisplayImageOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Either extra may be absent, leaving the field null; the category is shown as the label
		// text and the code is sent as mainId.
		mArticleCategory = getIntent().getStringExtra(PARAM_EXTRA_ARTICLE_CATEGORY);
		mArticleCode = getIntent().getStringExtra(PARAM_EXTRA_ARTICLE_CODE);
		setContentView(R.layout.activity_article_list);
		setTitle(R.string.article_health_bk);
		initView();
	}
	
	private void initView() {
		mDisplayImageOptions = new DisplayImageOptions.Builder()
			// 设置图片Uri为空或是错误的时候显示的图片
			.showImageForEmptyUri(R.mipmap.ic_empty_img)
			// 设置图片加载/解码过程中错误时候显示的图片
			.showImageOnFail(R.mipmap.ic_empty_img)
			// 设置下载的图片是否缓存在SD卡中
			.cacheOnDisk(true)
			// 设置成圆角图片
			.displayer(new RoundedBitmapDisplayer(10))
			// 创建配置过得DisplayImageOption对象
			.build();
		// 类别
		mCategoryTv = (TextView) findViewById(R.id.category_tv);
		mCategoryTv.setText(mArticleCategory);
		mCategoryTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is built once and reused; its listener replaces the main code and
				// name, clears the sub code and resets the filter label so a sub-category from the
				// old main category is not sent, then reloads from the first row.
				if (mMainArticleCategoryPopupWindow == null) {
					// 0: 主类别
					mMainArticleCategoryPopupWindow = new ArticleCategoryPopupWindow(ArticleListActivity.this, 
							0, null);
					mMainArticleCategoryPopupWindow.setOnItemClickListener(new ArticleCategoryPopupWindow.OnItemClickListener() {
						@Override
						public void onClick(ArticleCategoryPopupWindow.CategoryItem categoryItem) {
							mArticleCode = categoryItem.getCode();
							mArticleCategory = categoryItem.getName();
							mArticleSubCode = null;
							mCategoryTv.setText(mArticleCategory);
							mDataFilterTv.setText(R.string.category_data_filter);
							onRefresh();
						}
					});
				}
				mMainArticleCategoryPopupWindow.showAsDropDown(v);
			}
		});
		// 筛选
		mDataFilterTv = (TextView) findViewById(R.id.data_filter_tv);
		mDataFilterTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sub popup is built with the main code current at the first click; later
				// clicks pass the current main code to filterSubCategory, since the main popup may
				// have changed it since.
				if (mSubArticleCategoryPopupWindow == null) {
					// 1: 子类别
					mSubArticleCategoryPopupWindow = new ArticleCategoryPopupWindow(ArticleListActivity.this, 
							1, mArticleCode);
					mSubArticleCategoryPopupWindow.setOnItemClickListener(new ArticleCategoryPopupWindow.OnItemClickListener() {
						@Override
						public void onClick(ArticleCategoryPopupWindow.CategoryItem categoryItem) {
							// Only the sub code changes here; the main code stays, so the request
							// carries both.
							mArticleSubCode = categoryItem.getCode();
							mDataFilterTv.setText(categoryItem.getName());
							onRefresh();
						}
					});
				} else {
					mSubArticleCategoryPopupWindow.filterSubCategory(mArticleCode);
				}
				mSubArticleCategoryPopupWindow.showAsDropDown(v);
			}
		});
		
		mXListView = (XListView) findViewById(android.R.id.list);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				onRefresh();
			}
			
		});
		// LoadingView is the list's empty view, so its states show only while the adapter has no
		// rows.
		mXListView.setEmptyView(mLoadingView);
		mXListView.setXListViewListener(this);
		// Paging is driven only by pulling up; the response listener switches this off once the
		// server total is reached.
		mXListView.setPullLoadEnable(true);
		// 不支持下拉刷新
		mXListView.setPullRefreshEnable(false);
		mArticleItemAdapter = new ArticleItemAdapter(this);
		mXListView.setAdapter(mArticleItemAdapter);
		// 列表点击事件
		mXListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the BaikeArticle set on the row in getView, so the tapped row's own
				// data is passed on.
				BaikeArticle article = (BaikeArticle) view.getTag();
				Intent intent = new Intent(ArticleListActivity.this, ArticleContentActivity.class);
				intent.putExtra("article", article);
				startActivity(intent);
			}
		});
		
		// The first load runs only after the views and adapter exist, since the listener writes
		// into both.
		onRefresh();
	}
	
	/**
	 * 刷新
	 */
	@Override
	public void onRefresh() {
		Map<String, Object> params = new HashMap<String, Object>();
		// Resetting the offset makes the request ask for the first page; the listener then sets
		// mStart to the number of rows received.
		mStart = 0;
		params.put("start", "" + mStart);
		params.put("limit", "" + mLimit);
		params.put("mainId", mArticleCode);
		params.put("subId", mArticleSubCode);
		JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_ARTICLE_LIST, params, 
				new ArticleResponseListener(true));
		Netroid.addRequest(request);
	}
	
	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		Map<String, Object> params = new HashMap<String, Object>();
		// Unlike onRefresh, the offset is left at the count of rows already loaded, so the server
		// returns the next page.
		params.put("start", "" + mStart);
		params.put("limit", "" + mLimit);
		params.put("mainId", mArticleCode);
		params.put("subId", mArticleSubCode);
		JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_ARTICLE_LIST, params, 
				new ArticleResponseListener(false));
		Netroid.addRequest(request);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end calls are paired across onResume and onPause so the analytics page
		// time covers only while the screen is in front.
		MobclickAgent.onPageStart("ArticleListActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ArticleListActivity");
	}

	/**
	 * 响应
	 */
	private class ArticleResponseListener extends BasicResponseListener<JSONObject> {
		/**
		 * The cookie is a Boolean: true for a refresh, false for load more.
		 */
		public ArticleResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Set before every request, for refreshes and page loads alike.
			mLoadingView.setLoadingState(0);
		}
		
		@Override
		public void onSuccess(JSONObject response) {
			boolean isRefresh = false;
			// With no cookie the response is handled as an append.
			if (getCookie() != null) {
				isRefresh = (Boolean) getCookie();
			}
			try {
				int total = response.getInt("total");
				if (total > 0) { // 数据为正数
					if (isRefresh) {
						// Load more stays on only when the total exceeds DEFAULT_LIMIT; e.g. a
						// total of 8 with a limit of 10 means the first page already holds
						// everything.
						if (total <= DEFAULT_LIMIT) { // 数据不足
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}
						JSONArray jsonArray = response.getJSONArray("rows");
						// The offset becomes the number of rows actually received, e.g. 10, so the
						// next onLoadMore asks from row 10.
						mStart = jsonArray.length();
						List<BaikeArticle> articles = new ArrayList<BaikeArticle>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							BaikeArticle article = new BaikeArticle();
							// getString and getInt throw JSONException when a key is missing, so
							// one bad row sends the whole page to the catch and nothing from it is
							// shown.
							article.setOpId(obj.getString("opId"));
							article.setAuthor(obj.getString("author"));
							article.setTitle(obj.getString("title"));
							article.setAbst(obj.getString("abst"));
							article.setCoverUrl(obj.getString("coverUrl"));
							article.setPoint(obj.getInt("point"));
							article.setContent(obj.getString("content"));
							article.setRead(obj.getInt("read"));
							article.setCreateTime(obj.getString("createTime"));
							articles.add(article);
						}
						mArticleItemAdapter.notifyDataSetInvalidated();
						// The adapter's own list is cleared and refilled rather than replaced, so
						// the adapter keeps the same list.
						mArticleItemAdapter.getItems().clear();
						mArticleItemAdapter.getItems().addAll(articles);
						mArticleItemAdapter.notifyDataSetChanged();
					} else {
						JSONArray jsonArray = response.getJSONArray("rows");
						// E.g. a total of 25 in pages of 10: the offset goes 10, 20, 25, and at 25
						// >= 25 load more is switched off.
						mStart += jsonArray.length();
						if (mStart >= total) { // 全部加载
							mXListView.setPullLoadEnable(false);
						}
						List<BaikeArticle> articles = new ArrayList<BaikeArticle>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							BaikeArticle article = new BaikeArticle();
							article.setOpId(obj.getString("opId"));
							article.setAuthor(obj.getString("author"));
							article.setTitle(obj.getString("title"));
							article.setAbst(obj.getString("abst"));
							article.setCoverUrl(obj.getString("coverUrl"));
							article.setPoint(obj.getInt("point"));
							article.setContent(obj.getString("content"));
							article.setRead(obj.getInt("read"));
							article.setCreateTime(obj.getString("createTime"));
							articles.add(article);
						}
						mArticleItemAdapter.notifyDataSetInvalidated();
						mArticleItemAdapter.getItems().addAll(articles);
						mArticleItemAdapter.notifyDataSetChanged();
					}
				} else if (isRefresh) { // 数据为0
					mArticleItemAdapter.getItems().clear();
					mArticleItemAdapter.notifyDataSetChanged();
					mLoadingView.setLoadingState(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse failure puts the loading view in the same state as onError does; its
				// fail click listener calls onRefresh.
				mLoadingView.setLoadingState(2);
			} finally {
				// The finally stops the load-more footer for every outcome of the try block, parse
				// errors included.
				mXListView.stopLoadMore();
			}
		}

		@Override
		public void onError(NetroidError error) {
			// Timeouts get a network-check message; server and all other errors share the
			// request-failed message.
			if (error instanceof TimeoutError) { // 超时
				ToastUtil.toast(ArticleListActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) { // 服务器错误
				ToastUtil.toast(ArticleListActivity.this, R.string.warn_request_fail);
			} else { // 其他错误
				ToastUtil.toast(ArticleListActivity.this, R.string.warn_request_fail);
			}
			// The footer is stopped here as well, since onSuccess and its finally do not run on
			// errors.
			mLoadingView.setLoadingState(2);
			mXListView.stopLoadMore();
		}
	}
	
	/**
	 * 文章适配器
	 */
	private class ArticleItemAdapter extends BaseAdapter {
		
		private LayoutInflater mLayoutInflater;
		/**
		 * The adapter holds the list; the response listener changes it in place through getItems.
		 */
		private List<BaikeArticle> items;

		public ArticleItemAdapter(Context context) {
			this(context, new ArrayList<BaikeArticle>());
		}

		public ArticleItemAdapter(Context context, List<BaikeArticle> items) {
			mLayoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		/**
		 * Creates the list if it is null, so callers can clear or add to the result without a null
		 * check.
		 */
		public List<BaikeArticle> getItems() {
			if (items == null) {
				items = new ArrayList<BaikeArticle>();
			}
			return items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public BaikeArticle getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; the click handler reads the row tag instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_article_list, parent, false);
			}
			ImageView coverIv = (ImageView) convertView.findViewById(R.id.cover_iv);
			TextView titleTv = (TextView) convertView.findViewById(R.id.title_tv);
			TextView subTitleTv = (TextView) convertView.findViewById(R.id.sub_title_tv);
			
			BaikeArticle article = getItem(position);
			// Tagging the row with its article lets the item click listener read it back.
			convertView.setTag(article); // 标志数据
			// update ui
			titleTv.setText(article.getTitle());
			subTitleTv.setText(article.getAbst());
			// Visibility is set in both branches because a recycled row keeps whatever state the
			// previous article left.
			if (StringUtils.isEmpty(article.getCoverUrl())) { // 为空
				coverIv.setVisibility(View.GONE);
			} else {
				logger.debug("url==" + article.getCoverUrl());
				coverIv.setVisibility(View.VISIBLE);
				// Uses the options built in initView: a placeholder for an empty or failed URL,
				// disk caching, and rounded corners of radius 10.
				mImageLoader.displayImage(article.getCoverUrl(), coverIv, mDisplayImageOptions);
			}
			return convertView;
		}
		
	}
}
