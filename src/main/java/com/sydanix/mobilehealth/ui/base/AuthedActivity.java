/*
 * Gates a screen behind user authentication before any subclass setup runs. onCreate loads the
 * stored UserInfo. If it is authenticated, it sets up the action bar and calls onAuthedCreate at
 * once. Otherwise it keeps the saved state and opens UserAuthActivity for a result.
 * onActivityResult then either records the returned name and runs onAuthedCreate late, or closes
 * the screen.
 */
package com.sydanix.mobilehealth.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.UserAuthActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户身份验证拦截的Activity
 * <p/>
 * 在Activity执行onCreate之前拦截，如果用户未验证则通知用户去验证，
 * 已验证的则继续执行Activity里的onCreate操作，用户需要实现{@link #onAuthedCreate(android.os.Bundle)}来执行onCreate的内容。
 */
public abstract class AuthedActivity extends ActionBarActivity {

    /**
     * Request code that onActivityResult uses to recognise the reply from UserAuthActivity.
     */
    public static final int REQUEST_CODE_AUTH = 10000;

    private static final Log logger = LogFactory.getLog(AuthedActivity.class);

    private UserInfo mUserInfo;

    private Bundle mSavedInstanceState;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("用户认证拦截");
        mUserInfo = UserInfo.getUserInfo(this);
        if (mUserInfo.isAuthed()) {
            logger.debug("用户已认证");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            onAuthedCreate(savedInstanceState);
        } else {
            logger.debug("用户未认证");
            // Kept so the deferred onAuthedCreate call after authentication gets the same bundle
            // the system passed here.
            mSavedInstanceState = savedInstanceState;
            Intent intent = new Intent(AuthedActivity.this, UserAuthActivity.class);
            // The auth screen is told which organisation the user belongs to, taken from the
            // stored UserInfo.
            intent.putExtra("org_account", mUserInfo.getOrg());
            intent.putExtra("org_name", mUserInfo.getOrgName());
            startActivityForResult(intent, REQUEST_CODE_AUTH);
        }
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    /**
     * 在onCreate中执行用户验证拦截之后执行，对应onCreate
     *
     * @param savedInstanceState
     */
    protected abstract void onAuthedCreate(Bundle savedInstanceState);

    /**
     * Requests with any other code are neither handled nor passed to super. Any result other than
     * RESULT_OK, such as the user backing out, closes this screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_AUTH) {
            if (resultCode == RESULT_OK) {
                logger.debug(".....");
                // The auth screen returns the real name in the "name" extra. It is saved before
                // onAuthedCreate runs, so the subclass sees the updated UserInfo.
                String realName = data.getStringExtra("name");
                mUserInfo.setRealName(realName);
                mUserInfo.saveUserInfo();
                logger.debug("mUserInfo==" + mUserInfo);
                logger.debug("isAuthed==" + mUserInfo.isAuthed());
                onAuthedCreate(mSavedInstanceState);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics session tracking. The onResume and onPause calls must stay paired.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
