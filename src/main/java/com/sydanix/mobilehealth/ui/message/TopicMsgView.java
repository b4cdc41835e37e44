/*
 * Shows a topic message from an inflated layout with an illness name, a description and a detail
 * button. initView caches the three children. setTopicMsg fills the texts and stores the topic id
 * as the button's tag. A button click reads that tag back and passes it to the listener, so the id
 * is null until setTopicMsg has run.
 */
package com.sydanix.mobilehealth.ui.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Message;

/**
 * 话题消息
 */
public class TopicMsgView extends FrameLayout {

	private LayoutInflater mLayoutInflater;
	private View mContainerView;

	private OnClickDetailListener mOnClickDetailListener;

	private TextView mIllnessTv;
	private TextView mIllnessDescTv;
	private ImageButton mIllnessDetailIb;

	public TopicMsgView(Context context) {
		super(context);
		initView(context);
	}

	public TopicMsgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public TopicMsgView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		this.mLayoutInflater = LayoutInflater.from(context);
		// With a null parent, the root's layout_ attributes are ignored, and addView gives it
		// FrameLayout's default params.
		mContainerView = mLayoutInflater.inflate(R.layout.topic_msg_view, null, false);
		mIllnessTv = (TextView) mContainerView.findViewById(R.id.illness_tv);
		mIllnessDescTv = (TextView) mContainerView.findViewById(R.id.illness_desc_tv);
		mIllnessDetailIb = (ImageButton) mContainerView.findViewById(R.id.btn_topic_detail);
		mIllnessDetailIb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The cast expects the tag stored by setTopicMsg.
				if (mOnClickDetailListener != null)
					mOnClickDetailListener.click((String) view.getTag());
			}
		});
		addView(mContainerView);
	}

	public void setTopicMsg(Message.TopicMsg msg) {
		mIllnessTv.setText(msg.getIllness());
		mIllnessDescTv.setText(msg.getIllnessDesc());
		// Storing the id on the button lets the click handler read it without a separate field.
		mIllnessDetailIb.setTag(msg.getTopicId());
	}

	public void setOnClickDetailListener(OnClickDetailListener listener) {
		this.mOnClickDetailListener = listener;
	}

	public interface OnClickDetailListener {
		void click(String topicId);
	}

}
