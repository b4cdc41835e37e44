/*
 * Logs a user in by phone number and password. validate checks the phone format and that the
 * password is not empty; then the password is MD5-hashed and posted with the account to the login
 * endpoint. While the request runs, LoginResponseListener disables the login button and shows a
 * loading dialog. On a successful reply it builds a new UserInfo from the returned data, saves it,
 * finishes with RESULT_OK and starts IMChatService when an access key came back. The screen also
 * links to password retrieval and registration, toggles password visibility and reports page time
 * to analytics.
 */
package com.sydanix.mobilehealth.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.service.IMChatService;
import com.sydanix.mobilehealth.util.Encrypt;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.TelecomUtil;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.Util;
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
 * 用户登录
 */
public class UserLoginActivity extends Activity {
    /**
     * Used to trace the request lifecycle and log network errors.
     */
    private static final Log logger = LogFactory.getLog(UserLoginActivity.class);
    private LoadingDialog mLoadingDialog;

    private Button mLoginBtn;
    private EditText mPhoneEt;
    private EditText mPasswordEt;
    private TextView mForgetPwdTv;
    private TextView mNewUserTv;
    private ImageButton mShowPsw;
    /**
     * True while the password is shown as plain text; each tap on the eye button flips it.
     */
    private boolean mShow = false;
    private ImageButton mBackIb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题栏
        setContentView(R.layout.activity_user_login);
        initView();
    }

    private void initView() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// 默认隐藏软键盘
        mBackIb = (ImageButton) findViewById(R.id.btn_back);
        mBackIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLoadingDialog = new LoadingDialog(this);
        mLoginBtn = (Button) findViewById(R.id.login_btn);
        mPhoneEt = (EditText) findViewById(R.id.phone_et);
        mPasswordEt = (EditText) findViewById(R.id.password_et);

        mLoginBtn.setOnClickListener(new UserLoginListener());
        mForgetPwdTv = (TextView) findViewById(R.id.forget_pwd_tv);
        mNewUserTv = (TextView) findViewById(R.id.new_user_tv);

        mShowPsw = (ImageButton) findViewById(R.id.showPsw_ib);
        mShowPsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TYPE_CLASS_TEXT is combined with each variation because a variation alone does
                // not make the field a text field; the visible variation shows the typed
                // characters.
                if (mShow) {
                    mPasswordEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    mShow = false;
                } else {
                    mPasswordEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    mShow = true;
                }
            }
        });

        mForgetPwdTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both links start new screens on top of this one, so returning from them lands
                // back on the login form.
                startActivity(new Intent(v.getContext(),
                        RetrievePasswordActivity.class));
            }
        });

        mNewUserTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserLoginActivity.this,
                        UserRegisterActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the calls in onPause: the session resume/pause calls and the page start/end
        // calls each bracket the time this screen is visible.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("UserLoginActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); // 统计时长
        MobclickAgent.onPageEnd("UserLoginActivity");

    }

    private class UserLoginListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (validate()) {
                // Values are sent as typed, with no trimming; validate has already checked these
                // same untrimmed strings.
                String number = mPhoneEt.getText().toString();
                String password = mPasswordEt.getText().toString();
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("account", number);
                // Only the digest from Encrypt.md5 enters the map; the plain password is not sent.
                param.put("encryptedPwd", Encrypt.md5(password));

                // The map is handed to the listener so that, after success, it can store the
                // account and the password digest that were sent.
                Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_USER_LOGIN, param,
                        new LoginResponseListener(param)));
            }
        }

        private class LoginResponseListener extends BasicResponseListener<JSONObject> {
            private Map<String, Object> param;

            public LoginResponseListener(Map<String, Object> param) {
                this.param = param;
            }

            @Override
            public void onPreExecute() {
                logger.debug("LoginResponseListener.onPreExecute");
                mLoadingDialog.setLoadingText(getString(R.string.loading_login));
                mLoadingDialog.show();
                // Disabled to block repeated taps from sending duplicate logins while the request
                // is pending; onFinish enables it again.
                mLoginBtn.setEnabled(false);
            }

            @Override
            public void onFinish() {
                logger.debug("LoginResponseListener.onFinish");
                mLoadingDialog.dismiss();
                mLoginBtn.setEnabled(true);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    // msg is read and shown before success is checked, so the server's text
                    // appears for both outcomes; a missing msg throws JSONException and falls into
                    // the generic failure toast.
                    String msg = response.getString("msg");
                    ToastUtil.toast(UserLoginActivity.this, msg);
                    if (success) {

                        JSONObject dataJsonObj = response
                                .getJSONObject("data");
                        String im = dataJsonObj.getString("im");
                        String nickname = dataJsonObj.getString("nickname");
                        String accessKey = dataJsonObj.getString("accessKey");
                        String iconUrl = dataJsonObj.getString("iconUrl");
                        String hasSubmitedBaicInfo = dataJsonObj
                                .getString("hasSubmitedBaicInfo");
                        String accountAmount = dataJsonObj.getString("accountAmount");
                        String customerId = dataJsonObj.getString("customerId");
                        // Only the exact string "1" marks basic info as submitted; "0", "true" or
                        // any other value count as false.
                        boolean hasSubmitedBasicInfo = "1"
                                .equals(hasSubmitedBaicInfo);
                        String sex = dataJsonObj.getString("sex");
                        // These optional fields become Java null when the JSON value is null,
                        // instead of whatever text getString would return for a JSON null.
                        String address = dataJsonObj.isNull("address") ? null
                                : dataJsonObj.getString("address");
                        String name = dataJsonObj.isNull("name") ? null
                                : dataJsonObj.getString("name");
                        String idCard = dataJsonObj.isNull("idCard") ? null
                                : dataJsonObj.getString("idCard");
                        String birthday = dataJsonObj.isNull("birthday") ? null
                                : dataJsonObj.getString("birthday");
                        UserInfo user = new UserInfo();
                        user.setAccount(((String) param.get("account")));
                        user.setPassword((String) param.get("encryptedPwd"));
                        user.setAccessKey(accessKey);
                        user.setIconUrl(iconUrl);
                        user.setNickname(nickname);
                        user.setIm(im);
                        // accountAmount must be a whole-number string such as "1500"; otherwise
                        // Long.parseLong throws NumberFormatException, which the JSONException
                        // handler below does not catch.
                        user.setAmount(Long.parseLong(accountAmount));
                        user.setHasSubmitedBaicInfo(hasSubmitedBasicInfo);
                        // optBoolean yields false when the key is missing, whereas the getString
                        // reads above throw JSONException.
                        user.setHasSetPayPwd(dataJsonObj.optBoolean("hasSetPayPwd"));
                        user.setCustomerId(customerId);
                        user.setSex(sex);
                        user.setAddress(address);
                        user.setRealName(name);
                        user.setBirthday(birthday);
                        // Only the masked form of the id card is stored, and a missing id card
                        // stays null.
                        user.setHiddenIdCard(idCard == null ? null : Util
                                .maskStartIdCard(idCard));
                        // Saved before setResult and finish so the caller can read the new login
                        // as soon as this screen closes.
                        UserInfo.saveUserInfo(user);
                        setResult(RESULT_OK);
                        finish();

                        // IM初始化
                        if (!TextUtils.isEmpty(user.getAccessKey())) {
                            startService(new Intent(UserLoginActivity.this,
                                    IMChatService.class));
                        }
                    }
                } catch (JSONException e) {
                    // Any missing or mistyped field in the reply ends here with a generic failure
                    // toast, and nothing is saved.
                    e.printStackTrace();
                    ToastUtil.toast(UserLoginActivity.this,
                            "请求失败！");
                }
            }

            @Override
            public void onError(NetroidError error) {
                // The parent handling runs first; a timeout then suggests checking the network,
                // while a server error and any other error both show the same generic failure
                // text.
                super.onError(error);
                logger.debug(error);
                if (error instanceof TimeoutError) {
                    ToastUtil.toast(UserLoginActivity.this,
                            R.string.warn_check_network);
                } else if (error instanceof ServerError) {
                    ToastUtil.toast(UserLoginActivity.this,
                            "请求失败！");
                } else {
                    ToastUtil.toast(UserLoginActivity.this,
                            "请求失败！");
                }
            }
        }

        /**
         * 检查输入
         *
         * @return true 若合法
         */
        private boolean validate() {
            // The phone number is checked first and the password only if the number is valid; the
            // first failing field is shaken and toasted, and true means both passed.
            boolean result = false;

            String number = mPhoneEt.getText().toString();

            if (!TelecomUtil.isValidCellPhoneNumer(number)) {
                ToastUtil.shakeAndToast(UserLoginActivity.this, mPhoneEt,
                        getString(R.string.warn_invalid_input_phone));
            } else {
                String password = mPasswordEt.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    ToastUtil.shakeAndToast(UserLoginActivity.this,
                            mPasswordEt,
                            getString(R.string.warn_empty_password));
                } else {
                    result = true;
                }
            }
            return result;
        }
    }
}
