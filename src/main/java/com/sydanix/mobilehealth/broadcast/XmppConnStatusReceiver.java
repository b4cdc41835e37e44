/*
 * Shows or hides the connection-status tip inside a ConversationFragment's view according to
 * XMPP_CONNECTION_STATUS broadcasts. The constructor looks up the tip view once. onReceive reads
 * the status extra and passes it to setConnStatus, which toggles the view's visibility.
 */
package com.sydanix.mobilehealth.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.main.ConversationFragment;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

/**
 * 根据XMPP连接状态显示或隐藏提示
 * 
 */
public class XmppConnStatusReceiver extends BroadcastReceiver {

	/**
	 * Intent extra key whose int value is STATUS_CONNECTED or STATUS_UN_CONNECTED.
	 */
	public static final String PARAM_STATUS = "XMPP_CONN_STATUS";
	public static final int STATUS_CONNECTED = 0;
	public static final int STATUS_UN_CONNECTED = 1;

	private static final Log logger = LogFactory.getLog(XmppConnStatusReceiver.class);

	private View mConnStatusView;

	public XmppConnStatusReceiver(ConversationFragment frag) {
		// The fragment's view must already exist when this is constructed. If the tip id is not in
		// that layout, the field stays null and setConnStatus does nothing.
		mConnStatusView = frag.getView().findViewById(R.id.tip_conn_status_v);
		logger.debug("mConnStatusView==" + mConnStatusView);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		logger.debug("收到通知：" + intent);
		if (Broadcast.Status.XMPP_CONNECTION_STATUS.equals(action)) {
			// A missing extra defaults to connected, so the tip is hidden.
			int status = intent.getIntExtra(PARAM_STATUS, STATUS_CONNECTED);
			logger.debug("status=" + status);
			setConnStatus(status);
		}
	}

	private void setConnStatus(int status) {
		logger.debug("XmppConnStatusReceiver>>>>" + mConnStatusView);
		if (mConnStatusView != null) {
			// Only 0 hides the tip. Any other value, such as 1 or 5, makes it visible.
			if (status == STATUS_CONNECTED) {
				mConnStatusView.setVisibility(View.GONE);
				logger.debug("cccccccc");
			} else {
				mConnStatusView.setVisibility(View.VISIBLE);
				logger.debug("ddddddd");
			}
		}
	}

}
