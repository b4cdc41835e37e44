/*
 * Combines the login gate with the load-then-show flow. onCreate treats an empty nickname as
 * logged out and opens the login screen. Only a RESULT_OK reply goes on to start loading, and any
 * other result closes the screen. Once logged in, onLoggedCreate shows the loading layout, takes
 * the request from getLoadConfig, and posts it. onLoadFinish builds the content, then the header
 * is rewired. A network error, or an exception in onLoadFinish, shows a failure state that can be
 * retried. LoadConfig also allows a custom cache lifetime in days.
 */
package com.sydanix.mobilehealth.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.user.UserLoginActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Activity 标题栏下面数据正在加载中的Activity
 */
public abstract class LoggedLoadingBaseActivity extends BaseActivity {

    public static final String ACCESS_KEY = "accessKey";

    public static final String PARAM_SUCCESS = "success";
    public static final String PARAM_MSG = "msg";
    public static final String PARAM_DATA = "data";
    public static final String PARAM_TOTAL = "total";
    public static final String PARAM_ROWS = "rows";
    public static final String PARAM_EXTRA = "extra";
    public static final String PARAM_EXTRAS = "extras";

    /**
     * Matches the login reply in onActivityResult.
     */
    public static final int REQUEST_CODE_LOGIN = 10000;

    private UserInfo mUserInfo;

    /**
     * 配置数据加载的dataConfig
     * <p/>
     * title,url,params
     */
    public class LoadConfig {
        private String title;
        private String url;
        private Map<String, Object> params;
        /**
         * Each constructor sets at most one of cash and cashDays. cash wins and means 30 days.
         * cashDays above 0 applies only when cash is false.
         */
        private boolean cash = false;
        private int cashDays = 0;

        public LoadConfig(String title, String url, Map<String, Object> params) {
            this.title = title;
            this.url = url;
            this.params = params;
        }

        public LoadConfig(String title, String url, Map<String, Object> params, boolean cash) {
            this.title = title;
            this.url = url;
            this.params = params;
            this.cash = cash;
        }

        public LoadConfig(String title, String url, Map<String, Object> params, int cashDays) {
            this.title = title;
            this.url = url;
            this.params = params;
            this.cashDays = cashDays;
        }
    }

    private Bundle mSavedInstanceState;

    private LoadConfig mLoadConfig;

    protected LoadingView mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("登录验证拦截");
        mUserInfo = UserInfo.getUserInfo(this);
        if (TextUtils.isEmpty(mUserInfo.getNickname())) {
            logger.debug("用户未登录");
            // This field is assigned only here. When the user is already logged in, onPreLoad,
            // onLoadFinish and the retries all receive null.
            mSavedInstanceState = savedInstanceState;
            Intent intent = new Intent(LoggedLoadingBaseActivity.this, UserLoginActivity.class);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        } else {
            logger.debug("用户已登录");
            onLoggedCreate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == RESULT_OK) {
                logger.debug("登录成功");
                // Loading starts before the login broadcast is sent.
                onLoggedCreate();
                // 广播用户登录成功
                Intent intent = new Intent("A.BROADCAST.DATA.USER.LOG");
                sendBroadcast(intent);
            } else {
                finish();
            }
        }
    }

    private void onLoggedCreate() {
        onPreLoad(mSavedInstanceState);
        // This layout must contain a LoadingView with the id android.R.id.empty.
        setContentView(R.layout.activity_loading);
        mLoadConfig = getLoadConfig();
        setTitle(mLoadConfig.title);
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                onLoadStart(mSavedInstanceState);
            }
        });
        // The first load attempt. Retries from the failure state reuse the same mLoadConfig.
        onLoadStart(mSavedInstanceState);
    }

    protected void onPreLoad(Bundle savedInstanceState) {

    }

    private void onLoadStart(Bundle savedInstanceState) {
        logger.debug("mLoadConfig.params=" + mLoadConfig.params);
        JsonObjectPostRequest request = new JsonObjectPostRequest(mLoadConfig.url, mLoadConfig.params, new LoadResponseListener());
        // Examples: cash=true gives a 30-day expiry. cashDays=7 gives 7 days. cashDays=0 with
        // cash=false sets no cache expiry.
        if (mLoadConfig.cash) {
            request.setCacheExpireTime(TimeUnit.DAYS, 30);
        } else if (mLoadConfig.cashDays > 0) {
            request.setCacheExpireTime(TimeUnit.DAYS, mLoadConfig.cashDays);
        }
        Netroid.addRequest(request);
    }

    /**
     * 登录验证通过后调用，返回对应的dataConfig
     *
     * @return 返回对应的dataConfig
     */
    protected abstract LoadConfig getLoadConfig();

    private class LoadResponseListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onError(NetroidError error) {
            super.onError(error);
            // Loading state 2 is the value this class sets on every failure path, so a tap on the
            // view retries.
            mLoadingView.setLoadingState(2);
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            try {
                onLoadFinish(mSavedInstanceState, jsonObject);
                // onLoadFinish normally replaces the content view, so the new header's back button
                // is wired again and the title reapplied.
                reInitHeader();
                setTitle(mLoadConfig.title);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.toast(LoggedLoadingBaseActivity.this, R.string.warn_request_fail);
                setContentView(R.layout.activity_loading);
                setTitle(mLoadConfig.title);
                mLoadingView = (LoadingView) findViewById(android.R.id.empty);
                mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
                    @Override
                    public void onClick() {
                        onLoadStart(mSavedInstanceState);
                    }
                });
                mLoadingView.setLoadingState(2);
            }
        }
    }

    /**
     * 数据加载完成
     *
     * @param savedInstanceState savedInstanceState
     * @param result result
     * @throws Exception e
     */
    protected abstract void onLoadFinish(Bundle savedInstanceState, JSONObject result) throws Exception;
}
