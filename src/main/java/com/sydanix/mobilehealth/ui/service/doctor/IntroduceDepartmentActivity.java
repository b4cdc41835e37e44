/*
 * Loads an organization's departments from the server, caches them in the local database, then
 * reads them back and shows them under sticky group headers. loadDepartment posts the request.
 * DepartmentResponseListener replaces the organization's department rows and reports a state to
 * LoadFinishNotify. On STATE_OK, a loader reads the rows back through the content provider. The
 * loader groups child departments under their top department (parent id "1"), puts childless top
 * departments in group 0, sorts by group and installs a new DepartmentAdapter. Tapping a row opens
 * DepartmentInfoActivity with that row's Department.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Department;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.provider.AppDatabaseHelper;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.stickylistheaders.StickyListHeadersAdapter;
import com.sydanix.mobilehealth.widget.stickylistheaders.StickyListHeadersListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 科室介绍列表
 */
public class IntroduceDepartmentActivity extends ActionBarActivity {

	private static final Log logger = LogFactory
			.getLog(IntroduceDepartmentActivity.class);
	private StickyListHeadersListView mStickyListHeadersListView;
	/**
	 * Serves as the list's empty view, so whatever setLoadingState shows here is what the user
	 * sees while the list has no items.
	 */
	private LoadingView mLoadingView;

