/*
 * Shows one of several page-load states as a centred image above a message, taken from a table
 * indexed by the state constants. setLoadingState(int) looks up the image and the text, starts the
 * image if it is an animation, and records the state. The two-argument forms show any image and
 * text without changing the recorded state. A click anywhere on the view triggers a retry only
 * when the recorded state is a failure or no-network and a listener is set.
 */
package com.sydanix.mobilehealth.widget.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;

/**
 * 有关页面加载状态的视图
 */
public class LoadingView extends LinearLayout {

	public static final int STATE_LOADING = 0;
	public static final int STATE_LOAD_EMPTY = 1;
	public static final int STATE_LOAD_FAIL = 2;
	public static final int STATE_NO_NETWORK = 3;
	public static final int STATE_NONE = 4;

	/**
	 * The row index equals the state constant, from STATE_LOADING to STATE_NO_NETWORK; column 0 is
	 * the image resource and column 1 the text resource. STATE_NONE has no row.
	 */
	private static int[][] LOADING_CONFIG = {
			{ R.drawable.anim_loading, R.string.loading_data },
			{ R.mipmap.face_nothing, R.string.warn_no_data },
			{ R.mipmap.face_error, R.string.warn_request_fail },
			{ R.mipmap.face_error, R.string.warn_check_network } };

	private ImageView mLoadingIv;
	private TextView mLoadingTv;
	private int mState = STATE_LOADING;
	private OnLoadFailClickListener mOnLoadFailClickListener;

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public LoadingView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		removeAllViews();
		setOrientation(LinearLayout.VERTICAL);
		setId(android.R.id.empty);
		setGravity(Gravity.CENTER);

		mLoadingIv = new ImageView(getContext());
		LinearLayout.LayoutParams loadingImageLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mLoadingIv.setLayoutParams(loadingImageLp);
		addView(mLoadingIv);

		mLoadingTv = new TextView(getContext());
		LinearLayout.LayoutParams loadingMsgLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		loadingMsgLp.setMargins(20, 20, 20, 20);
		mLoadingTv.setLayoutParams(loadingMsgLp);
		mLoadingTv.setTextSize(16);
		addView(mLoadingTv);

		// Runs with the default STATE_LOADING, so a new view starts with the loading animation and
		// its text.
		setLoadingState(mState);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mState == STATE_LOAD_FAIL || mState == STATE_NO_NETWORK) {
					if (mOnLoadFailClickListener != null) {
						// Switches to the loading display before calling the listener, so a state
						// the listener sets is not then overwritten.
						setLoadingState(STATE_LOADING);
						mOnLoadFailClickListener.onClick();
					}
				}
			}
		});
	}

	/**
	 * 设置加载状态
	 * 
	 * @param state
	 *            LoadingView.STATE_LOADING | LoadingView.STATE_LOAD_EMPTY |
	 *            LoadingView.STATE_LOAD_FAIL | LoadingView.STATE_NO_NETWORK
	 *            state out of index will be ignored
	 */
	public void setLoadingState(int state) {
		if (STATE_NONE == state) {
			// STATE_NONE blanks both children but leaves mState as it was, so a later click still
			// acts on the previous state.
			mLoadingIv.setImageDrawable(null);
			mLoadingTv.setText("");
		} else if (state >= 0 && state <= STATE_NO_NETWORK) {
			mState = state;
			mLoadingIv.setImageResource(LOADING_CONFIG[state][0]);
			Drawable drawable = mLoadingIv.getDrawable();
			if (drawable instanceof AnimationDrawable) {
				AnimationDrawable ad = (AnimationDrawable) drawable;
				ad.start();
			}
			mLoadingTv.setText(LOADING_CONFIG[state][1]);
		}
	}

	/**
	 * 更改当前显示状态
	 * 
	 * @param resId
	 *            图片资源id
	 * @param msgResId
	 *            文字资源id
	 */
	public void setLoadingState(int resId, int msgResId) {
		setLoadingState(resId, getResources().getString(msgResId));
	}

	/**
	 * 更改当前显示状态
	 * 
	 * @param resId
	 *            图片资源id
	 * @param msg
	 *            显示的文字
	 */
	public void setLoadingState(int resId, String msg) {
		// Unlike setLoadingState(int), this leaves mState unchanged, so clicks still act on the
		// last state set by constant.
		Drawable drawable = getResources().getDrawable(resId);
		mLoadingIv.setImageDrawable(drawable);
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable ad = (AnimationDrawable) drawable;
			ad.start();
		}
		mLoadingTv.setText(msg);
	}

	public OnLoadFailClickListener getOnLoadFailClickListener() {
		return mOnLoadFailClickListener;
	}

	public void setOnLoadFailClickListener(
			OnLoadFailClickListener onLoadFailClickListener) {
		this.mOnLoadFailClickListener = onLoadFailClickListener;
	}

	public interface OnLoadFailClickListener {
		public void onClick();
	}
}
