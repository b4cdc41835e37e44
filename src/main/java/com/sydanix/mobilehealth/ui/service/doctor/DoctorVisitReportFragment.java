/*
 * Shows the user's doctor follow-up visits in a fragment, with accept and reject actions on each
 * row. After its view is created it sets up image display options, sets a LoadingView as the
 * list's empty view, reads the stored user and posts the access key and organisation account to
 * the follow-up endpoint. DoctorResponseListener checks "total", parses "rows" into VisitInfo
 * objects, keeps statuses 0 and 1 and binds them to DoctorAdapter; empty results and JSON errors
 * set LoadingView states. In a row, accept asks for confirmation and then posts the plan id, with
 * VisitResponseListener handling the reply. Reject opens DoctorVisitRejectReason with the plan id,
 * and the row body opens DoctorVisitReportMenu with the visit's details.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.VisitInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorVisitReportFragment extends Fragment {
    private static final String CATEGORY = "category";
    private static final String SIGN_REL_ID = "signRelId";
    private static final Log logger = LogFactory
            .getLog(DoctorVisitReportFragment.class);
    private ListView mRecomendListView;

    /*
     * 页面显示状态
     */
    private LoadingView mLoadingView;

    private ImageLoader mImageLoader = ImageLoader.getInstance();

    private UserInfo mUserInfo;

    private DisplayImageOptions mDisplayImageOptions;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public DoctorVisitReportFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.frag_doctor_report, container,
                false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        mDisplayImageOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.mipmap.ic_launcher)
        .showImageOnFail(R.mipmap.ic_launcher)
        .cacheOnDisc()
        .displayer(new CircleDisplayer()).build();
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
        mRecomendListView = (ListView) view.findViewById(R.id.recomend_list);
        // Set before the request is sent, so the LoadingView shows while the list has no adapter.
        mRecomendListView.setEmptyView(mLoadingView);
        // Must be set before loadRecomendDoctor reads the access key and organisation from it; the
        // row click also reads the user's real name from it.
        mUserInfo = UserInfo.getUserInfo(getActivity());
        loadRecomendDoctor();
    }

    private void loadRecomendDoctor() {
        // Sends the same endpoint and parameters as DoctorVisitReport.loadDepartment; the reply
        // goes to DoctorResponseListener.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("accessKey", mUserInfo.getAccessKey());
        param.put("orgAccount", mUserInfo.getOrg());
        Netroid.addRequest(
                new JsonObjectPostRequest(
                        AppConfig.NetWork.URI_FOLLOW_APPLY, param,
                        new DoctorResponseListener()));
    }

    private class DoctorResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onError(NetroidError error) {
            // Any request failure sets the LoadingView to state 3; no toast is shown here.
            mLoadingView.setLoadingState(3);
        }

        @Override
        public void onSuccess(JSONObject response) {
            // The reply can arrive after the fragment has left its activity. getActivity is then
            // null and no adapter context exists, so the reply is dropped.
            if (getActivity() == null) {
                return;
            }
            try {
                // A missing "total" throws JSONException and leads to state 2. A total of zero or
                // less skips "rows" and leads to state 1.
                int total = response.getInt("total");
                if (total > 0) {
                    JSONArray jsonArray = response.getJSONArray("rows");
                    List<VisitInfo> visits = new ArrayList<VisitInfo>();
                    SimpleDateFormat formatCurrent = new SimpleDateFormat(
                            "yyyy-MM-dd");
                    // Each row must contain every key read below, or the JSONException is caught
                    // and gives state 2. Here the advice comes from "notice" and the image from
                    // "iconUrl".
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        VisitInfo visit = new VisitInfo();
                        visit.setDoctorName(obj.getString("name"));
                        visit.setDateTime(obj.getString("plan_time"));
                        visit.setDoctorPhone(obj.getString("phone"));
                        visit.setPlace(obj.getString("place"));
                        visit.setPlanType(obj.getString("planType"));
                        visit.setPlanTitle(obj.getString("planTitle"));
                        visit.setDoctorId(obj.getString("doctorId"));
                        visit.setDoctorAdvice(obj.getString("notice"));
                        visit.setPlanId(obj.getString("opId"));
                        visit.setOrgName(obj.getString("orgName"));
                        visit.setDoctorImg(obj.getString("iconUrl"));
                        visit.setStatus(obj.getInt("status"));
                        // For example, total 3 with statuses 2, 3 and 4 leaves the list empty and
                        // ends in state 1, the same result as total 0.
                        if (obj.getInt("status") == 1
                                || obj.getInt("status") == 0)
                            visits.add(visit);
                    }
                    // The adapter is created before the size check but is attached only when at
                    // least one visit passed the filter.
                    DoctorAdapter adapter = new DoctorAdapter(getActivity(),
                            visits);
                    if (visits.size() > 0) {
                        mRecomendListView.setAdapter(adapter);
                    } else {
                        mLoadingView.setLoadingState(1);
                    }

                } else {
                    mLoadingView.setLoadingState(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mLoadingView.setLoadingState(2);
            }
        }

    }

    /**
     * Handles the reply to accepting a plan; on success it restarts the tab screen with CLEAR_TOP
     * so the list is rebuilt from a new request, otherwise it shows the server's message.
     */
    private class VisitResponseListener extends
            BasicResponseListener<JSONObject> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onSuccess(JSONObject response) {
            if (getActivity() == null) {
                return;
            }
            // optBoolean returns false when "success" is missing or not a boolean, so such a reply
            // counts as failure. optString then gives the server's message, or an empty string if
            // there is none.
            if (!response.optBoolean("success")) {
                ToastUtil.toast(getActivity(), response.optString("msg"));
                return;
            }
            Toast.makeText(getActivity(), "预约成功，随访当日请与签约医师保持联系",
                    Toast.LENGTH_SHORT).show();
            Map map2 = new HashMap<String, Object>();
            Intent intent = new Intent(getActivity(), DoctorVisitTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // A timeout shows the check-network text, and every other error shows the
            // request-failed text; nothing else on screen changes.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(getActivity(), R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(getActivity(), R.string.warn_request_fail);
            } else {
                ToastUtil.toast(getActivity(), R.string.warn_request_fail);
            }
        }

    }

    /**
     * Binds the filtered visits given at construction. getItems returns that same list object, not
     * a copy.
     */
    private class DoctorAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        private List<VisitInfo> items;

        public DoctorAdapter(Context context, List<VisitInfo> items) {
            mLayoutInflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public List<VisitInfo> getItems() {
            return items;
        }

        @Override
        public VisitInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated with its accept and reject views cached in the holder; a
            // recycled row gets its holder back from the view's tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.activity_doctor_report_list, parent, false);
                holder = new ViewHolder();
                holder.confirm = (TextView) convertView
                        .findViewById(R.id.accept_btn);
                holder.cancel = (TextView) convertView
                        .findViewById(R.id.refuse_btn);
                holder.orgname = (TextView) convertView
                        .findViewById(R.id.hospital_tv);
                holder.doctorname = (TextView) convertView
                        .findViewById(R.id.doctor_tv);
                holder.title = (TextView) convertView.findViewById(R.id.sign_title_tv);
                holder.datetimeday = (TextView) convertView
                        .findViewById(R.id.visit_time_tv);
                holder.status = (TextView) convertView
                        .findViewById(R.id.status_tv);
                holder.itemInfo = convertView.findViewById(R.id.item_info_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final VisitInfo visit = getItem(position);
            // The visit is stored as the tag of each clickable view, and the listeners read it
            // from the clicked view. Because each bind overwrites these tags, a click on a
            // recycled row acts on the visit it currently shows.
            holder.itemInfo.setTag(visit);
            holder.cancel.setTag(visit);
            holder.confirm.setTag(visit);
            int status = visit.getStatus();
            final int posi = position;
            holder.orgname.setText(visit.getOrgName());
            holder.doctorname.setText(visit.getDoctorName());
            holder.datetimeday.setText(visit.getDateTime());
            holder.title.setText(visit.getPlanTitle());
            // Awaiting confirmation: red label, and both buttons enabled and visible so the user
            // can accept or reject.
            if (status == 0) {
                holder.status.setText("待确认");
                holder.status.setTextColor(Color.rgb(255, 0, 0));
                holder.cancel.setEnabled(true);
                holder.confirm.setEnabled(true);
                // a recycled row may have hidden the buttons
                holder.cancel.setVisibility(View.VISIBLE);
                holder.confirm.setVisibility(View.VISIBLE);
            } else if (status == 1) {
                holder.status.setText("待随访");
                holder.status.setTextColor(Color.rgb(0, 255, 0));
                holder.cancel.setEnabled(false);
                holder.confirm.setEnabled(false);
                holder.cancel.setVisibility(View.GONE);
                holder.confirm.setVisibility(View.GONE);
            }
            // Accepting first opens a confirmation dialog. The negative button has no listener, so
            // it only dismisses the dialog, and the request is sent only from the positive button.
            holder.confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final VisitInfo visitFor = (VisitInfo) v.getTag();
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setTitle("是否确认？");
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int which) {
                                    Map<String, Object> param = new HashMap<String, Object>();
                                    // Only the plan id is sent. The reply goes to
                                    // VisitResponseListener, which restarts the tab screen on
                                    // success.
                                    param.put("planId", visitFor.getPlanId());
                                    Netroid.addRequest(new JsonObjectPostRequest(
                                            AppConfig.NetWork.URI_FOLLOW_APPLY_SUCCESE,
                                            param, new VisitResponseListener()));
                                }
                            });
                    builder.setNegativeButton("取消", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            holder.cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes only the plan id; DoctorVisitRejectReason collects the reason.
                    final VisitInfo visit = (VisitInfo) v.getTag();
                    Intent intent = new Intent(v.getContext(),
                            DoctorVisitRejectReason.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("planId", visit.getPlanId());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            holder.itemInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final VisitInfo visit = (VisitInfo) v.getTag();
                    Intent intent = new Intent(v.getContext(),
                            DoctorVisitReportMenu.class);
                    Bundle bundle = new Bundle();
                    // Sends the same keys as the activity's row click, plus visitorName from the
                    // stored user. Status is turned into a string with +"", so 0 becomes "0".
                    bundle.putString("doctorImg", visit.getDoctorImg());
                    bundle.putString("doctorname", visit.getDoctorName());
                    bundle.putString("datetimeday", visit.getDateTime());
                    bundle.putString("orgName", visit.getOrgName());
                    bundle.putString("planId", visit.getPlanId());
                    bundle.putString("place", visit.getPlace());
                    bundle.putString("visitorName", mUserInfo.getRealName());
                    bundle.putString("status", visit.getStatus()+"");
                    bundle.putString("doctorphoe", visit.getDoctorPhone());
                    bundle.putString("doctorAdvice", visit.getDoctorAdvice());
                    bundle.putString("planTitle", visit.getPlanTitle());
                    bundle.putString("planType", visit.getPlanType());
                    // The index is into the filtered list, not into the server's rows array.
                    bundle.putInt("position", posi);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Caches each row's views, looked up once when the row is inflated, so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            public TextView id;
            public TextView doctorname;
            public TextView doctorphoe;
            public TextView datetimeday;
            public TextView orgname;
            public TextView status;
            public TextView confirm;
            public TextView title;
            public TextView cancel;
            public ImageView doctorImage;
            public int position;
            public View itemInfo;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so each page start reported for this fragment gets a
        // matching end.
        MobclickAgent.onPageStart("DoctorVisitReportFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DoctorVisitReportFragment");
    }
}
