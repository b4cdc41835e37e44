/*
 * On a USER.LOG broadcast, calls refreshLog on every UserLogFragment held by MainTabActivity's
 * support FragmentManager. This lets each user-log screen update after a login.
 */
package com.sydanix.mobilehealth.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sydanix.mobilehealth.ui.base.UserLogFragment;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

import java.util.List;

/**
 * 更新用户登录的日志服务
 * 
 */
public class UserLogReceiver extends BroadcastReceiver {

	private static final Log logger = LogFactory.getLog(UserLogReceiver.class);

	private MainTabActivity mMainActivity;

	/**
	 * Holds the activity so its fragment manager can be read at each broadcast rather than once at
	 * construction.
	 */
	public UserLogReceiver(MainTabActivity activity) {
		this.mMainActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Broadcast.Data.User.LOG.equals(action)) {
			logger.debug("接收到账户登录广播********************************");
			
			FragmentManager fm = mMainActivity.getSupportFragmentManager();
			// The fragment list is read at receive time, so fragments added after registration are
			// included.
			List<Fragment> frags = fm.getFragments();
			// Each UserLogFragment in the list is refreshed, not only the one on screen.
			for (Fragment frag : frags) {
				if (frag instanceof UserLogFragment) {
					((UserLogFragment) frag).refreshLog();
				}
			}
		}
	}

}
