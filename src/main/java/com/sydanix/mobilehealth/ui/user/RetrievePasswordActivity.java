/*
 * First step of password recovery: a phone number is checked locally and then posted with category
 * 3 to the step-one endpoint. On success the screen closes and opens SecurityCheckActivity,
 * passing the phone under the PHONE key. If the server refuses, its "msg" text is toasted with a
 * shake of the input. PHONE and VALIDATE_CODE are public so the later screens build their requests
 * and extras with the same keys.
 */
package com.sydanix.mobilehealth.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.TelecomUtil;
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

public class RetrievePasswordActivity extends BaseActivity {

    private Button nextStepBtn;
    private EditText usernameET;

    private LoadingDialog mLoadingDialog;

    /**
     * Shared as both the request parameter name and the intent extra key read by
     * SecurityCheckActivity.
     */
    public final static String PHONE = "phone";
    public final static String VALIDATE_CODE = "validateCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        setTitle(R.string.retrieve_password);
        initView();
    }

    private void initView() {
        nextStepBtn = (Button) findViewById(R.id.next_step_btn);
        usernameET = (EditText) findViewById(R.id.user_name_et);

        mLoadingDialog = new LoadingDialog(this);

        nextStepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });
    }

    private void nextStep() {
        String phone = usernameET.getText().toString();
        if (validatePhone(phone)) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put(PHONE, phone);
            // Sent as a fixed value alongside the phone on every step-one request.
            param.put("category", 3);
            // The param map goes to the listener so onSuccess forwards the phone that was actually
            // sent, even if the field was edited while the request ran.
            Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_RETRIEVE_PASSWORD_STEP_ONE, param, new MyResponseListener(param)));
        }
    }

    /**
     * Empty input gets its own message; otherwise TelecomUtil decides whether the number is a
     * valid cell phone.
     */
    private boolean validatePhone(String phone) {
        boolean flag = false;
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.shakeAndToast(this, usernameET, getString(R.string.warn_empty_phone));
        } else if (!TelecomUtil.isValidCellPhoneNumer(phone)) {
            ToastUtil.shakeAndToast(this, usernameET, getString(R.string.warn_invalid_input_phone));
        } else {
            flag = true;
        }
        return flag;
    }

    private class MyResponseListener extends BasicResponseListener<JSONObject> {

        /**
         * Holds the sent parameters until the response arrives.
         */
        private Map<String, Object> param;

        public MyResponseListener(Map<String, Object> param) {
            this.param = param;
        }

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
                    String phone = (String) param.get(PHONE);
                    // finish only marks this screen for closing, so starting the next one
                    // afterwards still works, and back from it will not return here.
                    RetrievePasswordActivity.this.finish();
                    Intent intent = new Intent(RetrievePasswordActivity.this, SecurityCheckActivity.class);
                    intent.putExtra(PHONE, phone);
                    startActivity(intent);
                } else {
                    // A false result is expected to carry "msg"; if it is absent the JSONException
                    // path shows the request-fail toast.
                    String msg = response.getString("msg");
                    ToastUtil.shakeAndToast(RetrievePasswordActivity.this, usernameET, msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.toast(RetrievePasswordActivity.this, R.string.warn_request_fail);
            }
        }

        @Override
        public void onError(NetroidError error) {
            super.onError(error);
            logger.debug(error);
            // Timeouts suggest checking the network; server and all other errors share the
            // request-fail message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(RetrievePasswordActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(RetrievePasswordActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(RetrievePasswordActivity.this, R.string.warn_request_fail);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("RetrievePasswordActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("RetrievePasswordActivity");
    }
}
