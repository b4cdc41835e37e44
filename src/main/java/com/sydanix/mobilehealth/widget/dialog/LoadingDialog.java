/*
 * Shows a modal loading box that puts an animated image above or beside a white message, and can
 * keep it on screen for a minimum time. show records the start time and clears any close still
 * waiting to run. dismiss and cancel then close at once when the minimum time is negative;
 * otherwise they post the real close to a Handler, to run once the rest of the minimum time has
 * passed. The builder-style setters return the dialog, so calls can be chained.
 */
package com.sydanix.mobilehealth.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;

public class LoadingDialog extends Dialog {

	public static final int LOADING_MODE_VERTICAL = 0;
	public static final int LOADING_MODE_HORIZONTAL = 1;

	/**
	 * A negative minimum time turns the delay off, so dismiss and cancel close at once.
	 */
	public static final long LOADING_MIN_TIME_NONE = -1;
	public static final long LOADING_MIN_TIME_SHORT = 1 * 1000;
	public static final long LOADING_MIN_TIME_MIDDLE = 3 * 1000;
	public static final long LOADING_MIN_TIME_LONG = 5 * 1000;

	private LinearLayout mLoadingContainer;
	private ImageView mLoadingIv;
	private TextView mLoadingTv;

	private int mMode = LOADING_MODE_VERTICAL;
	private long mLodingMinTime = LOADING_MIN_TIME_NONE;
	private long startTime = 0;
	private Handler handler = new Handler();

	/**
	 * Set by the first delayed dismiss or cancel, so repeated calls post only one close; show
	 * clears both flags.
	 */
	private boolean dimessed = false;
	private boolean canceled = false;

	public LoadingDialog(Context context) {
		super(context, R.style.loading_dialog);
		initViews();
	}

	private void initViews() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mLoadingContainer = new LinearLayout(getContext());
		LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// mMode still holds its default here, so the container always starts vertical;
		// setLoadingMode changes it later.
		if (mMode == LOADING_MODE_VERTICAL) {
			mLoadingContainer.setOrientation(LinearLayout.VERTICAL);
		} else {
			mLoadingContainer.setOrientation(LinearLayout.HORIZONTAL);
		}
		mLoadingContainer.setLayoutParams(containerLp);
		mLoadingContainer.setGravity(Gravity.CENTER);

		mLoadingIv = new ImageView(getContext());
		LinearLayout.LayoutParams loadingImageLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		loadingImageLp.setMargins(0, 10, 0, 0);
		mLoadingIv.setLayoutParams(loadingImageLp);
		setLoadingDrawable(getContext().getResources().getDrawable(R.drawable.anim_freshing));
		mLoadingContainer.addView(mLoadingIv);

		mLoadingTv = new TextView(getContext());
		LinearLayout.LayoutParams loadingTextLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mLoadingTv.setLayoutParams(loadingTextLp);
		mLoadingTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mLoadingTv.setTextColor(Color.parseColor("#FFFFFF"));
		mLoadingTv.setPadding(20, 15, 20, 15);
		mLoadingTv.setText(R.string.loading_processing);
		mLoadingContainer.addView(mLoadingTv);

		mLoadingContainer.setBackgroundResource(R.drawable.shape_loading_background);
		setContentView(mLoadingContainer);
		// The user cannot cancel the box; it goes away only when code calls dismiss or cancel.
		setCancelable(false);
	}

	public ImageView getLoadingImageView() {
		return mLoadingIv;
	}

	public TextView getLoadingTextView() {
		return mLoadingTv;
	}

	public LoadingDialog setLoadingDrawable(Drawable drawable) {
		mLoadingIv.setImageDrawable(drawable);
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable ad = (AnimationDrawable) drawable;
			ad.start();
		}
		return this;
	}

	public LoadingDialog setLoadingText(String message) {
		mLoadingTv.setText(message);
		return this;
	}

	public LoadingDialog setLoadingMode(int mode) {
		mMode = mode;
		if (mMode == LOADING_MODE_VERTICAL) {
			mLoadingContainer.setOrientation(LinearLayout.VERTICAL);
		} else {
			mLoadingContainer.setOrientation(LinearLayout.HORIZONTAL);
		}
		return this;
	}

	/**
	 * 设置Loading框显示的最小时间
	 * 
	 * @param lodingMinTime
	 *            最小显示时间(毫秒)，小于0表示不限制
	 * @return this
	 */
	public LoadingDialog setLoadingMinTime(long lodingMinTime) {
		this.mLodingMinTime = lodingMinTime;
		return this;
	}

	@Override
	public void show() {
		startTime = System.currentTimeMillis();
		// Removes any close still pending from an earlier dismiss or cancel, so an old delayed
		// call cannot close the dialog after it is shown again.
		handler.removeCallbacksAndMessages(null);
		dimessed = false;
		canceled = false;
		super.show();
	}

	@Override
	public void dismiss() {
		if (mLodingMinTime < 0) {
			super.dismiss();
		} else if (!dimessed) {
			dimessed = true;
			// The wait is the minimum time minus the time already shown. With a 3000 ms minimum
			// shown 1200 ms ago, the close waits 1800 ms; if 4000 ms have passed, the negative
			// result is raised to 0.
			long loadingSpendTime = System.currentTimeMillis() - startTime;
			long delayMillis = mLodingMinTime - loadingSpendTime;
			if (delayMillis < 0) {
				delayMillis = 0;
			} else if (delayMillis > mLodingMinTime) {
				delayMillis = mLodingMinTime;
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Calls Dialog's own dismiss rather than this override, so the delay logic
					// does not run again.
					LoadingDialog.super.dismiss();
				}
			}, delayMillis);
		}
	}

	@Override
	public void cancel() {
		if (mLodingMinTime < 0) {
			super.cancel();
		} else if (!canceled) {
			// Cancel keeps its own flag and works out its delay the same way as dismiss.
			canceled = true;
			long loadingSpendTime = System.currentTimeMillis() - startTime;
			long delayMillis = mLodingMinTime - loadingSpendTime;
			if (delayMillis < 0) {
				delayMillis = 0;
			} else if (delayMillis > mLodingMinTime) {
				delayMillis = mLodingMinTime;
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LoadingDialog.super.cancel();
				}
			}, delayMillis);
		}
	}
}
