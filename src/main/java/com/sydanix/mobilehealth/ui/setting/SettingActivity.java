/*
 * Settings screen with an up button and a logout button. Logout asks for confirmation first. On
 * agreement it closes the push connection and clears the stored user info. It then starts the
 * login screen as a fresh task, which removes this screen and the rest of the back stack.
 */
package com.sydanix.mobilehealth.ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.user.UserLoginActivity;
import com.sydanix.mobilehealth.xmpp.XmppConnectionManager;
import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends ActionBarActivity {

    private Button mLogoutBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_setting);
        setContentView(R.layout.activity_setting);

        initView();
    }

    private void initView() {
        // Shows the up arrow in the action bar; its android.R.id.home press is handled in
        // onOptionsItemSelected by closing this screen.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mLogoutBtn = (Button) findViewById(R.id.logout_btn);
        mLogoutBtn.setOnClickListener(new UserLogoutListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session and page tracking, paired with the matching calls in onPause.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("SettingActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("SettingActivity");
    }

    private class UserLogoutListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            // The confirming "yes" action sits in the negative-button slot, and the "no" label
            // sits in the positive slot, whose null listener just lets the dialog close.
            builder.setTitle(R.string.title_tip).setMessage(R.string.tip_logout_confirm)
                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 关闭推送的连接通道
                            XmppConnectionManager.closeConnection();
                            UserInfo.clearUserInfo();

                            Intent intent = new Intent(SettingActivity.this, UserLoginActivity.class);
                            // CLEAR_TASK combined with NEW_TASK wipes the existing task before the
                            // login screen starts, so back cannot return to screens from the
                            // logged-out session.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.no, null).show();
        }

    }
}
