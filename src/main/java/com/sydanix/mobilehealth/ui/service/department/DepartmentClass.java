/*
 * Fetches the platform department list with a single POST request and builds a two-level picker
 * from it. Rows whose code is shorter than 5 characters become parents, shown in the left list.
 * The other rows are grouped under the parent whose code equals their parentId, giving a name
 * table where row i holds the children of parent i. Picking a parent rebinds the right list to
 * that row and changes how it reacts to drags. Tapping a non-null child name opens
 * DoctorListActivity with that name. A loading dialog covers the request, and the loading view
 * reports an empty result (state 1) or a failure (state 2).
 */
package com.sydanix.mobilehealth.ui.service.department;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.PlatformDeptment;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorListActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentClass extends BaseActivity {

	/**
	 * Number of parent rows found in onSuccess. It sizes the parent name array and the row count
	 * of the name table.
	 */
	private int mDeptPasNum = 0;
	private int mDeptNum = 0;
	/**
	 * Parents in response order. Index i here is also row i of the name table and position i of
	 * the left list.
	 */
	private List<PlatformDeptment> deptParents = new ArrayList<PlatformDeptment>();
	private List<PlatformDeptment> depts = new ArrayList<PlatformDeptment>();

	private com.sydanix.mobilehealth.ui.service.department.ClassAdapter myAdapter;
	private com.sydanix.mobilehealth.ui.service.department.ClassSubAdapter subAdapter;

	private com.sydanix.mobilehealth.ui.service.department.ClassListView listView;
	private com.sydanix.mobilehealth.ui.service.department.ClassListView subListView;

	private LoadingView mLoadingView;
	private LoadingDialog mLoadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.department_class);
		setTitle(R.string.title_department);
		init();
	}

	/**
	 * Binds the parent names, preselects row 0 through selectDefult, then installs the parent
	 * click handler.
	 */
	private void initview(String[] deptParentString, final String[][] department) {

		myAdapter = new com.sydanix.mobilehealth.ui.service.department.ClassAdapter(getApplicationContext(),deptParentString);
		listView.setAdapter(myAdapter);
		selectDefult(department);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				// Captured as final so the nested listener can pick the row; that listener's own
				// position parameter hides the outer one and means the child index.
				final int location = position;

				myAdapter.setSelectedPosition(position);
				myAdapter.notifyDataSetInvalidated();

				// These two checks run in order, so the last listener set wins. Position 0 or 1
				// ends with the pass-through listener and the right list scrolls. For position 3,
				// ACTION_MOVE is consumed and the right list cannot be dragged.
				if (position != 0) {
					SubListViewStopSlide();
				}
				if (position == 0 || position == 1) {
					SubListViewStartSlide();
				}
				// A fresh sub-adapter is made on each click, bound to row position of the table.
				subAdapter = new com.sydanix.mobilehealth.ui.service.department.ClassSubAdapter(getApplicationContext(),
						department, position);
				subListView.setAdapter(subAdapter);
				subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
						// Rows have at least 20 slots but are filled only up to their child count,
						// so the trailing cells stay null and taps on them do nothing.
						if (department[location][position] != null) {
							Toast.makeText(getApplicationContext(),department[location][position],Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(DepartmentClass.this,
									DoctorListActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("departmentName",
									department[location][position]);
							intent.putExtras(bundle);
							startActivity(intent);
						}

					}

				});
			}

		});
	}

	private void ListViewStopSlide() {
		// Returning true only for ACTION_MOVE swallows drags so the list will not scroll. Other
		// actions return false, so taps still reach the item click listener.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isStop = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					isStop = true;
					break;
				}
				return isStop;
			}
		});

	}

	private void SubListViewStartSlide() {
		// Never consumes a touch, which restores normal scrolling after SubListViewStopSlide.
		subListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	private void SubListViewStopSlide() {
		subListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isStop = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					isStop = true;
					break;
				}
				return isStop;
			}
		});
	}

	private void init() {

		mLoadingDialog = new LoadingDialog(this);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);

		// Both lists must be found before the request is queued, because the response callback
		// goes on to initview, which uses them.
		listView = (com.sydanix.mobilehealth.ui.service.department.ClassListView) findViewById(R.id.listView);
		subListView = (com.sydanix.mobilehealth.ui.service.department.ClassListView) findViewById(R.id.subListView);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("opId", "");
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_PLATDEPARTMENT_SERVICE,params,new JsonResponseListener(true)));

	}

	/**
	 * Does for row 0 what the parent click handler does for any row, except that it leaves the
	 * sub-list touch listener unchanged.
	 */
	private void selectDefult(final String[][] department) {

		myAdapter.setSelectedPosition(0);
		myAdapter.notifyDataSetInvalidated();
		subAdapter = new com.sydanix.mobilehealth.ui.service.department.ClassSubAdapter(getApplicationContext(), department, 0);
		subListView.setAdapter(subAdapter);
		subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (department[0][position] != null) {
					Toast.makeText(getApplicationContext(),
							department[0][position], Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(DepartmentClass.this,
							DoctorListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("departmentName", department[0][position]);
					intent.putExtras(bundle);
					startActivity(intent);
				}

			}
		});
	}

	private class JsonResponseListener extends
			BasicResponseListener<JSONObject> {

		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			// Guarded so that onFinish does not dismiss a dialog that is no longer showing.
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			
			try {
				// A missing "total" or any missing field below throws JSONException, and the catch
				// turns that into loading state 2.
				int total = response.getInt("total");
				if (total > 0) {
					JSONArray jsonArray = response.getJSONArray("rows");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject department = (JSONObject) jsonArray.get(i);
						PlatformDeptment dept = new PlatformDeptment();
						dept.setCode(department.getString("code"));
						dept.setName(department.getString("name"));
						dept.setParentId(department.getString("parentId"));
						dept.setDeptId(department.getString("deptId"));
						dept.setIsStop(department.getInt("isStop"));
						dept.setOpId(department.getString("opId"));
						dept.setPym(department.getString("pym"));
						dept.setSort(department.getInt("sort"));
						dept.setWbm(department.getString("wbm"));
						// Only the code length decides the group: a 4-character code becomes a
						// parent and a 6-character code becomes a child.
						if (department.getString("code").length() < 5) {
							deptParents.add(dept);
							mDeptPasNum = mDeptPasNum + 1;
						} else {
							depts.add(dept);
							mDeptNum = mDeptNum + 1;
						}
					}
					// One slot longer than the parent count; the last entry is never assigned and
					// stays null.
					String[] deptParentString = new String[mDeptPasNum + 1];
					for (int i = 0; i < mDeptPasNum; i++)
						deptParentString[i] = deptParents.get(i).getName();
					// Each parent row has room for at least 20 children, and for every child
					// found when there are more than 20.
					int[] dimensions = { mDeptPasNum + 1, Math.max(20, mDeptNum) };
					// Creates a rectangular table whose cells all start null. With 3 parents and
					// 45 children it is 4×45; with 3 parents and 8 children it is 4×20.
					String[][] department = (String[][]) Array.newInstance(
							String.class, dimensions);

					// k fills row i from the left with matching children in response order. A row
					// is at least mDeptNum wide, so k cannot pass its end.
					for (int i = 0; i < mDeptPasNum; i++) {
						int k = 0;
						for (int j = 0; j < depts.size(); j++) {
							if (deptParents.get(i).getCode()
									.equals(depts.get(j).getParentId())) {
								department[i][k] = depts.get(j).getName();
								k = k + 1;
							}
						}
					}

					for (int i = 0; i < mDeptPasNum; i++) {
						// A parent without children gets its own name in slot 0, so the right list
						// shows the parent itself and tapping it opens the doctor list with the
						// parent's name.
						if (department[i][0] == null) {
							department[i][0] = deptParents.get(i).getName();
						} 
					}

					initview(deptParentString, department);
					// A successful build hides the loading view. State 2 is used for both parse
					// errors and request errors.
					mLoadingView.setVisibility(View.GONE);
				} else {
					// A total of zero or less leaves both lists unbound and shows the empty state.
					mLoadingView.setLoadingState(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
			}

		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// A timeout gets the check-network message; a server error and every other error get
			// the request-failed message. Every error ends in loading state 2.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(DepartmentClass.this,
						R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(DepartmentClass.this,
						R.string.warn_request_fail);
			} else {
				ToastUtil.toast(DepartmentClass.this,
						R.string.warn_request_fail);
			}
			mLoadingView.setLoadingState(2);
		}
	}
	
	 @Override
     protected void onResume() {
     super.onResume();
     // Reports the start of this page to Umeng analytics; onPause ends it under the same name, so
     // the two must stay paired.
     MobclickAgent.onPageStart("DepartmentClass");
     }
     
     @Override
     protected void onPause() {
     super.onPause();
     MobclickAgent.onPageEnd("DepartmentClass");
     }
}