	/**
	 * State codes passed to LoadFinishNotify by the response listener; only STATE_OK leads on to
	 * the loader, and the other three each pick a message for the loading view.
	 */
	public static final int STATE_ERROR_NETWORK = 0;
	public static final int STATE_OK = 1;
	public static final int STATE_EMPTY = 2;
	public static final int STATE_ERROR_SERVER = 3;

	
	/**
	 * Read once in initView; its org value is the request's orgAccount, the key for the delete and
	 * insert, and the loader's selection argument, so all three refer to the same organization's
	 * rows.
	 */
	private UserInfo mInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_department);
		setContentView(R.layout.activity_choose_department);

		initView();
	}

	private void initView() {
		mInfo =UserInfo.getUserInfo(this);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		mStickyListHeadersListView = (StickyListHeadersListView) findViewById(android.R.id.list);
		mStickyListHeadersListView.setEmptyView(mLoadingView);

		// The list starts with an empty adapter so the loading view shows until onLoadFinished
		// installs a filled one.
		List<DepartmentItem> items = new ArrayList<DepartmentItem>(); // 延迟加载
		mStickyListHeadersListView.setDrawingListUnderStickyHeader(true);
		mStickyListHeadersListView.setAdapter(new DepartmentAdapter(this, items));
		mStickyListHeadersListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The item carries the Department built in onLoadFinished, and that object
						// is what DepartmentInfoActivity receives under "department".
						DepartmentItem item = (DepartmentItem) parent
								.getAdapter().getItem(position);
						Intent intent = new Intent(
								IntroduceDepartmentActivity.this,
								DepartmentInfoActivity.class);
						intent.putExtra("department", item.mDepartment);
						startActivity(intent);
						ToastUtil.toast(IntroduceDepartmentActivity.this,
								item.mTitle);
					}
				});
		// Starts the chain: response, then database write, then LoadFinishNotify, then the loader.
		loadDepartment();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity and reports the event as handled; any other item is left to
		// the superclass.
		boolean res =true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			res =super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	public void loadDepartment() {
		// Both request parameters come from the stored user info; the result arrives in
		// DepartmentResponseListener.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("accessKey", mInfo.getAccessKey());
		param.put("orgAccount", mInfo.getOrg());

		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_DEPARTMENT_LIST, param,
				new DepartmentResponseListener()));
	}

	/**
	 * Maps each outcome to a view: for example, total 0 gives STATE_EMPTY and the no-data warning,
	 * and a missing "total" gives STATE_ERROR_SERVER and the request-fail warning.
	 */
	public void LoadFinishNotify(int state) {
		if (STATE_OK == state) {
			DepartmentDataLoaderListener mDepartmentDataLoaderListener = new DepartmentDataLoaderListener();
			// Id 0 equals ITEM_LOAD_DEPARTMENT, the only id onCreateLoader builds a loader for.
			getLoaderManager().initLoader(0, null,
					mDepartmentDataLoaderListener);
		} else if (state == STATE_ERROR_NETWORK) {
			mLoadingView.setLoadingState(3);
		} else if (STATE_ERROR_SERVER == state) {
			mLoadingView
					.setLoadingState(R.mipmap.ic_launcher,
							R.string.warn_request_fail);
		} else {
			mLoadingView.setLoadingState(R.mipmap.ic_launcher,
					R.string.warn_no_data);
		}
	}

	private class DepartmentDataLoaderListener implements
			LoaderManager.LoaderCallbacks<Cursor> {
		public static final int ITEM_LOAD_DEPARTMENT = 0;
		/**
		 * A department whose parent_id string equals this value is treated as a top-level group.
		 */
		private static final String TOP_NODE_ID = "1";
		private final Uri uri = AppDatas.CONTENT_DEPARTMENT_URI;
		/**
		 * This order fixes the column indexes read in onLoadFinished, name at 1 through address at
		 * 7; _id at 0 is not read.
		 */
		private String[] projection = { "_id", "name",
				"code", "department_id",
				"parent_id", "info",
				"phone", "address" };
		private ItemComparator mItemComparator = new ItemComparator();

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader = null;
			// Any other id gets a null loader.
			if (id == ITEM_LOAD_DEPARTMENT) {
				String selection = "org_account=?";
				String orgAccount = mInfo.getOrg();
				String[] selectionArgs = new String[] { orgAccount };
				loader = new CursorLoader(IntroduceDepartmentActivity.this,
						uri, projection, selection, selectionArgs, null);
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			List<Department> departments = new ArrayList<Department>();
			logger.debug("cursor.size=" + cursor.getCount());

			// Rewinds to before the first row so every row is read, even when the same cursor was
			// already walked in an earlier delivery.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				Department department = new Department();
				department.setName(cursor.getString(1));
				department.setCode(cursor.getString(2));
				department.setDepartmentId(cursor.getString(3));
				department.setParentId(cursor.getString(4));
				department.setInfo(cursor.getString(5));
				department.setPhone(cursor.getString(6));
				department.setAddress(cursor.getString(7));
				departments.add(department);
			}

			// With no rows, only the no-data message changes and the current adapter stays in
			// place.
			if (departments.size() <= 0) {
				mLoadingView.setLoadingState(R.mipmap.ic_launcher,
						R.string.warn_no_data);
			} else {
				Map<String, Department> groupMap = new HashMap<String, Department>();
				// 获取分组
				for (Iterator<Department> i = departments.iterator(); i
						.hasNext();) {
					Department deparent = i.next();
					// Top departments are keyed by their own department id and removed from the
					// list, so the next loop sees only non-top departments.
					if (TOP_NODE_ID.equals(deparent.getParentId())) {
						logger.debug("key="+deparent.getDepartmentId());
						groupMap.put(deparent.getDepartmentId(), deparent);
						i.remove();
					}
				}

				List<DepartmentItem> items = new ArrayList<DepartmentItem>();
				logger.debug("groupMap.size=" + groupMap.size());
				for (Iterator<Department> i = departments.iterator(); i
						.hasNext();) {
					Department deparent = i.next();

					// Parents are looked up among top departments only, so a department whose
					// parent is not a top department gets no item and is not shown.
					Department parentDepartment = groupMap.get(deparent
							.getParentId());
					logger.debug("deparent.getParentId()="
							+ deparent.getParentId() + ",parentDepartment="
							+ parentDepartment);
					if (parentDepartment != null) {
						DepartmentItem item = new DepartmentItem();
						// mId is a 1-based running count in creation order.
						item.mId = items.size() + 1;
						item.mDepartmentId = deparent.getDepartmentId();
						item.mGroupName = parentDepartment.getName();
						// Each top department is its own section; 0 stays for "单一科室".
						item.mGroupId = (parentDepartment.getDepartmentId().hashCode() & 0xffffffffL) + 1;
						item.mTitle = deparent.getName();
						item.mInfo = deparent.getInfo();
						item.mAddress = deparent.getAddress();
						item.mPhone = deparent.getPhone();
						item.mDepartment = deparent;
						// Marks the parent so the next loop does not also list it as a single
						// department.
						parentDepartment.setHasChild(true);
						items.add(item);
					}
				}

				// 获取所有没有子科室，单一科室
				for (String key : groupMap.keySet()) {
					Department dept = groupMap.get(key);
					if (!dept.isHasChild()) {
						DepartmentItem item = new DepartmentItem();
						item.mId = items.size() + 1;
						item.mDepartmentId = dept.getDepartmentId();
						// Childless top departments share group 0, the "单一科室" section; the
						// children of a top department share that department's own group id.
						item.mGroupId = 0;
						item.mGroupName = "单一科室";
						item.mTitle = dept.getName();
						item.mInfo = dept.getInfo();
						item.mAddress = dept.getAddress();
						item.mPhone = dept.getPhone();
						item.mDepartment = dept;
						items.add(item);
					}
				}

				logger.debug("item=" + items.size());
				// Ascending group id puts group 0 first and places equal ids next to each other,
				// so each section stays together under one header. The sort is stable, so children
				// keep cursor order within their group.
				Collections.sort(items, mItemComparator);
				// Replaces the empty adapter set in initView.
				mStickyListHeadersListView
						.setAdapter(new DepartmentAdapter(
								IntroduceDepartmentActivity.this, items));
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}

		/**
		 * 根据组排序
		 */
		private class ItemComparator implements Comparator<DepartmentItem> {

			@Override
			public int compare(DepartmentItem lhs, DepartmentItem rhs) {
				// Compares the values rather than subtracting them, because group ids reach 2^32
				// and a difference cast to int could have the wrong sign.
				return lhs.mGroupId < rhs.mGroupId ? -1
						: (lhs.mGroupId > rhs.mGroupId ? 1 : 0);
			}
		}
	}

	/**
	 * 科室对象
	 * 专家列表与科室关联对象
	 */
	private class DepartmentItem {
		private long mId;
		private String mDepartmentId;
		private String mGroupName;
		/**
		 * Used both as the sort key and as the header id; mGroupName is the header text for that
		 * group.
		 */
		private long mGroupId;
		private String mTitle;
		private String mInfo;
		private String mPhone;
		private String mAddress;
		private Department mDepartment;
	}

	private class DepartmentAdapter extends BaseAdapter implements
			StickyListHeadersAdapter {

		private List<DepartmentItem> mItems;
		private LayoutInflater mLayoutInflater;

		public DepartmentAdapter(Context context, List<DepartmentItem> items) {
			mItems = items;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public DepartmentItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so it refers to a different item after the adapter is
			// replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the TextView stored in its tag instead of looking it up again.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_department, parent, false);
				holder = new ViewHolder();
				holder.mTitleTv = (TextView) convertView
						.findViewById(R.id.title_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mTitleTv.setText(getItem(position).mTitle);
			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_department_header, parent, false);
				holder = new HeaderViewHolder();
				holder.mGroupNameTv = (TextView) convertView
						.findViewById(R.id.title_tv);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}

			// Every item in a group carries the same group name, so any position in the section
			// yields the same header text.
			DepartmentItem item = getItem(position);
			holder.mGroupNameTv.setText(item.mGroupName);
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Positions that return the same id share a header, so all childless top departments
			// appear under one "单一科室" header.
			return getItem(position).mGroupId;
		}

		public class ViewHolder {
			TextView mTitleTv;
		}

		public class HeaderViewHolder {
			public TextView mGroupNameTv;
		}
	}

	private class DepartmentResponseListener extends
			BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
			mLoadingView.setLoadingState(0);
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A missing or non-integer "total" throws JSONException and is reported as a
				// server error.
				int total = response.getInt("total");
				if (total > 0) {
					AppDatabaseHelper helper = AppDatabaseHelper.getInstance(IntroduceDepartmentActivity.this);
					SQLiteDatabase db = helper.getWritableDatabase();
					// 删除该机构的所有记录
					db.delete(
							"department",
							"org_account=?",
							new String[] { String.valueOf(mInfo.getOrg()) });
					// The inserts run in one transaction. If any step throws,
					// setTransactionSuccessful is skipped, so endTransaction in the finally block
					// rolls the inserts back.
					db.beginTransaction();
					try {
						JSONArray jsonArray = response.getJSONArray("rows");
						for (int i = 0; i < jsonArray.length(); i++) {
							// Each row must have opId, name, code, parentId, info, phone and
							// address; a missing key throws inside this try and ends as
							// STATE_ERROR_SERVER.
							JSONObject obj = (JSONObject) jsonArray.get(i);
							ContentValues values = new ContentValues();
							values.put("org_account",
									mInfo.getOrg());
							values.put("department_id",
									obj.getString("opId"));
							values.put("name",
									obj.getString("name"));
							values.put("code",
									obj.getString("code"));
							values.put("parent_id",
									obj.getString("parentId"));
							values.put("info",
									obj.getString("info"));
							values.put("phone",
									obj.getString("phone"));
							values.put("address",
									obj.getString("address"));
							db.insert("department", null, values);
							logger.debug("++" + i);
						}
						db.setTransactionSuccessful();
						logger.debug("xxx");
						LoadFinishNotify(STATE_OK);
					} catch (Exception e) {
						logger.error("解析操作数据失败" + e.getMessage());
						LoadFinishNotify(STATE_ERROR_SERVER);
					} finally {
						db.endTransaction();
					}
				} else {
					LoadFinishNotify(STATE_EMPTY);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				LoadFinishNotify(STATE_ERROR_SERVER);
			}
		}

		@Override
		public void onError(NetroidError error) {
			// Any request failure is shown as a network error.
			LoadFinishNotify(STATE_ERROR_NETWORK);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause calls so time is recorded only while this page is in the
		// foreground.
		MobclickAgent.onResume(this); // 统计时长
		MobclickAgent.onPageStart("IntroduceDepartmentActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("IntroduceDepartmentActivity");
	}
}
