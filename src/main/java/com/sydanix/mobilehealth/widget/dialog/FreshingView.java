/*
 * Builds a vertically centred row in code, with no layout file, holding an animated refresh image
 * and a message text. Every constructor runs the same setup. setText switches to showing only the
 * message, while setFreshing brings the image back with an empty message.
 */
package com.sydanix.mobilehealth.widget.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;

/**
 * 正在刷新视图
 * 
 */
public class FreshingView extends RelativeLayout {

	private ImageView mFreshingIv;
	private TextView mMsgTv;

	public FreshingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public FreshingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public FreshingView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		// Clears any children first, so the image and the text are the only two children the later
		// methods work on.
		removeAllViews();
		setGravity(Gravity.CENTER_VERTICAL);
		mFreshingIv = new ImageView(getContext());
		LayoutParams freshingImageLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		freshingImageLp.addRule(RelativeLayout.CENTER_VERTICAL);
		mFreshingIv.setLayoutParams(freshingImageLp);
		addView(mFreshingIv);
		mMsgTv = new TextView(getContext());
		LayoutParams msgLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		msgLp.addRule(RelativeLayout.CENTER_VERTICAL);
		mMsgTv.setLayoutParams(msgLp);
		mMsgTv.setTextSize(16);
		addView(mMsgTv);

		mMsgTv.setVisibility(View.GONE);
		// The animation is started only once, here; setText and setFreshing only change visibility
		// and never restart it.
		mFreshingIv.setImageResource(R.drawable.anim_freshing);
		Drawable drawable = mFreshingIv.getDrawable();
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable ad = (AnimationDrawable) drawable;
			ad.start();
		}
	}

	public void setText(String msg) {
		// In message mode the image is set to GONE, so it takes no space and the text shows alone.
		mFreshingIv.setVisibility(View.GONE);
		mMsgTv.setVisibility(View.VISIBLE);
		mMsgTv.setText(msg);
	}

	public void setFreshing() {
		mFreshingIv.setVisibility(View.VISIBLE);
		mMsgTv.setText("");
		mMsgTv.setVisibility(View.VISIBLE);
	}

}
