/*
 * Loads the assay items under the parent id passed in the intent, shows them as a checkable list
 * and hands the ticked ones back to the caller. initView reads the parent id, makes the
 * LoadingView the list's empty view and calls onRefresh, which posts the request. On success,
 * JsonResponseListener builds fresh unchecked AssayItem objects and installs a new MyAdapter over
 * them. Each checkbox writes its state straight into those objects. The header finish button later
 * reads them, copies the ticked ones into AssayItemChecked parcels under CHECK_ITEMS, and closes
 * with RESULT_OK.
 */
package com.sydanix.mobilehealth.ui.health;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.AssayItem;
import com.sydanix.mobilehealth.data.AssayItemChecked;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthSelectAssayItemActivity extends BaseActivity {

	public static final String CHECK_ITEMS = "checkItems";

	private String parentId;
	private MyAdapter mMyAdapter;
	private ListView mListView;
	private LoadingView mLoadingView;

	public Log logger = LogFactory.getLog(getClass());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_select_assay_item);
		setTitle(R.string.health_select_assay_item);
		setOnHeaderRightTextClickListener(R.string.finish,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// the adapter only exists once the item list has loaded
						List<AssayItem> items = mMyAdapter == null ? new ArrayList<AssayItem>()
								: mMyAdapter.getItems();
						List<AssayItemChecked> checkedItems = new ArrayList<AssayItemChecked>();
						// Only opId and name are carried over; an empty selection still returns
						// RESULT_OK with an empty list.
						for (AssayItem item : items) {
							if (item.getChecked()) {
								// an empty parcel yields a blank instance
								AssayItemChecked assayItemChecked = AssayItemChecked.CREATOR
										.createFromParcel(Parcel.obtain());
								assayItemChecked.setOpId(item.getOpId());
								assayItemChecked.setName(item.getName());
								checkedItems.add(assayItemChecked);
							}
						}
						// The cast holds because checkedItems is created as an ArrayList.
						intent.putParcelableArrayListExtra(CHECK_ITEMS,
								(ArrayList<? extends Parcelable>) checkedItems);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
		initView();
	}

	private void initView() {
		parentId = getIntent().getStringExtra("parentId");
		mListView = (ListView) findViewById(android.R.id.list);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		// The ListView shows the LoadingView whenever the adapter is absent or empty, so it stays
		// visible until a non-empty list arrives.
		mListView.setEmptyView(mLoadingView);
		mLoadingView
				.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
							@Override
							public void onClick() {
								onRefresh();
							}
						});
		onRefresh();
	}

	/**
	 * Each call queues a new request; a successful reply replaces the adapter, so any earlier
	 * ticks are lost.
	 */
	public void onRefresh() {
		logger.debug("onRefresh...");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("parentId", parentId);
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_LIST_HEALTH_ASSAY_ITEM, params,
				new JsonResponseListener()));
	}

	private class JsonResponseListener extends
			BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A missing or non-boolean "success" throws and ends in state 2, like any parse
				// error; an explicit false gives state 1.
				boolean success = response.getBoolean("success");
				if (success) {
					JSONArray jsonArray = response.getJSONArray("data");
					List<AssayItem> assayItems = new ArrayList<AssayItem>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						AssayItem assayItem = new AssayItem();
						// getString throws when a key is missing, so one bad entry rejects the
						// whole reply and no list is shown.
						assayItem.setOpId(obj.getString("opId"));
						assayItem.setName(obj.getString("name"));
						assayItem.setChecked(false);
						assayItems.add(assayItem);
					}
					logger.debug("===" + assayItems.size());
					// The list is handed to the adapter as is, and checkbox changes are written
					// into these same objects.
					mMyAdapter = new MyAdapter(HealthSelectAssayItemActivity.this,
							assayItems);
					mListView.setAdapter(mMyAdapter);
				} else {
					mLoadingView.setLoadingState(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
			}
			// Runs after every branch, including the caught parse error.
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Only a timeout gets the network warning; server and other errors share one message,
			// and each of them sets state 2.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthSelectAssayItemActivity.this,
						R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthSelectAssayItemActivity.this,
						R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthSelectAssayItemActivity.this,
						R.string.warn_request_fail);
			}
			mLoadingView.setLoadingState(2);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HealthSelectAssayItemActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthSelectAssayItemActivity");
	}

	/**
	 * Rows are recycled, so per-row data is kept in view tags instead of being captured by the
	 * listeners.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private List<AssayItem> mItems;

		public MyAdapter(Context context) {
			this(context, new ArrayList<AssayItem>());
		}

		public MyAdapter(Context context, List<AssayItem> items) {
			mLayoutInflater = LayoutInflater.from(context);
			this.mItems = items;
		}

		/**
		 * Creates an empty list when none was given, so callers never get null.
		 */
		public List<AssayItem> getItems() {
			if (mItems == null) {
				mItems = new ArrayList<AssayItem>();
			}
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public AssayItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Listeners are attached only when a row is inflated and are reused for every position
			// the row later shows.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_select_assay_item, parent, false);
				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView
						.findViewById(R.id.name_tv);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.check_box);
				holder.checkBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// Reads the position from the tag so a recycled row updates the
								// item it currently shows.
								int p = (Integer) buttonView.getTag(R.id.data);
								mItems.get(p).setChecked(isChecked);
							}
						});
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping anywhere on the row toggles the box, which fires the change
						// listener above.
						CheckBox cb = (CheckBox) v.findViewById(R.id.check_box);
						cb.toggle();
					}
				});
				convertView.setTag(R.id.holder, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}
			AssayItem assayItem = mItems.get(position);
			// Must come before setChecked, because setChecked fires the listener. When a row moves
			// from position 0 to 12, the tag becomes 12 first, and item 12 is rewritten with its
			// own value. In the reverse order, item 0 would take item 12's state.
			holder.checkBox.setTag(R.id.data, position);
			holder.nameTV.setText(assayItem.getName());
			holder.checkBox.setChecked(assayItem.getChecked());
			return convertView;
		}

		private class ViewHolder {
			private TextView nameTV;
			private CheckBox checkBox;
		}
	}
}
