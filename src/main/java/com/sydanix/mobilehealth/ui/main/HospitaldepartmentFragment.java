/*
 * Shows a hospital's departments as a two-level expandable list. The org id comes from the
 * MedicalOrg argument, or else from the "publish_org_code" preference, and is posted to the
 * department-list URI. DepartmentResponseListener parses the rows into Department objects and
 * builds the tree. Departments whose parentId is "1" become groups, those whose parentId equals a
 * group's id become its children, and groups are sorted by their sort field and all expanded.
 * Group and child views carry their DeptItem as the view tag. The click listeners read that tag to
 * open DeptHomeActivity: for a child always, for a group only when it has no children.
 */
package com.sydanix.mobilehealth.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Department;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.service.department.DeptHomeActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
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
 *  医院科室目录(从医院管理接口加载科室数据)
 * 
 */
public class HospitaldepartmentFragment extends Fragment {
	
	/**
	 * Optional argument key for a Serializable MedicalOrg. When it is absent, loadDepartment falls
	 * back to a stored preference.
	 */
	public static final String EXTRA_ORG = "org";
	public static final String OPEN_TYPE="type";
	private static final Log logger = LogFactory.getLog(HospitaldepartmentFragment.class);
	
	private ExpandableListView mExpandableListView;
	private LoadingView mLoadingView;
	/**
	 * Set in loadDepartment before the request is queued. The listener stamps it on every parsed
	 * Department, so the org id comes from here and not from the response.
	 */
	private String mOrgId;
	private MedicalOrg mMedicalOrg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_dept_category, container,
				false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mExpandableListView = (ExpandableListView) view.findViewById(R.id.dept_category_list);
		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		mExpandableListView.setEmptyView(mLoadingView);
		// Removes the default expand/collapse arrow from the group rows.
		mExpandableListView.setGroupIndicator(null);
		mExpandableListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// The tag is the DeptItem set in getGroupView. A group that has children
						// does nothing when clicked.
						DeptItem eItem = (DeptItem)v.getTag();
						if (eItem.childs.size() == 0) {
							Intent intent = new Intent(getActivity(),
									DeptHomeActivity.class);
							intent.putExtra("dept", eItem.dept);
							startActivity(intent);
						}
						// 消费点击事件,分组保持展开
						return true;
						
					}
				});
		
		mExpandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition, long id) {
						
						// The tag is the child DeptItem set in getChildView.
						DeptItem eItem = (DeptItem)v.getTag();
							Intent intent = new Intent(getActivity(),
									DeptHomeActivity.class);
							intent.putExtra("dept", eItem.dept);
							startActivity(intent);
						
						return true;
					}
				});
		loadDepartment();
	};
	
	public void loadDepartment() {
		logger.debug("-------------------------------》"+getArguments());
		logger.debug("------------------->"+(getArguments() != null ? (MedicalOrg) getArguments().getSerializable(EXTRA_ORG) : null));
		Map<String, Object> param = new HashMap<String, Object>();
		
		
		
		// If there are no arguments, the exception is caught and mMedicalOrg keeps its earlier
		// value, which is null on the first load.
		try {
			mMedicalOrg = (MedicalOrg) getArguments().getSerializable(EXTRA_ORG);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mMedicalOrg != null) {
			mOrgId = mMedicalOrg.getOrgId();
		} else {
			// Fallback when no MedicalOrg is found. With no stored value, an empty org id is sent.
			mOrgId = AppPreference.getString(getActivity(),
					"publish_org_code", "");
		}
		
		param.put("orgId", mOrgId);
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_DEPARTMENT_LIST, param,
				                                                            new DepartmentResponseListener()));
	}
	
	
	
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HospitaldepartmentFragment"); //统计页面
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HospitaldepartmentFragment");
	}
	
	
	private class DepartmentResponseListener extends
			BasicResponseListener<JSONObject> {
		/**
		 * The parentId value that marks a top-level department, which becomes a group.
		 */
		private static final String TOP_NODE_ID = "1";
		private ItemComparator mItemComparator;

		public DepartmentResponseListener() {
			super();
			this.mItemComparator = new ItemComparator();
		}

		@Override
		public void onPreExecute() {
			// Puts the LoadingView in state 0 in the pre-execute callback, before any reply is
			// handled.
			mLoadingView.setLoadingState(0);
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A missing "total" is caught by the outer JSONException handler and sets state 2.
				int total = response.getInt("total");
				if (total > 0) {
					try {
						JSONArray jsonArray = response.getJSONArray("rows");
						List<Department> departments = new ArrayList<Department>();
						// A row missing any key read here throws. The inner catch then sets state
						// 2 and nothing is listed.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							Department dept = new Department();
							dept.setDepartmentId(obj.getString("opId"));
							dept.setParentId(obj.getString("parentId"));
							dept.setName(obj.getString("name"));
							dept.setCode(obj.getString("code"));
							dept.setAddress(obj.getString("address"));
							dept.setInfo(obj.getString("info"));
							dept.setPhone(obj.getString("phone"));
							dept.setSort(obj.getInt("sort"));
							dept.setOrgName(obj.getString("orgName"));
							dept.setOrgId(mOrgId);
							departments.add(dept);
						}
						
						// When total is positive but "rows" is empty, state 2 is set, the same as
						// bad data.
						if(departments.size()>0){
						List<DeptItem> items = new ArrayList<DeptItem>();
						Iterator<Department> i = departments.iterator();
						// Every row placed in the tree is removed from departments. When a group
						// gains children, the j iterator has changed the list, so iterator i is
						// restarted; processed groups are already gone, so none is seen twice.
						// Trace: A(id 10, parent 1), B(11, parent 10), C(12, parent 1) gives A
						// removed, B removed as A's child, i restarted, then C removed with no
						// children, yielding [A{B}, C]. A department whose parent is a child, or
						// matches no group, is left out of the list.
						while (i.hasNext()) {
							Department dept = i.next();
							if (TOP_NODE_ID.equals(dept.getParentId())) {
								// 顶级科室
								DeptItem item = new DeptItem();
								item.name = dept.getName();
								
								item.deptId = dept.getDepartmentId();
								item.dept = dept;
								items.add(item);
								i.remove();

								Iterator<Department> j = departments.iterator();
								
								while (j.hasNext()) {
									Department child = j.next();
									if (item.deptId.equals(child.getParentId())) {
										DeptItem childDept = new DeptItem();
										childDept.name = child.getName();
										childDept.deptId = child.getDepartmentId();
										childDept.dept = child;
										item.childs.add(childDept);
										j.remove();
									}
								}

								if (item.childs.size() > 0) {
									i = departments.iterator();
								}
							}
						}
						
						// Only groups are sorted, ascending by sort. Children keep their order in
						// the response.
						Collections.sort(items, mItemComparator);

						DeptCategoryAdapter adapter = new DeptCategoryAdapter(
								getActivity(), items);
						mExpandableListView.setAdapter(adapter);

						// Read before any group is expanded, when the flat count equals the number
						// of groups.
						int groupCount = mExpandableListView.getCount();
						for (int kk = 0; kk < groupCount; kk++) {
							mExpandableListView.expandGroup(kk);
						}
						// An empty adapter, meaning no row had parentId "1", shows state 1.
						if (adapter.isEmpty()) {
							mLoadingView.setLoadingState(1);
						}
						}else{
							mLoadingView.setLoadingState(2);
						}
						
					} catch (Exception e) {
						logger.error("解析操作数据失败" + e.getMessage());
						mLoadingView.setLoadingState(2);
					}
				} else {
					mLoadingView.setLoadingState(1);
				}
			} catch (JSONException e) {
				mLoadingView.setLoadingState(2);
			} catch (Exception e) {
				// Exceptions other than JSONException outside the parsing block are only logged,
				// and the LoadingView keeps its state.
				logger.error(e);
			}
		}

		@Override
		public void onError(NetroidError error) {
			try {
				// State 3 marks a failed request.
				mLoadingView.setLoadingState(3);
			} catch (Exception e) {
				logger.error(e);
			}
		}

		private class ItemComparator implements Comparator<DeptItem> {

			@Override
			public int compare(DeptItem lhs, DeptItem rhs) {
				// Ascending by sort. Example: sorts 3 and 5 give -1, so the group with 3 is listed
				// first, and equal sorts give 0.
				return lhs.dept.getSort() < rhs.dept.getSort() ? -1
						: (lhs.dept.getSort() > rhs.dept.getSort() ? 1 : 0);
			}
		}
	}

	private class DeptCategoryAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mLayoutInflater;
		private List<DeptItem> items;

		public DeptCategoryAdapter(Context context, List<DeptItem> items) {
			this.mLayoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public DeptItem getChild(int groupPosition, int childPosition) {
			DeptItem ssg = items.get(groupPosition);
			return ssg.childs.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			DeptItem ss = items.get(groupPosition).childs.get(childPosition);
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_child_dept,
						parent, false);
			}

			TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			nameTv.setText(ss.name);
			// The click listener reads this tag, so every child view must carry its DeptItem.
			convertView.setTag(ss);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return items.get(groupPosition).childs.size();
		}

		@Override
		public DeptItem getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_parent_dept, parent, false);
			}
			TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			nameTv.setText(items.get(groupPosition).name);
			// The group click listener reads this tag to choose between opening DeptHomeActivity
			// and doing nothing.
			convertView.setTag(items.get(groupPosition));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * One tree node, holding a group or a child department. The dept field is the parsed
	 * Department passed to DeptHomeActivity under "dept".
	 */
	private class DeptItem {
		// 科室标识ID
		private String deptId;
		// 科室名称
		private String name;
		// 子科室列表
		private List<DeptItem> childs;
		private Department dept;

		public DeptItem() {
			super();
			// Starts empty, so a group with no matching children reports size 0 and opens
			// DeptHomeActivity when clicked.
			childs = new ArrayList<DeptItem>();
		}

	}

}
