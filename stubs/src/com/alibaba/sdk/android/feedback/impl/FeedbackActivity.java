/*
 * Part of the Alibaba feedback SDK stand-in: the screen FeedbackAPI.openFeedbackActivity opens,
 * built in code. It says that feedback can't be sent from this build and offers a way back.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds its layout in code, with no layout resources: a centred message and a back button that
 * only calls finish(). Unlike the SDK's feedback screen, it has no field to write in, so there is
 * nothing the user can enter or send.
 */
public class FeedbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("意见反馈");

		int pad = (int) (24 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setPadding(pad, pad, pad, pad);
		root.setBackgroundColor(Color.WHITE);

		TextView messageTv = new TextView(this);
		messageTv.setText("此版本无法发送意见反馈。");
		messageTv.setTextColor(0xFF333333);
		messageTv.setTextSize(16);
		messageTv.setGravity(Gravity.CENTER);
		root.addView(messageTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Button backBtn = new Button(this);
		backBtn.setText("返回");
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		backLp.topMargin = pad;
		root.addView(backBtn, backLp);

		setContentView(root);
	}
}
