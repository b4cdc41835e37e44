/*
 * Shows the doctors of one department on one date and returns the tapped doctor's name and code to
 * the calling activity. initLoadingViews builds the layout with a LoadingView as the list's empty
 * view, then starts getHospitalDoctor. That method posts the access key plus the "deptCode" and
 * "date" extras read from the launching intent. DoctorResponseListener turns the "datas" array
 * into AppointmentDoctor objects in the shared doctors list and hands that list to initViews,
 * which attaches MyAdapter and the click handler. Each row carries its AppointmentDoctor as its
 * plain view tag, which is how a click is mapped back to a doctor.
 */
package com.sydanix.mobilehealth.ui.user.relative;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.AppointmentDoctor;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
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

public class SelectOneDoctorActivity extends LoggedActivity {

    private ListView mRelativeLv;

    private Button mConfirm;

    private Map<String, Boolean> mCheckedMap;

    private LoadingView mLoadingView;

    private UserInfo mUserInfo;
    /**
     * Created once per activity and only ever appended to by onSuccess; initViews is handed this
     * same list object.
     */
    private List<AppointmentDoctor> doctors = new ArrayList<AppointmentDoctor>();
    /**
     * Name of the last doctor kept. It starts as null, and String.equals(null) is false, so the
     * first parsed doctor is always added.
     */
    private String checkDoctor = null;

    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        initLoadingViews();
    }

    private void initLoadingViews() {
        // Loaded before any request is built, because getHospitalDoctor reads its access key.
        mUserInfo = UserInfo.getUserInfo(this);

        setContentView(R.layout.activity_user_select_family);
        setTitle("选择医生");
        mRelativeLv = (ListView) findViewById(R.id.listview);
        mConfirm = (Button) findViewById(R.id.confirm);

        // The ListView shows this LoadingView whenever its adapter is absent or empty, so it fills
        // the screen until initViews installs an adapter with rows.
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        mRelativeLv.setEmptyView(mLoadingView);
        // Tapping the failed state reissues the same doctor request.
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

            @Override
            public void onClick() {
                getHospitalDoctor();
            }
        });

        // No confirm step is used here: tapping a row returns the result and finishes the activity
        // directly.
        mConfirm.setVisibility(View.INVISIBLE);

        getHospitalDoctor();
    }

    private void initViews(final List<AppointmentDoctor> items) {
        reInitHeader();

        MyAdapter adapter = new MyAdapter(this, items);
        mRelativeLv.setAdapter(adapter);

        // Keeps focus on the rows rather than on their child views, so a tap reaches onItemClick.
        mRelativeLv.setItemsCanFocus(false);
        mRelativeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StringBuffer doctorName = new StringBuffer();
                StringBuffer doctorCode = new StringBuffer();

                // getView sets the row's plain tag to the AppointmentDoctor at that position. The
                // holder is stored under the separate R.id.holder key, so the two tags do not
                // overwrite each other.
                AppointmentDoctor AppointmentDepartmentItem = (AppointmentDoctor) view.getTag();
                doctorName.append(AppointmentDepartmentItem.getDoctorName());
                doctorCode.append(AppointmentDepartmentItem.getDoctorCode());
                Intent intent = new Intent();
                Bundle mBundle = new Bundle();
                // The results travel as Serializable String extras "doctorName" and "doctorCode",
                // with RESULT_OK, to a caller that started this activity for result.
                mBundle.putSerializable("doctorName", doctorName.toString());
                mBundle.putSerializable("doctorCode", doctorCode.toString());
                intent.putExtras(mBundle);
                setResult(RESULT_OK, intent);
                SelectOneDoctorActivity.this.finish();

            }

        });
    }


    /**
     * 加载医生列表
     */
    private void getHospitalDoctor() {
        final Map<String, Object> params = new HashMap<String, Object>();
        Intent intent = getIntent();
        // If either extra is missing, getStringExtra returns null and null is put into the request
        // parameters.
        String date = intent.getStringExtra("date");
        String deptCode = intent.getStringExtra("deptCode");

        params.put("accessKey", mUserInfo.getAccessKey());
        params.put("deptCode", deptCode);
        params.put("date", date);

        // The request is queued on Netroid and is answered asynchronously through
        // DoctorResponseListener.
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_APPOINTMENT_DOCTOR,
                params, new DoctorResponseListener()));
    }

    private class DoctorResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // Only code 100 counts as success. Any other code switches the LoadingView to
                // state 1, the same state used for an empty array.
                if (response.getInt("code") == 100) {
                    JSONArray jsonArray = response.getJSONArray("datas");
                    int total = jsonArray.length();
                    if (total > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject service = (JSONObject) jsonArray.get(i);
                            AppointmentDoctor doctor = new AppointmentDoctor();
                            // Every field is read with getString, which throws JSONException when
                            // a key is absent. That aborts the loop, so initViews is not called
                            // and the exception is only printed.
                            doctor.setDoctorName(service.getString("doctorName"));
                            doctor.setDoctorCode(service.getString("doctorCode"));
                            doctor.setRegType(service.getString("regType"));
                            doctor.setDeptCode(service.getString("deptCode"));
                            doctor.setDeptName(service.getString("deptName"));
                            doctor.setRegDate(service.getString("regDate"));
                            doctor.setDoctorSex(service.getString("doctorSex"));
                            doctor.setDoctorTitle(service.getString("doctorTitle"));
                            doctor.setDoctorTitleCode(service.getString("doctorTitleCode"));
                            doctor.setIsHalt(service.getString("isHalt"));
                            doctor.setIsTimeFlag(service.getString("isTimeFlag"));
                            doctor.setTreatFee(service.getString("treatFee"));
                            doctor.setRegFee(service.getString("regFee"));

                            // 跳过与上一条同名的医生
                            if (!doctor.getDoctorName().equals(checkDoctor)) {
                                checkDoctor = doctor.getDoctorName();
                                doctors.add(doctor);
                            }
                        }
                        // Called once after the loop with the whole list. When every entry parses,
                        // the list has at least one doctor, because the first entry is always
                        // kept.
                        initViews(doctors);
                    } else {
                        mLoadingView.setLoadingState(1);
                    }
                } else {
                    mLoadingView.setLoadingState(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached on every path, including after a caught JSONException.
            logger.debug("response==" + response.toString());

        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // Timeouts ask the user to check the network, while server errors and all other errors
            // share the generic request-failed message. The LoadingView state is not changed here.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(SelectOneDoctorActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(SelectOneDoctorActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(SelectOneDoctorActivity.this, R.string.warn_request_fail);
            }
        }
    }

    /**
     * Reuses the relative-selection row layout. Only the name view is filled; the age and relation
     * views keep whatever the layout inflates.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public List<AppointmentDoctor> items;

        /**
         * Replaces a null list with an empty one on demand. getCount and getItem read the field
         * directly and do not go through this.
         */
        public List<AppointmentDoctor> getItems() {
            if (items == null) {
                items = new ArrayList<AppointmentDoctor>();
            }
            return items;
        }

        public MyAdapter(Context context, List<AppointmentDoctor> items) {
            mInflater = LayoutInflater.from(context);
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public AppointmentDoctor getItem(int position) {
            return items.get(position);
        }

        /**
         * Row ids are just positions. The click handler ignores the id and uses the view tag
         * instead.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View-holder recycling: a new row is inflated and its child views are cached under
            // R.id.holder, while a recycled row reuses the cached holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_select_relative_list_view, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.age = (TextView) convertView.findViewById(R.id.age);
                holder.relation = (TextView) convertView.findViewById(R.id.relation);
                holder.cBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }

            AppointmentDoctor doctorItem = items.get(position);
            // The checkbox is tagged with its item but hidden, so each row acts as a single-tap
            // choice.
            holder.cBox.setTag(R.id.data, doctorItem);

            holder.cBox.setVisibility(View.GONE);
            holder.name.setText(doctorItem.getDoctorName());

            // Set again on every bind, so a recycled row's tag always matches the doctor it now
            // shows.
            convertView.setTag(doctorItem);

            return convertView;
        }

        public final class ViewHolder {
            public TextView name;
            public TextView age;
            public TextView relation;
            public CheckBox cBox;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause bracket the time this page is visible, keyed
        // by the same name string.
        MobclickAgent.onPageStart("SelectOneDoctorActivity"); // 统计页面
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SelectOneDoctorActivity");
    }
}
