/*
 * Starts MsgService whenever this receiver gets any broadcast, without checking the intent's
 * action.
 */
package com.sydanix.mobilehealth.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydanix.mobilehealth.service.MsgService;

/**
 * 收到广播后启动消息服务
 * 
 */
public class MsgReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent senderIntent = new Intent(context, MsgService.class);
		// If the service is already running, this delivers another start request to it rather than
		// creating a second instance.
		context.startService(senderIntent);
	}

}
