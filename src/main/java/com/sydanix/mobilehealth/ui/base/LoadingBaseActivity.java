/*
 * Base screen that shows a loading view, fetches JSON by POST, and then lets the subclass build
 * its real content. onCreate shows the loading layout, takes title, URL and params from
 * getLoadConfig, and sends the request through Netroid. On success, onLoadFinish builds the UI,
 * and then the header is rewired and the title set again. A network error, or any exception thrown
 * by onLoadFinish, puts the loading view into its failure state, where a tap sends the same
 * request again.
 */
package com.sydanix.mobilehealth.ui.base;

import android.os.Bundle;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.R;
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
public abstract class LoadingBaseActivity extends BaseActivity {

    /**
     * Hides BaseActivity's protected ACCESS_KEY with a public field of the same value.
     */
    public static final String ACCESS_KEY = "accessKey";

    /**
     * Keys of the response JSON fields, for subclasses to use in onLoadFinish.
     */
    public static final String PARAM_SUCCESS = "success";
    public static final String PARAM_MSG = "msg";
    public static final String PARAM_DATA = "data";
    public static final String PARAM_TOTAL = "total";
    public static final String PARAM_ROWS = "rows";
    public static final String PARAM_EXTRA = "extra";
    public static final String PARAM_EXTRAS = "extras";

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
         * When true, the response is cached for 30 days.
         */
        private boolean cash = false;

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

    }

    private Bundle mSavedInstanceState;

    private LoadConfig mLoadConfig;

    protected LoadingView mLoadingView;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPreLoad(mSavedInstanceState);
        // This layout must contain a LoadingView with the id android.R.id.empty.
        setContentView(R.layout.activity_loading);
        mSavedInstanceState = savedInstanceState;
        // getLoadConfig is called exactly once. Retries reuse this config.
        mLoadConfig = getLoadConfig();
        setTitle(mLoadConfig.title);
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        // Tapping the failure state sends the request again with the same config.
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                onLoadStart(mSavedInstanceState);
            }
        });
        onLoadStart(mSavedInstanceState);
    }

    protected void onPreLoad(Bundle savedInstanceState) {

    }

    /**
     * Builds a new request on every call, whether the first load or a retry.
     */
    private void onLoadStart(Bundle savedInstanceState) {
        logger.debug("mLoadConfig.params=" +mLoadConfig.params);
        JsonObjectPostRequest request = new JsonObjectPostRequest(mLoadConfig.url, mLoadConfig.params, new LoadResponseListener());
        if (mLoadConfig.cash) {
            request.setCacheExpireTime(TimeUnit.DAYS, 30);
        }
        Netroid.addRequest(request);
    }

    /**
     * 在onCreate中调用，返回对应的dataConfig
     *
     * @return 返回对应的dataConfig
     */
    protected abstract LoadConfig getLoadConfig();

    private class LoadResponseListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onError(NetroidError error) {
            super.onError(error);
            // Loading state 2 is the value this class sets on every failure path, including a
            // failed onLoadFinish.
            mLoadingView.setLoadingState(2);
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            try {
                onLoadFinish(mSavedInstanceState, jsonObject);
                // onLoadFinish normally replaces the content view. The new header therefore needs
                // its back button wired again and its title reapplied.
                reInitHeader();
                setTitle(mLoadConfig.title);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.toast(LoadingBaseActivity.this, R.string.warn_request_fail);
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
