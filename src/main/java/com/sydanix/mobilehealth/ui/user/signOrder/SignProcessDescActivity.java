/*
 * Shows how far a sign request has progressed across four stages: hospital review, doctor
 * confirmation, success and failure. It highlights them according to the integer signStatus extra.
 * initView reads the status, which defaults to 0 when absent, and recolors icons and labels:
 * finished stages get the finish text and the current stage gets the ongoing text. Any status
 * other than 0, 1 or 3, including 2, shows only the failure stage, with the reject remark.
 * onResume and onPause report page timing.
 */
package com.sydanix.mobilehealth.ui.user.signOrder;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 我的签约，签约进度说明
 *
 */
public class SignProcessDescActivity extends BaseActivity {
    /**
     * Intent extra keys. REJECT_REMARK is read only when the status falls into the failure branch.
     */
    private static final String SIGN_STATUS = "signStatus";
    private static final String REJECT_REMARK = "rejectRemark";

    private ImageView hospitalExamineIV;
    private ImageView doctorConfirmIV;
    private ImageView signSuccessIV;
    private ImageView signFailureIV;
    private TextView hospitalExamineTV;
    private TextView doctorConfirmTV;
    private TextView signSuccessTV;
    private TextView signFailureTV;
    private TextView hospitalExamineStatusTV;
    private TextView doctorConfirmStatusTV;
    private TextView signSuccessStatusTV;
    private TextView signFailureStatusTV;
    private TextView signFailureDescTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_sign_process_desc);
        setTitle(R.string.sign_process);
        setLeftIcon(R.mipmap.close);
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        // A caller that omits the extra gets 0 and sees the first stage as in progress; comparing
        // against int literals unboxes the value.
        Integer signStatus = intent.getIntExtra(SIGN_STATUS, 0);
        hospitalExamineIV = (ImageView) findViewById(R.id.hospital_examine_iv);
        doctorConfirmIV = (ImageView) findViewById(R.id.doctor_confirm_iv);
        signSuccessIV = (ImageView) findViewById(R.id.sign_success_iv);
        signFailureIV = (ImageView) findViewById(R.id.sign_failure_iv);
        hospitalExamineTV = (TextView) findViewById(R.id.hospital_examine_tv);
        doctorConfirmTV = (TextView) findViewById(R.id.doctor_confirm_tv);
        signSuccessTV = (TextView) findViewById(R.id.sign_success_tv);
        signFailureTV = (TextView) findViewById(R.id.sign_failure_tv);
        hospitalExamineStatusTV = (TextView) findViewById(R.id.hospital_examine_status_tv);
        doctorConfirmStatusTV = (TextView) findViewById(R.id.doctor_confirm_status_tv);
        signSuccessStatusTV = (TextView) findViewById(R.id.sign_success_status_tv);
        signFailureStatusTV = (TextView) findViewById(R.id.sign_failure_status_tv);
        signFailureDescTV = (TextView) findViewById(R.id.sign_failure_desc_tv);

        // Status 0 marks only hospital review as ongoing. Status 1 also finishes review and starts
        // doctor confirmation. Status 3 finishes both and marks success as ongoing. Each branch
        // restyles only the stages it names, leaving the rest as the layout draws them.
        if (signStatus == 0) {
            hospitalExamineIV.setBackgroundResource(R.mipmap.ic_sign_hcheck);
            hospitalExamineTV.setTextColor(Color.parseColor("#F2A65B"));
            hospitalExamineStatusTV.setText(getString(R.string.sign_status_ongoing).toString());
        } else if (signStatus == 1) {
            hospitalExamineIV.setBackgroundResource(R.mipmap.ic_sign_hcheck);
            hospitalExamineTV.setTextColor(Color.parseColor("#F2A65B"));
            hospitalExamineStatusTV.setText(getString(R.string.sign_status_finish).toString());

            doctorConfirmIV.setBackgroundResource(R.mipmap.ic_sign_dcheck);
            doctorConfirmTV.setTextColor(Color.parseColor("#77D33E"));
            doctorConfirmStatusTV.setText(getString(R.string.sign_status_ongoing).toString());
        } else if (signStatus == 3) {
            hospitalExamineIV.setBackgroundResource(R.mipmap.ic_sign_hcheck);
            hospitalExamineTV.setTextColor(Color.parseColor("#F2A65B"));
            hospitalExamineStatusTV.setText(getString(R.string.sign_status_finish).toString());

            doctorConfirmIV.setBackgroundResource(R.mipmap.ic_sign_dcheck);
            doctorConfirmTV.setTextColor(Color.parseColor("#77D33E"));
            doctorConfirmStatusTV.setText(getString(R.string.sign_status_finish).toString());

            signSuccessIV.setBackgroundResource(R.mipmap.ic_sign_checkok);
            signSuccessTV.setTextColor(Color.parseColor("#3698D0"));
            signSuccessStatusTV.setText(getString(R.string.sign_status_ongoing).toString());
        } else {
            String rejectRemark = intent.getStringExtra(REJECT_REMARK);

            signFailureIV.setBackgroundResource(R.mipmap.ic_sign_over);
            signFailureTV.setTextColor(Color.parseColor("#927C6B"));
            signFailureStatusTV.setText(getString(R.string.sign_status_finish).toString());

            signFailureDescTV.setText(rejectRemark);
        }

    }

    /**
     * Page start and end are reported in matching onResume and onPause calls under this class
     * name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SignProcessDescActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SignProcessDescActivity");
    }
}
