/*
 * Displays a notification card: a white panel holding an icon and title row, a subtitle, a message
 * body and a two-part footer, separated by thin lines. The outer layout's gray background shows
 * through its 1-pixel padding around the white panel and draws the border. initView builds this
 * tree once and keeps references to the text views and the footer row. setNotifyMsg only writes
 * text and toggles the footer, so one view can be rebound to many messages.
 */
package com.sydanix.mobilehealth.ui.message;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Message;

public class NotifyMsgView extends LinearLayout {
	private TextView mTitleTv;
	private TextView mSubTitleTv;
	private TextView mMsgTv;
	private LinearLayout mFooterFl;
	private TextView mFooterLeftTv;
	private TextView mFooterRightTv;

	public NotifyMsgView(Context context) {
		super(context);
		initView();

	}

	public NotifyMsgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public NotifyMsgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public void setNotifyMsg(Message.NotifyMsg msg) {
		// Title, body and subtitle are set unconditionally, so an empty value clears any text left
		// from a previous message.
		mTitleTv.setText(msg.getTitle());
		mMsgTv.setText(msg.getMsg());
		mSubTitleTv.setText(msg.getSubTitle());
		// The footer is hidden only when both texts are empty. If exactly one is set, the other
		// TextView is cleared, which matters when views are reused.
		if (TextUtils.isEmpty(msg.getFooterLeft()) && TextUtils.isEmpty(msg.getFooterRight())) {
			mFooterFl.setVisibility(View.GONE);
		} else {
			mFooterFl.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(msg.getFooterLeft())) {
				mFooterLeftTv.setText(msg.getFooterLeft());
			} else {
				mFooterLeftTv.setText("");
			}
			if (!TextUtils.isEmpty(msg.getFooterRight())) {
				mFooterRightTv.setText(msg.getFooterRight());
			} else {
				mFooterRightTv.setText("");
			}
		}
	}

	public void initView() {
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.color.color_gray_line);
		setPadding(1, 1, 1, 1);

		// Inner white panel that fills the width. Every other part of the card is added to it
		// rather than to this view.
		LinearLayout wapLL = new LinearLayout(getContext());
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		wapLL.setLayoutParams(lp);
		wapLL.setOrientation(LinearLayout.VERTICAL);
		wapLL.setBackgroundResource(android.R.color.white);

		LinearLayout titleLL = new LinearLayout(getContext());
		titleLL.setOrientation(LinearLayout.HORIZONTAL);
		titleLL.setGravity(Gravity.CENTER_VERTICAL);
		android.widget.LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		titleLL.setLayoutParams(titleLp);

		ImageView iconIv = new ImageView(getContext());
		LayoutParams iconLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconIv.setLayoutParams(iconLp);
		iconIv.setImageResource(R.mipmap.ic_msg);

		mTitleTv = new TextView(getContext());
		// Weight 1 lets the title take the width left after the icon, and its centered gravity
		// places the text in the middle of that space. The 10px right margin keeps it off the
		// edge.
		LayoutParams titleElLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		titleElLp.setMargins(0, 0, 10, 0);
		// Padding is set on the row, not on the title, so it surrounds both the icon and the
		// title.
		titleLL.setPadding(10, 10, 10, 10);
		mTitleTv.setLayoutParams(titleElLp);
		mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitleTv.setGravity(Gravity.CENTER);

		titleLL.addView(iconIv);
		titleLL.addView(mTitleTv);
		
		View lineView = new View(getContext());
		LinearLayout.LayoutParams lineLp = new LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1);
		lineView.setLayoutParams(lineLp);
		lineView.setBackgroundResource(R.color.color_gray_line);
		
		wapLL.addView(titleLL);
		wapLL.addView(lineView);

		// subTitle
		mSubTitleTv = new TextView(getContext());
		LayoutParams subTitleLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mSubTitleTv.setLayoutParams(subTitleLp);
		mSubTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mSubTitleTv.setPadding(20, 10, 10, 5);
		wapLL.addView(mSubTitleTv);
		
		// message body
		mMsgTv = new TextView(getContext());
		LayoutParams msgLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mMsgTv.setPadding(10, 5, 10, 10);
		mMsgTv.setLayoutParams(msgLp);
		mMsgTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mMsgTv.setScrollBarStyle(1);
		// The body is at least 100dp tall, converted for screen density, so short messages keep a
		// consistent card size.
		mMsgTv.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
		wapLL.addView(mMsgTv);

		View lineView2 = new View(getContext());
		LinearLayout.LayoutParams lineLp2 = new LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1);
		lineView2.setLayoutParams(lineLp2);
		lineView2.setBackgroundResource(R.color.color_gray_line);
		wapLL.addView(lineView2);

		// footer with left and right texts
		mFooterFl = new LinearLayout(getContext());
		mFooterFl.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams footerLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mFooterFl.setLayoutParams(footerLp);
		mFooterFl.setPadding(20, 10, 20, 10);
		wapLL.addView(mFooterFl);

		// Both footer texts get weight 1 with wrap-content width, so they split the row's spare
		// width equally. The right one aligns its text to the right edge, which places the two
		// strings at opposite ends of the row.
		LayoutParams footerLeftLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);

		mFooterLeftTv = new TextView(getContext());
		mFooterLeftTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mFooterLeftTv.setLayoutParams(footerLeftLp);

		LayoutParams footerRightLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1);

		mFooterRightTv = new TextView(getContext());
		mFooterRightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mFooterRightTv.setLayoutParams(footerRightLp);
		mFooterRightTv.setGravity(Gravity.RIGHT);

		mFooterFl.addView(mFooterLeftTv);
		mFooterFl.addView(mFooterRightTv);
		// The panel is this view's only child and is added after all of its own children are in
		// place.
		addView(wapLL);
	}
}
