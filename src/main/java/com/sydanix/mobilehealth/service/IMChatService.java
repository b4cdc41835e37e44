/*
 * Keeps an XMPP connection logged in and routes every incoming chat or normal message to the right
 * app service. onCreate loads the user info, starts a background HandlerThread, registers two
 * packet listeners and posts a login task, which reposts itself every 10 seconds after any
 * failure. Each Message body is first tried as a business command and sent to BizService.
 * Otherwise it is parsed into a local message, given a conversation thread by its evn value,
 * stamped with a time and sent to MsgService, after fetching contact details when the contact has
 * no icon URL. onDestroy removes the listeners and stops the background looper.
 */
package com.sydanix.mobilehealth.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.xmpp.CustomBaseMsgFactory;
import com.sydanix.mobilehealth.xmpp.XmppConnectionManager;
import com.sydanix.mobilehealth.xmpp.bean.BaseMsg;
import com.sydanix.mobilehealth.xmpp.bean.biz.ABizConsultFinishRemind;
import com.sydanix.mobilehealth.xmpp.bean.biz.ABizConsultReceive;
import com.sydanix.mobilehealth.xmpp.bean.biz.BizMsg;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultMsg;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalMsg;
import com.sydanix.mobilehealth.xmpp.bean.push.PushMsg;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamMedia;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamMsg;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONObject;

/**
 * 数据推送服务，负责所有消息接收、判断和路由
 */
public class IMChatService extends Service {
	
	private static final Log logger = LogFactory.getLog(IMChatService.class);
	
	/**
	 * Name of the HandlerThread on which connect and login run, so that blocking network calls
	 * stay off the main thread.
	 */
	private static final String THREAD_NAME = "A.AUTO_CONNECT_AND_LOGIN_XMPP_SERVER_THREAD"; 
	
	public static String PARAM_LOGIN = "login";
	
	/**
	 * 平台标识
	 */
	public static final String PLATFORM_NOTICE_IM = "00000";
	
	/**
	 * Bound to the background looper; LoginTask runs here and reposts its own retries here.
	 */
	private Handler mHandler;
	private LoginTask mLoginTask;
	private UserInfo mInfo;
			
