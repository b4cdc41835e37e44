/*
 * Checks the active network on each broadcast and only logs the result. It logs connected,
 * disconnected, or no network, and changes no state.
 */
package com.sydanix.mobilehealth.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

public class NetWorkStateReceiver extends BroadcastReceiver {
	private static Log logger = LogFactory.getLog(NetWorkStateReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when there is no active network, which the outer branch logs separately
		// from a network that exists but is not connected.
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni != null) {
			if (ni.isConnected()) {
				logger.debug("网络已连接");
			} else {
				logger.debug("网络连接断开");
			}
		} else {
			logger.debug("网络断开");
		}
	}
}
