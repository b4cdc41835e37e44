/*
 * Logs its creation and each start command together with the current UserInfo and does no other
 * work; onBind returns null, so it can only be started, not bound.
 */
package com.sydanix.mobilehealth.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

public class TestService extends Service {
	private final static Log logger = LogFactory.getLog(TestService.class);
	
	@Override
	public void onCreate() {
		super.onCreate();
		logger.debug("TestService.onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("TestService.onStartCommand");
		UserInfo mUserInfo = UserInfo.getUserInfo(this);
		logger.debug(mUserInfo);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
