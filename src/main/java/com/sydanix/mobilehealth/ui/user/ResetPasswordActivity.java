/*
 * Final step of password recovery: the user types a new password twice and may tick a checkbox to
 * show both in plain text. The button runs local validation and then posts only the confirmation
 * field to the step-three endpoint. A shared loading dialog is shown from onPreExecute to
 * onFinish. A response with success true toasts and closes the screen.
 */
package com.sydanix.mobilehealth.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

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
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {

    private EditText inputNewPasswordET;
    private EditText confirmNewPasswordET;
    private Button nextStepBtn;
    private CheckBox showPasswordCB;

    private LoadingDialog mLoadingDialog;

    /**
     * Request body key for the new password.
     */
    private final static String PASSWORD = "password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setTitle(R.string.reset_password);
        initView();
    }

    private void initView() {
        inputNewPasswordET = (EditText) findViewById(R.id.input_new_password_et);
        confirmNewPasswordET = (EditText) findViewById(R.id.confirm_new_password_et);
        nextStepBtn = (Button) findViewById(R.id.next_step_btn);
        showPasswordCB = (CheckBox) findViewById(R.id.show_password_cb);

        mLoadingDialog = new LoadingDialog(this);

        // Swaps both fields between plain and masked display together, so they always match the
        // checkbox.
        showPasswordCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Cursor positions are read before the swap because changing the transformation
                // method resets the selection; only the focused field gets its cursor back.
                int selection1 = inputNewPasswordET.getSelectionStart();
                int selection2 = confirmNewPasswordET.getSelectionStart();
                if (isChecked) {
                    inputNewPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    confirmNewPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    inputNewPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    confirmNewPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                if (inputNewPasswordET.hasFocus()) {
                    inputNewPasswordET.setSelection(selection1);
                }
                if (confirmNewPasswordET.hasFocus()) {
                    confirmNewPasswordET.setSelection(selection2);
                }
            }
        });

        nextStepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    private void resetPassword() {
        if (validate()) {
            Map<String, Object> param = new HashMap<String, Object>();
            // The confirmation field is sent; validate has already required it to equal the first
            // field, so either would carry the same value.
            String password = confirmNewPasswordET.getText().toString();
            param.put(PASSWORD, password);
            Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_RETRIEVE_PASSWORD_STEP_THREE, param, new MyResponseListener()));
        }
    }

    /**
     * Checks the first field, then the second, then equality. The first failure shows its own
     * toast and stops. For example, "abc123" and "abc124" both pass the format check, so only the
     * mismatch toast appears and false is returned.
     */
    private boolean validate() {
        boolean flag = false;
        String newPassword = inputNewPasswordET.getText().toString();
        String confirmPassword = confirmNewPasswordET.getText().toString();
        if (validatePassword(inputNewPasswordET, newPassword)) {
            if (validatePassword(confirmNewPasswordET, confirmPassword)) {
                if (!newPassword.equals(confirmPassword)) {
                    ToastUtil.toast(this, getString(R.string.warn_different_password));
                } else {
                    flag = true;
                }
            }
        }
        return flag;
    }

    private boolean validatePassword(EditText editText, String password) {
        boolean flag = false;
        // Empty is tested first so an empty field gets its own message rather than the format one.
        if (TextUtils.isEmpty(password)) {
            ToastUtil.shakeAndToast(this, editText, getString(R.string.warn_empty_password));
        } else if (!password.matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,20}$")) {
            ToastUtil.shakeAndToast(this, editText, getString(R.string.warn_error_format_password));
        } else {
            flag = true;
        }
        return flag;
    }


    private class MyResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onPreExecute() {
            // Shows the loading dialog until onFinish closes it.
            mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            // The isShowing check avoids dismissing a dialog that is no longer showing.
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // A missing or non-boolean "success" throws JSONException and ends in the
                // request-fail toast. With success false nothing is shown and the screen stays
                // open.
                boolean success = response.getBoolean("success");
                if (success) {
                    ToastUtil.toast(ResetPasswordActivity.this, R.string.success_reset_password);
                    ResetPasswordActivity.this.finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.toast(ResetPasswordActivity.this, R.string.warn_request_fail);
            }
        }

        @Override
        public void onError(NetroidError error) {
            // Timeouts get the check-network hint; server and all other errors share the
            // request-fail message.
            super.onError(error);
            logger.debug(error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(ResetPasswordActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(ResetPasswordActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(ResetPasswordActivity.this, R.string.warn_request_fail);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("ResetPasswordActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ResetPasswordActivity");
    }
}
