/*
 * Loads and shows the signed-in user's doctor follow-up visits in an activity. onCreate finds the
 * list and its LoadingView, and initView reads the stored user, sets up the action bar's up
 * navigation and posts the user's access key and organisation account to the follow-up endpoint.
 * VisitResponseListener parses the reply's "rows" into VisitInfo objects and keeps only statuses 0
 * and 1. ListViewLoader flattens them into string-keyed maps in mData for MyAdapter, and
 * LoadFinishNotify updates the LoadingView. Tapping a row copies its map values into a Bundle and
 * opens DoctorVisitReportMenu, and resume and pause report page start and end to the analytics
 * agent.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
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
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.VisitInfo;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 上门就诊预约
 * */
public class DoctorVisitReport extends ActionBarActivity {
    /**
     * Result codes for LoadFinishNotify; they belong to this activity and are not the integers
     * passed straight to LoadingView.setLoadingState.
     */
    public static final int STATE_ERROR_NETWORK = 0;
    public static final int STATE_OK = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR_SERVER = 3;
    /**
     * Set in initView before loadDepartment reads the access key and organisation from it, so that
     * order in initView must hold.
     */
    private UserInfo mInfo;

    private ListView mListview;
    private LoadingView mLoadingView;

    private LoadingDialog mLoadingDialog;
    /**
     * Rows shown by MyAdapter, which reads this field on every call, so ListViewLoader assigns it
     * before it creates and sets the adapter.
     */
    private List<Map<String, Object>> mData;
    private String[] imgList = new String[100];
    private VisitInfo mVisitInfo;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_report);
        mListview = (ListView) findViewById(R.id.listview);
        // A ListView shows its empty view while it has no adapter or the adapter has no items, so
        // this view covers loading, error and no-data states.
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        // initView relies on mListview and mLoadingView already being found, because it sets the
        // empty view and starts the request.
        initView();
    }

    private void initView() {
        mInfo = UserInfo.getUserInfo(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // Set before the request starts, so the LoadingView state set in onPreExecute is visible
        // while no adapter exists.
        mListview.setEmptyView(mLoadingView);
        loadDepartment();
    }

    /**
     * 预约就诊列表
     */
    public void loadDepartment() {
        // Only queues the request; the list changes later, in VisitResponseListener's callbacks.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("accessKey",mInfo.getAccessKey());
        param.put("orgAccount", mInfo.getOrg());
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_FOLLOW_APPLY,param, new VisitResponseListener()));
    }
    /**
     * Builds a new adapter on every call, so each load replaces the whole list; an empty visits
     * list gives an empty adapter and brings the LoadingView back.
     */
    public void ListViewLoader(List<VisitInfo> visits){
        mData = getData(visits);
        MyAdapter adapter = new MyAdapter(this);
        mListview.setAdapter(adapter);
    }
    /**通知界面改变**/
    public void LoadFinishNotify(int state) {
        // STATE_OK changes nothing because the list now has rows and hides the empty view.
        // STATE_EMPTY (2) and any value not listed fall to the last branch and show the no-data
        // text.
        if (STATE_OK == state) {

        } else if (STATE_ERROR_NETWORK == state) {
            mLoadingView.setLoadingState(3);
        } else if (STATE_ERROR_SERVER == state) {

            mLoadingView.setLoadingState(R.mipmap.ic_launcher,
                    R.string.warn_request_fail);
        } else {
            mLoadingView.setLoadingState(R.mipmap.ic_launcher,
                    R.string.warn_no_data);
        }
    }

    /**
     * Builds one map per visit, in the same order. getView and the row click read values back by
     * these exact keys, including "doctorphoe", so a key renamed here must be renamed there too.
     * Status is stored as the visit's int.
     */
    private List<Map<String, Object>> getData(List<VisitInfo> visits) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (VisitInfo visit : visits) {
            Map map = new HashMap<String, Object>();
            map.put("doctorname", visit.getDoctorName());
            map.put("datetimeday",visit.getDateTime());
            map.put("doctorphoe",visit.getDoctorPhone());
            map.put("status", visit.getStatus());
            map.put("place", visit.getPlace());
            map.put("orgName", visit.getOrgName());
            map.put("doctorAdvice", visit.getDoctorAdvice());
            map.put("planId", visit.getPlanId());
            map.put("planType", visit.getPlanType());
            map.put("planTitle", visit.getPlanTitle());
            map.put("doctorImg", visit.getDoctorImg());
            list.add(map);
        }
        return list;
    }
    /**
     * Caches the row's views so recycled rows skip findViewById; getView fills only orgname,
     * doctorname, datetimeday, status and itemInfo.
     */
    public final class ViewHolder {
        public TextView doctorname;
        public TextView doctorphoe;
        public TextView datetimeday;
        public TextView id;
        public int position;
        public View itemInfo;
        public TextView orgname;
        public TextView status;
    }
    /**
     * Reads the outer mData on every call, so it always shows the list that ListViewLoader last
     * assigned.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private  ViewHolder holder=null;
        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Map<String ,Object> getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its holder stored as the view's tag; a recycled row gets
            // its holder back from that tag.
            if (convertView == null) {
                holder=new ViewHolder();
                convertView = mInflater.inflate(R.layout.activity_doctor_report_list, parent, false);
                holder.orgname = (TextView) convertView.findViewById(R.id.hospital_tv);
                holder.doctorname = (TextView) convertView.findViewById(R.id.doctor_tv);
                holder.datetimeday =  (TextView) convertView.findViewById(R.id.visit_time_tv);
                holder.status =  (TextView) convertView.findViewById(R.id.status_tv);
                holder.itemInfo = convertView.findViewById(R.id.item_info_view);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            final Map<String,Object> data = getItem(position);
            // String.valueOf turns the stored Integer into text for the comparisons below; for
            // example, status 1 becomes "1", which gives the awaiting-follow-up label in green.
            String status = String.valueOf(data.get("status"));
            final int posi = position;
            holder.orgname.setText((String) data.get("orgName"));
            holder.doctorname.setText((String) data.get("doctorname"));
            holder.datetimeday.setText((String) data.get("datetimeday"));
            // Labels: 0 awaiting confirmation, 1 awaiting follow-up, 2 cancelled, 3 completed, 4
            // expired. The listener keeps only 0 and 1, so only the first two branches are reached
            // from this screen's load.
            if(status.equals("0")){
                holder.status.setText("待确认");
            }else if(status.equals("1")){
                holder.status.setText("待随访");
                holder.status.setTextColor(Color.rgb(0, 255, 0));
            }else if(status.equals("2")){
                holder.status.setText("已取消");
            }
            else if(status.equals("3")){
                holder.status.setText("已完成");
            }
            else if(status.equals("4")){
                holder.status.setText("已过期");
            }
            // Uses a keyed tag, so the ViewHolder kept under the plain tag is not overwritten.
            convertView.setTag(R.id.data, data);
            // A new listener is attached on each bind and captures this position's map, so a
            // recycled row opens the visit it currently shows.
            holder.itemInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DoctorVisitReport.this, DoctorVisitReportMenu.class);
                    Bundle bundle = new Bundle();
                    // Each value goes through toString, so every key copied here must hold a
                    // non-null value in the row's map.
                    bundle.putString("doctorImg", data.get("doctorImg").toString());
                    bundle.putString("doctorname", data.get("doctorname").toString());
                    bundle.putString("datetimeday", data.get("datetimeday").toString());
                    bundle.putString("orgName", data.get("orgName").toString());
                    bundle.putString("planId", data.get("planId").toString());
                    bundle.putString("place", data.get("place").toString());
                    bundle.putString("status", data.get("status").toString());
                    bundle.putString("doctorphoe",data.get("doctorphoe").toString());
                    bundle.putString("doctorAdvice",data.get("doctorAdvice").toString());
                    bundle.putString("planTitle",data.get("planTitle").toString());
                    bundle.putString("planType",data.get("planType").toString());
                    // The index is into the filtered list, not into the server's rows array.
                    bundle.putInt("position",posi);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }
    /**
     * 预约就诊列表
     */
    private class VisitResponseListener extends
            BasicResponseListener<JSONObject> {

        @Override
        public void onPreExecute() {
            // Runs before the request is sent and puts the empty view into its state 0 while the
            // list has no adapter.
            mLoadingView.setLoadingState(0);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onSuccess(JSONObject response) {
            // Any failure while parsing, such as a missing key or a wrong type, jumps to the
            // catch. No partial list is shown, because ListViewLoader runs only after the whole
            // loop.
            try {
                JSONArray jsonArray = response.getJSONArray("rows");
                List<VisitInfo> visits = new ArrayList<VisitInfo>();
                // Every row must carry all the keys read below; getString and getInt throw when a
                // key is absent.
                for(int i=0; i< jsonArray.length(); i++){
                    JSONObject obj = (JSONObject) jsonArray.get(i);
                    VisitInfo visit = new VisitInfo();
                    visit.setDoctorName(obj.getString("name"));
                    visit.setDateTime(obj.getString("plan_time"));
                    visit.setDoctorPhone(obj.getString("phone"));
                    visit.setPlace(obj.getString("place"));
                    visit.setPlanType(obj.getString("planType"));
                    visit.setPlanTitle(obj.getString("planTitle"));
                    visit.setDoctorId(obj.getString("doctorId"));
                    visit.setDoctorAdvice(obj.getString("rejectRemark"));
                    visit.setPlanId(obj.getString("opId"));
                    visit.setOrgName(obj.getString("orgName"));
                    visit.setDoctorImg(obj.getString("photograph_path"));
                    visit.setStatus(obj.getInt("status"));
                    // For example, rows with statuses 1, 3 and 0 give two visits, in their
                    // original order.
                    if(obj.getInt("status")==1 || obj.getInt("status")==0)
                    visits.add(visit);
                }
                // Called even when nothing passed the filter, so the adapter is replaced and
                // earlier rows are cleared.
                DoctorVisitReport.this.ListViewLoader(visits);
                // The check is on the filtered list, so a response holding only statuses 2–4
                // reports STATE_EMPTY.
                if(visits.size()>0)
                {
                    DoctorVisitReport.this.LoadFinishNotify(STATE_OK);
                }else {
                    DoctorVisitReport.this.LoadFinishNotify(STATE_EMPTY);
                }
            } catch (Exception e) {
                DoctorVisitReport.this.LoadFinishNotify(STATE_ERROR_SERVER);
            }
        }

        @Override
        public void onError(NetroidError error) {
            // A timeout shows the check-network text, and every other error shows the
            // request-failed text; the LoadingView is then set to state 2 in all cases.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(DoctorVisitReport.this,
                        R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(DoctorVisitReport.this,
                        R.string.warn_request_fail);
            } else {
                ToastUtil.toast(DoctorVisitReport.this,
                        R.string.warn_request_fail);
            }
            mLoadingView.setLoadingState(2);
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the calls in onPause, so each page start reported to the analytics agent
        // gets a matching end.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("DoctorVisitReport");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("DoctorVisitReport");
    }
    private class VisitInfoItem {
        private VisitInfo mVisitInfo;
        private Integer mPhoto;
        private String mTitle;
        private String mDoctorName;
        private String mDatetime;
        private String mDoctorPhone;
        private int mStatus;
        private String mDoctorAdvice;
        private long mId;
    }
}
