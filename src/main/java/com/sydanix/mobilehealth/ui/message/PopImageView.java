/*
 * Shows an image message as a chat bubble with a progress overlay on the image and, for outgoing
 * messages, a status indicator beside the bubble. initView builds a RelativeLayout that holds the
 * bubble wrapper with its ProcessImageView and a hidden SendingStatusBar. setMediaMsg then sizes
 * and aligns the wrapper, picks the bubble background and sets the status bar from the message
 * status. updateProcess forwards progress values to the image. Tapping the image opens a detail
 * screen with the image URL and the image's on-screen bounds.
 */
package com.sydanix.mobilehealth.ui.message;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.widget.ProcessImageView;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Image message bubble with upload progress and sending status.
 */
public class PopImageView extends FrameLayout {
	public static final int ORIENT_LEFT = 0;
	public static final int ORIENT_RIGHT = 1;

	private LinearLayout mWapLL;
	/**
	 * True when the bound message's status is 4; it mirrors the value passed to the image view's
	 * setProcessing.
	 */
	private boolean mProcessing;
	private Message.MediaMsg mMediaMsg;
	private ProcessImageView mProcessImageView;

	public PopImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public PopImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PopImageView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		removeAllViews();
		RelativeLayout popImage = new RelativeLayout(getContext());
		android.widget.RelativeLayout.LayoutParams popImageLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		popImage.setLayoutParams(popImageLp);

		mWapLL = new LinearLayout(getContext());
		// The id lets the status bar position itself with ALIGN_BOTTOM and LEFT_OF relative to
		// this wrapper.
		mWapLL.setId(R.id.file_wap);
		mWapLL.setOrientation(LinearLayout.VERTICAL);
		android.widget.RelativeLayout.LayoutParams wapLP = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		wapLP.addRule(RelativeLayout.CENTER_VERTICAL);
		mWapLL.setLayoutParams(wapLP);

		mProcessImageView = new ProcessImageView(getContext());
		float fMaxImageDip = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 150,
				getResources().getDisplayMetrics());
		// Example: on a screen with density 2.0, 150dp becomes 300px, rounded to an int, and the
		// 120dp minimum below becomes 240px.
		int iMaxImageDip = Math.round(fMaxImageDip);

		float fMinImageDip = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 120,
				getResources().getDisplayMetrics());
		int iMinImageDip = Math.round(fMinImageDip);

		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mProcessImageView.setLayoutParams(imageLp);
		// CENTER_INSIDE scales an image down to fit the view and does not enlarge smaller ones.
		mProcessImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mProcessImageView.setMinimumHeight(iMinImageDip);
		mProcessImageView.setMinimumWidth(iMinImageDip);
		mProcessImageView.setMaxHeight(iMaxImageDip);
		mProcessImageView.setMaxWidth(iMaxImageDip);
		mProcessImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The image URL is read from the view's tag at tap time, and nothing opens unless
				// the tag is a non-empty String.
				String imageUrl = (String) v.getTag();
				if (!StringUtils.isEmpty(imageUrl)) {
					Intent intent = new Intent(getContext(),
							SpaceImageDetailActivity.class);
					intent.putExtra("IMAGE_URL", imageUrl);
					int location[] = new int[2];
					// Passes the thumbnail's screen position and size along with the URL.
					v.getLocationOnScreen(location);
					intent.putExtra("START_LOCATION_X", location[0]);
					intent.putExtra("START_LOCATION_Y", location[1]);
					intent.putExtra("START_WIDTH", v.getWidth());
					intent.putExtra("START_HEIGHT", v.getHeight());
					getContext().startActivity(intent);
				}
			}
		});

		mWapLL.addView(mProcessImageView);
		popImage.addView(mWapLL);

		SendingStatusBar sendingStatusBar = new SendingStatusBar(getContext());
		RelativeLayout.LayoutParams statusLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		statusLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.file_wap);
		statusLp.addRule(RelativeLayout.LEFT_OF, R.id.file_wap);
		sendingStatusBar.setId(R.id.sending_process_bar);
		statusLp.setMargins(0, 0, 10, 0);
		sendingStatusBar.setLayoutParams(statusLp);
		// Stays hidden until setMediaMsg shows it for an outgoing message.
		sendingStatusBar.setVisibility(View.GONE);
		popImage.addView(sendingStatusBar);
		addView(popImage);
	}

	public ImageView getImageView() {
		return mProcessImageView;
	}

	public Message.MediaMsg getMediaMsg() {
		return mMediaMsg;
	}

	public void setMediaMsg(final Message.MediaMsg mediaMsg) {
		mMediaMsg = mediaMsg;
		// Status 4 turns on the image's processing state and, for outgoing messages, also selects
		// status bar value 1.
		mProcessing = mediaMsg.getMsgStatus() == 4;
		mProcessImageView.setProcessing(mProcessing);
		float fImageDip = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 150,
				getResources().getDisplayMetrics());
		int iImageDip = Math.round(fImageDip);
		// New layout params are built on every call, so alignment rules from a previous binding do
		// not carry over when a reused view switches between incoming and outgoing. The wrapper
		// becomes a fixed 150dp square instead of wrapping its content.
		RelativeLayout.LayoutParams wapLP = new RelativeLayout.LayoutParams(
				iImageDip, iImageDip);
		wapLP.addRule(RelativeLayout.CENTER_VERTICAL);
		SendingStatusBar sendingStatusBar = (SendingStatusBar) findViewById(R.id.sending_process_bar);
		// incoming messages sit on the left, outgoing ones on the right
		int orientation = mediaMsg.isInMsg() ? ORIENT_LEFT : ORIENT_RIGHT;
		if (orientation == ORIENT_RIGHT) {
			wapLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mWapLL.setBackgroundResource(R.drawable.bg_message_bubble_out);
			// Maps message status to the bar's value: 5 gives 2, 4 gives 1 and anything else gives
			// 0. Example: an outgoing message with status 4 is aligned right, shows the outgoing
			// bubble and sets the bar to 1.
			if (5 == mediaMsg.getMsgStatus()) {
				sendingStatusBar.setStatus(mediaMsg, 2);
			} else if (4 == mediaMsg
					.getMsgStatus()) {
				sendingStatusBar.setStatus(mediaMsg, 1);
			} else {
				sendingStatusBar.setStatus(mediaMsg, 0);
			}
			sendingStatusBar.setVisibility(VISIBLE);
		} else {
			wapLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mWapLL.setBackgroundResource(R.drawable.bg_message_bubble_in);
			sendingStatusBar.setVisibility(GONE);
		}
		mWapLL.setLayoutParams(wapLP);
	}
	
	public void updateProcess(int process) {
		// Prints each value to standard output, then hands it to the image view.
		System.out.println("view.process==" + process);
		mProcessImageView.setProgress(process);
	}

}
