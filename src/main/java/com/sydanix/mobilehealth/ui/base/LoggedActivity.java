/*
 * Gates a screen behind login, where an empty nickname in the stored UserInfo counts as logged
 * out. A logged-in user gets onLoggedCreate at once. Otherwise the login screen opens for a
 * result. After a successful login, a broadcast is sent and then either the screen closes (when
 * checkBack is true) or the deferred onLoggedCreate runs. A cancelled login closes the screen.
 */
package com.sydanix.mobilehealth.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.user.UserLoginActivity;

/**
 * 登录状态验证
 * <p/>
 * 在Activity执行onCreate之前拦截，如果用户未登录则通知用户去登录，
 * 已登录的则继续执行Activity里的onCreate操作，用户需要实现{@link #onLoggedCreate(android.os.Bundle)}来执行onCreate的内容。
 */
public abstract class LoggedActivity extends BaseActivity {

    /**
     * Matches the login reply in onActivityResult. Other request codes go to super.
     */
    public static final int REQUEST_CODE_LOGIN = 10000;

    private UserInfo mUserInfo;

    private Bundle mSavedInstanceState;

    /**
     * Override and return true so a successful login closes this screen instead of building its
     * content.
     */
    protected boolean checkBack() {
        return false;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("登录验证拦截");
        mUserInfo = UserInfo.getUserInfo(this);
        if (TextUtils.isEmpty(mUserInfo.getNickname())) {
            logger.debug("用户未登录");
            // Kept for the deferred onLoggedCreate call after login.
            mSavedInstanceState = savedInstanceState;
            Intent intent = new Intent(LoggedActivity.this, UserLoginActivity.class);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        } else {
            logger.debug("用户已登录");
            onLoggedCreate(savedInstanceState);
        }
    }

    /**
     * 在onCreate中执行用户登录拦截之后执行，对应onCreate
     * <p/>
     * 登录状态下执行的任务
     *
     * @param savedInstanceState
     */
    protected abstract void onLoggedCreate(Bundle savedInstanceState);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == RESULT_OK) {
                logger.debug("登录成功");
                // 广播用户登录成功
                Intent intent = new Intent("A.BROADCAST.DATA.USER.LOG");
                sendBroadcast(intent);
                if (checkBack()) {
                    finish();
                } else {
                    onLoggedCreate(mSavedInstanceState);
                    // onStart already ran before the content existed; set up the new header's back button.
                    reInitHeader();
                }
            } else {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
