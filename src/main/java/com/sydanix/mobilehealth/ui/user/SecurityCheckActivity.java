/*
 * Second step of password recovery: it shows the masked phone from the previous screen and
 * requests an SMS code as soon as it opens. It sends the typed code with the phone for checking,
 * and on success opens ResetPasswordActivity. recLen and mHandler are shared by countdown, its
 * ticking runnable and reset. These drive a 60-second wait during which the retrieve link is
 * swapped for a resend-countdown label.
 */
package com.sydanix.mobilehealth.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityCheckActivity extends BaseActivity {

    private TextView phoneTV;
    private Button nextStepBtn;
    private TextView resendCheckCodeTV;
    private TextView retrieveCheckCodeTV;
    private EditText checkCodeET;

    private String phone;

    /**
     * Seconds left before the code can be requested again; restarted at 60 by countdown and reset.
     */
    private int recLen= 60;

    /**
     * Created with the activity on the main thread, so the ticking runnable runs on the UI thread
     * and can touch views.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_check);
        setTitle(R.string.security_check);
        initView();
    }

    private void initView() {
        // Read with the key RetrievePasswordActivity used to pass it; null or empty skips the
        // masked display.
        phone = getIntent().getStringExtra(RetrievePasswordActivity.PHONE);

        phoneTV = (TextView) findViewById(R.id.phone_tv);
        nextStepBtn = (Button) findViewById(R.id.next_step_btn);
        retrieveCheckCodeTV = (TextView) findViewById(R.id.retrieve_check_code_tv);
        resendCheckCodeTV = (TextView) findViewById(R.id.resend_check_code_tv);
        checkCodeET = (EditText) findViewById(R.id.check_code_et);

        if (!TextUtils.isEmpty(phone)) {
            // Keeps the first three characters and everything from index 7 on; "13812345678"
            // becomes "138*****5678". The phone needs at least 7 characters or substring throws.
            String resPhone = phone.substring(0, 3) + "*****" + phone.substring(7);
            phoneTV.setText(resPhone);
        }

        retrieveCheckCodeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown starts at once on click; a successful send response calls
                // countdown again, which restarts it from 60.
                countdown();
                getCheckCode();
            }
        });

        nextStepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = checkCodeET.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.shakeAndToast(v.getContext(), checkCodeET, getString(R.string.warn_empty_check_code));
                } else {
                    validateCode(code);
                }
            }
        });

        // The first code is requested automatically on open. Its countdown starts only when that
        // response reports success, so the retrieve link stays visible until then.
        getCheckCode();
    }

    private void getCheckCode() {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(RetrievePasswordActivity.PHONE, phone);
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_RETRIEVE_PASSWORD_STEP_TWO_SEND_MESSAGE, param, new MyResponseListener()));
    }

    /**
     * Called when the countdown hits zero: shows the retrieve link again and presets the label
     * text to the full 60 seconds for the next run.
     */
    private void reset() {
        recLen = 60;
        resendCheckCodeTV.setVisibility(View.GONE);
        retrieveCheckCodeTV.setVisibility(View.VISIBLE);
        resendCheckCodeTV.setText(getString(R.string.resend_check_code, recLen));
    }

    private void countdown() {
        // Clearing every pending callback leaves at most one ticking runnable; without it a second
        // call would tick twice per second.
        mHandler.removeCallbacksAndMessages(null);
        recLen = 60;
        resendCheckCodeTV.setVisibility(View.VISIBLE);
        retrieveCheckCodeTV.setVisibility(View.GONE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first tick, one second after start, shows 59. After the sixtieth tick recLen
                // is 0 and reset runs instead of rescheduling.
                recLen--;
                resendCheckCodeTV.setText(getString(R.string.resend_check_code, recLen));
                if (recLen <= 0) {
                    reset();
                } else {
                    mHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private void validateCode(String code) {
        Map<String, Object> param = new HashMap<String, Object>();
        // The check-code request carries both the phone and the typed code under the shared keys.
        param.put(RetrievePasswordActivity.PHONE, phone);
        param.put(RetrievePasswordActivity.VALIDATE_CODE, code);
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_RETRIEVE_PASSWORD_STEP_TWO_VALIDATE_MESSAGE, param,
                new ValidateResponseListener()));
    }

    /**
     * Handles the send-code response with no loading dialog; success false is ignored silently.
     */
    private class MyResponseListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    // Starts or restarts the resend countdown only once the server confirms the
                    // code was sent.
                    countdown();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.toast(SecurityCheckActivity.this, R.string.warn_request_fail);
            }
        }

        @Override
        public void onError(NetroidError error) {
            super.onError(error);
            logger.debug(error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(SecurityCheckActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(SecurityCheckActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(SecurityCheckActivity.this, R.string.warn_request_fail);
            }
        }
    }

    /**
     * Handles the code-check response; there is no loading dialog, and a refusal shakes the code
     * field with the server's message.
     */
    private class ValidateResponseListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    SecurityCheckActivity.this.finish();
                    // Starts ResetPasswordActivity with no extras; that screen's request sends
                    // only the new password.
                    startActivity(new Intent(SecurityCheckActivity.this, ResetPasswordActivity.class));
                } else {
                    String msg = response.getString("msg");
                    ToastUtil.shakeAndToast(SecurityCheckActivity.this, checkCodeET, msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.toast(SecurityCheckActivity.this, R.string.warn_request_fail);
            }
        }

        @Override
        public void onError(NetroidError error) {
            super.onError(error);
            logger.debug(error);
            // Timeouts suggest checking the network; server and all other errors share the
            // request-fail message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(SecurityCheckActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(SecurityCheckActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(SecurityCheckActivity.this, R.string.warn_request_fail);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("SecurityCheckActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SecurityCheckActivity");
    }
}
