/*
 * Lets the user pick a platform department and returns the choice to the calling activity. The
 * loading base class fetches flat department rows; onLoadFinish turns them into a two-level tree
 * keyed by parentId → code and only then sets the content view. The root row's children become
 * groups, and waveItem moves each group's own children under it. PlatformDeptAdapter shows each
 * group as a header with one child row, a grid of its departments. Groups that have no children
 * are gathered into a final "单一科室" group whose grid appears directly in the header slot. Tapping
 * any grid cell sends back a PlatformDeptment under EXTRA_PALTFORM_DEPT with RESULT_OK and closes
 * the activity.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.PlatformDeptment;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
import com.sydanix.mobilehealth.widget.NoScrollGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 平台科室树形选择器
 */
public class PlatformDeptChooserActivity extends
        LoadingBaseActivity {
    /**
     * 选择结果中科室对象的key
     */
    public static final String EXTRA_PALTFORM_DEPT = "platformDept";
    private ExpandableListView mListView;

    @Override
    protected LoadConfig getLoadConfig() {
        // Title and fetch address for the department list, passed to the loading base activity.
        LoadConfig config = new LoadConfig(getString(R.string.title_consult_dept),
                AppConfig.NetWork.URI_FETCH_PLATFORM_DETP, null, true);
        return config;
    }

    @Override
    protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) throws Exception {
        try {
            // Each row must carry opId, parentId, code and name strings, and a missing key makes
            // getString throw. The catch below prints the exception, and the content view is then
            // never set.
            JSONArray rows = jsonObject.getJSONArray("rows");
            List<DeptItem> items = new ArrayList<PlatformDeptChooserActivity.DeptItem>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                DeptItem item = new DeptItem();
                item.opId = row.getString("opId");
                item.parentId = row.getString("parentId");
                item.code = row.getString("code");
                item.name = row.getString("name");
                items.add(item);
            }
            // 构造树；
            List<DeptGroup> groups = new ArrayList<PlatformDeptChooserActivity.DeptGroup>();
            // 查找第一层
            String rootCode = "00";
            // The first row with an empty parentId is taken as the root: its code becomes rootCode
            // and the row is removed. If no such row exists, "00" is used as the root code.
            for (Iterator<DeptItem> i = items.iterator(); i.hasNext();) {
                DeptItem item = i.next();
                if ("".equals(item.parentId)) {
                    rootCode = item.code;
                    i.remove();
                    break;
                }
            }

            // Each direct child of the root becomes a group. Only two levels are built, so rows
            // nested deeper stay in items and are never shown.
            for (Iterator<DeptItem> i = items.iterator(); i.hasNext();) {
                DeptItem item = i.next();
                if (rootCode.equals(item.parentId)) {
                    DeptGroup group = new DeptGroup();
                    group.name = item.name;
                    group.code = item.code;
                    groups.add(group);
                    i.remove();
                    waveItem(group, items);
                    // waveItem has just removed entries from items, which makes the old iterator
                    // throw ConcurrentModificationException on its next call. The scan therefore
                    // restarts from the beginning, and rows already removed are not seen again.
                    i = items.iterator();
                }
            }

            // The layout is set only after parsing succeeds, so a malformed response leaves no
            // list on screen.
            setContentView(R.layout.activity_platform_dept_chooser);
            mListView = (ExpandableListView) findViewById(android.R.id.list);
            mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                
                @Override
                public void onGroupCollapse(int groupPosition) {
                    if(groupPosition + 1 >= mListView.getAdapter().getCount()){
                        mListView.expandGroup(groupPosition);
                    }
                }
            });
            mListView.setGroupIndicator(null);
            PlatformDeptAdapter mPlatformDeptAdapter = new PlatformDeptAdapter(
                    PlatformDeptChooserActivity.this, groups);
            mListView.setAdapter(mPlatformDeptAdapter);
            mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

                @Override
                public void onGroupCollapse(int groupPosition) {
                }
            });
            mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                @Override
                public void onGroupExpand(int groupPosition) {
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves every remaining item whose parentId equals the group's code into group.childs, keeping
     * their order. It removes them from items so later scans skip them.
     */
    private void waveItem(DeptGroup group, List<DeptItem> items) {
        for (Iterator<DeptItem> i = items.iterator(); i.hasNext();) {
            DeptItem item = i.next();
            if (group.code.equals(item.parentId)) {
                group.childs.add(item);
                i.remove();
            }
        }
    }

    /**
     * The mDeptGroups field initializer runs before the constructor body, so the list exists when
     * the constructor fills it. Each group position has at most one child view, which holds the
     * whole grid.
     */
    private class PlatformDeptAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private boolean mHasNoChildGroup = false;
        private View mNoGroupView;

        private PlatformDeptAdapter(Context context, List<DeptGroup> allGroups) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
            // Each childless group becomes a single DeptItem in a synthetic group. That group is
            // appended last and mHasNoChildGroup is set only if it received at least one item,
            // which makes the last position special throughout the adapter.
            DeptGroup noChildGrop = new DeptGroup();
            noChildGrop.name = "单一科室";
            // 拆分没有child的到最后的组
            for (DeptGroup group : allGroups) {
                if (group.childs.size() == 0) {
                    DeptItem item = new DeptItem();
                    item.code = group.code;
                    item.name = group.name;
                    noChildGrop.childs.add(item);
                    continue;
                }
                mDeptGroups.add(group);
            }

            if (noChildGrop.childs.size() > 0) {
                mDeptGroups.add(noChildGrop);
                mHasNoChildGroup = true;
            }
        }

        // 科室组
        private List<DeptGroup> mDeptGroups = new ArrayList<PlatformDeptChooserActivity.DeptGroup>();

        @Override
        public int getGroupCount() {
            return mDeptGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Ordinary groups have one child, the grid. The synthetic last group has none because
            // its grid is drawn as the group view itself. For example, with 3 groups and the flag
            // set, positions 0 and 1 return 1 and position 2 returns 0.
            return (!mHasNoChildGroup || groupPosition + 1 < getGroupCount()) ? 1 : 0;
        }

        @Override
        public DeptGroup getGroup(int groupPosition) {
            return mDeptGroups.get(groupPosition);
        }

        @Override
        public List<DeptItem> getChild(int groupPosition, int childPosition) {
            // Returns the group's whole department list whatever childPosition is, since the
            // single child row shows all of them.
            return mDeptGroups.get(groupPosition).childs;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the positions, and the group list does not change after construction.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_dept_group, parent, false);
            }

            // The synthetic last group reuses one cached grid view, created and given its click
            // listener only once. Its grid adapter is rebuilt on every bind.
            if (mHasNoChildGroup && (groupPosition + 1 >= getGroupCount())) {
                if (mNoGroupView == null) {
                    mNoGroupView = mLayoutInflater.inflate(R.layout.item_dept_child, parent, false);
                    NoScrollGridView mNoScrollGridView = (NoScrollGridView) mNoGroupView
                            .findViewById(R.id.dept_child_gv);
                    mNoScrollGridView
                            .setOnItemClickListener(new PlatformDeptAdapter.DeptItemClickListener());
                }
                convertView = mNoGroupView;
                NoScrollGridView mNoScrollGridView = (NoScrollGridView) convertView
                        .findViewById(R.id.dept_child_gv);
                DeptItemAdapter adapter = new DeptItemAdapter(mContext, getGroup(groupPosition).childs);
                mNoScrollGridView.setAdapter(adapter);
            } else {
                if (convertView == mNoGroupView) {
                    convertView = mLayoutInflater.inflate(R.layout.item_dept_group, parent, false);
                }

                convertView = mLayoutInflater.inflate(R.layout.item_dept_group, parent, false);
                TextView mNameTv = (TextView) convertView.findViewById(R.id.name_tv);
                mNameTv.setText(getGroup(groupPosition).name);
                // The checkbox mirrors whether the group is expanded.
                CheckBox checker = (CheckBox) convertView.findViewById(R.id.checker);
                checker.setChecked(isExpanded);
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            // The click listener is attached only when the grid view is first inflated. A recycled
            // view keeps its listener and only gets a new adapter.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_dept_child, parent, false);
                NoScrollGridView mNoScrollGridView = (NoScrollGridView) convertView
                        .findViewById(R.id.dept_child_gv);
                mNoScrollGridView.setOnItemClickListener(new DeptItemClickListener());
            }

            NoScrollGridView mNoScrollGridView = (NoScrollGridView) convertView
                    .findViewById(R.id.dept_child_gv);
            DeptItemAdapter adapter = new DeptItemAdapter(mContext, getGroup(groupPosition).childs);
            mNoScrollGridView.setAdapter(adapter);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable, so taps are handled by the grid's own item click
            // listener.
            return false;
        }

        private class DeptItemClickListener implements AdapterView.OnItemClickListener {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // DeptItemAdapter.getView stores each cell's DeptItem as the view tag, which is
                // how the tapped department is recovered here.
                DeptItem clickItem = (DeptItem) view.getTag();
                PlatformDeptment platformDept = new PlatformDeptment();
                platformDept.setCode(clickItem.code);
                platformDept.setName(clickItem.name);
                
                Intent intent = new Intent();
                intent.putExtra(EXTRA_PALTFORM_DEPT, platformDept);
                // Returns the chosen department to the caller under EXTRA_PALTFORM_DEPT and closes
                // the chooser.
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }

    /**
     * Grid adapter over one list of departments, with one text cell per department.
     */
    private class DeptItemAdapter extends BaseAdapter {
        private Context mContext;
        private List<DeptItem> items;

        public DeptItemAdapter(Context context, List<DeptItem> items) {
            mContext = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DeptItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Cells are built in code: 16sp gray text, centred on one line, with vertical
                // padding and the department item background.
                TextView mNameTv = new TextView(mContext);
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mNameTv.setLayoutParams(lp);
                mNameTv.setBackgroundResource(R.drawable.bg_dept_item);
                mNameTv.setGravity(Gravity.CENTER);
                mNameTv.setPadding(0, 10, 0, 10);
                mNameTv.setTextColor(Color.parseColor("#666666"));
                mNameTv.setLines(1);
                mNameTv.setMaxLines(1);

                convertView = mNameTv;
            }
            TextView nameTv = (TextView) convertView;
            DeptItem item = getItem(position);
            nameTv.setText(item.name);
            // Tags the cell with its item so DeptItemClickListener can read the tapped department.
            convertView.setTag(item);
            return convertView;
        }
    }

    /**
     * One flat row from the response. parentId refers to the code of its parent row.
     */
    private class DeptItem {
        private String opId;
        private String parentId;
        private String code;
        private String name;
        private long createTime;
    }

    /**
     * One top-level department and the departments filed under it by waveItem.
     */
    private class DeptGroup {
        private String code;
        private String name;

        private List<DeptItem> childs = new ArrayList<PlatformDeptChooserActivity.DeptItem>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts page-view tracking for this screen with the analytics SDK; onPause ends it.
        MobclickAgent.onPageStart("PlatformDeptChooserActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PlatformDeptChooserActivity");
    }

}
