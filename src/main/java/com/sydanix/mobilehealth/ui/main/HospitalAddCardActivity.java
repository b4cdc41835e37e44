/*
 * Binds a hospital card to the signed-in user's account at the medical organisation passed in by
 * the caller. The user picks a cardholder in a relative picker, whose result fills the patient
 * fields, then enters a card number and a visit type. Submitting posts these to the bind endpoint,
 * and success returns RESULT_OK to the caller. A separate button requests a verification code for
 * the cardholder's phone and then runs a 60-second countdown on the main-thread handler before the
 * button can be pressed again.
 */
package com.sydanix.mobilehealth.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.user.relative.SelectOneRelativeActivityForCard;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HospitalAddCardActivity extends BaseActivity {
    /**
     * Keys read from the intent the cardholder picker returns; PARAM_MEDICAL_ORG is read from the
     * intent that starts this screen.
     */
    public static final String PARAM_EXTRA_OPID = "opid"; //id
    public static final String PARAM_EXTRA_PATIEN = "patienName";//患者姓名
    public static final String PARAM_EXTRA_PHONE = "phone";//联系电话
    public static final String PARAM_EXTRA_IDCARD = "idCard";//身份证号
    public static final String PARAM_MEDICAL_ORG = "org";//医院信息
    public static final String PARAM_EXTRA_SELECT_FAMILY = "selectFamily";//选择的用户
    /**
     * Matched in onActivityResult so that only the picker's result fills the patient fields.
     */
    private static final int REQUEST_CODE_SELECT_INFO = 1;
    /**
     * The four patient fields are set only in onActivityResult; mPatientName stays null until a
     * cardholder is picked, which submit checks.
     */
    private String mPatientId;
    private String mPatientName;
    private String mPatientIdCard;//身份证号
    private String mPatientPhone;
    private MedicalOrg mMedicalOrg;//医院信息
    private LoadingDialog mLoadingDialog;
    private Button mGetValidateCodeBtn;//获取验证码
    /**
     * Created while the activity is built on the main thread, so the countdown runnables run there
     * and may update the button.
     */
    private Handler mHandler = new Handler();
    private UserInfo mUserInfo;
    private TextView mSelectFamily;
    private Button submit;
    private EditText mCard;
    private EditText mPhoneEt;
    private RadioButton MZType;
    private RadioButton ZYType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_card_add);
        setTitle("绑定新卡");
        intview();
    }

    private void intview() {

        MZType = (RadioButton) findViewById(R.id.radioButtonOne);
        ZYType = (RadioButton) findViewById(R.id.radioButtonTwo);
        // The caller must supply a MedicalOrg under "org"; without it, submit fails when it calls
        // getOrgId on null.
        mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);
        mUserInfo = UserInfo.getUserInfo(this);
        mCard = (EditText) findViewById(R.id.card_num);
        mSelectFamily = (TextView) findViewById(R.id.choose_relation_ll);
        mSelectFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HospitalAddCardActivity.this, SelectOneRelativeActivityForCard.class);
                startActivityForResult(intent, REQUEST_CODE_SELECT_INFO);
            }
        });

        mGetValidateCodeBtn = (Button) findViewById(R.id.validate_btn);
        mGetValidateCodeBtn.setOnClickListener(new GetValidateCodeListener());

        mLoadingDialog = new LoadingDialog(this);
        submit = (Button) findViewById(R.id.add_family_btn);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only zero-length text is rejected; the card number is not checked further here.
                if (mCard.getText().toString().isEmpty()) {
                    ToastUtil.toast(HospitalAddCardActivity.this, "请先输入正确的卡号");
                    return;
                }
                if (mPatientName == null) {
                    ToastUtil.toast(HospitalAddCardActivity.this, "请选择持卡人");
                    return;
                }
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("orgId", mMedicalOrg.getOrgId());
                params.put("accessKey", mUserInfo.getAccessKey());
                params.put("card", mCard.getText().toString());
                params.put("patientName", mPatientName);
                params.put("phone", mPatientPhone);
                // Sends type 1 when the first radio button is checked; any other state, including
                // neither checked, sends 2.
                if (MZType.isChecked()) {
                    params.put("type", 1);
                } else params.put("type", 2);
                // The activity-level JsonResponseListener shows the loading dialog while this
                // request runs and closes the screen on success.
                Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_BIND_HOSPITAL_CARD_ACCOUNT_QUERY, params, new JsonResponseListener()));

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or another request code leaves the earlier cardholder in place.
        if (REQUEST_CODE_SELECT_INFO == requestCode && RESULT_OK == resultCode) {
            mPatientName = data.getStringExtra(PARAM_EXTRA_PATIEN);
            mPatientId = data.getStringExtra(PARAM_EXTRA_OPID);
            mPatientIdCard = data.getStringExtra(PARAM_EXTRA_IDCARD);
            mPatientPhone = data.getStringExtra(PARAM_EXTRA_PHONE);
            mSelectFamily.setText(mPatientName);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each call starts a new task with count 60, and its first tick comes one second later.
     */
    private void validateCodeCountDown() {
        Runnable task = new CountDownTask();
        mGetValidateCodeBtn.setEnabled(false);
        mHandler.postDelayed(task, 1000);
    }

    private void resetGetValidateCodeBtn() {
        mGetValidateCodeBtn.setText(R.string.get_validate_code);
        mGetValidateCodeBtn.setEnabled(true);
    }

    /**
     * Trace: after 1 s the button shows 60 and count drops to 59, and so on until it shows 1 at 60
     * s. At 61 s count is 0, so the button is reset and no further tick is posted.
     */
    private class CountDownTask implements Runnable {
        private int count = 60;

        @Override
        public void run() {
            if (count > 0) {
                mGetValidateCodeBtn.setText(getString(R.string.resend_check_code, count + ""));
                count--;
                mHandler.postDelayed(this, 1000);
            } else {
                resetGetValidateCodeBtn();
            }
        }
    }


    /**
     * Needs a picked cardholder, because the code is requested for that cardholder's phone, sent
     * as "customer.account".
     */
    private class GetValidateCodeListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mPatientPhone != null) {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("customer.account", mPatientPhone);
                mLoadingDialog.setLoadingText(getString(R.string.loading_get_validate_code));
                mLoadingDialog.show();
                // The name resolves to the JsonResponseListener nested inside this class, not the
                // activity-level one, so the countdown logic handles this response.
                Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_REGISTER_VALIDATE_CODE, param, new JsonResponseListener()));
            } else {
                ToastUtil.toast(HospitalAddCardActivity.this, "请先选择持卡人");
            }
        }

        /**
         * Unlike the bind listener, this one has no onFinish, so each outcome must dismiss the
         * loading dialog itself. It also keeps the button disabled until the countdown ends or a
         * failure resets it.
         */
        private class JsonResponseListener extends BasicResponseListener<JSONObject> {

            @Override
            public void onPreExecute() {
                mGetValidateCodeBtn.setEnabled(false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A false flag or an unreadable response re-enables the button at once through
                    // the reset, so the user can retry without waiting.
                    boolean success = response.getBoolean("success");

                    if (success) {
                        validateCodeCountDown();
                    } else {
                        String msg = response.getString("msg");
                        ToastUtil.toast(HospitalAddCardActivity.this, msg);
                        resetGetValidateCodeBtn();
                    }
                } catch (Exception e) {
                    ToastUtil.toast(HospitalAddCardActivity.this, "请求失败！");
                    resetGetValidateCodeBtn();
                }
                mLoadingDialog.dismiss();
            }

            @Override
            public void onError(NetroidError error) {
                super.onError(error);
                // Re-enables the button without resetting its text, which is still the original
                // label because no countdown has started.
                mGetValidateCodeBtn.setEnabled(true);
                mLoadingDialog.dismiss();
                logger.debug(error);
                if (error instanceof TimeoutError) {
                    ToastUtil.toast(HospitalAddCardActivity.this, R.string.warn_check_network);
                } else if (error instanceof ServerError) {
                    ToastUtil.toast(HospitalAddCardActivity.this, R.string.warn_request_fail);
                } else {
                    ToastUtil.toast(HospitalAddCardActivity.this, R.string.warn_request_fail);
                }
            }
        }
    }

    /**
     * Handles the bind request. The dialog opens in onPreExecute and closes in onFinish, so
     * onSuccess and onError only report the result.
     */
    private class JsonResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onPreExecute() {
            mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            // Checked first so that dismiss is called only while the dialog is showing.
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // msg is read before success, and JSONObject.getString throws when the key is
                // absent. A response without msg therefore ends in the catch, which only logs,
                // even when success is true.
                String msg = response.getString("msg");
                boolean success = response.getBoolean("success");
                if (success) {
                    ToastUtil.toast(HospitalAddCardActivity.this, "绑定卡成功！");
                    // Tells the launching screen that a card was bound before this screen closes.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.toast(HospitalAddCardActivity.this, msg);
                }

            } catch (Exception e) {
                logger.error(e);
            }
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // A timeout asks the user to check the network; server errors and every other error
            // share the generic failure message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HospitalAddCardActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HospitalAddCardActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HospitalAddCardActivity.this, R.string.warn_request_fail);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause must use the same page name so the analytics
        // visit is paired.
        MobclickAgent.onPageStart("HospitalPaymentActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HospitalPaymentActivity");
    }

}
