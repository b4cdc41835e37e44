/*
 * Shows the departments of the organization held by the host activity as a two-level expandable
 * list. Once the view exists, it reads that organization and posts a request for its department
 * list. The response listener drives a LoadingView through its states, turns the rows into groups
 * with children, sorts the groups and expands them all. Tapping a child, or a group with no
 * children, opens DeptHomeActivity with that department, and the loading view's retry reruns the
 * same request.
 */
package com.sydanix.mobilehealth.ui.org;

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

public class DeptCategoryFragment extends Fragment {

    private static final Log logger = LogFactory
            .getLog(DeptCategoryFragment.class);

    private MedicalOrg mMedicalOrg;

    private LoadingView mLoadingView;
    private ExpandableListView mExpandableListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater
                .inflate(R.layout.frag_dept_category, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mExpandableListView = (ExpandableListView) view
                .findViewById(R.id.dept_category_list);

        // The loading view is also the list's empty view, so it stays visible while there is no
        // adapter or no group; its retry click reruns loadDepartment.
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

            @Override
            public void onClick() {
                loadDepartment();
            }
        });
        mExpandableListView.setEmptyView(mLoadingView);
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView
                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent,
                                                View v, int groupPosition, long id) {
                        // The tag is the DeptItem stored in getGroupView. Returning true consumes
                        // every group click, so the list never expands or collapses groups itself
                        // and they stay as the loader expanded them; only a group without children
                        // opens a page.
                        DeptItem item = (DeptItem) v.getTag();
                        if (item.childs.size() == 0) {
                            Intent intent = new Intent(getActivity(),
                                    DeptHomeActivity.class);
                            // The Department travels as an Intent extra, so it must be
                            // Serializable or Parcelable.
                            intent.putExtra("dept", item.dept);
                            startActivity(intent);
                        }
                        return true;
                    }
                });

        mExpandableListView
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                                                View v, int groupPosition, int childPosition, long id) {
                        // The tag is the child DeptItem stored in getChildView.
                        DeptItem item = (DeptItem) v.getTag();
                        Intent intent = new Intent(getActivity(),
                                DeptHomeActivity.class);
                        intent.putExtra("dept", item.dept);
                        startActivity(intent);
                        return true;
                    }
                });

        // The host must be MedicalOrgHomeActivity or this cast throws; the organization has to be
        // read before loadDepartment, which uses its id.
        mMedicalOrg = ((MedicalOrgHomeActivity) getActivity())
                .getMedicalOrg();

        loadDepartment();

    }

    /**
     * 加载科室目录
     */
    public void loadDepartment() {

        // Posts orgId to the department-list endpoint; each call, retries included, makes a new
        // listener, and a successful result replaces the whole adapter.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("orgId", mMedicalOrg.getOrgId());
        Netroid.addRequest(new JsonObjectPostRequest(
                AppConfig.NetWork.URI_DEPARTMENT_LIST, param,
                new DepartmentResponseListener()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart and onPageEnd must use the same page name for the statistics library to pair
        // them.
        MobclickAgent.onPageStart("DeptCategoryFragment"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DeptCategoryFragment");
    }

    private class DepartmentResponseListener extends
            BasicResponseListener<JSONObject> {

        /**
         * Departments whose parent id equals this value become groups.
         */
        private static final String TOP_NODE_ID = "1";
        private ItemComparator mItemComparator = new ItemComparator();

        @Override
        public void onPreExecute() {
            // State 0 is set before the request runs. Success then sets 1 when total is not
            // positive or no group is built, and 2 when rows are empty or parsing fails. It leaves
            // the state alone when groups exist, and a network error sets 3.
            mLoadingView.setLoadingState(0);
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // A missing "total" throws JSONException, caught below with state 2. Any failure
                // while reading rows, even one missing field in one row, lands in the inner catch
                // and also ends in state 2 with nothing shown.
                int total = response.getInt("total");
                if (total > 0) {
                    try {
                        JSONArray jsonArray = response.getJSONArray("rows");
                        List<Department> departments = new ArrayList<Department>();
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
                            // Each department carries the organization's name and id so the next
                            // page receives them with it.
                            dept.setOrgName(mMedicalOrg.getName());
                            dept.setOrgId(mMedicalOrg.getOrgId());
                            departments.add(dept);
                        }
                        // Builds two levels in place: each top department becomes a group and
                        // leaves the list, then every department naming it as parent moves into
                        // its children. Departments whose parent is neither the top id nor a
                        // group's id are never shown. Example: A(id 10, parent 1, sort 2), B(id
                        // 11, parent 10), C(id 12, parent 1, sort 1) give group A holding B and
                        // childless group C, sorted to C then A.
                        if (departments.size() > 0) {
                            List<DeptItem> items = new ArrayList<DeptItem>();
                            Iterator<Department> i = departments.iterator();
                            while (i.hasNext()) {
                                Department dept = i.next();
                                if (TOP_NODE_ID.equals(dept.getParentId())) {
                                    DeptItem item = new DeptItem();
                                    item.name = dept.getName();
                                    item.deptId = dept.getDepartmentId();
                                    item.dept = dept;
                                    items.add(item);

                                    i.remove();

                                    Iterator<Department> j = departments
                                            .iterator();
                                    while (j.hasNext()) {
                                        Department child = j.next();
                                        if (item.deptId.equals(child
                                                .getParentId())) {
                                            DeptItem childDept = new DeptItem();
                                            childDept.name = child.getName();
                                            childDept.deptId = child
                                                    .getDepartmentId();
                                            childDept.dept = child;
                                            item.childs.add(childDept);
                                            j.remove();
                                        }
                                    }
                                    if (item.childs.size() > 0) {
                                        // The inner loop removed elements through j, which would
                                        // make i throw on its next call, so a fresh iterator is
                                        // taken. Placed departments are already gone, so the
                                        // rescan only revisits unplaced ones. When no child was
                                        // removed, i stays valid and continues.
                                        i = departments.iterator();
                                    }
                                }
                            }
                            // Groups go in ascending sort order; Collections.sort is stable, so
                            // ties keep the server order. Children stay in server order.
                            Collections.sort(items, mItemComparator);
                            DeptCategoryAdapter adapter = new DeptCategoryAdapter(
                                    getActivity(), items);
                            mExpandableListView.setAdapter(adapter);
                            // Read right after setAdapter, before any expansion, so it counts only
                            // the groups.
                            int groupCount = mExpandableListView.getCount();
                            // 默认展开
                            for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                                mExpandableListView.expandGroup(groupIndex);
                            }
                            // Empty when no department had the top parent id, so rows existed but
                            // no group was built.
                            if (adapter.isEmpty()) {
                                mLoadingView.setLoadingState(1);
                            }
                        } else {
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
                mLoadingView
                        .setLoadingState(2);
            }

        }

        @Override
        public void onError(NetroidError error) {
            mLoadingView.setLoadingState(3);
        }

        private class ItemComparator implements Comparator<DeptItem> {

            @Override
            public int compare(DeptItem lhs, DeptItem rhs) {
                // Compares with < and > rather than subtracting, so large sort values cannot
                // overflow.
                return lhs.dept.getSort() < rhs.dept.getSort() ? -1
                        : lhs.dept.getSort() > rhs.dept.getSort() ? 1 : 0;
            }
        }

    }

    /**
     * Backs the list with the built groups; group and child views store their DeptItem as the tag
     * that the click listeners read.
     */
    private class DeptCategoryAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mLayoutInflater;
        private List<DeptItem> items;

        public DeptCategoryAdapter(Context context, List<DeptItem> items) {
            mLayoutInflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public DeptItem getChild(int groupPosition, int childPosition) {
            DeptItem group = items.get(groupPosition);
            return group.childs.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            DeptItem child = items.get(groupPosition).childs.get(childPosition);
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_child_dept,
                        parent, false);
            }
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            nameTv.setText(child.name);
            // Set on every bind, since a recycled view would otherwise carry the previous child.
            convertView.setTag(child);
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
                convertView = mLayoutInflater.inflate(R.layout.item_parent_dept,
                        parent, false);
            }
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            nameTv.setText(items.get(groupPosition).name);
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
     * One list entry: name and id copied from dept, dept kept for the next page, childs empty for
     * a child or a group without sub-departments.
     */
    private class DeptItem {
        private String name;
        private String deptId;
        private Department dept;
        private List<DeptItem> childs = new ArrayList<DeptItem>();
    }

}
