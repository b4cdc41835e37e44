/*
 * Lets the user pick an assay category from a server list and returns the choice to its caller as
 * an activity result. onCreate sets up the list with a LoadingView as its empty view and then
 * fetches the categories. Clicking a category either ends the selection at once or opens
 * HealthSelectAssayItemActivity for its sub-items. Either way the result carries the chosen
 * category under ASSAY_CATEGORY, and the checked items come from the sub-item screen or are built
 * here from the category itself. The field assayCategory links the click to the later
 * onActivityResult.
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

public class HealthSelectAssayCategoryActivity extends BaseActivity {

	public Log logger = LogFactory.getLog(getClass());

	private ListView mListView;

	//常数类型
	public static final int REQUEST_CODE_SELECT_ITEMS = 2;
	public static final String PARENT_ID = "parentId";
	public static final String ASSAY_CATEGORY = "assayCategory";
	
	
	/**
	 * Shown while the list has no adapter items. setLoadingState gets 1 when the server reports
	 * failure and 2 for parse or network errors, and its load-fail click retries the request.
	 */
	private LoadingView mLoadingView;
	
	//当前 所选中的体检类型
	private AssayItem assayCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_select_assay_category);
		setTitle(R.string.add_new_assay_report);

		initView();
	}

	private void initView() {
		// 列表视图(普通)
		mListView = (ListView) findViewById(android.R.id.list);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		mListView.setEmptyView(mLoadingView);
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				onRefresh();
			}
		});

		onRefresh();
	}

	/**
	 * Posts the category request with no parameters. Each successful response builds a fresh
	 * adapter, so a retry replaces the list rather than appending to it.
	 */
	public void onRefresh() {
		logger.debug("onRefresh...");
		Map<String, Object> params = new HashMap<String, Object>();

		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_LIST_HEALTH_ASSAY_CATEGORY, null,
				new JsonResponseListener()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The chosen category was stored on click, before the sub-item screen started, so it is
		// added to the returned data here and the whole result is passed back to this screen's
		// caller. The data intent is expected to be non-null when the result is OK.
		if(requestCode == REQUEST_CODE_SELECT_ITEMS && resultCode == RESULT_OK){
			// 附上需要体检的大分类
			data.putExtra(ASSAY_CATEGORY, assayCategory);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// Parsing happens only when the success flag is true. Each entry needs opId, name
				// and isEnd; if one is missing, the JSON exception path sets the error state.
				boolean success = response.getBoolean("success");
				if (success) {
					JSONArray jsonArray = response.getJSONArray("data");
					List<AssayItem> assayItems = new ArrayList<AssayItem>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						AssayItem assayItem = new AssayItem();
						assayItem.setOpId(obj.getString("opId"));
						assayItem.setName(obj.getString("name"));
						assayItem.setIsEnd(obj.getInt("isEnd"));
						assayItems.add(assayItem);
					}
					logger.debug("===" + assayItems.size());
					MyAdapter adapter = new MyAdapter(HealthSelectAssayCategoryActivity.this, assayItems);
					// The adapter is set only here, so the empty view stays visible until a
					// successful response arrives.
					mListView.setAdapter(adapter);
				} else {
					//请求不成功
					mLoadingView.setLoadingState(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				//解析出错
				mLoadingView.setLoadingState(2);
			}
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Every network error ends in the same loading state as a parse error. Only the toast
			// text differs, with timeouts asking the user to check the network.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthSelectAssayCategoryActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthSelectAssayCategoryActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthSelectAssayCategoryActivity.this, R.string.warn_request_fail);
			}
			//请求出错
			mLoadingView.setLoadingState(2);
		}
	}

	private class MyAdapter extends BaseAdapter {
		private List<AssayItem> mItems;

		private LayoutInflater mLayoutInflater;

		public MyAdapter(Context context) {
			this(context, new ArrayList<AssayItem>());
		}

		public MyAdapter(Context context, List<AssayItem> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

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
			// A new row gets one click listener that reads the item from the R.id.data tag at
			// click time, so a recycled row acts on the item it currently shows.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_select_assay_category, parent, false);
				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AssayItem item = (AssayItem) v.getTag(R.id.data);
						assayCategory = item;
						// isEnd 0 opens the sub-item screen and isEnd 1 finishes at once. Any
						// other value only remembers the item.
						if (item.getIsEnd() == 0) {
							//还有二级体检类型，跳转
							Intent intent = new Intent(HealthSelectAssayCategoryActivity.this, HealthSelectAssayItemActivity.class);
							intent.putExtra(PARENT_ID, item.getOpId());
							startActivityForResult(intent, REQUEST_CODE_SELECT_ITEMS);
						} else if (item.getIsEnd() == 1) {
							//已经是最末端的条目，直接返回结果
							Intent intent = new Intent();
							//大分类
							intent.putExtra(ASSAY_CATEGORY, assayCategory);
							//最后一级的条目名称
							List<AssayItemChecked> assayItemCheckeds = new ArrayList<AssayItemChecked>();
							// For a final category, the single checked entry is built from a newly
							// obtained parcel and then given the category's own id and name. The
							// caller thus gets a "checkItems" list of one element.
							AssayItemChecked assayItemChecked = AssayItemChecked.CREATOR.createFromParcel(Parcel.obtain());
							assayItemChecked.setOpId(assayCategory.getOpId());
							assayItemChecked.setName(assayCategory.getName());
							assayItemCheckeds.add(assayItemChecked);
							intent.putParcelableArrayListExtra("checkItems", (ArrayList<? extends Parcelable>) assayItemCheckeds);
							setResult(RESULT_OK, intent);
							finish();
						}

					}
				});
				convertView.setTag(R.id.holder, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}
			AssayItem assayItem = mItems.get(position);
			// The tag is set on every bind so the click listener sees the current item.
			convertView.setTag(R.id.data, assayItem);
			holder.nameTV.setText(assayItem.getName());
			return convertView;
		}

		private class ViewHolder {
			private TextView nameTV;
		}
	}

	/**
	 * Page start and end are reported to the analytics agent while the activity is in the
	 * foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HealthSelectAssayCategoryActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthSelectAssayCategoryActivity");

	}

}
