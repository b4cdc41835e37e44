/*
 * Lists the doctors the signed-in user follows, fetched page by page from the server with the
 * user's access key and shown in a pull-to-refresh list. onRefresh and onLoadMore post the same
 * request and differ only in the start offset and in the Boolean cookie handed to
 * JsonResponseListener. onSuccess reads that cookie to either replace the adapter's list or append
 * to it, and keeps mStart and the load-more switch in step with the server's total. Each row
 * carries its Doctor as view tags, which the row click listener and the consult and sign buttons
 * read back to open a doctor page, a chat thread or the sign-up screen.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.ui.message.MessageActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorIntroduceActivity;
import com.sydanix.mobilehealth.ui.service.sign.SignUpActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.circleimageview.CircleImageView;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own XListView listener, so pull-down and pull-up gestures call onRefresh and
 * onLoadMore directly.
 */
public class CollectDoctorFragment extends Fragment implements XListView.IXListViewListener {

    private static final Log logger = LogFactory.getLog(FocusHospitalFragment.class);

    /**
     * Page size sent as the limit parameter; onSuccess also compares the total against it to
     * decide whether a first page already holds everything.
     */
    private static final int DEFAULT_LIMIT = 20;
    private static final int DEFAULT_START = 0;

    private static final String PARAM_START = "start";
    private static final String PARAM_LIMIT = "limit";

    private XListView mXListView;
    private Adapter mAdapter;
    private LoadingView mLoadingView;

    private int mLimit = DEFAULT_LIMIT;
    /**
     * Offset of the next page to request; onRefresh resets it to 0, and it only moves forward when
     * a reply is parsed in onSuccess.
     */
    private int mStart = DEFAULT_START;

    private DisplayImageOptions mDisplayImageOptions;

    private ImageLoader mImageLoader = ImageLoader.getInstance();