	private ChatPacketListener mChatPacketListener;
	private NormalPacketListener mNormalPacketListener;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The same UserInfo object is handed to LoginTask, which takes the IM account and access
		// key from it.
		mInfo = UserInfo.getUserInfo(this);
		HandlerThread mThread = new HandlerThread(THREAD_NAME);
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
		mLoginTask = new LoginTask(this, mInfo);
		logger.debug("启动IM消息接收服务");
		// Listeners are registered before the login task is posted, so they are already in place
		// when the logged-in connection starts delivering messages.
		initChatManager();
		loginXmppServer();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		XMPPTCPConnection conn = XmppConnectionManager.getInstance().getConnection(this);
		// Listeners are removed so the connection stops calling into this destroyed service.
		conn.removePacketListener(mChatPacketListener);
		conn.removePacketListener(mNormalPacketListener);
		// Dropping any pending delayed retry before quitting the looper means no retry can
		// reconnect once the service is gone.
		mHandler.removeCallbacks(mLoginTask);
		mHandler.getLooper().quit();
		logger.debug("销毁IM消息接收服务");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding is not supported.
		return null;
	}
	
	/**
	 * IM消息监听服务
	 */
	private class ChatPacketListener implements PacketListener {

		/**
		 * Receives packets that pass the CHAT filter and hands them to the shared processMessage
		 * path.
		 */
		@Override
		public void processPacket(Packet packet) throws SmackException.NotConnectedException {
			logger.debug("ChatPacketListener.packet=="+packet.toXML());
			processMessage(packet);
		}
	}
	
	/**
	 * IM消息监听服务
	 */
	private class NormalPacketListener implements PacketListener {

		/**
		 * Same handling as ChatPacketListener; the two differ only in the message-type filter used
		 * at registration.
		 */
		@Override
		public void processPacket(Packet packet) throws SmackException.NotConnectedException {
			logger.debug("NormalPacketListener.packet=="+packet.toXML());
			processMessage(packet);
		}
	}
	
	/**
	 * Creates both listeners and attaches them to the connection from XmppConnectionManager, so
	 * chat-type and normal-type messages go through one routing path.
	 */
	private void initChatManager() {
		
		mChatPacketListener = new ChatPacketListener();
		mNormalPacketListener = new NormalPacketListener();
		
		XMPPTCPConnection conn = XmppConnectionManager.getInstance().getConnection(this);
		
		// 添加普通消息监听
		conn.addPacketListener(mChatPacketListener, MessageTypeFilter.CHAT);
		conn.addPacketListener(mNormalPacketListener, MessageTypeFilter.NORMAL);
		logger.debug("initChatManager");
	}
	
	/**
	 * Runs in two phases, connect and then login. A failure in either phase reposts this same task
	 * after RECONNECT_TIME_INTERVAL and returns, and success ends the chain with no repost.
	 */
	private class LoginTask implements Runnable {

		private Context mContext;
		private UserInfo mUserInfo;
		private long RECONNECT_TIME_INTERVAL = 10 * 1000L;//10秒钟尝试重连一次
		
		public LoginTask(Context context, UserInfo userInfo) {
			this.mContext = context;
			this.mUserInfo = userInfo;
		}
		
		@Override
		public void run() {
			logger.debug("登录IM任务-->");
			XMPPTCPConnection conn = null;
			try {
				conn = XmppConnectionManager.getInstance().getConnection(mContext);
				
				// Connect is skipped when the socket is already up, so a retry that follows a
				// failed login goes straight to login again.
				if (!conn.isConnected()) {
					conn.connect();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.postDelayed(this, RECONNECT_TIME_INTERVAL);
				return;
			}
			
			try {
				logger.debug("im="+mUserInfo.getIm());
				// The access key is passed as the XMPP password for the IM account.
				conn.login(mUserInfo.getIm(), mUserInfo.getAccessKey());
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e);
				mHandler.postDelayed(this, RECONNECT_TIME_INTERVAL);
				return;
			}
		}
	}

	private void loginXmppServer() {
		logger.debug("登录IM服务器");
		mHandler.post(mLoginTask);
	}
	
	/**
	 * The local part of the recipient JID is taken as self, e.g. "123@host/res" gives "123".
	 * Consult-receive commands also need their thread created and their contact known before
	 * BizService sees them, while every other command is forwarded at once.
	 */
	private void preProcessBizMsg(Message msg, BizMsg biz) {
		String self = msg.getTo().split("@")[0];
		
		if (biz instanceof ABizConsultReceive) {
			final ABizConsultReceive aBizConsultReceive = (ABizConsultReceive) biz;
			aBizConsultReceive.setSelf(self);
			
			// The returned thread id is not used; the call is made so that the consult thread
			// exists before BizService handles the command.
			Threads.getOrCreateThreadIdForConsult(this, aBizConsultReceive.getSelf(), aBizConsultReceive.getIm(), aBizConsultReceive.getName(),
					aBizConsultReceive.getTreatId(), aBizConsultReceive.getTopicId(), aBizConsultReceive.getTopicType());
			
			Contact contact = Contact.get(aBizConsultReceive.getIm());
			
			// With no local contact record the command is dropped and BizService is never started.
			if(contact == null) {
				logger.error("没有查询到该详细账号信息，丢弃该消息");
			} else {
				if(TextUtils.isEmpty(contact.getIconUrl())) {
					logger.debug("未获取到账号信息，发起获取账号信息请求！");
					Map<String, Object> param = new HashMap<>();
					param.put("address", aBizConsultReceive.getIm());
					
					FetchContactInfoResponseListener mFetchContactInfoResponseListener = new FetchContactInfoResponseListener(aBizConsultReceive.getIm());
					// BizService is started only when the fetch's onFinish callback runs, so the
					// command waits for the contact request to finish.
					mFetchContactInfoResponseListener.setOnFetchSuccessListener(new FetchContactInfoResponseListener.OnFetchFinishListener() {
						
						@Override
						public void onFinish() {
							Intent intent = new Intent(IMChatService.this, BizService.class);
							intent.putExtra("BIZ", aBizConsultReceive);
							startService(intent);
						}
					});
					
					Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_CONTACT_BASIC_INFO, param, mFetchContactInfoResponseListener));
				} else {
					Intent intent = new Intent(this, BizService.class);
					intent.putExtra("BIZ", aBizConsultReceive);
					startService(intent);
				}
			}
		} else if (biz instanceof ABizConsultFinishRemind) {
			ABizConsultFinishRemind aBizConsultFinishRemind = (ABizConsultFinishRemind) biz;
			Intent intent = new Intent(this, BizService.class);
			intent.putExtra("BIZ", aBizConsultFinishRemind);
			startService(intent);
		} else {
			Intent intent = new Intent(this, BizService.class);
			intent.putExtra("BIZ", biz);
			startService(intent);
		}
	}
	
	/**
	 * 处理收到的消息
	 * @param packet
	 */
	private void processMessage(Packet packet) {
		// Packets other than Message are only logged.
		if(packet instanceof Message) {
			Message msg = (Message) packet;
			logger.debug("body="+msg.getBody());
			// An empty body ends processing here, before any parsing.
			if(TextUtils.isEmpty(msg.getBody()))
				return;
			
			try {
				// A non-null result means a business command and ends the chat path. A parse
				// exception drops the message without trying it as chat, while null falls through
				// to chat parsing.
				BizMsg bizMsg = CustomBaseMsgFactory.parseBizMsg(msg.getBody());
				if(bizMsg != null) {
					logger.debug("处理业务指令");
					preProcessBizMsg(msg, bizMsg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("解析Biz消息错误，丢弃该消息！");
				return;
			}
			
			com.sydanix.mobilehealth.data.Message localMsg = null;
			
			logger.debug("处理Chat消息");
			
			try {
				// parseMsgBody throws for empty, malformed or unsupported bodies, so after this
				// block localMsg is never null.
				localMsg = parseMsgBody(msg.getBody());
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("解析消息错误，丢弃该消息！");
				return;
			}
			
			localMsg.setSelf(msg.getTo().split("@")[0]);
			localMsg.setSeen(false);
			// evn chooses the thread kind: 1 is a consult thread keyed by treat and topic, 0 an
			// active thread, 2 active or browse, and 4 a service team thread. Any other value
			// leaves address and thread id unset.
			if(localMsg.getEvn() == 1) {
				localMsg.setAddress(msg.getFrom().split("@")[0]);
				
				// This cast relies on messages with evn 1 being built from a ConsultMsg.
				ConsultMsg consultMsg = (ConsultMsg) localMsg.getBaseMsg();
				localMsg.setThreadId(Threads.getOrCreateThreadIdForConsult(this, 
						localMsg.getSelf(), localMsg.getAddress(), localMsg.getAddressName(),
						consultMsg.getTreatId(), consultMsg.getTopicId(), consultMsg.getTopicType()));
				
			} else if(localMsg.getEvn() == 0) {
				localMsg.setAddress(msg.getFrom().split("@")[0]);
				localMsg.setThreadId(Threads.getOrCreateActiveThreadId(this, 
						localMsg.getSelf(), localMsg.getAddress(), localMsg.getAddressName()));				
			} else if(localMsg.getEvn() == 2) {
				localMsg.setAddress(msg.getFrom().split("@")[0]);
				// A sender such as "00000@host" gives address "00000", which matches
				// PLATFORM_NOTICE_IM and goes to the active thread even when isActiveThreadMsg is
				// false.
				if (localMsg.isActiveThreadMsg() || PLATFORM_NOTICE_IM.equals(localMsg.getAddress())) {
					localMsg.setThreadId(Threads.getOrCreateActiveThreadId(this, 
							localMsg.getSelf(), localMsg.getAddress(), localMsg.getAddressName()));	
				} else {
					localMsg.setThreadId(Threads.getOrCreateBrowseThreadId(this, 
							localMsg.getSelf(), localMsg.getAddress(), localMsg.getAddressName()));
				}
			} else if(localMsg.getEvn() == 4) {
				localMsg.setAddress(msg.getFrom().split("@")[0]);
                TeamMsg teamMsg = (TeamMsg) localMsg.getBaseMsg();
                // The joining member gets a contact record if none exists, so joinContact is
                // non-null below.
                Contact joinContact = Contact.get(teamMsg.getJoinIm());
                if(joinContact == null) {
                    joinContact = Contact.addContact(teamMsg.getJoinIm(), teamMsg.getJoin());
                }

                if(TextUtils.isEmpty(joinContact.getIconUrl())) {
                    Map<String, Object> params = new HashMap<String, Object>();
					params.put("address", localMsg.getAddress());

                    // This request has no finish callback, so thread assignment and delivery go on
                    // without waiting for it.
                    Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_CONTACT_BASIC_INFO,
                            params, new FetchContactInfoResponseListener(localMsg.getAddress())));
                }

				localMsg.setThreadId(Threads.getOrCreateServiceTeamThreadId(this, 
						localMsg.getSelf(), localMsg.getAddress(), localMsg.getAddressName()));
			}
			
			// When the server replays an offline message, the delay stamp carries the original
			// send time. Live messages have no stamp and take the local receive time.
			// Smack 4.1 reads the legacy jabber:x:delay stamp into this same delay extension.
			DelayInformation di = (DelayInformation) msg.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
			
			if (di != null) {
				localMsg.setCreatedTime(di.getStamp());
			} else {
				localMsg.setCreatedTime(new Date());
			}
			
			logger.debug("localMsg="+localMsg);
			// The created time must be set before this call, because the message may be delivered
			// right away or after a contact fetch.
			preProcessLocalMsg(localMsg);
		} else {
			logger.debug("暂不支持该消息处理！");
		}
	}
	
	/**
	 * 异步请求账号详情
	 */
	public static class FetchContactInfoResponseListener extends BasicResponseListener<JSONObject> {

        /**
         * Callback run from onFinish, letting callers continue their work once the contact request
         * has finished.
         */
        public interface OnFetchFinishListener {
            void onFinish();
        }

		/**
		 * Address of the contact being fetched; it is written into the Contact saved on success.
		 */
		private String mAddress;
        private OnFetchFinishListener mOnFetchFinishListener;

        public FetchContactInfoResponseListener(String address) {
			this.mAddress = address;
		}
		
		@Override
		public void onPreExecute() {
		}
		
		public void setOnFetchSuccessListener(OnFetchFinishListener onFetchFinishListener) {
			mOnFetchFinishListener = onFetchFinishListener;
		}
		
		@Override
		public void onFinish() {
            // Without a registered callback, finishing does nothing.
            if(mOnFetchFinishListener != null) {
                mOnFetchFinishListener.onFinish();
            }
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// When success is false nothing is stored. A missing key throws a JSONException,
				// which is caught and logged, and the contact is left unchanged.
				boolean success = response.getBoolean("success");

				if(success) {
					JSONObject contactJson = response.getJSONObject("data");
					Contact c = new Contact();
					c.setAddress(mAddress);
					c.setType(contactJson.getInt("type"));
					c.setContact(contactJson.getString("name"));
					c.setIconUrl(contactJson.getString("iconUrl"));
					// An empty icon URL becomes "about:blank" so the stored contact no longer
					// counts as lacking an icon, and later messages from it skip the fetch.
					if(TextUtils.isEmpty(c.getIconUrl()))
						c.setIconUrl("about:blank");
					c.setInfo(contactJson.getString("info"));
					Contact.updateContact(c);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e);
			}
		}

		@Override
		public void onError(NetroidError error) {
			super.onError(error);
		}
	}
	
	/**
	 * 处理需要显示的消息
	 * @param localMsg
	 */
	private void preProcessLocalMsg(final com.sydanix.mobilehealth.data.Message localMsg) {
		// Unknown contacts cause the message to be dropped. A contact without an icon URL gets a
		// fetch first, with delivery in its onFinish, and any other contact is delivered at once.
		// localMsg is final so the anonymous callback can use it.
		Contact contact = Contact.get(localMsg.getAddress());
		
		if(contact == null) {
			logger.error("没有查询到该机构详细账号信息，丢弃该消息");
		} else {
			if(TextUtils.isEmpty(contact.getIconUrl())) {
				logger.debug("未获取到机构信息，发起获取机构信息请求！");
				Map<String, Object> param = new HashMap<>();
				param.put("address", localMsg.getAddress());
				
				FetchContactInfoResponseListener mFetchContactInfoResponseListener = new FetchContactInfoResponseListener(localMsg.getAddress());
				mFetchContactInfoResponseListener.setOnFetchSuccessListener(new FetchContactInfoResponseListener.OnFetchFinishListener() {
					
					@Override
					public void onFinish() {
						processLocalMsg(localMsg);
					}
				});
				
				Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_CONTACT_BASIC_INFO, param, mFetchContactInfoResponseListener));
			} else {
				processLocalMsg(localMsg);
				logger.debug("333");
			}
		}
	}
	
	private void processLocalMsg(com.sydanix.mobilehealth.data.Message localMsg) {
		Intent intent = new Intent(this, MsgService.class);
		logger.debug("A.processLocalMsg >>>" + localMsg);
		// The extra key must match the one MsgService reads.
		intent.putExtra("MESSAGEE", localMsg);
		startService(intent);
	}
	
	/**
	 * 将json数据解析为Message对象
	 * @param jsonBody
	 * @return
	 * @throws Exception
	 */
	private com.sydanix.mobilehealth.data.Message parseMsgBody(String jsonBody) throws Exception {
		com.sydanix.mobilehealth.data.Message msg = null;
		// Rejects empty bodies before they reach the factory.
		if(StringUtils.isEmpty(jsonBody)) {
			throw new Exception("内容为空");
		}
		logger.debug("xxx=="+jsonBody);
		
		BaseMsg baseMsg = CustomBaseMsgFactory.parseMsg(jsonBody);
		if(baseMsg == null) {
			throw new Exception("没有正确解析出消息体，格式错误！");
		}


		logger.debug("baseMsg=="+baseMsg);
		
		// Each supported message type goes to its matching buildMessage overload; any other type
		// throws.
		if (baseMsg instanceof ConsultMsg) {
			ConsultMsg cm = (ConsultMsg)baseMsg;
			msg = com.sydanix.mobilehealth.data.Message.buildMessage(cm);
			
		} else if (baseMsg instanceof PushMsg) {
			PushMsg pm = (PushMsg)baseMsg;
			msg = com.sydanix.mobilehealth.data.Message.buildMessage(pm);
			
		} else if (baseMsg instanceof NormalMsg) {
			NormalMsg nm = (NormalMsg)baseMsg;
			msg = com.sydanix.mobilehealth.data.Message.buildMessage(nm);
			
		} else if (baseMsg instanceof TeamMsg) {
			TeamMsg tm = (TeamMsg)baseMsg;
			msg = com.sydanix.mobilehealth.data.Message.buildMessage(tm);
			
		} else {
			throw new Exception("暂不支持该消息！");
		}
		
		if(msg == null) {
			throw new Exception("暂不支持该消息！");
		}
		
		com.sydanix.mobilehealth.data.Message.Msg innerMsg = msg.getMsg();
		
		if(innerMsg == null) {
			throw new Exception("没有正确解析出消息体，格式错误！");
		}

        // Status 6 is set for media inner messages and 1 otherwise; a TeamMedia message is then
        // forced to 6 whatever its inner message type.
        if(innerMsg instanceof com.sydanix.mobilehealth.data.Message.MediaMsg) {
            msg.setMsgStatus(6);
        } else {
            msg.setMsgStatus(1);
        }

        if (baseMsg instanceof TeamMedia) {
			msg.setMsgStatus(6);
		}

		return msg;
	}
}
