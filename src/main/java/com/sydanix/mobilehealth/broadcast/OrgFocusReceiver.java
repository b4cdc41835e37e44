/*
 * Refreshes the recommended-focus list on the HomeFragment it was built with whenever an ORG_FOCUS
 * broadcast arrives.
 */
package com.sydanix.mobilehealth.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydanix.mobilehealth.ui.main.HomeFragment;

public class OrgFocusReceiver extends BroadcastReceiver {

	private HomeFragment mHomeFragment;

	public OrgFocusReceiver(HomeFragment frag) {
		this.mHomeFragment = frag;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any other action is ignored, even if the receiver is registered for more.
		if (Broadcast.UI.ORG_FOCUS.equals(action)) {
			mHomeFragment.refreshRecommendFocus();
		}
	}

}
