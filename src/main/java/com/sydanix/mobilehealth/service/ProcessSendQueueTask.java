/*
 * Reads back an outgoing message row by Uri and sends it according to its type and its
 * conversation's settings. Text messages go out directly through IMHelper, as consult or normal
 * chat depending on the thread's env, and the row's msg_status is then set to 0 on success or 5 on
 * failure. Image, voice and team media messages are passed to HttpFileTransferService instead.
 * Team text is parsed from the body and sent to the team address.
 */
package com.sydanix.mobilehealth.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.xmpp.CustomBaseMsgFactory;
import com.sydanix.mobilehealth.xmpp.IMHelper;
import com.sydanix.mobilehealth.xmpp.bean.BaseMsg;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultText;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalText;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamMedia;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamText;

import java.util.Date;

public class ProcessSendQueueTask implements Runnable {
	private final static Log logger = LogFactory.getLog(ProcessSendQueueTask.class);

	private Context mContext;
	/**
	 * Column order matches the indexes read in run.
	 */
	private String[] projection = new String[] {
			"_id", // 0
			"thread_id", // 1
			"address", // 2
			"msg_status", // 3
			"type",// 4
			"body", // 5
			"media_file_path", // 6
			"created_time" // 7
	};
	private Uri msgUri;
	private UserInfo mUserInfo;

	/**
	 * User info is read at construction, on the caller's thread, and its nickname is used later as
	 * the sender name.
	 */
	public ProcessSendQueueTask(Context context, Uri uri) {
		mContext = context;
		mUserInfo = UserInfo.getUserInfo(mContext);
		msgUri = uri;
	}

	@Override
	public void run() {
		logger.debug("1111");
		Message message = null;
		Cursor cursor = mContext.getContentResolver().query(msgUri, projection, null, null, null);
		// With no row for the Uri, message stays null and the task ends without sending or
		// updating anything.
		if (cursor.moveToNext()) {
			message = Message.buildMessage();
			// 将创建时间,消息状态等加进去
			message.setId(cursor.getLong(0));
			message.setThreadId(cursor.getLong(1));
			message.setAddress(cursor.getString(2));
			message.setMsgStatus(cursor.getInt(3));
			message.setType(cursor.getInt(4));
			message.setBody(cursor.getString(5));
			// Unlike the receive task, this reads media_file_path, the local file to upload,
			// rather than media_url.
			message.setMediaFilePath(cursor.getString(6));
			message.setCreatedTime(new Date(cursor.getLong(7)));
			logger.debug("222");
		}
		cursor.close();

		// 组合BaseMsg并发送消息
		if (message != null) {
			if (message.getType() == 0) {
				// The thread supplies the recipient contact and, for consultations, the topic and
				// treatment fields.
				Threads thread = Threads.getThread(mContext, message.getThreadId());
				Contact contact = Contact.getContactInfo(thread.getRecipientId());
				logger.debug("thread===" + thread);
				logger.debug("contact==" + contact);
				// 发送的是咨询消息
				if (thread.getEnv() == 1) {
					ConsultText consultTextMsg = new ConsultText();
					consultTextMsg.setContent(message.getBody());
					consultTextMsg.setFrom(mUserInfo.getNickname());
					// 收件人uid
					consultTextMsg.setUid(message.getAddress());
					consultTextMsg.setTo(contact.getContact());
					consultTextMsg.setTopicId(thread.getTopic());
					consultTextMsg.setTopicType(thread.getTopicType());
					consultTextMsg.setTreatId(thread.getTreatId());

					boolean result = IMHelper.sendConsultMsg(mContext, consultTextMsg);
					ContentValues values = new ContentValues();
					// Example: a successful send stores status 0 on this row, and a false result
					// stores 5.
					values.put("msg_status", result ? 0 : 5);
					mContext.getContentResolver().update(msgUri, values, null, null);
				} else if (thread.getEnv() == 0) {// 发送的是普通消息
					NormalText normalText = new NormalText();
					normalText.setContent(message.getBody());
					normalText.setFrom(mUserInfo.getNickname());
					normalText.setTo(contact.getContact());
					normalText.setUid(message.getAddress());
					boolean result = IMHelper.sendChatTextMsg(mContext, normalText.getUid(), normalText.toString());
					ContentValues values = new ContentValues();
					values.put("msg_status", result ? 0 : 5);
					mContext.getContentResolver().update(msgUri, values, null, null);
				}
			} else if (message.getType() == 1 || message.getType() == 2) {
				// 多媒体文件服务
				Intent intent = new Intent(mContext, HttpFileTransferService.class);
				// The whole Message goes as an extra and no status is written here, so any later
				// update of the row is left to HttpFileTransferService.
				intent.putExtra("message", message);
				mContext.startService(intent);
			}
			// 给服务团队发送消息
			else if (message.getType() == 13) {
				logger.debug("message>>>>>>>" + message);
				// For type 13 the body holds the serialized team payload, and its parsed class
				// decides between text and media.
				BaseMsg baseMsg = CustomBaseMsgFactory.parseMsg(message.getBody());
				if (baseMsg instanceof TeamText) {
					logger.debug("发送服务团队文本消息》》》");
					TeamText teamText = (TeamText) baseMsg;
					 // Sent to message.getAddress(), the team address stored on the row.
					 boolean result = IMHelper.sendTeamMsg(mContext, message.getAddress(), teamText.toString());
					 ContentValues values = new ContentValues();
					 values.put("msg_status", result ? 0 : 5);
					 mContext.getContentResolver().update(msgUri, values, null, null);
				} else if (baseMsg instanceof TeamMedia) {
					// 多媒体文件服务
					Intent intent = new Intent(mContext, HttpFileTransferService.class);
					intent.putExtra("message", message);
					mContext.startService(intent);
				} else {
					logger.warn("暂不支持该消息格式！");
				}
			}
		}
	}
}
