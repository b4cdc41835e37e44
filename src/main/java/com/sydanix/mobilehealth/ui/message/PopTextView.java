/*
 * Renders one text chat message as a bubble. Every constructor builds two hidden bubble layouts: a
 * left one for received messages and a right one, with a send-status indicator, for sent messages.
 * setTextMsg then shows exactly one of them, sets its text and colour, and maps the message status
 * onto the indicator. A long press on either bubble passes the bubble view and the currently bound
 * message to the optional OnTextLongClickListener.
 */
package com.sydanix.mobilehealth.ui.message;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Message;

/**
 * 文字消息显示
 */
public class PopTextView extends FrameLayout {
	private static final int ORIENT_LEFT = 0;
	private static final int ORIENT_RIGHT = 1;
	private static final int RES_STATUS_OK = 0;
	private static final int RES_STATUS_ERROR = R.mipmap.ic_launcher;
	private static final int RES_STATUS_SENDING = R.mipmap.ic_launcher;

	/**
	 * Holds the last message passed to setTextMsg. The long-click handler reads it at press time,
	 * so a reused view reports the message it was bound to most recently.
	 */
	private Message.TextMsg mTextMsg;
	private OnTextLongClickListener mOnTextLongClickListener;

	public PopTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public PopTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PopTextView(Context context) {
		super(context);
		initView();
	}

	public OnTextLongClickListener getOnTextLongClickListener() {
		return mOnTextLongClickListener;
	}

	public void setOnTextLongClickListener(OnTextLongClickListener onTextLongClickListener) {
		this.mOnTextLongClickListener = onTextLongClickListener;
	}

	/**
	 * Relies on initView having built both bubbles, which every constructor does. The lookups
	 * below need the ids left_pop, right_pop, content_tv and sending_process_bar to exist inside
	 * this view.
	 */
	public void setTextMsg(Message.TextMsg textMsg) {
		mTextMsg = textMsg;
		// 发消息或者收消息的布局
		View leftPopView = findViewById(R.id.left_pop);
		View rightPopView = findViewById(R.id.right_pop);
		TextView contentTv;
		if (textMsg.isInMsg()) {// 收到的消息
			leftPopView.setVisibility(View.VISIBLE);
			rightPopView.setVisibility(View.GONE);
			contentTv = (TextView) leftPopView.findViewById(R.id.content_tv);
			// Replaces the colour set in buildPopTextView each time a message is bound.
			contentTv.setTextColor(Color.parseColor("#333333"));
		} else {
			leftPopView.setVisibility(View.GONE);
			rightPopView.setVisibility(View.VISIBLE);
			contentTv = (TextView) rightPopView.findViewById(R.id.content_tv);
			contentTv.setTextColor(Color.parseColor("#FFFFFF"));
			// Only the right bubble owns a SendingStatusBar, so send status is shown for outgoing
			// messages alone.
			SendingStatusBar sendingStatusBar = (SendingStatusBar) rightPopView.findViewById(R.id.sending_process_bar);
			// Status 5 shows the retry button, 4 shows the spinner, and every other value hides
			// both. PopVoicePlayerView uses the same 4/5 mapping.
			if (5 == textMsg.getMsgStatus()) {
				sendingStatusBar.setStatus(mTextMsg, SendingStatusBar.STATUS_FAIL);
			} else if (4 == textMsg.getMsgStatus()) {
				sendingStatusBar.setStatus(mTextMsg, SendingStatusBar.STATUS_SENDING);
			} else {
				sendingStatusBar.setStatus(mTextMsg, SendingStatusBar.STATUS_SENT);
			}
		}
		// The text built by FaceHandler becomes the content of whichever bubble was just made
		// visible.
		SpannableStringBuilder sb = FaceHandler.animateHandler(getContext(), contentTv, textMsg.getContent());
		contentTv.setText(sb);
	}

	private void initView() {
		// Clears children first so the two bubbles, left then right, are the only children.
		removeAllViews();
		View leftPopView = buildPopTextView(ORIENT_LEFT);
		addView(leftPopView);
		View rightPopView = buildPopTextView(ORIENT_RIGHT);
		addView(rightPopView);
	}

	/**
	 * Builds one bubble container. The orient value decides the alignment, background, default
	 * text colour and the container id that setTextMsg later looks up.
	 */
	public View buildPopTextView(int orient) {

		RelativeLayout popText = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams popTextLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		popText.setLayoutParams(popTextLp);

		TextView contentTv = new TextView(getContext());

		RelativeLayout.LayoutParams contentTvLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		contentTvLp.addRule(RelativeLayout.CENTER_VERTICAL);
		contentTvLp.addRule(orient == ORIENT_LEFT ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
		// Both bubbles give their TextView the same id. The lookups stay unambiguous because
		// setTextMsg searches inside one bubble container at a time.
		contentTv.setId(R.id.content_tv);
		contentTv.setLayoutParams(contentTvLp);
		contentTv.setMaxWidth((int) getResources().getDimension(R.dimen.width_max_pop_text));
		contentTv.setClickable(true);
		contentTv.setBackgroundResource(orient == ORIENT_LEFT ? R.drawable.bg_message_bubble_in
				: R.drawable.bg_message_bubble_out);
		contentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_pop_text));
		contentTv.setTextColor(orient == ORIENT_LEFT ? Color.BLACK : Color.WHITE);
		popText.addView(contentTv);

		// 菊花
		if (ORIENT_RIGHT == orient) {
			SendingStatusBar sendingStatusBar = new SendingStatusBar(getContext());
			RelativeLayout.LayoutParams statusLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// The indicator sits to the left of the text, aligned with its bottom edge, with a 10
			// px right margin as the gap.
			statusLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.content_tv);
			statusLp.addRule(RelativeLayout.LEFT_OF, R.id.content_tv);
			sendingStatusBar.setId(R.id.sending_process_bar);
			statusLp.setMargins(0, 0, 10, 0);
			sendingStatusBar.setLayoutParams(statusLp);
			popText.addView(sendingStatusBar);
		}
		// Starts hidden; setTextMsg makes one of the two bubbles visible.
		popText.setVisibility(View.GONE);
		popText.setId(orient == ORIENT_LEFT ? R.id.left_pop : R.id.right_pop);

		// 文字长按事件监听
		popText.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returns true only when a listener is set, so without one the long press is not
				// consumed.
				boolean ret = false;
				if (mOnTextLongClickListener != null) {
					mOnTextLongClickListener.onLongClick(v, mTextMsg);
					ret = true;
				}
				return ret;
			}
		});
		return popText;
	}

	/**
	 * 文字消息长按事件监听器
	 */
	public interface OnTextLongClickListener {
		/**
		 * 消息长按处理
		 * 
		 * @param textMsg
		 */
		public void onLongClick(View view, Message.TextMsg textMsg);
	}

}
