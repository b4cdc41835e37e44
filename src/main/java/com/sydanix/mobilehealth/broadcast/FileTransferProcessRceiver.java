/*
 * Forwards file-transfer progress broadcasts to registered PopImageView instances. Callers
 * register views with addPopImageView. When a FILE_TRANSFER intent arrives, onReceive finds the
 * view whose media message id matches the intent's msgId and passes it the progress value.
 */
package com.sydanix.mobilehealth.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydanix.mobilehealth.ui.message.PopImageView;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * 文件发送接收广播
 * 
 */
public class FileTransferProcessRceiver extends BroadcastReceiver {

	private static final Log logger = LogFactory.getLog(FileTransferProcessRceiver.class);

	// 接受消息
	private Set<PopImageView> mPopImageViewSet = new HashSet<PopImageView>();

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("FileTransferProcessRceiver.onReceive--------------->1");
		String action = intent.getAction();
		if (Broadcast.Data.Message.FILE_TRANSFER.equals(action)) {
			logger.debug("FileTransferProcessRceiver.onReceive--------------->2");
			// A missing msgId reads as -1, and the check below treats it, like 0, as no message.
			long msgId = intent.getLongExtra("msgId", -1);
			// A missing progress extra reads as 0.
			int process = intent.getIntExtra("process", 0);
			logger.debug("msgId=" + msgId + ",process---->" + process);
			if (msgId > 0) {
				logger.debug("msgId=" + msgId + ",process---->" + process);
				// Scans linearly and stops at the first matching view, so only one view is updated
				// per broadcast. For msgId 42, only the first view holding message 42 is updated.
				for (PopImageView popImage : mPopImageViewSet) {
					if (popImage.getMediaMsg() != null && popImage.getMediaMsg().getId() == msgId) {
						popImage.updateProcess(process);
						break;
					}
				}
			}
		}
	}

	/**
	 * 注册接受消息view
	 * 
	 * @param view
	 */
	public void addPopImageView(PopImageView view) {
		// Because a set is used, registering the same view twice keeps only one entry.
		mPopImageViewSet.add(view);
	}
}
