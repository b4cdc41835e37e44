/*
 * Shows the latest blood-glucose, blood-pressure and medication record for the user, or for a
 * relative given by the "relativeId" argument, and links to the history and add screens.
 * onViewCreated calls initView, which wires the click listeners, and then onRefresh posts the
 * customer id to the summary endpoint. JsonResponseListener shows a LoadingDialog while the
 * request runs and passes "data" to initData, which fills each TextView from its own sub-object.
 * The record-now button starts an add screen for result from the top-most parent fragment, and a
 * RESULT_OK result with REQUEST_CODE_REFRESH triggers another onRefresh.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Ncds;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健康评估--三高页面
 */
public class HealthNcdsPageFragment extends Fragment {
    private Button recordNowBTN;
    private TextView bloodGlucoseTV, bloodPressureTV, medicationTV;

    private String relativeId;
    private UserInfo mUserInfo;

    /**
     * Shared between the startActivityForResult calls and the check in onActivityResult; both must
     * use the same value for the refresh to happen.
     */
    public static final int REQUEST_CODE_REFRESH = 1; // 将请求码定义为1

    private LoadingDialog mLoadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.frag_health_ncds_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        onRefresh();
    }

    private void initView(View view) {
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle; the "relativeId" key inside it may be absent.
        relativeId = getArguments().getString("relativeId");
        mUserInfo = UserInfo.getUserInfo(getActivity());

        // Created once per view and reused by every refresh's onPreExecute and onFinish.
        mLoadingDialog = new LoadingDialog(getActivity());

        recordNowBTN = (Button) view.findViewById(R.id.record_now_btn);
        bloodGlucoseTV = (TextView) view.findViewById(R.id.blood_glucose_tv);
        bloodPressureTV = (TextView) view.findViewById(R.id.blood_pressure_tv);
        medicationTV = (TextView) view.findViewById(R.id.medication_tv);

        // Each of the three summary views opens its history screen and passes relativeId on, so
        // the history shows the same person as this page.
        bloodGlucoseTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), HealthBloodGlucoseRecordActivity.class);
                intent.putExtra("relativeId", relativeId);
                startActivity(intent);
            }
        });
        bloodPressureTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), HealthBloodPressureRecordActivity.class);
                intent.putExtra("relativeId", relativeId);
                startActivity(intent);
            }
        });
        medicationTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), HealthMedicationRecordActivity.class);
                intent.putExtra("relativeId", relativeId);
                startActivity(intent);
            }
        });

        recordNowBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Index 0 opens the glucose add screen and 1 the blood-pressure one; every other
                // index, which here can only be 2, opens the medication one.
                builder.setItems(new String[]{"血糖", "血压", "用药"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(getActivity(), HealthAddBloodGlucoseActivity.class);
                            intent.putExtra("relativeId", relativeId);
                            // The activity is started from the top-most parent fragment, so the
                            // framework routes its result to that fragment's onActivityResult.
                            getRootFragment().startActivityForResult(intent, REQUEST_CODE_REFRESH);
                        } else if (which == 1) {
                            Intent intent = new Intent(getActivity(), HealthAddBloodPressureActivity.class);
                            intent.putExtra("relativeId", relativeId);
                            getRootFragment().startActivityForResult(intent, REQUEST_CODE_REFRESH);
                        } else {
                            Intent intent = new Intent(getActivity(), HealthAddMedicationActivity.class);
                            intent.putExtra("relativeId", relativeId);
                            getRootFragment().startActivityForResult(intent, REQUEST_CODE_REFRESH);
                        }
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks must pass, so backing out of an add screen without RESULT_OK leaves the
        // summary as it is.
        if (requestCode == REQUEST_CODE_REFRESH && resultCode == Activity.RESULT_OK) {
            onRefresh();
        }
    }

    private void onRefresh() {
        Map<String, Object> params = new HashMap<>();
        // Same id rule as the medication list: a null or empty relativeId falls back to the user's
        // own customer id.
        params.put("refCusId", TextUtils.isEmpty(relativeId) ? mUserInfo.getCustomerId() : relativeId);
        Netroid.addRequest(new JsonObjectPostRequest(
                AppConfig.NetWork.URI_LIST_NCDS, params, new JsonResponseListener()));
    }

    /**
     * Each of the three sections has its own try. A missing or malformed "bloodGlucose",
     * "bloodPressure" or "medication" object leaves only that TextView unchanged, while the others
     * still update.
     */
    private void initData(JSONObject jsonObject) {
        try {
            JSONObject bloodGlucoseJO = jsonObject.getJSONObject("bloodGlucose");
            Ncds bloodGlucoseNcds = new Ncds();
            bloodGlucoseNcds.setOpId(bloodGlucoseJO.getString("opId"));
            bloodGlucoseNcds.setCreateTime(bloodGlucoseJO.getString("createTime"));
            bloodGlucoseNcds.setRecordTime(bloodGlucoseJO.getString("recordTime"));
            bloodGlucoseNcds.setPeriod(bloodGlucoseJO.getInt("period"));
            bloodGlucoseNcds.setBloodGlucose(bloodGlucoseJO.getDouble("bloodGlucose"));
            // health_latest_record takes four arguments: record time, a label, a value and a unit.
            // Here the label is Ncds.periodArr[period], so "period" must be a valid index into
            // that array.
            bloodGlucoseTV.setText(getString(R.string.health_latest_record, bloodGlucoseNcds.getRecordTime(),
                    Ncds.periodArr[bloodGlucoseNcds.getPeriod()],
                    bloodGlucoseNcds.getBloodGlucose().toString(),
                    getString(R.string.hint_health_blood_glucose_value_unit)).toString());
        } catch (JSONException e) {

        }
        try {
            JSONObject bloodPressureJO = jsonObject.getJSONObject("bloodPressure");
            Ncds bloodPressureNcds = new Ncds();
            bloodPressureNcds.setOpId(bloodPressureJO.getString("opId"));
            bloodPressureNcds.setCreateTime(bloodPressureJO.getString("createTime"));
            bloodPressureNcds.setRecordTime(bloodPressureJO.getString("recordTime"));
            bloodPressureNcds.setSystolicPressure(bloodPressureJO.getInt("systolicPressure"));
            bloodPressureNcds.setDiastolicPressure(bloodPressureJO.getInt("diastolicPressure"));
            // Builds two lines with the same format and the same record time, the systolic one
            // first. For example, readings of 120 and 80 give two lines that differ only in label
            // and number.
            bloodPressureTV.setText(getString(R.string.health_latest_record, bloodPressureNcds.getRecordTime(),
                            getString(R.string.health_systolic_pressure),
                            bloodPressureNcds.getSystolicPressure().toString(),
                            getString(R.string.hint_health_blood_pressure_value_unit)).toString() + "\n"
                    + getString(R.string.health_latest_record, bloodPressureNcds.getRecordTime(),
                    getString(R.string.health_diastolic_pressure),
                    bloodPressureNcds.getDiastolicPressure().toString(),
                    getString(R.string.hint_health_blood_pressure_value_unit)).toString());
        } catch (JSONException e) {

        }
        try {
            JSONObject medicationJO = jsonObject.getJSONObject("medication");
            Ncds medicationNcds = new Ncds();
            medicationNcds.setOpId(medicationJO.getString("opId"));
            medicationNcds.setCreateTime(medicationJO.getString("createTime"));
            medicationNcds.setRecordTime(medicationJO.getString("recordTime"));
            medicationNcds.setMedication(medicationJO.getInt("medication"));
            // The medication label fills the value slot and the unit slot is "", because a
            // medication entry has no numeric unit; "medication" must be a valid index into
            // Ncds.medicationArr.
            medicationTV.setText(getString(R.string.health_latest_record, medicationNcds.getRecordTime(),
                    getString(R.string.health_medication),
                    Ncds.medicationArr[medicationNcds.getMedication()],
                    "").toString());
        } catch (JSONException e) {

        }


    }

    /**
     * 获取最顶层的父fragment
     */
    private Fragment getRootFragment() {
        // Starts from the direct parent and climbs until a fragment has no parent. With A hosting
        // B and B hosting this fragment, the walk goes B, then A, and returns A. The direct parent
        // is dereferenced in the loop condition, so the fragment has to be nested.
        Fragment parentFrag = getParentFragment();
        Fragment result = parentFrag;
        while (parentFrag.getParentFragment() != null) {
            parentFrag = parentFrag.getParentFragment();
            result = parentFrag;
        }
        return result;
    }

    private static final Log logger = LogFactory.getLog(HealthNcdsPageFragment.class);
    private class JsonResponseListener extends BasicResponseListener<JSONObject> {


        @Override
        public void onPreExecute() {
            // Shows the shared dialog before each request; onFinish hides it.
            mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            // onFinish checks isShowing so it only dismisses a dialog that is actually shown.
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            // getActivity() returns null once the fragment is detached, and the response is then
            // dropped before any view or toast is touched.
            if (getActivity() == null) {
                return;
            }
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    // Only the "data" object is passed on; initData reads the three record
                    // sections from it.
                    initData(response.getJSONObject("data"));
                } else {
                    ToastUtil.toast(getActivity(), R.string.fail_process);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Logged after handling, so it runs on both the success and the failure branch but not
            // after an uncaught exception from initData.
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // Only a timeout gets the network-check message; server errors and all other errors
            // show the same request-failed toast.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(getActivity(), R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(getActivity(), R.string.warn_request_fail);
            } else {
                ToastUtil.toast(getActivity(), R.string.warn_request_fail);
            }
        }
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("HealthNcdsPageFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HealthNcdsPageFragment");
    }
}
