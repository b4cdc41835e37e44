/*
 * Shows the payment-password change layout and reports the screen to Umeng analytics, pairing
 * session and page calls: onResume starts both, and onPause ends both under the same page name.
 */
package com.sydanix.mobilehealth.ui.user.safe;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.sydanix.mobilehealth.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 修改支付密码.
 */
public class AlterPayPwdActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alter_pay_pwd);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("AlterPayPwdActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("AlterPayPwdActivity");
    }
}
