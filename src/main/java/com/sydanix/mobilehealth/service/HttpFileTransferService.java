/*
 * Uploads a chat message's media file over HTTP and then sends the message over IM with the
 * returned URL. onStartCommand checks the serialized Message extra and submits an
 * HttpFileTransferTask to a five-thread pool. The task packs the access key, thread, address, type
 * and file into a multipart request and hands it to Netroid. For voice messages a progress
 * listener broadcasts percentages. The response listener stores the media URL in the message row
 * and picks a consult, normal or team sender from the thread's env and the message type. It writes
 * msg_status 0 when the send succeeds and 5 on any failure.
 */
package com.sydanix.mobilehealth.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartProgressEntity;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequest;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequestParams;
import com.sydanix.mobilehealth.xmpp.CustomBaseMsgFactory;
import com.sydanix.mobilehealth.xmpp.IMHelper;
import com.sydanix.mobilehealth.xmpp.bean.BaseMsg;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultMedia;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalMedia;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamMedia;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * HTTP上传语音,图片,文件服务
 * 
 */
public class HttpFileTransferService extends Service {
	private Log logger = LogFactory.getLog(HttpFileTransferService.class);

	/**
	 * Read once in onCreate; supplies the access key for uploads and the sender nickname for
	 * outgoing messages.
	 */
	private UserInfo mUserInfo;
	private ExecutorService mExecutorService;
	/**
	 * Compared against message.getType(); only MEDIA_VOICE drives progress broadcasts.
	 */
	public static final int MEDIA_IMAGE = 0;
	public static final int MEDIA_VOICE = 1;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		logger.debug("HttpFileTransferService...");
		mUserInfo = UserInfo.getUserInfo(this);
		// Five worker threads run the tasks; any extra tasks wait in the pool's queue.
		mExecutorService = Executors.newFixedThreadPool(5);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 服务被系统重启时intent可能为null
		Message message = intent == null ? null : (Message) intent.getSerializableExtra("message");
		// Intents without a message, an address or a media path are ignored.
		if (message != null && StringUtils.isNotEmpty(message.getAddress()) && (StringUtils.isNotEmpty(message.getMediaFilePath()))) {
			mExecutorService.submit(new HttpFileTransferTask(message));
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Non-static inner task, so it uses the service's logger, user info and content resolver; one
	 * instance handles one message.
	 */
	public class HttpFileTransferTask implements Runnable {
		private Message message;
		private File media;

		public HttpFileTransferTask(Message message) {
			this.message = message;
			media = new File(message.getMediaFilePath());
		}

		@Override
		public void run() {
			// userType is fixed at 0 and data carries the file itself; mediaType is read back from
			// these params on success.
			MultipartRequestParams param = new MultipartRequestParams();
			param.put("accessKey", mUserInfo.getAccessKey());
			param.put("userType", 0);
			param.put("threadId", message.getThreadId());
			param.put("address", message.getAddress());
			param.put("mediaType", message.getType());
			param.put("data", media);

			// 增加上传进度
			param.setOnProgressListener(new MultipartProgressEntity.ProgressListener() {
				// These counters belong to this listener instance, so each upload tracks its own
				// progress.
				private long minNotifyUnit = 10 * 1024 * 1024;// 最小通知单位，10M
				private long notifyCount = 0l;
				
				@Override
				public void transferred(long totalSize, long num) {
					logger.debug("totalSize=" + totalSize + ",num=" + num);
					if (message.getType() == MEDIA_VOICE) {
						if (message.getType() == MEDIA_VOICE) {// 上传的是语音消息
							// Fires when another full 10 MiB boundary is passed or on the final
							// chunk. With notifyCount 0 and num at 25 MiB, 25/10 = 2 > 0, so it
							// broadcasts and the count becomes 1. The count rises by one per
							// broadcast, so later calls keep firing until it reaches 2.
							if (num / minNotifyUnit > notifyCount || num >= totalSize) {// 每上传10M的时候更新进度，或者最后一次updateprogress
								notifyCount++;
								// 更新进度
								float process = (float) num / totalSize * 99.0F;
								logger.debug("广播通知上传进度》msgId=" + message.getId() + ",process=" + (int) (process));
								Intent notifyIntent = new Intent("A.BROADCAST.DATA.MESSAGE.FILE_TRANSFER");
								notifyIntent.putExtra("msgId", message.getId());
								// 暂时通过广播来更新UI
								notifyIntent.putExtra("process", (int) (process));
								HttpFileTransferService.this.sendBroadcast(notifyIntent);
							}
						}
					}
				}
			});
			Request<JSONObject> request = new MultipartRequest(AppConfig.NetWork.URI_CHAT_MEDIA_TRANSFER, param,
					new HttpFileTransferResponseListener(param));
			// 30 s timeout, no retries and zero backoff, so a single failed attempt goes straight
			// to onError.
			request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 0.0F));
			Netroid.addRequest(request);
		}

		private class HttpFileTransferResponseListener extends Listener<JSONObject> {
			private Uri mUri;
			private MultipartRequestParams mMultipartRequestParams;

