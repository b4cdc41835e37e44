/*
 * Holds one process-wide XMPP TCP connection in a static field. It is created on the first
 * getConnection call and kept until closeConnection clears it. Nothing here connects or logs in,
 * so getConnection can return an unconnected object, and isConnected reports false if the
 * connection is down or creating it throws. A listener bound to the Context given at creation
 * broadcasts connect and error-close events to the app.
 */
package com.sydanix.mobilehealth.xmpp;

import android.content.Context;
import android.content.Intent;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * xmpp连接管理
 */
public class XmppConnectionManager {
	private static final Log logger = LogFactory.getLog(XmppConnectionManager.class);
	private static XmppConnectionManager mXmppConnectionManager;
	/**
	 * Static, so every caller shares it and it outlives any instance. closeConnection sets it to
	 * null, so the next getConnection builds a fresh one.
	 */
	private static XMPPTCPConnection conn = null;

	private XmppConnectionManager() {
	}

	public static XmppConnectionManager getInstance() {
		if (mXmppConnectionManager == null) {
			synchronized (XmppConnectionManager.class) {
				if (mXmppConnectionManager == null) {
					mXmppConnectionManager = new XmppConnectionManager();
				}
			}
		}
		return mXmppConnectionManager;
	}

	/**
	 * Configures host, port and service name from AppConfig, enables auto-reconnect and initial
	 * presence, and makes roster subscriptions accepted automatically. It then attaches the
	 * listener and turns on automatic replies to incoming delivery receipt requests.
	 */
	private synchronized XMPPTCPConnection init(Context context) {
		ConnectionConfiguration connConfig = new ConnectionConfiguration(AppConfig.XMPPConfig.HOST,
				AppConfig.XMPPConfig.PORT, AppConfig.XMPPConfig.SERVER_NAME);
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		connConfig.setDebuggerEnabled(true);
		connConfig.setReconnectionAllowed(true);
		connConfig.setSendPresence(true);
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);// 自动同意添加好友
		conn = new XMPPTCPConnection(connConfig);
		// The listener keeps this Context for its broadcasts, so the Context from the first
		// getConnection call is used for the whole life of the connection.
		conn.addConnectionListener(new XmppConnectionListener(context));
		DeliveryReceiptManager.getInstanceFor(conn).enableAutoReceipts();
		return conn;
	}

	/**
	 * 返回的 xmpp 连接 可能未连接
	 *
	 * @return
	 */
	public XMPPTCPConnection getConnection(Context context) {
		if (conn == null) {
			init(context);
		}
		return conn;
	}

	public boolean isConnected(Context context) {
		try {
			XMPPTCPConnection conn = getConnection(context);
			return conn.isConnected();
		} catch (Exception e) {
		}
		return false;
	}

	public static void closeConnection() {
		if (conn != null) {
			try {
				// A failed disconnect is only logged, and the field is cleared either way.
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e);
			}
			conn = null;
		}
	}

	/**
	 * xmpp连接监听
	 */
	private class XmppConnectionListener implements ConnectionListener {
		private Context mContext;

		public XmppConnectionListener(Context context) {
			this.mContext = context;
		}

		@Override
		public void authenticated(XMPPConnection connection) {
			logger.debug("认证成功！");
		}

		@Override
		public void connected(XMPPConnection connection) {
			logger.debug("连接成功！");
			// Sets XMPP_CONN_STATUS to 0 on a successful connect; a close on error sends 1.
			// Reconnect events only log and broadcast nothing.
			Intent notifyIntent = new Intent("A.BROADCAST.STATUS.XMPP_CONNECTION_STATUS");
			notifyIntent.putExtra("XMPP_CONN_STATUS", 0);// 连接成功
			mContext.sendBroadcast(notifyIntent);
		}

		@Override
		public void connectionClosed() {
			logger.debug("连接正常关闭！");
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			logger.debug("连接异常关闭！" + e);
			Intent notifyIntent = new Intent("A.BROADCAST.STATUS.XMPP_CONNECTION_STATUS");
			notifyIntent.putExtra("XMPP_CONN_STATUS", 1);// 连接失败
			mContext.sendBroadcast(notifyIntent);
		}

		@Override
		public void reconnectingIn(int seconds) {
			logger.debug("重连-" + seconds);
		}

		@Override
		public void reconnectionFailed(Exception e) {
			logger.debug("重连失败！");
		}

		@Override
		public void reconnectionSuccessful() {
			logger.debug("重连成功！");
		}
	}
}
