/*
 * Runs a two-level help list. On creation it shows a loading dialog and posts one request for help
 * data. The response listener fills a list of group maps and a map from group index to that
 * group's question maps, then attaches an adapter over both. The adapter reads the same two
 * collections to draw rows, and the child click handler uses them to find the tapped question and
 * pass its title and content to the detail screen. Failures and a false success flag are reported
 * by short toasts, and each response callback dismisses the dialog.
 */
package com.sydanix.mobilehealth.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.user.HelpCenterDetailActivity;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpCenterActivity extends BaseActivity{

    private ExpandableListView explv_help_center;
    /**
     * One map per category, with keys code, createTime, opId, sys and title. An entry's index in
     * this list is its group position in the list view.
     */
    private ArrayList<Map<String,String>> helpCenterGroupList;
    /**
     * Keyed by the same group position used in helpCenterGroupList, each value holding that
     * group's question maps in display order. Both collections start empty and are filled only by
     * a successful response.
     */
    private Map<Integer,ArrayList<Map<String,String>>> childMap;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is added, so this must stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        setTitle("帮助中心");
        // Must run before the dialog is used below, since it creates loadingDialog and the
        // collections the response listener writes into.
        init();
        loadingDialog.setLoadingText(getString(R.string.loading_data));
        loadingDialog.show();
        // Sends null as the parameter map. The result arrives in questionResponseListener, and
        // until it succeeds the list view has no adapter.
        Netroid.addRequest(new JsonObjectPostRequest(
                AppConfig.NetWork.URI_GET_HELP_CENTER_INFO, null,new questionResponseListener()));
    }

    private void init() {
        loadingDialog = new LoadingDialog(this);
        helpCenterGroupList =  new ArrayList<Map<String,String>>();
        childMap = new HashMap<Integer, ArrayList<Map<String, String>>>();
        explv_help_center = (ExpandableListView) findViewById(R.id.explv_help_center);
        // Removes the default expand/collapse indicator drawn beside each group.
        explv_help_center.setGroupIndicator(null);
        explv_help_center.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                // The list view's positions index straight into childMap, so a group position must
                // equal the key used when childMap was filled, which is the index in the
                // response's data array. String.valueOf turns a missing key into the text "null"
                // rather than a null extra.
                String title = String.valueOf(childMap.get(groupPosition).get(childPosition).get("title"));
                String content = String.valueOf(childMap.get(groupPosition).get(childPosition).get("content"));
                Intent intent = new Intent();
                intent.setClass(HelpCenterActivity.this, HelpCenterDetailActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("content", content);
                startActivity(intent);
                // Returning true tells the list view the click is handled.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("HelpCenterActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HelpCenterActivity");
    }

    /**
     * Stores the references it is given, so it draws straight from the activity's collections.
     * Group positions are indices into groupList, and child positions are indices into
     * childMap.get(groupPosition).
     */
    private class helpCenterAdapter extends BaseExpandableListAdapter {
        private Context context;
        private ArrayList<Map<String,String>> groupList;
        private Map<Integer,ArrayList<Map<String,String>>> childMap;

        public helpCenterAdapter(Context context, ArrayList<Map<String, String>> groupList, Map<Integer, ArrayList<Map<String, String>>> childMap) {
            this.context = context;
            this.groupList = groupList;
            this.childMap = childMap;
        }

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Relies on every group index having an entry in childMap; the listener adds the
            // childMap entry and the group map in the same loop pass.
            return childMap.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childMap.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions, which hasStableIds below declares stable.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder groupHolder;
            // View holder pattern: a recycled convertView already carries its GroupHolder in its
            // tag, so findViewById runs only when a row is first inflated.
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.group_help_center, null);
                groupHolder = new GroupHolder();
                groupHolder.tv_group_help_center = (TextView) convertView.findViewById(R.id.tv_group_help_center);
                groupHolder.view_group_help_center_top = convertView.findViewById(R.id.view_group_help_center_top);
                convertView.setTag(groupHolder);
            }else{
                groupHolder = (GroupHolder) convertView.getTag();
            }
            String groupStr = String.valueOf(groupList.get(groupPosition).get("title"));
            groupHolder.tv_group_help_center.setText(groupStr);
            // Only group 0 shows view_group_help_center_top. The else branch is needed because a
            // recycled row that last showed group 0 would otherwise keep it visible.
            if(groupPosition == 0){
                groupHolder.view_group_help_center_top.setVisibility(View.VISIBLE);
            }else{
                groupHolder.view_group_help_center_top.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder childHolder;
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.child_help_center,null);
                childHolder = new ChildHolder();
                childHolder.tv_child_help_center = (TextView) convertView.findViewById(R.id.tv_child_help_center);
                childHolder.view_child_help_center_bottom = convertView.findViewById(R.id.view_child_help_center_bottom);
                childHolder.view_child_help_center_bottom1 = convertView.findViewById(R.id.view_child_help_center_bottom1);
                convertView.setTag(childHolder);
            }else{
                childHolder = (ChildHolder) convertView.getTag();
            }
            String childStr = String.valueOf(childMap.get(groupPosition).get(childPosition).get("title"));
            childHolder.tv_child_help_center.setText(childStr);
            // The last child of a group swaps which bottom view is shown. For a group with 3
            // questions, child 2 shows view_child_help_center_bottom1 and children 0 and 1 show
            // view_child_help_center_bottom. Both branches set both views because rows are
            // recycled across positions.
            if(childPosition==childMap.get(groupPosition).size()-1){
                childHolder.view_child_help_center_bottom.setVisibility(View.GONE);
                childHolder.view_child_help_center_bottom1.setVisibility(View.VISIBLE);
            }else{
                childHolder.view_child_help_center_bottom.setVisibility(View.VISIBLE);
                childHolder.view_child_help_center_bottom1.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private class GroupHolder{
            TextView tv_group_help_center;
            View view_group_help_center_top;
        }

        private class ChildHolder{
            TextView tv_child_help_center;
            View view_child_help_center_bottom;
            View view_child_help_center_bottom1;
        }
    }

    private class questionResponseListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onSuccess(JSONObject response) {
            // Dismissed before parsing, so the dialog closes even when parsing throws.
            loadingDialog.dismiss();
            try {
                // getBoolean and getString throw JSONException when a key is missing or has the
                // wrong type, which lands in the catch and shows the generic failure toast. msg is
                // read before success is checked, so a successful response without msg also ends
                // there.
                Boolean success = response.getBoolean("success");
                String msg = response.getString("msg");
                if(success){
                    JSONArray dataArr = response.getJSONArray("data");
                    // For category i, the loop builds its question list, stores it in childMap
                    // under key i, then appends the group map. This keeps childMap key i and
                    // helpCenterGroupList index i on the same category.
                    for(int i=0;i<dataArr.length();i++){
                        ArrayList<Map<String,String>> helpCenterChildList = new ArrayList<Map<String, String>>();
                        JSONObject dataObj = dataArr.getJSONObject(i);
                        JSONArray quesListArr = dataObj.getJSONArray("quesList");
                        for(int j=0;j<quesListArr.length();j++){
                            JSONObject quesListObj = quesListArr.getJSONObject(j);
                            String categoryId = quesListObj.getString("categoryId");
                            String content = quesListObj.getString("content");
                            String createTime = quesListObj.getString("createTime");
                            String opId = quesListObj.getString("opId");
                            String title = quesListObj.getString("title");
                            // All five fields are read with getString, so a question missing any
                            // of them aborts the whole parse.
                            Map<String,String> helpCenterChildInfo = new HashMap<String,String>();
                            helpCenterChildInfo.put("categoryId",categoryId);
                            helpCenterChildInfo.put("content",content);
                            helpCenterChildInfo.put("createTime",createTime);
                            helpCenterChildInfo.put("opId",opId);
                            helpCenterChildInfo.put("title",title);
                            helpCenterChildList.add(helpCenterChildInfo);
                        }
                        childMap.put(i,helpCenterChildList);
                        String code = dataObj.getString("code");
                        String createTime = dataObj.getString("createTime");
                        String opId = dataObj.getString("opId");
                        String sys = dataObj.getString("sys");
                        String title = dataObj.getString("title");
                        Map<String,String> helpCenterGroupInfo = new HashMap<String,String>();
                        helpCenterGroupInfo.put("code",code);
                        helpCenterGroupInfo.put("createTime",createTime);
                        helpCenterGroupInfo.put("opId",opId);
                        helpCenterGroupInfo.put("sys",sys);
                        helpCenterGroupInfo.put("title",title);
                        helpCenterGroupList.add(helpCenterGroupInfo);
                    }
                    // The adapter is created only after both collections are complete. With an
                    // empty data array the list shows no groups.
                    explv_help_center.setAdapter(new helpCenterAdapter(HelpCenterActivity.this,helpCenterGroupList,childMap));
                }else{
                    // Shows the server's own message when success is false.
                    Toast.makeText(HelpCenterActivity.this,msg,Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(HelpCenterActivity.this, "访问失败", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        @Override
        public void onError(NetroidError error) {
            super.onError(error);
            // Picks the toast text by error type: timeout, server-side error, or any other
            // failure. The dialog is dismissed after the toast in every case.
            if (error instanceof TimeoutError){
                Toast.makeText(HelpCenterActivity.this, "访问超时，请重新访问", Toast.LENGTH_SHORT).show();
            }else if (error instanceof ServerError){
                Toast.makeText(HelpCenterActivity.this, "服务端异常，请重新访问", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(HelpCenterActivity.this, "访问失败，请重新访问", Toast.LENGTH_SHORT).show();
            }
            loadingDialog.dismiss();
        }
    }
}
