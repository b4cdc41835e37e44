/*
 * Collects a name and an identity card number to request health reports from a hospital's records
 * system. The intent supplies a list of HealthAuthInfo entries plus the hospital id, name and
 * code. The first entry prefills the form and supplies the relative id and the stored card
 * numbers; the remaining entries are listed by hospital name. submit validates the form, derives
 * the card type and isValidate, then posts the request, and a successful reply opens the main tab
 * screen on its health tab.
 */
package com.sydanix.mobilehealth.ui.health;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.HealthAuthInfo;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.flowLayout.FlowLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthGetReportActivity extends BaseActivity {

    private EditText nameET;
    private EditText cardNumET;
    private RadioGroup cardRG;
    private UserInfo mUserInfo;
    private Button confirmSubmitBTN;
    private TextView hospitalNameTV;
    private FlowLayout hospitalHisFL;

    /**
     * Parameter names of the report request.
     */
    private static final String RELATIVE_ID = "relativeId";
    private static final String ACCESS_KEY = "accessKey";
    private static final String CARD_TYPE = "cardType";
    private static final String CARD = "card";
    private static final String CUSTOMER_NAME = "customerName";
    private static final String IS_VALIDATE = "isValidate";

    /**
     * Set from the first list entry in initData before any radio button is checked there, because
     * checking a button fires the listener that reads it; submit reads it as well.
     */
    private HealthAuthInfo mHealthAuthInfo;
    private List<HealthAuthInfo> mHealthAuthInfoList;
    private String hospitalId;
    private String hospitalName;
    private String hospitalCode;
    private LayoutInflater mLayoutInflater;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_get_report);
        setTitle(R.string.health_get_report);
        initView();
        initData();
    }

    private void initView() {
        mLayoutInflater = LayoutInflater.from(this);
        mUserInfo = UserInfo.getUserInfo(this);
        mLoadingDialog = new LoadingDialog(this);
        Intent intent = getIntent();
        // initData walks this list, so the caller must pass it under "authInfoList".
        mHealthAuthInfoList = intent.getParcelableArrayListExtra("authInfoList");
        hospitalId = intent.getStringExtra("hospitalId");
        hospitalName = intent.getStringExtra("hospitalName");
        hospitalCode = intent.getStringExtra("hospitalCode");
        nameET = (EditText) findViewById(R.id.name_et);
        cardNumET = (EditText) findViewById(R.id.card_num_et);
        cardRG = (RadioGroup) findViewById(R.id.card_rg);
        hospitalNameTV = (TextView) findViewById(R.id.hospital_tv);
        hospitalHisFL = (FlowLayout) findViewById(R.id.hospital_his_fl);
        confirmSubmitBTN = (Button) findViewById(R.id.confirm_submit_btn);
        hospitalNameTV.setText(hospitalName);

        confirmSubmitBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Switching the type overwrites the number field with the stored number for that type,
        // replacing anything the user typed.
        cardRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 证件类型: 1 身份证(idCard), 2 医保卡(sbCard), 3 jzCard, by the button's position
                int cardType = group.indexOfChild(group.findViewById(checkedId)) + 1;
                if (cardType == 1) {
                    cardNumET.setText(mHealthAuthInfo.getIdCard());
                } else if (cardType == 2) {
                    cardNumET.setText(mHealthAuthInfo.getSbCard());
                } else if (cardType == 3) {
                    cardNumET.setText(mHealthAuthInfo.getJzCard());
                }
            }
        });
    }

    /**
     * Entry 0 fills the form and entries from 1 on add one hospital row each.
     */
    private void initData() {
        for (int i = 0; i < mHealthAuthInfoList.size(); i++) {
            HealthAuthInfo healthAuthInfo = mHealthAuthInfoList.get(i);

            if (i == 0) {
                mHealthAuthInfo = healthAuthInfo;
                // A known real name locks the name field so it cannot be edited.
                if (!TextUtils.isEmpty(healthAuthInfo.getRealName())) {
                    nameET.setEnabled(false);
                    nameET.setText(mHealthAuthInfo.getRealName());
                }

                // 证件类型: 1 身份证(idCard), 2 医保卡(sbCard), 3 jzCard
                if (!TextUtils.isEmpty(healthAuthInfo.getIdCard())) {
                    nameET.setEnabled(TextUtils.isEmpty(healthAuthInfo.getRealName()));
                    RadioButton rb = (RadioButton) cardRG.getChildAt(0);
                    rb.setChecked(true);
                    cardNumET.setText(healthAuthInfo.getIdCard());
                } else if (!TextUtils.isEmpty(healthAuthInfo.getSbCard()) && TextUtils.isEmpty(healthAuthInfo.getIdCard())) {
                    RadioButton rb = (RadioButton) cardRG.getChildAt(1);
                    rb.setChecked(true);
                    cardNumET.setText(healthAuthInfo.getSbCard());
                } else if (!TextUtils.isEmpty(healthAuthInfo.getJzCard())) {
                    RadioButton rb = (RadioButton) cardRG.getChildAt(2);
                    rb.setChecked(true);
                    cardNumET.setText(healthAuthInfo.getJzCard());
                }

            } else {
                // Every entry after the first is shown only by its hospital name.
                View view = mLayoutInflater.inflate(R.layout.item_health_hospital_his, null);
                TextView hospitalNameTV = (TextView) view.findViewById(R.id.hospital_name_tv);
                hospitalNameTV.setText(healthAuthInfo.getHospitalName());
                hospitalHisFL.addView(view);
            }
        }
    }

    /**
     * Checks run in order name, card type, card number; the first failure shakes that view, shows
     * a toast and stops the submit.
     */
    private void submit() {
        String customerName = nameET.getText().toString();
        if (TextUtils.isEmpty(customerName)) {
            ToastUtil.shakeAndToast(this, nameET, "请输入真实姓名");
            return;
        }

        if (cardRG.getCheckedRadioButtonId() == -1) {
            ToastUtil.shakeAndToast(this, cardRG, "请选择证件类型");
            return;
        }

        if (TextUtils.isEmpty(cardNumET.getText().toString())) {
            ToastUtil.shakeAndToast(this, cardNumET, "请输入证件号码");
            return;
        }
        // The checked button's position from 1 is sent as the card type, e.g. 2 means medical insurance card.
        int cardType = cardRG.indexOfChild(cardRG.findViewById(cardRG.getCheckedRadioButtonId())) + 1;
        Map<String, Object> params = new HashMap<>();
        String card = cardNumET.getText().toString();
        // isValidate becomes 1 only when the entered number equals the stored, non-empty number of
        // the chosen type. For example, type 2 with a stored sbCard of 123 gives 1 when 123 is
        // typed and 0 when 124 is typed.
        int isValidate = 0;
        if (cardType == 1 && !TextUtils.isEmpty(mHealthAuthInfo.getIdCard()) && card.equals(mHealthAuthInfo.getIdCard())) {
            isValidate = 1;
        } else if (cardType == 2 && !TextUtils.isEmpty(mHealthAuthInfo.getSbCard()) && card.equals(mHealthAuthInfo.getSbCard())) {
            isValidate = 1;
        } else if (cardType == 3 && !TextUtils.isEmpty(mHealthAuthInfo.getJzCard()) && card.equals(mHealthAuthInfo.getJzCard())) {
            isValidate = 1;
        }

        params.put(CUSTOMER_NAME, customerName);
        params.put(CARD_TYPE, cardType);
        params.put(CARD, card);
        params.put(IS_VALIDATE, isValidate);
        params.put(ACCESS_KEY, mUserInfo.getAccessKey());
        // The relative id always comes from the first list entry.
        params.put(RELATIVE_ID, mHealthAuthInfo.getRelativeId());
        params.put("hospitalId", hospitalId);
        params.put("hospitalCode", hospitalCode);
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_HEALTH_REPORT_FROM_HIS, params, new JsonResponseListener()));
    }

    /**
     * Shows the loading dialog before the request and dismisses it when the request finishes.
     */
    private class JsonResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onPreExecute() {
            mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    // 跳转到健康主页面
                    Intent intent = new Intent(HealthGetReportActivity.this, MainTabActivity.class);
                    // The extra names the tab to open, using the health tab's title string.
                    intent.putExtra("tab_tag", getString(R.string.tab_health));
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.toast(HealthGetReportActivity.this, R.string.warn_request_fail);
            }
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HealthGetReportActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HealthGetReportActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HealthGetReportActivity.this, R.string.warn_request_fail);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("HealthGetReportActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HealthGetReportActivity");
    }
}
