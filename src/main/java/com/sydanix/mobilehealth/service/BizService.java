/*
 * Started service that turns consult business notices into local chat rows. onStartCommand reads a
 * serialized BizMsg from the BIZ extra and dispatches it by concrete class to one of three
 * handlers. Each handler builds Message objects and inserts them through the content resolver into
 * the message table for the matching consult thread. A receive notice finds or creates the thread
 * and may add a topic card after its tip. Cancel and finish-remind notices only add a tip to an
 * existing thread found by treat id.
 */
package com.sydanix.mobilehealth.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.xmpp.CustomMsgBuilder;
import com.sydanix.mobilehealth.xmpp.bean.biz.ABizConsultCancel;
import com.sydanix.mobilehealth.xmpp.bean.biz.ABizConsultFinishRemind;
import com.sydanix.mobilehealth.xmpp.bean.biz.ABizConsultReceive;
import com.sydanix.mobilehealth.xmpp.bean.biz.BizMsg;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultTopic;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BizService extends Service {
	/**
	 * Intent extra key under which callers put the Serializable BizMsg.
	 */
	public static final String EXTRA_BIZ = "BIZ";
	private final static Log logger = LogFactory.getLog(BizService.class);

	public BizService() {
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		

		if (intent != null) {
			// A missing extra gives null, which matches none of the instanceof tests below, so the
			// intent is ignored; other BizMsg subclasses are ignored the same way.
			BizMsg biz = (BizMsg) intent.getSerializableExtra(EXTRA_BIZ);
			if (biz instanceof ABizConsultReceive) {
				ABizConsultReceive aBizConsultReceive = (ABizConsultReceive) biz;
				processABizConsultReceive(aBizConsultReceive);
			} else if (biz instanceof ABizConsultCancel) {
				ABizConsultCancel aBizConsultCancel = (ABizConsultCancel) biz;
				processABizConsultCancel(aBizConsultCancel);
			} else if(biz instanceof ABizConsultFinishRemind){
				ABizConsultFinishRemind aBizConsultFinish = (ABizConsultFinishRemind) biz;
				processABizConsultFinish(aBizConsultFinish);
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 处理接诊通知
	 */
	private void processABizConsultReceive(ABizConsultReceive biz){
		UserInfo userInfo = UserInfo.getUserInfo(this);
		// Returns the consult's thread id, creating the thread from the notice's self, IM address,
		// name, treat, topic and topic type when none exists.
		long threadId = Threads.getOrCreateThreadIdForConsult(this, biz.getSelf(), biz.getIm(), biz.getName(), biz.getTreatId(), biz.getTopicId(), biz.getTopicType());
		
		ConsultTopic consultTopic = null;
		Message.TipMsg tipMsg = null; 
		// Topic type 0 (free consult) gets a tip plus a ConsultTopic card built with the user's
		// nickname; any other type (paid) gets only the tip, and consultTopic stays null.
		if (biz.getTopicType() == 0) {
			tipMsg = Message.TipMsg.newInstance("您的免费咨询已被接诊");
			consultTopic = CustomMsgBuilder.buildForFreeConsultReceiveNotify(biz.getTopicId(), biz.getTreatId(), biz.getName(), userInfo.getNickname(),
				biz.getIllness(), biz.getIllnessDesc());
		} else {
			tipMsg = Message.TipMsg.newInstance("您的付费咨询已被接诊");
		}
		Message tipMessage = Message.buildMessage(tipMsg);
		tipMessage.setAddress(biz.getIm());
		tipMessage.setSeen(false);
		// Timestamps order the two rows: with now = T, the tip is stamped T-1 ms and the card,
		// after 1 ms is added back, is stamped T, so the tip sorts first.
		Calendar currentDate = GregorianCalendar.getInstance();
		currentDate.add(Calendar.MILLISECOND, -1); // 把提示先显示出来，接着才显示通知信息
		tipMessage.setCreatedTime(currentDate.getTime());
		tipMessage.setThreadId(threadId);
		getContentResolver().insert(AppDatas.CONTENT_MESSAGE_URI, tipMessage.toCV());
		if (consultTopic != null) {
			Message message = Message.buildMessage(consultTopic);
			message.setMsgStatus(0);
			message.setAddress(biz.getIm());
			message.setSeen(false);
			message.setThreadId(threadId);

			currentDate.add(Calendar.MILLISECOND, 1); // 把提示先显示出来，接着才显示通知信息
			message.setCreatedTime(currentDate.getTime());
			logger.debug("---------->" + message);
			getContentResolver().insert(AppDatas.CONTENT_MESSAGE_URI, message.toCV());
		}
		// Sent after both inserts, so a receiver that refreshes on it can read the new rows; it
		// also goes out when only the tip was written.
		Intent notifyIntent = new Intent("A.BROADCAST.DATA.MESSAGE.RECEIVE_MSG");
		this.sendBroadcast(notifyIntent);
		
	}
	
	/**
	 * 处理退诊通知
	 */
	private void processABizConsultCancel(ABizConsultCancel biz){
		long threadId = Threads.getThreadByTreatId(this, biz.getTreatId());
		// Only a positive id counts as found; otherwise the notice is logged and dropped, and no
		// thread is created.
		if (threadId > 0) {
			Message.TipMsg tipMsg = Message.TipMsg.newInstance("医生已退诊，退诊原因："+biz.getContent());
			Message tipMessage = Message.buildMessage(tipMsg);
			tipMessage.setSeen(false);
			tipMessage.setCreatedTime(new Date());
			tipMessage.setThreadId(threadId);
			logger.debug("tipMessage==" + tipMessage);
			getContentResolver().insert(AppDatas.CONTENT_MESSAGE_URI, tipMessage.toCV());
		} else {
			logger.warn("没有查询到该咨询会话");
		}
	}
	
	/**
	 * 接收医生发过来的结束咨询提醒
	 */
	private void processABizConsultFinish(ABizConsultFinishRemind biz){
		// Same lookup and insert as the cancel handler, differing only in the fixed tip text.
		long threadId = Threads.getThreadByTreatId(this, biz.getTreatId());
		if (threadId > 0) {
			Message.TipMsg tipMsg = Message.TipMsg.newInstance("医生提醒您可以结束咨询");
			Message tipMessage = Message.buildMessage(tipMsg);
			tipMessage.setSeen(false);
			tipMessage.setCreatedTime(new Date());
			tipMessage.setThreadId(threadId);
			logger.debug("tipMessage==" + tipMessage);
			getContentResolver().insert(AppDatas.CONTENT_MESSAGE_URI, tipMessage.toCV());
		} else {
			logger.warn("没有查询到该咨询会话");
		}
	}
}
