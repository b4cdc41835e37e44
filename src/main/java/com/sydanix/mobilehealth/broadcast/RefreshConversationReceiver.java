/*
 * Refreshes the conversation list of the ConversationFragment passed to the constructor. It does
 * so when a message is sent or received, or when an explicit conversation refresh is broadcast.
 */
package com.sydanix.mobilehealth.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydanix.mobilehealth.ui.main.ConversationFragment;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

/**
 * 刷新会话列表
 * 
 */
public class RefreshConversationReceiver extends BroadcastReceiver {

	private static final Log logger = LogFactory.getLog(RefreshConversationReceiver.class);

	private ConversationFragment mMessageFragment;

	public RefreshConversationReceiver(ConversationFragment messageFragment) {
		this.mMessageFragment = messageFragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// All three actions lead to the same full refresh, and any other action is ignored.
		if (Broadcast.Data.Message.RECEIVE_MSG.equals(action) || Broadcast.Data.Conversation.REFRESH.equals(action)
				|| Broadcast.Data.Message.SEND_MSG.equals(action)) {
			mMessageFragment.refreshConv();
		}

	}

}
