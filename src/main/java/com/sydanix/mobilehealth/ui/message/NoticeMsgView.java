/*
 * Displays a notice card with a title, a formatted date and HTML-rendered content. Only when the
 * notice carries a URL does it add a divider and a detail label, and then a tap on the whole card
 * opens a web page. initView builds the five child views once and keeps references to them.
 * setNoticeMsg refreshes their text, visibility and click handling, so it can be called again to
 * rebind the same view to another notice.
 */
package com.sydanix.mobilehealth.ui.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.ui.WebActivity;
import com.sydanix.mobilehealth.util.DateUtil;

public class NoticeMsgView extends LinearLayout {
	private TextView mTitleTv;
	private TextView mDateTimeTv;
	private TextView mContentTv;
	private View mLineView;
	private TextView mCatDetailTv;

	public NoticeMsgView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public NoticeMsgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public NoticeMsgView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.bg_notice);
		setPadding(20, 20, 20, 20);

		mTitleTv = new TextView(getContext());
		android.widget.LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mTitleTv.setLayoutParams(titleLp);
		mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mTitleTv.setTextColor(Color.BLACK);
		mTitleTv.setPadding(10, 0, 10, 10);
		addView(mTitleTv);

		mDateTimeTv = new TextView(getContext());
		android.widget.LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mDateTimeTv.setLayoutParams(dateLp);
		mDateTimeTv.setTextColor(Color.parseColor("#A8A8A8"));
		mDateTimeTv.setPadding(10, 0, 10, 10);
		addView(mDateTimeTv);

		mContentTv = new TextView(getContext());
		android.widget.LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mContentTv.setLayoutParams(contentLp);
		mContentTv.setTextColor(Color.parseColor("#777777"));
		mContentTv.setPadding(10, 0, 10, 10);
		// The content area is at least 80dp tall, converted for screen density, so short or empty
		// notices keep the same card height.
		mContentTv.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
		addView(mContentTv);

		mLineView = new View(getContext());
		// A 1-pixel divider, not density-scaled, with 10px margins on each side.
		LinearLayout.LayoutParams lineLp = new LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1);
		lineLp.setMargins(10, 10, 10, 10);
		mLineView.setLayoutParams(lineLp);
		mLineView.setBackgroundResource(R.color.color_gray_line);
		addView(mLineView);

		mCatDetailTv = new TextView(getContext());
		// Fixed label shown under the divider; its visibility follows the notice's URL in
		// setNoticeMsg.
		mCatDetailTv.setText("查看详情");
		mCatDetailTv.setTextColor(Color.parseColor("#777777"));
		mCatDetailTv.setPadding(10, 0, 10, 10);

		addView(mCatDetailTv);
	}

	public void setNoticeMsg(final Message.NoticeMsg noticeMsg) {

		mTitleTv.setText(noticeMsg.getTitle());
		mDateTimeTv.setText(DateUtil.getDateText(getContext(), noticeMsg.getTime()));

		// Empty or null content is shown as an empty string. Otherwise the content is parsed as
		// HTML, so its tags render as formatting.
		mContentTv.setText(TextUtils.isEmpty(noticeMsg.getContent()) ? "" : Html.fromHtml(noticeMsg.getContent()));

		// Both branches set visibility and the click listener explicitly. A view rebound from a
		// notice with a URL to one without therefore loses the link and the label.
		if (TextUtils.isEmpty(noticeMsg.getUrl())) {
			mLineView.setVisibility(GONE);
			mCatDetailTv.setVisibility(GONE);
			setOnClickListener(null);
		} else {
			mLineView.setVisibility(VISIBLE);
			mCatDetailTv.setVisibility(VISIBLE);
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Opens WebActivity with the title and URL captured from this binding, passed
					// as the extras "title" and "url".
					Intent intent = new Intent(view.getContext(), WebActivity.class);
					intent.putExtra("title", noticeMsg.getTitle());
					intent.putExtra("url", noticeMsg.getUrl());
					view.getContext().startActivity(intent);
				}
			});
		}

	}

}
