/*
 * Loads and shows the logged-in user's basic health profile. LoggedLoadingBaseActivity drives the
 * flow: onPreLoad reads UserInfo, getLoadConfig builds the request from the user's access key, and
 * onLoadFinish receives the JSON, sets the layout, binds the TextViews and fills them.
 * getLoadConfig reads mUserInfo, so it needs onPreLoad to have run first.
 */
package com.sydanix.mobilehealth.ui.health;

import android.os.Bundle;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedLoadingBaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健康档案--患者基本信息
 */
public class HealthPatientInfoActivity extends LoggedLoadingBaseActivity {
    private TextView healthNoTV, nameTV, bloodTypeTV, rhBloodTypeTV, allergicDrugTV, allergicHisTV, medicalHisTV;
    private UserInfo mUserInfo;

    @Override
    protected LoadConfig getLoadConfig() {
        // The request names the user only by access key; no relativeId is read, so this screen
        // shows only the logged-in user.
        Map<String, Object> params = new HashMap<>();
        params.put("accessKey", mUserInfo.getAccessKey());
        // The config carries the title shown while loading, the profile endpoint and the request
        // parameters.
        LoadConfig config = new LoggedLoadingBaseActivity.LoadConfig(getString(R.string.personal_info),
                AppConfig.NetWork.URI_GET_HEALTH_PATIENT_INFO, params);
        return config;
    }

    @Override
    protected void onPreLoad(Bundle savedInstanceState) {
        super.onPreLoad(savedInstanceState);
        mUserInfo = UserInfo.getUserInfo(HealthPatientInfoActivity.this);
    }


    @Override
    protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) {
        // The layout is set only once the data has arrived, so the TextViews exist only from this
        // point on.
        setContentView(R.layout.activity_health_patient_info);
        setTitle(R.string.personal_info);
        setLeftIcon(R.mipmap.ic_close);
        // initView must come before initData, because initData writes into the views that initView
        // finds.
        initView();
        initData(jsonObject);
    }


    private void initView() {
        healthNoTV = (TextView) findViewById(R.id.health_no_tv);
        nameTV = (TextView) findViewById(R.id.health_name_tv);
        bloodTypeTV = (TextView) findViewById(R.id.health_blood_type_tv);
        rhBloodTypeTV = (TextView) findViewById(R.id.health_rh_blood_type_tv);
        allergicDrugTV = (TextView) findViewById(R.id.health_allergic_drug_tv);
        allergicHisTV = (TextView) findViewById(R.id.health_allergic_his_tv);
        medicalHisTV = (TextView) findViewById(R.id.health_medical_his_tv);
    }

    private void initData(JSONObject jsonObject) {
        // All seven fields share one try, so the first missing key stops the rest. For example, if
        // "bloodRH" is absent, the number, name and ABO type are set and the last four fields keep
        // their layout text.
        try {
            healthNoTV.setText(jsonObject.getString("keyCode"));
            nameTV.setText(jsonObject.getString("name"));
            bloodTypeTV.setText(jsonObject.getString("bloodABO"));
            rhBloodTypeTV.setText(jsonObject.getString("bloodRH"));
            allergicDrugTV.setText(jsonObject.getString("allergicDrug"));
            allergicHisTV.setText(jsonObject.getString("allergicHistory"));
            medicalHisTV.setText(jsonObject.getString("medicalHistory"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("HealthPatientInfoActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HealthPatientInfoActivity");
    }
}
