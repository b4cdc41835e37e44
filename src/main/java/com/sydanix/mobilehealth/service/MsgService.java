/*
 * Receives Message objects through start intents and routes them by msg_status. Received messages
 * are stored, broadcast and announced. Received media rows are stored and then downloaded.
 * Outgoing messages are stored and handed to ProcessSendQueueTask. Sends run on a private
 * HandlerThread, so queued sends run one at a time in arrival order. Media download tasks are
 * posted to the main-thread handler and only queue the download with Netroid. Download completion
 * comes back through MediaDownListener, which sets the row's status to 1 and notifies as for a
 * plain received message.
 */
package com.sydanix.mobilehealth.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;

import com.duowan.mobile.netroid.Listener;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.ui.message.MessageActivity;
import com.sydanix.mobilehealth.util.FileManager;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.NotificationUtil;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.xmpp.bean.BaseMsg;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamMedia;

import java.io.File;
import java.util.Date;

public class MsgService extends Service {
	private final static Log logger = LogFactory.getLog(MsgService.class);

	/**
	 * Name of the background thread that runs ProcessSendQueueTask instances.
	 */
	private static final String THREAD_NAME = "A.SEND_XMPP_MSG_THREAD";
	/**
	 * Handler bound to the background looper created in onCreate; only send tasks are posted here.
	 */
	private Handler mHandler;
	/**
	 * Created in onCreate without a looper argument, so it is bound to the thread running
	 * onCreate, the main thread, and media download tasks run there.
	 */
	private Handler mUIThreadHandler;
	/**
	 * Intent extra key under which callers put the Serializable Message to process.
	 */
	public static final String EXTRA_MESSAGEE = "MESSAGEE";

	private Vibrator mVibrator;
	/**
	 * Vibrator timing pattern in milliseconds: start at once, buzz 250, pause 250, buzz 250; it
	 * plays once because msgVibrate passes -1 as the repeat index.
	 */
	private static final long[] VIBRATE_PATTEN = {0, 250, 250, 250};