			public HttpFileTransferResponseListener(MultipartRequestParams multipartRequestParams) {
				this.mMultipartRequestParams = multipartRequestParams;
				// Every URL and status update targets this one row: the message URI with the
				// message id appended.
				mUri = ContentUris.withAppendedId(AppDatas.CONTENT_MESSAGE_URI, message.getId());
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					logger.debug("XXXXXXXXXXXXX1");
					// A missing success key throws into the catch below, which marks the row 5.
					boolean success = response.getBoolean("success");
					if (success) {
						if (message.getType() == MEDIA_VOICE) {// 上传的是语音消息
							// 更新进度
							logger.debug("广播通知上传进度1》msgId=" + message.getId() + ",process=" + (100));
							Intent notifyIntent = new Intent("A.BROADCAST.DATA.MESSAGE.FILE_TRANSFER");
							notifyIntent.putExtra("msgId", message.getId());
							// 暂时通过广播来更新UI
							notifyIntent.putExtra("process", 100);
							HttpFileTransferService.this.sendBroadcast(notifyIntent);
						}

						// Parses back the mediaType stored at setup; a non-numeric value throws
						// into the catch.
						int mediaType = Integer.parseInt(mMultipartRequestParams.get("mediaType"));
						logger.debug("XXXXXXXXXXXXX2");
						// The server's extra field is stored as the media URL before any IM send,
						// so the row keeps the URL even if the send fails.
						String mediaUrl = response.getString("extra");
						// 更新消息
						ContentValues values = new ContentValues();
						values.put("media_url", mediaUrl);
						getContentResolver().update(mUri, values, null, null);
						// 重新发出去
						Threads thread = Threads.getThread(HttpFileTransferService.this, message.getThreadId());
						Contact contact = Contact.getContactInfo(thread.getRecipientId());
						logger.debug("thread===" + thread + ",contact==" + contact);
						// env 1 sends a ConsultMedia carrying the thread's topic and treat ids,
						// and env 0 sends a NormalMedia as chat text. The team branch is reached
						// only when env is neither 0 nor 1 and the message type is 13.
						if (thread.getEnv() == 1) {
							ConsultMedia consultMedia = new ConsultMedia();
							consultMedia.setFrom(mUserInfo.getNickname());
							consultMedia.setUid(message.getAddress());
							consultMedia.setTo(contact.getContact());
							consultMedia.setTopicId(thread.getTopic());
							consultMedia.setTopicType(thread.getTopicType());
							consultMedia.setTreatId(thread.getTreatId());
							consultMedia.setMedia(mediaUrl);
							consultMedia.setMsgType(mediaType);

							boolean result = IMHelper.sendConsultMsg(HttpFileTransferService.this, consultMedia);
							ContentValues values1 = new ContentValues();

							// 0 when IMHelper reports the send succeeded, 5 otherwise.
							values1.put("msg_status", result ? 0 : 5);
							getContentResolver().update(mUri, values1, null, null);
						} else if (thread.getEnv() == 0) {
							NormalMedia normalText = new NormalMedia();
							normalText.setMedia(mediaUrl);
							normalText.setFrom(mUserInfo.getNickname());
							normalText.setTo(contact.getContact());
							normalText.setUid(message.getAddress());

							normalText.setMsgType(mediaType);

							boolean result = IMHelper.sendChatTextMsg(HttpFileTransferService.this, normalText.getUid(),
									normalText.toString());
							ContentValues values1 = new ContentValues();
							values1.put("msg_status", result ? 0 : 5);
							getContentResolver().update(mUri, values1, null, null);
						} else if (message.getType() == 13) {// 发送团队多媒体消息
							logger.debug("发送服务团队多媒体消息》》》");
							// Rebuilds the team message from the stored body; if it does not parse
							// to TeamMedia, nothing is sent and msg_status is left unchanged.
							BaseMsg baseMsg = CustomBaseMsgFactory.parseMsg(message.getBody());
							if (baseMsg instanceof TeamMedia) {
								TeamMedia teamMedia = (TeamMedia) baseMsg;
								if (teamMedia.getType() == MEDIA_VOICE) {// 上传的是语音消息
									// 更新进度
									logger.debug("广播通知上传进度2》msgId=" + message.getId() + ",process=" + (100));
									Intent notifyIntent = new Intent("A.BROADCAST.DATA.MESSAGE.FILE_TRANSFER");
									notifyIntent.putExtra("msgId", message.getId());
									// 暂时通过广播来更新UI
									notifyIntent.putExtra("process", 100);
									HttpFileTransferService.this.sendBroadcast(notifyIntent);
								}
								teamMedia.setMedia(mediaUrl);
								boolean result = IMHelper.sendTeamMsg(HttpFileTransferService.this, message.getAddress(), teamMedia.toString());
								ContentValues values1 = new ContentValues();
								values1.put("msg_status", result ? 0 : 5);
								getContentResolver().update(mUri, values1, null, null);
							}

						}
					} else {
						// 返回success=false
						ContentValues values = new ContentValues();
						// The server reported failure; the row is marked 5 and no IM send happens.
						values.put("msg_status", 5);
						getContentResolver().update(mUri, values, null, null);
					}

				} catch (Exception e) {
					e.printStackTrace();

					// 报错
					ContentValues values = new ContentValues();
					// Any exception during parsing, lookup or sending also marks the row 5.
					values.put("msg_status", 5);
					getContentResolver().update(mUri, values, null, null);
				}
			}

			@Override
			public void onError(NetroidError error) {
				super.onError(error);
				// 报错了
				ContentValues values = new ContentValues();
				// Transport errors, including the single timed-out attempt, mark the row 5 as
				// well.
				values.put("msg_status", 5);
				getContentResolver().update(mUri, values, null, null);
			}

		}

	}

}