    /**
     * Its access key goes into every request and its IM address into the consult button's chat
     * thread.
     */
    private UserInfo mUserInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xlistview_default, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Doctor avatars fall back to the default doctor image for an empty or failed URL, are
        // cached on disk and are drawn clipped to a circle.
        mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_default_doctor)
                .showImageOnFail(R.mipmap.ic_default_doctor).cacheOnDisc().displayer(new CircleDisplayer()).build();
        mXListView = (XListView) view.findViewById(android.R.id.list);
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
        // The LoadingView shows whenever the adapter is empty and also carries the error states;
        // tapping it after a failure retries through onRefresh.
        mXListView.setEmptyView(mLoadingView);
        mXListView.setOnItemClickListener(new ChooseItemListener());
        mAdapter = new Adapter(getActivity());
        mXListView.setXListViewListener(this);
        mXListView.setPullLoadEnable(true);
        mXListView.setPullRefreshEnable(true);
        mXListView.setAdapter(mAdapter);
        // Must be set before the onRefresh call below, which reads its access key.
        mUserInfo = UserInfo.getUserInfo(getActivity());
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                onRefresh();
            }
        });
        // Loads the first page as soon as the view exists.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("accessKey", mUserInfo.getAccessKey());
        // A refresh always restarts from the first page; the cookie true tells onSuccess to
        // replace the list rather than append to it.
        mStart = 0;
        params.put(PARAM_START, "" + mStart);
        params.put(PARAM_LIMIT, "" + mLimit);
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_FOCUS_DOCTOR, params,
                new JsonResponseListener(true)));
    }

    @Override
    public void onLoadMore() {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("accessKey", mUserInfo.getAccessKey());
        // Uses the offset left by the last parsed reply, e.g. 20 after a first page of 20 rows.
        params.put(PARAM_START, "" + mStart);
        params.put(PARAM_LIMIT, "" + mLimit);
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_FOCUS_DOCTOR, params,
                new JsonResponseListener(false)));
    }

    // 选中列表项
    private class ChooseItemListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The Doctor comes from the R.id.data tag that getView sets on each row for its
            // current position, so a recycled row still yields the right doctor.
            Doctor doctor = (Doctor) view.getTag(R.id.data);
            if (!doctor.isConsultable() && !doctor.isSignable()){//不可预约咨询也不可签约
                // The doctor goes to the introduction page as a Serializable under
                // "doctorIntroduce"; the other branch passes it to DoctorHomeActivity under
                // "doctor".
                Intent intent = new Intent(getActivity(), DoctorIntroduceActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("doctorIntroduce", doctor);
                intent.putExtras(mBundle);
                startActivity(intent);
            }else {
                //否则跳转到医生主页
                Intent intent = new Intent(getActivity(), DoctorHomeActivity.class);
                logger.debug("view===" + view);
                logger.debug("view==tag=" + doctor);
                intent.putExtra("doctor", doctor);
                startActivity(intent);
            }
        }
    }

    /**
     * Holds the list behind the rows; onSuccess edits it in place through getItems and then
     * notifies the list.
     */
    private class Adapter extends BaseAdapter {

        private List<Doctor> mItems;

        private LayoutInflater mLayoutInflater;

        public Adapter(Context context) {
            this(context, new ArrayList<Doctor>());
        }

        public Adapter(Context context, List<Doctor> items) {
            mLayoutInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /**
         * Recreates an empty list if none is held, so callers can clear or add without a null
         * check; the one-argument constructor already supplies an empty list.
         */
        public List<Doctor> getItems() {
            if (mItems == null) {
                mItems = new ArrayList<Doctor>();
            }
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Doctor getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Listeners are attached only when a row is inflated; they read the doctor from their
            // button's tag at click time, which is why the tags are rebound on every call below.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_collect_doctor_list, parent, false);
                holder = new ViewHolder();
                holder.iconIv = (CircleImageView) convertView.findViewById(R.id.icon_iv);
                holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                holder.technicalNametv = (TextView) convertView.findViewById(R.id.technicalName_tv);
                holder.consultableTv = (TextView) convertView.findViewById(R.id.consult_enable_tv);
                holder.signableTv = (TextView) convertView.findViewById(R.id.sign_enable_tv);
                holder.teachTv = (TextView) convertView.findViewById(R.id.teach_tv);
                holder.orgNameTV = (TextView)convertView.findViewById(R.id.orgname_tv);
                holder.deptNameTV = (TextView)convertView.findViewById(R.id.deptname_tv);
                holder.consultTV = (TextView) convertView.findViewById(R.id.list_btn1);
                holder.signDoctorTV = (TextView) convertView.findViewById(R.id.list_btn2);
                holder.consultHisTv = (TextView) convertView.findViewById(R.id.list_btn3);
                holder.consultTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Doctor doctor = (Doctor) v.getTag();
                        logger.debug("im===" + doctor.getIm() + ",name==" + doctor.getName());
                        // Gets or creates the chat thread between the user's IM address and the
                        // doctor's, then starts MainTabActivity with CLEAR_TOP, naming
                        // MessageActivity as the action and passing the thread id and the doctor's
                        // IM address.
                        long threadId = Threads.getOrCreateActiveThreadId(getActivity(), mUserInfo.getIm(), doctor.getIm(), doctor.getName());
                        Intent intent = new Intent(getActivity(), MainTabActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("action", MessageActivity.class.getName());
                        intent.putExtra("thread_id", threadId);
                        intent.putExtra("address", doctor.getIm());
                        startActivity(intent);
                    }
                });
                holder.signDoctorTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Doctor mDoctor = (Doctor) v.getTag();
                        if (mDoctor.isSignable()) {// 是否可签约
                            // Sets category 0 on the row's Doctor object itself before passing it
                            // to SignUpActivity as "doctorSignUp".
                            mDoctor.setCategory(0);
                            Intent intent = new Intent(v.getContext(),
                                    SignUpActivity.class);

                            intent.putExtra("doctorSignUp", mDoctor);
                            startActivity(intent);
                        } else {
                            // Shows a toast saying the doctor does not offer signing for now.
                            ToastUtil.toast(getActivity(), "该医生暂时不提供签约服务");
                        }
                    }
                });
                holder.consultHisTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //咨询历史
                    }
                });
                // The holder lives under R.id.holder and the Doctor under R.id.data; keyed tags
                // keep the two from overwriting each other.
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }

            Doctor doctor = getItem(position);
            convertView.setTag(R.id.data, doctor);
            // Rebinds both button tags to this position's doctor, because a recycled row keeps the
            // listeners set when it was inflated.
            holder.consultTV.setTag(doctor);
            holder.signDoctorTV.setTag(doctor);
            mImageLoader.displayImage(
                    doctor.getIconUrl(), holder.iconIv, mDisplayImageOptions);
            holder.nameTv.setText(doctor.getName());
            holder.technicalNametv.setText(doctor.getTechnicalName());
            // The consult and sign badges use GONE rather than INVISIBLE, so they take no space
            // when off.
            holder.consultableTv.setVisibility(doctor.isConsultable() ? View.VISIBLE : View.GONE);
            holder.signableTv.setVisibility(doctor.isSignable() ? View.VISIBLE : View.GONE);
            holder.teachTv.setText(doctor.getTeachName());
            holder.orgNameTV.setText(doctor.getOrgName());
            holder.deptNameTV.setText(doctor.getDeptName());
            return convertView;
        }

        private class ViewHolder {
            private CircleImageView iconIv;
            private TextView nameTv, technicalNametv, consultableTv, signableTv, teachTv, orgNameTV, deptNameTV,consultTV,signDoctorTV,consultHisTv;
        }
    }

    /**
     * Handles both kinds of page reply; the cookie is true for a refresh and false for a
     * load-more.
     */
    private class JsonResponseListener extends BasicResponseListener<JSONObject> {

        public JsonResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onFinish() {
            // Ends the list's refresh or load-more indicator after the request, whether it
            // succeeded or failed.
            mXListView.stopAll();
        }

        @Override
        public void onError(NetroidError error) {
            // A network failure sets loading state 3, apart from state 2 for an unreadable reply
            // and state 1 for an empty refresh.
            mLoadingView.setLoadingState(3);
        }

        @Override
        public void onSuccess(JSONObject response) {
            boolean isRefresh = false;
            // A missing cookie is treated as load-more, so the reply is appended.
            if (getCookie() == null) {
                isRefresh = false;
            } else {
                isRefresh = (Boolean) getCookie();
            }
            try {
                // total is the server's count of all matching doctors, not the size of this page;
                // a missing total throws and ends in the JSONException branch.
                int total = response.getInt("total");
                if (total > 0) {
                    if (isRefresh) {
                        // Example: a total of 15 with a limit of 20 means the first page holds
                        // every row, so pull-up loading is turned off; a total of 45 leaves it on.
                        if (total <= DEFAULT_LIMIT) {
                            mXListView.setPullLoadEnable(false);
                        } else {
                            mXListView.setPullLoadEnable(true);
                        }
                        JSONArray jsonArray = response.getJSONArray("rows");
                        // 下一页从已加载的条数开始
                        mStart = jsonArray.length();
                        List<Doctor> doctors = new ArrayList<Doctor>();
                        // Each row must carry every field read below; one missing or mistyped key
                        // throws JSONException, which skips the adapter update and leaves the
                        // current list on screen.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            Doctor doctor = new Doctor();
                            doctor.setDoctorId(obj.getString("opId"));
                            doctor.setCode(obj.getString("code"));
                            doctor.setName(obj.getString("name"));
                            doctor.setIconUrl(obj.getString("iconUrl"));
                            doctor.setTechnicalNo(obj.getString("technicalNo"));
                            doctor.setTechnicalName(obj.getString("technicalName"));
                            doctor.setTeachName(obj.getString("teachName"));
                            doctor.setTeachNo(obj.getString("teachNo"));
                            doctor.setOrgName(obj.getString("orgName"));
                            doctor.setOrgId(obj.getString("hospitalOrgId"));
                            doctor.setInfo(obj.getString("info"));
                            doctor.setExpert(obj.getString("expert"));
                            doctor.setDeptName(obj.getString("platfromDeptName"));
                            doctor.setConsultCount(obj.getInt("consultCount"));
                            doctor.setSignable(obj.getBoolean("signable"));
                            doctor.setIsFocus(1);
                            doctor.setConsultable(obj.getBoolean("consultable"));
                            doctor.setIm(obj.getString("im"));
                            // workTime is parsed as a yyyy-MM-dd date in the device's default time
                            // zone into epoch milliseconds; the text "null" is skipped and a date
                            // that fails to parse is ignored, so the work time stays unset.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                String dateTime = obj.getString("workTime");
                                if(dateTime != null && !dateTime.equals("null")) {
                                    Date date = sdf.parse(dateTime);
                                    long time = date.getTime();
                                    doctor.setWorkTime(time);
                                }
                            } catch(ParseException e) {
                            }
                            doctors.add(doctor);
                        }
                        // The whole page is parsed before the adapter is touched, so the list is
                        // swapped in one step: clear, add, then notify.
                        mAdapter.notifyDataSetInvalidated();
                        mAdapter.getItems().clear();
                        mAdapter.getItems().addAll(doctors);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        JSONArray jsonArray = response.getJSONArray("rows");
                        // Example with a total of 45 and a limit of 20: replies of 20, 20 and 5
                        // rows move mStart to 40 and then 45, and only the last reaches the total
                        // and turns off pull-up loading.
                        mStart += jsonArray.length();
                        if (mStart >= total) {
                            mXListView.setPullLoadEnable(false);
                        }
                        List<Doctor> doctors = new ArrayList<Doctor>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            Doctor doctor = new Doctor();
                            doctor.setDoctorId(obj.getString("opId"));
                            doctor.setCode(obj.getString("code"));
                            doctor.setName(obj.getString("name"));
                            doctor.setIconUrl(obj.getString("iconUrl"));
                            doctor.setTechnicalNo(obj.getString("technicalNo"));
                            doctor.setTechnicalName(obj.getString("technicalName"));
                            doctor.setTeachName(obj.getString("teachName"));
                            doctor.setTeachNo(obj.getString("teachNo"));
                            doctor.setOrgId(obj.getString("hospitalOrgId"));
                            doctor.setOrgName(obj.getString("orgName"));
                            doctor.setInfo(obj.getString("info"));
                            doctor.setExpert(obj.getString("expert"));
                            doctor.setDeptName(obj.getString("platfromDeptName"));
                            doctor.setConsultCount(obj.getInt("consultCount"));
                            doctor.setSignable(obj.getBoolean("signable"));
                            doctor.setIsFocus(1);
                            doctor.setIm(obj.getString("im"));
                            doctor.setConsultable(obj.getBoolean("consultable"));
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                String dateTime = obj.getString("workTime");
                                if(dateTime != null && !dateTime.equals("null")) {
                                    Date date = sdf.parse(dateTime);
                                    long time = date.getTime();
                                    doctor.setWorkTime(time);
                                }
                            } catch(ParseException e) {
                            }
                            doctors.add(doctor);
                        }
                        mAdapter.notifyDataSetInvalidated();
                        // Appends after the rows already shown, without clearing.
                        mAdapter.getItems().addAll(doctors);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // A total of 0 clears the list only on refresh; a load-more reply with a total
                    // of 0 leaves the shown rows in place.
                    if (isRefresh) {
                        mAdapter.notifyDataSetInvalidated();
                        mAdapter.getItems().clear();
                        mAdapter.notifyDataSetChanged();
                        // With the adapter now empty, the loading view becomes visible in state 1.
                        mLoadingView.setLoadingState(1);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Any JSON error, whether from a missing total, a missing rows array or a missing
                // row field, sets state 2 on the loading view.
                mLoadingView.setLoadingState(2);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng page timing starts here and ends in onPause under the same page name, so the two
        // names must match.
        MobclickAgent.onPageStart("CollectDoctorFragment"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CollectDoctorFragment");
    }
}
