/*
 * Shows the payment detail layout under a fixed title and reports page start and end to Umeng
 * analytics; only MobclickAgent's page calls are made here, not its session onResume and onPause.
 */
package com.sydanix.mobilehealth.ui.user.signOrder;

import android.os.Bundle;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

public class PaymentDetailActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_hospital_payment_detail);
        // The date is part of the literal, so the title is the same for every record.
        setTitle("消费记录"+" 2016-5-24");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PaymentDetailActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("PaymentDetailActivity");
    }
}
