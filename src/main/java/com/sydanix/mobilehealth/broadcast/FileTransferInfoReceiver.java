/*
 * A broadcast receiver whose onReceive takes no action on the intents it is given.
 */
package com.sydanix.mobilehealth.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

public class FileTransferInfoReceiver extends BroadcastReceiver {

	private static final Log logger = LogFactory.getLog(FileTransferInfoReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
