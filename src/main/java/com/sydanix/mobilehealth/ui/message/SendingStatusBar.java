/*
 * Shows a message's send state beside a chat bubble as a small spinner, a retry button, or
 * nothing. setStatus stores the message and picks which child is visible. Pressing retry asks for
 * confirmation, then marks the stored message as pending again through its content URI, broadcasts
 * a send request and posts a ProcessSendQueueTask on this view's Handler.
 */
package com.sydanix.mobilehealth.ui.message;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.service.ProcessSendQueueTask;

public class SendingStatusBar extends LinearLayout {

	/**
	 * Display states accepted by setStatus. The bubble views map the message status values 4 and 5
	 * onto SENDING and FAIL.
	 */
	public static final int STATUS_SENT = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_FAIL = 2;

	private ProgressBar mSendingProgressBar;
	private ImageButton mSendFailIb;

	private Message.Msg mMsg;
	/**
	 * Created along with the view, so it posts to the looper of the thread that constructs the
	 * view.
	 */
	private Handler mHandler = new Handler();

	public SendingStatusBar(Context context) {
		super(context);
		initView();
	}

	public SendingStatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SendingStatusBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating. At density 1.5, 20 dip gives
	 * 30.5 and then 30; at density 2.0 it gives 40.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	public void initView() {
		// Stacks the spinner and the retry button vertically; after setStatus at most one of them
		// is visible.
		this.setOrientation(LinearLayout.VERTICAL);
		// 菊花
		mSendingProgressBar = new ProgressBar(getContext());
		RelativeLayout.LayoutParams wapLP = new RelativeLayout.LayoutParams(dip2px(getContext(), 20),
				dip2px(getContext(), 20));
		mSendingProgressBar.setIndeterminateDrawable(getContext().getResources().getDrawable(
				R.drawable.progress_sending));

		mSendingProgressBar.setVisibility(View.GONE);
		mSendingProgressBar.setLayoutParams(wapLP);
		this.addView(mSendingProgressBar);

		// 重发
		mSendFailIb = new ImageButton(getContext());
		// The button shows only the reload icon, and the 15 px padding enlarges its touch area.
		mSendFailIb.setBackgroundDrawable(null);
		mSendFailIb.setImageResource(R.mipmap.reload);
		mSendFailIb.setPadding(15, 15, 15, 15);
		mSendFailIb.setVisibility(View.GONE);
		mSendFailIb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getContext()).setTitle(("提示")).setMessage("是否重发该消息？")
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// If no message or URI has been bound, confirming only closes the
								// dialog.
								if (null != mMsg && null != mMsg.getMsgUri()) {
									mSendingProgressBar.setVisibility(View.VISIBLE);
									mSendFailIb.setVisibility(View.GONE);
									// 更改消息状态为待发送
									ContentValues values = new ContentValues();
									values.put("created_time", System.currentTimeMillis());
									// Status 4 is the value the bubble views display as sending. A
									// new created_time is written along with it.
									values.put("msg_status", 4);
									getContext().getContentResolver().update(mMsg.getMsgUri(), values, null, null);
									// 加入发送队列
									Intent notifyIntent = new Intent("A.BROADCAST.DATA.MESSAGE.SEND_MSG");
									getContext().sendBroadcast(notifyIntent);
									// 发送
									ProcessSendQueueTask task = new ProcessSendQueueTask(getContext(), mMsg.getMsgUri());
									// Posted rather than run inline, so the task runs after this
									// click handler has returned.
									mHandler.post(task);
								}
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});
		this.addView(mSendFailIb);
	}

	public void setStatus(Message.Msg msg, int status) {
		// Stored so that a later retry acts on the most recently bound message.
		mMsg = msg;
		if (STATUS_SENDING == status) {
			mSendingProgressBar.setVisibility(View.VISIBLE);
			mSendFailIb.setVisibility(View.GONE);
		} else if (STATUS_FAIL == status) {
			mSendingProgressBar.setVisibility(View.GONE);
			mSendFailIb.setVisibility(View.VISIBLE);
		} else {
			mSendingProgressBar.setVisibility(View.GONE);
			mSendFailIb.setVisibility(View.GONE);
		}
	}
}