	@Override
	public void onCreate() {
		super.onCreate();
		// The thread is started before its looper is requested, because getLooper waits for a
		// running thread.
		HandlerThread mThread = new HandlerThread(THREAD_NAME);
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
		mUIThreadHandler = new Handler();

		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		logger.debug( "A.MsgService onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.debug( "A.MsgService onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug( "A.MsgService onStartCommand");
		// intent can be null when the system restarts the service after killing it, and nothing is
		// processed in that case.
		if (intent != null) {
			Message message = (Message) intent.getSerializableExtra(EXTRA_MESSAGEE);
			logger.debug("message===" + message);


			// 收到消息后的处理[1即接收成功]
			if (message.getMsgStatus() == 1) {
				// MessageActivity.sThreadId holds the conversation currently on screen; a match
				// means the user is already reading this thread, so the row is stored as seen.
				if (message.getThreadId() == MessageActivity.sThreadId) {
					message.setSeen(true);
				}
				// 将数据插入本地数据库
				getContentResolver().insert(AppDatas.CONTENT_MESSAGE_URI, message.toCV());
				// The broadcast is sent only after the insert, so receivers that reload the list
				// see the new row.
				Intent notifyIntent = new Intent("A.BROADCAST.DATA.MESSAGE.RECEIVE_MSG");
				sendBroadcast(notifyIntent);
				// 消息提醒：不在当前会话则通知，否则振动
				if (message.getThreadId() != MessageActivity.sThreadId) {
					msgNotify(message);
				} else {
					msgVibrate();
				}
			} else if (message.getMsgStatus() == 6) {// 接收到语音或者图片
				// 后台下载语音或者图片
				if (message.getType() == 1 || message.getType() == 2) {
					// 将数据插入本地数据库
					Uri uri = getContentResolver().insert(AppDatas.CONTENT_MESSAGE_URI, message.toCV());
					// 提交下载文件的任务
					ProcessMediaReceiveQueueTask task = new ProcessMediaReceiveQueueTask(uri);
					// The task gets only the row's Uri and reloads the message from the provider,
					// so it works from the stored values rather than the intent's object.
					mUIThreadHandler.post(task);
				//服务团队的多媒体消息
				} else if(message.getType() == 13) {
					// Type 13 is stored and downloaded only when its payload is TeamMedia; other
					// team payloads with status 6 are not stored at all.
					BaseMsg baseMsg = message.getBaseMsg();
					if(baseMsg instanceof TeamMedia) {
						logger.debug("服务团队多媒体任务处理");
						// 将数据插入本地数据库
						Uri uri = getContentResolver().insert(AppDatas.CONTENT_MESSAGE_URI, message.toCV());
						// 提交下载文件的任务
						ProcessMediaReceiveQueueTask task = new ProcessMediaReceiveQueueTask(uri);
						mUIThreadHandler.post(task);
					}
				}
			} else if (message.getMsgStatus() == 4) {// 4则由用户主动发出的消息
				// The outgoing row is inserted first so the send task can read it back by Uri and
				// later update its msg_status in place.
				Uri uri = getContentResolver().insert(AppDatas.CONTENT_MESSAGE_URI, message.toCV());
				logger.debug("message.toCV()===" +message.toCV());
				Intent notifyIntent = new Intent("A.BROADCAST.DATA.MESSAGE.SEND_MSG");
				sendBroadcast(notifyIntent);
				ProcessSendQueueTask task = new ProcessSendQueueTask(this, uri);
				// Posted to the background handler, so network sending stays off the main thread
				// and sends run in order.
				mHandler.post(task);
			}
			logger.debug("" + message);
		}
		logger.debug("MsgService onStartCommand");
		// Returns the default start mode of Service.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds the notification text from string resources by message type: text (0) shows the body,
	 * type 5 shows the first article's title, and types 1 and 2 use the image and voice texts. Any
	 * other type leaves notifyMsg null, so no notification is posted; this includes type 13
	 * arriving here after a download.
	 */
	private void msgNotify(Message localMsg) {
		String notifyMsg = null;
		logger.debug(localMsg.toString());
		if (localMsg.getType() == 0) {
			 notifyMsg = getString(R.string.received_text, Contact.get(localMsg.getAddress()).getContact(),
					localMsg.getBody());
		} else if (5 == localMsg.getType()) {
			Message.Articles articles = (Message.Articles) localMsg.getMsg();
			Message.Article article = (Message.Article) articles.getItems().get(0);
			notifyMsg = getString(R.string.received_text,
					Contact.get(localMsg.getAddress()).getContact(), article.getTitle());
		} else if (1 == localMsg.getType()) {
			notifyMsg = getString(R.string.received_image,
					Contact.get(localMsg.getAddress()).getContact());
		} else if (2 == localMsg.getType()) {
			notifyMsg = getString(R.string.received_voice,
					Contact.get(localMsg.getAddress()).getContact());
		}

		if (!TextUtils.isEmpty(notifyMsg)) {
			NotificationUtil.msgNotification(MsgService.this, notifyMsg);
		}
	}

	/**
	 * Reloads a stored media message by Uri and, if it is still in status 6, creates a target file
	 * and queues its download with Netroid's file downloader.
	 */
	private class ProcessMediaReceiveQueueTask implements Runnable {
		/**
		 * Column order fixes the cursor indexes used in run, so reordering it requires changing
		 * the getX calls too.
		 */
		private String[] projection = new String[] {
				"_id", // 0
				"thread_id", // 1
				"address", // 2
				"msg_status",// 3
				"type",// 4
				"body", // 5
				"media_url", // 6
				"created_time" // 7
		};

		private Uri msgUri;

		public ProcessMediaReceiveQueueTask(Uri uri) {
			msgUri = uri;
		}

		@Override
		public void run() {
			Message message = null;
			Cursor cursor = getContentResolver().query(msgUri, projection, null, null, null);
			// The Uri points to a single row, so only the first row is read; with no row, message
			// stays null and nothing is downloaded.
			if (cursor.moveToNext()) {
				message = Message.buildMessage();
				// 将创建时间,消息状态等加进去
				message.setId(cursor.getLong(0));
				message.setThreadId(cursor.getLong(1));
				message.setAddress(cursor.getString(2));
				message.setMsgStatus(cursor.getInt(3));
				message.setType(cursor.getInt(4));
				message.setBody(cursor.getString(5));
				message.setMediaUrl(cursor.getString(6));
				// created_time is stored as epoch milliseconds.
				message.setCreatedTime(new Date(cursor.getLong(7)));

			}
			cursor.close();

			// The status check skips rows that are no longer waiting for a download.
			if (message != null && message.getMsgStatus() == 6) {
				if (message.getType() == 1) {
					File imageFile = FileManager.createImageFile(MsgService.this);
					MediaDownListener mMediaDownListener = new MediaDownListener(imageFile, message);
					Netroid.getFileDownloader().add(imageFile.getAbsolutePath(), message.getMediaUrl(), mMediaDownListener);
				} else if (message.getType() == 2){
					File voiceFile = FileManager.createVoiceFile(MsgService.this);
					MediaDownListener mMediaDownListener = new MediaDownListener(voiceFile, message);
					Netroid.getFileDownloader().add(voiceFile.getAbsolutePath(), message.getMediaUrl(), mMediaDownListener);
				}
				//service team message
				else if(message.getType() == 13) {
					// For type 13 the file kind comes from the ServiceTeamMsg sub type: 1
					// downloads into an image file and 2 into a voice file, as with top-level
					// types 1 and 2.
					Message.Msg msg = message.getMsg();
					if(msg instanceof Message.ServiceTeamMsg) {
						Message.ServiceTeamMsg serviceTeamMsg = (Message.ServiceTeamMsg)msg;
						if(serviceTeamMsg.getType() == 1) {
							logger.debug("服务团队下载图片任务");
							File imageFile = FileManager.createImageFile(MsgService.this);
							MediaDownListener mMediaDownListener = new MediaDownListener(imageFile, message);
							Netroid.getFileDownloader().add(imageFile.getAbsolutePath(), message.getMediaUrl(), mMediaDownListener);
						} else if(serviceTeamMsg.getType() == 2) {
							logger.debug("服务团队下载语言任务");
							File voiceFile = FileManager.createVoiceFile(MsgService.this);
							MediaDownListener mMediaDownListener = new MediaDownListener(voiceFile, message);
							Netroid.getFileDownloader().add(voiceFile.getAbsolutePath(), message.getMediaUrl(), mMediaDownListener);
						}
					}
				}
			}
		}
	}

	/**
	 * Download callback that keeps the target file and the message so the right row can be
	 * updated; only onSuccess is handled.
	 */
	private class MediaDownListener extends Listener<Void> {
		private Message mMessage;
		private File mStoreFile;

		public MediaDownListener(File storeFile, Message message) {
			mMessage = message;
			mStoreFile = storeFile;
		}

		@Override
		public void onSuccess(Void response) {
			logger.debug("下载多媒体文件成功！");
			// 通知(修改数据库)
			Uri msgUri = ContentUris.withAppendedId(AppDatas.CONTENT_MESSAGE_URI, mMessage.getId());
			ContentValues values = new ContentValues();
			// 接收消息成功，数据库中的路径为mediafile存储路径
			values.put("media_file_path", mStoreFile.getAbsolutePath());
			// Status 1 marks the row as received, matching the plain-received branch in
			// onStartCommand.
			values.put("msg_status", 1);
			getContentResolver().update(msgUri, values, null, null);
			// 接收新消息，发出广播通知到界面
			Intent notifyIntent = new Intent("A.BROADCAST.DATA.MESSAGE.RECEIVE_MSG");
			sendBroadcast(notifyIntent);
			// The notification is sent whichever conversation is open; there is no sThreadId check
			// on this path.
			msgNotify(mMessage);
			logger.debug("更新消息！--------------OK ");
		}
	}

	/**
	 * Used instead of a notification when the message belongs to the open conversation.
	 */
	private void msgVibrate() {
		mVibrator.vibrate(VIBRATE_PATTEN, -1);
	}
}
