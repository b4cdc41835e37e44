/*
 * Greets the signed-in user by nickname, or keeps the layout's default title when there is none,
 * and on the enter button opens MainTabActivity and closes itself. Umeng analytics is told of each
 * resume and pause under this screen's name.
 */
package com.sydanix.mobilehealth.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 欢迎页：问候当前用户（未登录时显示通用欢迎语），点击“进入应用”打开主页并关闭本页。
 * Started from the developer screen (DemoActivity#welcomeBtn).
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features that are requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);

		// 已登录用户看到自己的昵称
		UserInfo userInfo = UserInfo.getUserInfo(this);
		if (!TextUtils.isEmpty(userInfo.getNickname())) {
			TextView titleTv = (TextView) findViewById(R.id.welcome_title_tv);
			titleTv.setText(getString(R.string.main_welcome_user, userInfo.getNickname()));
		}

		Button enterBtn = (Button) findViewById(R.id.welcome_enter_btn);
		enterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this, MainTabActivity.class);
				startActivity(intent);
				// Finishing here stops Back on the main screen from returning to this greeting.
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The page name must match the one given to onPageEnd in onPause so that the two calls
		// pair up.
		MobclickAgent.onPageStart("WelcomeActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("WelcomeActivity");
	}
}
