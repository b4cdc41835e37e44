/*
 * Confirms a completed sign-up and redirects the user after a short countdown. A Timer ticks once
 * a second on its own thread and posts each tick to the UI thread, which lowers the count shown in
 * the time label and opens MySignOrderActivity at zero. Two links leave early, to the main tab
 * screen or to the sign orders, and each cancels the timer first.
 */
package com.sydanix.mobilehealth.ui.service.sign;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.ui.user.signOrder.MySignOrderActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class SignUpSuccess extends BaseActivity {

	/**
	 * Decremented before display, so the label shows 3, 2, 1, 0 at one-second steps, and
	 * navigation happens at the fourth tick, about four seconds in.
	 */
	private int recLen = 4;
	private TextView mTime;
	private TextView homePage;// 返回首页
	private TextView signPage;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sign_up_success);
		setTitle(R.string.action_choose_sign_success);

		homePage = (TextView) findViewById(R.id.toHomePage);
		signPage = (TextView) findViewById(R.id.toMySignDoctor);
		mTime = (TextView) findViewById(R.id.time);
		timer = new Timer();

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {

				// Timer tasks run off the main thread, so the view update and navigation are
				// posted to the UI thread.
				runOnUiThread(new Runnable() {
					// UI thread

					@Override
					public void run() {
						recLen--;
						mTime.setText("" + recLen + "");
						if (recLen <= 0) {
							timer.cancel();

							Intent intent = new Intent(SignUpSuccess.this,
							    MySignOrderActivity.class);

							SignUpSuccess.this.startActivity(intent);
							SignUpSuccess.this.finish();
						}
					}
				});
			}
		};
		timer.schedule(timerTask, 1000, 1000);

		homePage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Cancelling first keeps a later countdown tick from also opening
				// MySignOrderActivity after the user picked the home page.
				timer.cancel();
				Intent intent = new Intent(SignUpSuccess.this, MainTabActivity.class);

				SignUpSuccess.this.startActivity(intent);
				SignUpSuccess.this.finish();
			}
		});

		signPage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				timer.cancel();
				Intent intent = new Intent(SignUpSuccess.this, MySignOrderActivity.class);

				SignUpSuccess.this.startActivity(intent);
				SignUpSuccess.this.finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so analytics time this screen only while it is
		// visible.
		MobclickAgent.onPageStart("SignUpSuccess");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SignUpSuccess");
	}

	@Override
	protected void onDestroy() {
		// Stops the timer thread when the screen closes some other way, such as the Back button.
		timer.cancel();
		super.onDestroy();
	}
}
