/*
 * Shows a success screen with a countdown label. A Timer ticks once a second, and each tick is
 * posted to the UI thread so the label can be changed safely. When the count runs out, or either
 * link is tapped, this screen closes along with the screen held in
 * HospitalAppointmentActivity.instance. onDestroy cancels the timer so no tick runs after the
 * screen is gone.
 */
package com.sydanix.mobilehealth.ui.user.relative;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.main.HospitalAppointmentActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class AppointmentSuccess extends BaseActivity{
	private TextView homePage, signPage, mTime;
	/**
	 * The count is decremented before it is shown, so the label reads 3, 2, 1 and then 0. The
	 * screen closes on that last tick, about 4 seconds after onCreate.
	 */
	private int recLen = 4;
	private Timer timer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_sign_success);
		setTitle(R.string.action_choose_sign_success);
		homePage = (TextView)findViewById(R.id.toHomePage);
		signPage = (TextView)findViewById(R.id.toMySignDoctor);
		mTime  = (TextView)findViewById(R.id.time);
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						recLen--;
						mTime.setText(recLen+"");
						if(recLen <= 0) {
							timer.cancel();
							HospitalAppointmentActivity.instance.finish();
							AppointmentSuccess.this.finish();
						}
					}
				});
			}
		};
		// The first tick comes after a 1000 ms delay, and each later tick follows 1000 ms after
		// that.
		timer.schedule(timerTask, 1000, 1000);
		
		homePage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HospitalAppointmentActivity.instance.finish();
				AppointmentSuccess.this.finish();
			}
		});
		signPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HospitalAppointmentActivity.instance.finish();
				AppointmentSuccess.this.finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AppointmentSuccess"); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AppointmentSuccess"); 
	} 

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
	
	
}
