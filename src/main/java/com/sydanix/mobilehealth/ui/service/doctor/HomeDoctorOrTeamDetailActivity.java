/*
 * Shows the signing details of one home doctor or doctor team and lets the user apply to sign.
 * LoadingBaseActivity drives the flow. onPreLoad reads the Doctor extra and the current UserInfo,
 * getLoadConfig builds the request from them, and onLoadFinish sets the layout and fills it from
 * the reply. initData parses the "data" object into header text, a rating, one row per team member
 * (each opens DoctorIntroduceActivity) and a numbered list of sign items with nested children. The
 * apply button opens SignUpActivity with the same Doctor.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
import com.sydanix.mobilehealth.ui.service.sign.SignUpActivity;
import com.sydanix.mobilehealth.util.DateUtil;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.widget.ratingbar.RatingBar;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeDoctorOrTeamDetailActivity extends LoadingBaseActivity {

    /**
     * Header fields bound in initView and filled in initData.
     */
    private TextView doctorOrTeamNameTv, createPeopleTv, createTimeTv,
            signedCountTv, belongHospitalTv;

    private TextView serviceFeaturesTv;
    private TextView evaluateAverageTv;
    private TextView evaluateCountTv;
    private TextView applyForTv;
    private TextView doctorCategoryTitleTV;

    private LinearLayout mSignItemsLl;
    private LinearLayout homeDoctorMemberLl;
    private UserInfo mUserInfo;

    private RatingBar mRatingBar;
    private Doctor mDoctor;

    private LayoutInflater mLayoutInflater;

    /**
     * Request parameter keys sent with the detail query.
     */
    private static final String DOCTOR_ID = "doctorId";
    private static final String CATEGORY = "category";
    private static final String TEAM_ID = "teamId";
    /**
     * Text fields whose value reads as this string are shown as empty text instead.
     */
    private static final String STRING_NULL = "null";

    /**
     * Reads mDoctor and mUserInfo, so it relies on onPreLoad having set both; the access key comes
     * from the stored user info.
     */
    @Override
    protected LoadConfig getLoadConfig() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(DOCTOR_ID, mDoctor.getDoctorId());
        params.put(CATEGORY, mDoctor.getCategory());
        params.put(TEAM_ID, mDoctor.getTeamId());
        params.put("accessKey", mUserInfo.getAccessKey());
        LoadConfig config = new LoadConfig(getString(R.string.title_home_doctor_detail), AppConfig.NetWork.URI_HOME_DOCTOR_OR_TEAM_DETAIL, params);
        return config;
    }

    @Override
    protected void onPreLoad(Bundle savedInstanceState) {
        super.onPreLoad(savedInstanceState);
        Intent intent = getIntent();
        // The extra key matches the one the apply button uses for SignUpActivity, so the same
        // Doctor is passed along.
        mDoctor = (Doctor) intent.getSerializableExtra("doctorSignUp");
        mUserInfo = UserInfo.getUserInfo(HomeDoctorOrTeamDetailActivity.this);
        mLayoutInflater = LayoutInflater.from(this);
    }

    @Override
    protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) {

        // The layout is set only once the reply arrives. initView must run before initData, which
        // writes into the views it looks up.
        setContentView(R.layout.activity_home_doctor_or_team_detail);
        setTitle(R.string.title_home_doctor_detail);
        initView();
        initData(jsonObject);
    }

    private void initView() {
        doctorOrTeamNameTv = (TextView) findViewById(R.id.title_doctor_team_name_tv);
        createPeopleTv = (TextView) findViewById(R.id.create_people_tv);
        createTimeTv = (TextView) findViewById(R.id.create_time_tv);
        signedCountTv = (TextView) findViewById(R.id.signed_count_tv);
        belongHospitalTv = (TextView) findViewById(R.id.belong_hospital_tv);
        serviceFeaturesTv = (TextView) findViewById(R.id.service_features_tv);
        evaluateAverageTv = (TextView) findViewById(R.id.evaluate_average_tv);
        evaluateCountTv = (TextView) findViewById(R.id.evaluate_count_tv);
        mSignItemsLl = (LinearLayout) findViewById(R.id.doctor_sign_items_ll);
        homeDoctorMemberLl = (LinearLayout) findViewById(R.id.home_doctor_member_ll);
        mRatingBar = (RatingBar) findViewById(R.id.consult_rb);
        applyForTv = (TextView) findViewById(R.id.btn_sign_apply_for);
        doctorCategoryTitleTV = (TextView) findViewById(R.id.doctor_category_title_tv);

        // The listener reads the Doctor back from the tag instead of the field.
        applyForTv.setTag(mDoctor);

        applyForTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Doctor doctor = (Doctor) v.getTag();
                Intent intent = new Intent(v.getContext(), SignUpActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("doctorSignUp", doctor);
                intent.putExtras(mBundle);
                startActivity(intent);
            }
        });


    }


    /**
     * A missing or mistyped field throws JSONException and stops parsing at that point. The apply
     * button is hidden and a failure toast is shown, and views filled before the failure keep
     * their values.
     */
    private void initData(JSONObject response) {
        String entityName;
        String createPeople;
        String createTime;
        Integer signedCount;
        String belongHospital;
        String serviceFeatures;
        Double evaluateAverage;
        Integer evaluateCount;
        Integer category;
        JSONObject obj;

        try {
            obj = response.getJSONObject("data");

            entityName = obj.getString("entityName").equals(STRING_NULL) ? "" : obj.getString("entityName");
            createPeople = obj.getString("createPeople").equals(STRING_NULL) ? "" : obj.getString("createPeople");
            createTime = obj.getString("createTime").equals(STRING_NULL) ? "" : obj.getString("createTime");
            signedCount = obj.getInt("signedCount");
            belongHospital = obj.getString("belongHospital").equals(STRING_NULL) ? "" : obj.getString("belongHospital");
            serviceFeatures = obj.getString("serviceFeatures").equals(STRING_NULL) ? "" : obj.getString("serviceFeatures");
            evaluateAverage = obj.getDouble("evaluateAverage") == 0.0 ? 0.0d : obj.getDouble("evaluateAverage");
            evaluateCount = obj.getInt("evaluateCount");
            category = obj.getInt("category");

            // Each team member becomes one row in homeDoctorMemberLl, built by getMemberView.
            JSONArray teamMembersJA = obj.getJSONArray("teamMembers");

            for (int i = 0; i < teamMembersJA.length(); i++) {
                Doctor doctor = new Doctor();
                JSONObject doctorObj = teamMembersJA.getJSONObject(i);
                doctor.setOrgName(doctorObj.getString("orgName"));
                doctor.setDeptName(doctorObj.getString("deptName"));
                doctor.setDoctorId(doctorObj.getString("opId"));
                doctor.setCode(doctorObj.getString("code"));
                doctor.setName(doctorObj.getString("name"));
                doctor.setIconUrl(doctorObj.getString("iconUrl"));
                doctor.setTechnicalName(doctorObj.getString("technicalName"));
                doctor.setTeachName(doctorObj.getString("teachName"));
                doctor.setExpert(doctorObj.getString("expert"));
                doctor.setInfo(doctorObj.getString("info"));
                doctor.setMemberCategory(doctorObj.getInt("memberCategory"));

                String workTime = doctorObj.getString("workTime");

                // A real date is stored as epoch milliseconds parsed from yyyy-MM-dd; "null"
                // leaves workTime unset.
                if (!workTime.equals(STRING_NULL)) {
                    Date workDate = DateUtil.toDate(workTime, "yyyy-MM-dd");
                    doctor.setWorkTime(workDate.getTime());
                }

                // Category 0 wraps the name in the single-doctor title format, 1 shows the team
                // name as is, and any other value leaves the header untouched. Because this sits
                // inside the member loop, the header is set only when teamMembers has at least one
                // entry.
                if (category == 0) {
                    doctorOrTeamNameTv.setText(getString(R.string.title_home_doctor_name, entityName));
                    doctorCategoryTitleTV.setText(R.string.title_service_doctor);
                } else if (category == 1) {
                    doctorOrTeamNameTv.setText(entityName);
                    doctorCategoryTitleTV.setText(R.string.title_doctor_team);
                }

                homeDoctorMemberLl.addView(getMemberView(doctor));
            }


            createPeopleTv.setText(getString(R.string.label_create_people, createPeople));
            createTimeTv.setText(getString(R.string.label_create_time, createTime));
            signedCountTv.setText(getString(R.string.label_signed_count, signedCount));
            belongHospitalTv.setText(belongHospital);
            serviceFeaturesTv.setText(serviceFeatures);
            // The average is shown as its double text, e.g. 4.5 becomes "4.5". The rating bar
            // receives the same value as a float.
            evaluateAverageTv.setText(evaluateAverage + "");
            evaluateCountTv.setText(getString(R.string.evaluate_count, evaluateCount));
            mRatingBar.setStar(Float.parseFloat(String.valueOf(evaluateAverage)));


            // A top item with children is a plain heading, and its children are numbered from 1
            // and indented. A top item without children is numbered by its position. For A,
            // B{X,Y}, C the lines read "1. A", "B", "1. X", "2. Y", "3. C".
            JSONArray ja = obj.getJSONArray("signItems");

            for (int i = 0; i < ja.length(); i++) {

                JSONObject jo = ja.getJSONObject(i);
                JSONArray childJA = jo.getJSONArray("children");

                View convertView;
                if (childJA.length() > 0) {
                    convertView = getItemView(jo.getString("name"), jo.getInt("price"), null);
                } else {
                    convertView = getItemView(jo.getString("name"), jo.getInt("price"), i + 1);
                }

                mSignItemsLl.addView(convertView);

                for (int j = 0; j < childJA.length(); j++) {

                    JSONObject childJO = childJA.getJSONObject(j);
                    View childView = getItemView(childJO.getString("name"), childJO.getInt("price"), j + 1);
                    // The 30 is raw pixels, not dp, so the indent looks smaller on denser screens.
                    childView.setPadding(30, 0, 0, 0);
                    mSignItemsLl.addView(childView);

                }

            }

        } catch (JSONException e) {
            applyForTv.setVisibility(View.GONE);
            ToastUtil.toast(HomeDoctorOrTeamDetailActivity.this, R.string.warn_request_fail);
            e.printStackTrace();
        }

        // Runs after both success and failure, since the catch does not return.
        logger.debug("response==" + response.toString());
    }

    /**
     * With a null itemIndex only the name is set and the price view keeps its layout default; this
     * is used for headings. Otherwise it shows "n. name" and a price, where 0 shows no_need_pay
     * and any other amount is formatted with sign_serivce_price_unit.
     */
    private View getItemView(String itemName, Integer price, Integer itemIndex) {

        // Inflated against the parent for layout params but not attached; the caller adds the
        // view.
        View convertView = mLayoutInflater.inflate(R.layout.item_doctor_sign_service_item, mSignItemsLl, false);
        TextView itemNameTV = (TextView) convertView.findViewById(R.id.doctor_sign_service_item_name_tv);

        if (itemIndex != null) {
            itemNameTV.setText(itemIndex + ". " + itemName);
            TextView itemPriceTV = (TextView) convertView.findViewById(R.id.doctor_sign_service_item_price_tv);
            itemPriceTV.setText(price == 0 ? getString(R.string.no_need_pay) : getString(R.string.sign_serivce_price_unit, price + ""));
        } else {
            itemNameTV.setText(itemName);
        }

        return convertView;

    }

    /**
     * Builds one member row: memberCategory 1 gets the leader icon, 2 the member icon, and any
     * other value gets none. Bounds are set first because setCompoundDrawables draws with the
     * drawable's existing bounds. Tapping the row opens DoctorIntroduceActivity with the Doctor
     * under "doctorIntroduce".
     */
    private View getMemberView(Doctor doctor) {

        View convertView = mLayoutInflater.inflate(R.layout.item_team_member, homeDoctorMemberLl, false);
        TextView memberNameTV = (TextView) convertView.findViewById(R.id.team_member_name_tv);
        TextView deptNameTv = (TextView) convertView.findViewById(R.id.team_member_dept_name_tv);

        Drawable leaderDrewable = getResources().getDrawable(R.mipmap.ic_sign_docteam_leader);
        Drawable memberDrewable = getResources().getDrawable(R.mipmap.ic_sign_docteam_member);

        leaderDrewable.setBounds(0, 0, leaderDrewable.getMinimumWidth(), leaderDrewable.getMinimumHeight());
        memberDrewable.setBounds(0, 0, memberDrewable.getMinimumWidth(), memberDrewable.getMinimumHeight());

        if (doctor.getMemberCategory() == 1) {
            memberNameTV.setCompoundDrawables(leaderDrewable, null, null, null);
        } else if (doctor.getMemberCategory() == 2) {
            memberNameTV.setCompoundDrawables(memberDrewable, null, null, null);
        }
        memberNameTV.setText(doctor.getName());
        deptNameTv.setText(doctor.getDeptName());
        convertView.setTag(doctor);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Doctor doctor = (Doctor) v.getTag();
                Intent intent = new Intent(v.getContext(), DoctorIntroduceActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("doctorIntroduce", doctor);
                intent.putExtras(mBundle);
                startActivity(intent);
            }
        });
        return convertView;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so analytics counts only the time this screen is in
        // front.
        MobclickAgent.onPageStart("HomeDoctorOrTeamDetailActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HomeDoctorOrTeamDetailActivity");
    }
}
