/*
 * Shows one department, passed in under the "dept" extra, with its name, its organization and the
 * doctors in it. Doctors are fetched by a POST with the organization id, the department id and an
 * optional technical filter. The filter popup is created on first use, and each choice stores its
 * code in mCondition and sends a new request. Each successful response replaces the list adapter.
 * Tapping a doctor opens DoctorIntroduceActivity when the doctor can neither consult nor sign, and
 * DoctorHomeActivity otherwise.
 */
package com.sydanix.mobilehealth.ui.service.department;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Department;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorIntroduceActivity;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.stikkyheader.StikkyHeaderBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeptHomeActivity extends BaseActivity {

    /**
     * The same key reads the department from the starting intent and passes it on to
     * DeptInfoActivity.
     */
    public static final String PARAM_EXTRA_DEPARTMENT = "dept";

    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mDisplayImageOptions;

    private TextView mNameTv;
    private TextView mMedicalOrgNameTv;
    private TextView mOrgInfoTv;
    private TextView mFilterTv;

    private ListView mDoctorListView;

    private DoctorFilterPopupWindow mDoctorFilterPopupWindow;
    private LoadingView mLoadingView;
    private Department mDepartment;

    /**
     * Holds the current filter; technicalNo starts null, so the first load puts a null value into
     * the request parameters.
     */
    private Condition mCondition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dept_home);

        initView();
    }

    private void initView() {
        // An empty or failed icon URL falls back to the contact placeholder; images are cached on
        // disc and drawn as circles.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_empty_contact)
                .showImageOnFail(R.mipmap.ic_empty_contact)
                .cacheOnDisc()
                .displayer(new CircleDisplayer())
                .build();
        mCondition = new Condition();
        // The activity needs this extra: mDepartment is used below and in loadDoctor without a
        // null check.
        mDepartment = (Department) getIntent().getSerializableExtra(PARAM_EXTRA_DEPARTMENT);

        mOrgInfoTv = (TextView) findViewById(R.id.medical_org_detail_tv);
        mOrgInfoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DeptInfoActivity.class);
                intent.putExtra(PARAM_EXTRA_DEPARTMENT, mDepartment);
                startActivity(intent);
            }
        });

        mFilterTv = (TextView) findViewById(R.id.filter_tv);
        mFilterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup and its listener are made once; later taps reopen the same instance
                // below the filter text.
                if (null == mDoctorFilterPopupWindow) {
                    mDoctorFilterPopupWindow = new DoctorFilterPopupWindow(DeptHomeActivity.this);
                    mDoctorFilterPopupWindow.setOnConItemChooseListener(new DoctorFilterPopupWindow.OnConItemChooseListener() {
                        @Override
                        public void onChoose(int con, DoctorFilterPopupWindow.ConItem item) {
                            mFilterTv.setText(item.getName());
                            // The chosen item's code becomes the filter, and loadDoctor fetches
                            // the list again with it.
                            mCondition.technicalNo = item.getCode();

                            loadDoctor();
                        }
                    });
                }
                mDoctorFilterPopupWindow.showAsDropDown(v);
            }
        });

        mNameTv = (TextView) findViewById(R.id.name_tv);
        mNameTv.setText(mDepartment.getName());

        mMedicalOrgNameTv = (TextView) findViewById(R.id.medical_org_tv);
        mMedicalOrgNameTv.setText("(" + mDepartment.getOrgName() + ")");

        mDoctorListView = (ListView) findViewById(R.id.doctor_list);
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        // The loading view shows whenever the list has no adapter or no rows, which is how the
        // states set by the listener become visible.
        mDoctorListView.setEmptyView(mLoadingView);
        mDoctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // The cast relies on the list's adapter being wrapped in a HeaderViewListAdapter,
                // whose getItem accounts for header rows before reaching DoctorAdapter.
                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) parent.getAdapter();
                Doctor doctor = (Doctor) headerViewListAdapter.getItem(position);
                // For example, a doctor with consultable and signable both false opens the
                // introduction under "doctorIntroduce"; if either flag is true, the doctor home
                // opens under "doctor".
                if(!(doctor.isConsultable()||doctor.isSignable())) {
	                 Intent intent = new Intent(DeptHomeActivity.this, DoctorIntroduceActivity.class);
	                 Bundle mBundle = new Bundle();
	                 mBundle.putSerializable("doctorIntroduce", doctor);
	                 intent.putExtras(mBundle);
	                 startActivity(intent);
                 }else{
                     Intent intent = new Intent(DeptHomeActivity.this, DoctorHomeActivity.class);
                     intent.putExtra("doctor", doctor);
                     startActivity(intent);
                 }
            }
        });

        View headerView = findViewById(R.id.stick_header);
        // Pins the header view above the doctor list through the builder.
        StikkyHeaderBuilder.stickTo(mDoctorListView)
                .setHeader(headerView)
                .minHeightHeader(300)
                .build();
        // The first load sends no technical filter.
        loadDoctor();
    }

    /**
     * Each call posts a new request; the response listener replaces the list's adapter wholesale
     * rather than adding to it.
     */
    private void loadDoctor() {
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put("orgId", mDepartment.getOrgId());
        requestParam.put("departmentId", mDepartment.getDepartmentId());
        requestParam.put("technicalNo", mCondition.technicalNo);

        Netroid.addRequest(new JsonObjectPostRequest(
                AppConfig.NetWork.URI_DOCTOR_IN_DEPT, requestParam, new DoctorResponseListener()));
    }

    /**
     * 请求科室医生详情 JSON 结果监听
     */
    private class DoctorResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onError(NetroidError error) {
            // Request errors use state 3, which differs from the state 2 used when the response
            // cannot be parsed.
            mLoadingView.setLoadingState(3);
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                int total = response.getInt("total");
                if (total > 0) {
                    // If total is positive but "rows" is empty, the adapter has no items and the
                    // empty view keeps whatever state it last had.
                    JSONArray jsonArray = response.getJSONArray("rows");
                    List<Doctor> doctors = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        Doctor doctor = new Doctor();
                        // The organization and department names come from the department passed
                        // in, not from each row; the row's "opId" becomes the doctor id.
                        doctor.setOrgName(mDepartment.getOrgName());
                        doctor.setDeptName(mDepartment.getName());
                        doctor.setDoctorId(obj.getString("opId"));
                        doctor.setCode(obj.getString("code"));
                        doctor.setName(obj.getString("name"));
                        doctor.setStatus(obj.getInt("status"));
                        doctor.setIconUrl(obj.getString("iconUrl"));
                        doctor.setTechnicalNo(obj.getString("technicalNo"));
                        doctor.setTechnicalName(obj.getString("technicalName"));
                        doctor.setTeachName(obj.getString("teachName"));
                        doctor.setTeachNo(obj.getString("teachNo"));
                        doctor.setExpert(obj.getString("expert"));
                        doctor.setConsultCount(obj.getInt("consultCount"));
                        doctor.setSignable(obj.getBoolean("signable"));
                        doctor.setConsultable(obj.getBoolean("consultable"));
                        doctor.setIm(obj.getString("im"));
                        doctor.setInfo(obj.getString("info"));
                        doctors.add(doctor);
                    }

                    DoctorAdapter adapter = new DoctorAdapter(DeptHomeActivity.this, doctors);
                    mDoctorListView.setAdapter(adapter);
                } else {
                    // Clearing the adapter drops the doctors of an earlier request, for example
                    // after a filter matches nobody, so the empty view can show state 1.
                    mDoctorListView.setAdapter(null);
                    mLoadingView.setLoadingState(1);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                mLoadingView.setLoadingState(2);
            }
        }
    }

    private class DoctorAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private List<Doctor> items;

        public DoctorAdapter(Context context, List<Doctor> items) {
            this.mLayoutInflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public List<Doctor> getItems() {
            return items;
        }

        @Override
        public Doctor getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when there is no view to recycle, and child views are looked
            // up again on every bind.
            if (null == convertView) {
                convertView = mLayoutInflater.inflate(R.layout.item_doctor, parent, false);
            }
            Doctor doctor = getItem(position);

            ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
            mImageLoader.displayImage(doctor.getIconUrl(), iconIv, mDisplayImageOptions);
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            nameTv.setText(doctor.getName());
            TextView expertTv = (TextView) convertView.findViewById(R.id.expert_tv);
            TextView technicalTv = (TextView) convertView.findViewById(R.id.technical_tv);
            TextView teachTv = (TextView) convertView.findViewById(R.id.teach_tv);

            expertTv.setText( doctor.getExpert());

            TextView consultableTv = (TextView) convertView.findViewById(R.id.consult_enable_tv);
            // The consult label needs both the consultable flag and a non-empty im value. For
            // example, consultable true with an empty im keeps it hidden.
            consultableTv.setVisibility(doctor.isConsultable() ? View.VISIBLE : View.GONE);
            if(TextUtils.isEmpty(doctor.getIm())){
                consultableTv.setVisibility(View.GONE);
            }

            TextView signableTv = (TextView) convertView.findViewById(R.id.sign_enable_tv);
            signableTv.setVisibility(doctor.isSignable() == true ? View.VISIBLE : View.GONE);

            technicalTv.setText(doctor.getTechnicalName());
            //根据获取的数据显示相应的“主治医师”或者“副主任医师”等（可能有数据为null,在此避免职称与null连在一起显示）
            if (!doctor.getTeachName().equals(null) && !doctor.getTeachName().equals("null")) {
                teachTv.setVisibility(View.VISIBLE);
                teachTv.setText(doctor.getTeachName());
            } else {
                teachTv.setVisibility(View.INVISIBLE);
            }

            TextView consultCountTv = (TextView) convertView.findViewById(R.id.consult_count_tv);
            // The count is turned into a string to serve as the format argument of consult_count.
            consultCountTv.setText(getString(R.string.consult_count, doctor.getConsultCount() + ""));

            return convertView;
        }
    }


    /**
     * Filter state that loadDoctor sends with every request.
     */
    private class Condition {
        private String technicalNo;
    }
    @Override
    protected void onResume() {
    super.onResume();
    // Reports the start of this page to Umeng analytics; onPause ends it under the same name.
    MobclickAgent.onPageStart("DeptHomeActivity"); 
    }
    
    @Override
    protected void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("DeptHomeActivity"); 
    }
}
