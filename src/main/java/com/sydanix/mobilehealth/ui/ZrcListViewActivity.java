/*
 * Lists the rows of the city table with grade 1 in pages of mLimit, through an XListView whose
 * pull-down calls onRefresh and pull-up calls onLoadMore; onCreate starts with onRefresh. Both
 * paths go through loadPage, which appends to CityAdapter's list and advances mStart, the offset
 * they share. A LoadingView is the list's empty view and shows the failed or no-data state;
 * tapping it after a failure runs onRefresh again.
 */
package com.sydanix.mobilehealth.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉刷新列表演示（开发者页面 DemoActivity#arcBtn）：
 * 本地城市表里的地级市，每页 20 条。下拉从第一页重新读取，上拉加载下一页，读完后关闭加载更多。
 */
public class ZrcListViewActivity extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * Each list row keeps only index 1 (name) and index 2 (code).
	 */
	private static final String[] PROJECTION = new String[] { "_id", "name", "code" };

	private XListView mListView;
	private LoadingView mLoadingView;
	private CityAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zrc_list_view);
		setTitle(R.string.main_zrc_title);

		mListView = (XListView) findViewById(android.R.id.list);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		mListView.setEmptyView(mLoadingView);
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				onRefresh();
			}
		});
		mAdapter = new CityAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// Resets the offset and empties the list first, so the first page replaces the old rows
		// instead of adding to them.
		mStart = DEFAULT_START;
		mAdapter.getItems().clear();
		loadPage();
		// loadPage runs synchronously, so the refresh header can be closed right after it returns.
		mListView.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		loadPage();
		mListView.stopLoadMore();
	}

	/**
	 * 读取从 mStart 开始的一页（mLimit 条）地级市，追加到列表；不足一页说明已读完。
	 */
	private void loadPage() {
		List<String[]> page = new ArrayList<String[]>();
		Cursor cursor = null;
		try {
			// Each page queries the whole table again and skips to mStart; sorting by _id keeps
			// the row order the same between queries, so pages neither overlap nor skip rows.
			cursor = getContentResolver().query(AppDatas.CONTENT_CITY_URI, PROJECTION,
					"grade=?", new String[] { "1" }, "_id");
			// moveToPosition fails when mStart is past the last row, which leaves the page empty.
			if (cursor != null && cursor.moveToPosition(mStart)) {
				do {
					page.add(new String[] { cursor.getString(1), cursor.getString(2) });
				} while (page.size() < mLimit && cursor.moveToNext());
			}
		} catch (RuntimeException e) {
			logger.error(e);
			// mStart keeps its value here, so a retry reads from the same offset.
			mLoadingView.setLoadingState(LoadingView.STATE_LOAD_FAIL);
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Example with mLimit 20 and 45 matching rows: pages of 20, 20 and 5 bring mStart to 20,
		// 40 and 45, and the short third page turns load-more off. With exactly 40 rows, the third
		// call finds no row at 40 and turns load-more off then.
		mStart += page.size();
		mAdapter.getItems().addAll(page);
		mAdapter.notifyDataSetChanged();
		mListView.setPullLoadEnable(page.size() == mLimit);
		// Only when nothing at all is listed does the empty view switch to its no-data state.
		if (mAdapter.getCount() == 0) {
			mLoadingView.setLoadingState(LoadingView.STATE_LOAD_EMPTY);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ZrcListViewActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ZrcListViewActivity");
	}

	private class CityAdapter extends BaseAdapter {

		private final LayoutInflater mLayoutInflater;
		private final List<String[]> mItems = new ArrayList<String[]>();

		CityAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}

		List<String[]> getItems() {
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public String[] getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_zrc_list, parent, false);
			}
			String[] city = getItem(position);
			((TextView) convertView.findViewById(R.id.name_tv)).setText(city[0]);
			((TextView) convertView.findViewById(R.id.code_tv)).setText(city[1]);
			return convertView;
		}
	}
}
