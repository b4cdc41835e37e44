/*
 * Logs a user into the XMPP server on a background thread and reports the outcome as one of four
 * int codes. doInBackground checks the network, resolves the user (falling back to stored user
 * info when the argument is null), connects the shared connection from XmppConnectionManager if
 * needed, logs in, then sends an available presence. onPostExecute runs on the UI thread and
 * broadcasts a connection-status intent only when the code is not ERROR_NONE.
 */
package com.sydanix.mobilehealth.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.Util;
import com.sydanix.mobilehealth.xmpp.XmppConnectionManager;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * 登录xmpp
 *
 */
@Deprecated
public class LoginTask extends AsyncTask<UserInfo, Void, Integer> {

	private final static Log logger = LogFactory.getLog(LoginTask.class); 
	
	/**
	 * Result codes returned by doInBackground: zero means logged in, and any other value triggers
	 * the failure broadcast.
	 */
	private static final int ERROR_NONE = 0;
	private static final int ERROR_NOT_NETWORK_AVAILABLE = 1;
	private static final int ERROR_NOT_CONNECT_SERVER = 2;
	private static final int ERROR_USER_INFO = 3;
	
	private Context mContext;
	
	public LoginTask(Context context){
		this.mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}

	@Override
	protected Integer doInBackground(UserInfo... params) {
		logger.debug("登录XMPP LoginTask");
		if(!Util.netWorkAvaiable(mContext)){
			return ERROR_NOT_NETWORK_AVAILABLE;
		}
		// execute must be given at least one argument, or this index throws; a null argument is
		// allowed and replaced by stored info.
		UserInfo userInfo = params[0];
		if(userInfo==null){
			userInfo = UserInfo.getUserInfo(mContext);
		}
		// A blank account or password fails before any network connection is attempted.
		if(TextUtils.isEmpty(userInfo.getAccount())||TextUtils.isEmpty(userInfo.getPassword())){
			return ERROR_USER_INFO;
		}
		
		XMPPTCPConnection conn = null;
		try {
			conn = XmppConnectionManager.getInstance().getConnection(mContext);
			// Only an unconnected connection is connected, so a reused connection is not
			// reconnected.
			if(!conn.isConnected())conn.connect();
		} catch (Exception e) {
			logger.error(e);
			
			return ERROR_NOT_CONNECT_SERVER;
		}
		try {
			logger.debug("account="+userInfo.getAccount());
			// Login failures are logged and returned as an error code, so no presence is sent.
			conn.login(userInfo.getAccount(), userInfo.getPassword());
		} catch (XMPPException e) {
			e.printStackTrace();
			logger.error(e);
			return ERROR_USER_INFO;
		} catch (SmackException e) {
			e.printStackTrace();
			logger.error(e);
			// A SmackException counts as failure only if the connection is still unauthenticated;
			// otherwise the flow goes on to send presence.
			if(!conn.isAuthenticated()){
				return ERROR_NOT_CONNECT_SERVER;
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e);
			return ERROR_NOT_CONNECT_SERVER;
		}
		
		Presence p;
		try {
			// Announcing an available presence after login is what makes the user show as online.
			p = new Presence(Presence.Type.available);
			conn.sendPacket(p);
		} catch (SmackException.NotConnectedException e) {
			// A failed presence send is only printed, and the task still reports ERROR_NONE.
			e.printStackTrace();
		}
		return ERROR_NONE;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if(result.intValue()!=ERROR_NONE){
			logger.debug("登录失败！。。。");
			Intent notifyIntent = new Intent("A.BROADCAST.STATUS.XMPP_CONNECTION_STATUS");
			// Status 1 is the only value this task sends, and only on failure; success broadcasts
			// nothing.
			notifyIntent.putExtra("XMPP_CONN_STATUS", 1);
			mContext.sendBroadcast(notifyIntent);
		}
		
	}
	
}
