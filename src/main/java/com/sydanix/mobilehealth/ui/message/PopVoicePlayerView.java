/*
 * Shows one voice message as a tappable bubble with its length in seconds and, for sent messages,
 * a send-status indicator, and plays the audio file through MediaPlayer. setMediaMsg binds a
 * message: it reads the file's duration, lays the bubble out left or right, and resumes the
 * playing animation if this file is the one now playing. A tap toggles between play and stop.
 * Before playing, the tap notifies the PlayVoiceListener; the default listener stops every view in
 * a shared list, so one voice plays at a time. The static playing path is shared by all instances
 * and cleared by any stop.
 */
package com.sydanix.mobilehealth.ui.message;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class PopVoicePlayerView extends FrameLayout {

	private static final Log logger = LogFactory.getLog(PopVoicePlayerView.class); // 日志记录

	private static final int ORIENT_LEFT = 0;
	private static final int ORIENT_RIGHT = 1;

	/**
	 * Absolute path of the file being played, shared across instances. play sets it, stop clears
	 * it, and freshPlayingAnim compares against it so a view rebound to the playing file resumes
	 * its animation.
	 */
	private static String mPlayingVoiceFilePath;

	private ImageView mVoiceIv;
	private TextView mDurationTv;
	private File mVoiceFile;
	// 语音时长，毫秒
	private int mVoiceDuration = 0;
	/**
	 * Non-null only while a playback is being set up or running. play creates it; stop or a failed
	 * setup releases it.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Decides what a tap does. It becomes true as soon as play is entered, before the file is
	 * checked. So when the file is missing, a tap only flips the flag and the next tap goes to
	 * stop.
	 */
	private boolean isPlaying = false;
	private RelativeLayout.LayoutParams mVoiceLP;
	private Message.MediaMsg mMediaMsg;
	public PlayVoiceListener mPlayVoiceListener;

	public PopVoicePlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public PopVoicePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PopVoicePlayerView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Order matters here: setMsgOrient replaces the bubble's drawable, so freshPlayingAnim must
	 * run after it to start or rewind the animation on the new drawable.
	 */
	public void setMediaMsg(Message.MediaMsg mediaMsg) {
		mMediaMsg = mediaMsg;
		setVoice(new File(mediaMsg.getMediaFilePath()));
		setMsgOrient(mediaMsg.isInMsg() ? ORIENT_LEFT : ORIENT_RIGHT);
		freshPlayingAnim();
	}

	/**
	 * 设置消息布局<br/>
	 * 0为收到的消息，1为发送的消息
	 * 
	 * @param orient
	 */
	@SuppressWarnings("deprecation")
	private void setMsgOrient(int orient) {
		// This is the indicator that initView created hidden, found by its id.
		SendingStatusBar sendingStatusBar = (SendingStatusBar) findViewById(R.id.sending_process_bar);
		// A fresh LayoutParams is made on every call because addRule adds to the rules already
		// present. Reusing the old object could leave both parent-left and parent-right alignment
		// set after a view is rebound.
		mVoiceLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		if (orient == ORIENT_RIGHT) {
			mVoiceLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mVoiceIv.setImageResource(R.drawable.anim_voice_play_right);
			mVoiceLP.setMargins(20, 0, 0, 0);

			// 时间长度靠左
			RelativeLayout.LayoutParams druationLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			druationLP.addRule(RelativeLayout.LEFT_OF, R.id.voice_player);
			druationLP.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.voice_player);
			mDurationTv.setLayoutParams(druationLP);
			// sending status
			if (5 == mMediaMsg.getMsgStatus()) {
				sendingStatusBar.setStatus(mMediaMsg, SendingStatusBar.STATUS_FAIL);
				mDurationTv.setVisibility(View.GONE);
			} else if (4 == mMediaMsg.getMsgStatus()) {
				sendingStatusBar.setStatus(mMediaMsg, SendingStatusBar.STATUS_SENDING);
				mDurationTv.setVisibility(View.GONE);
			} else {
				sendingStatusBar.setStatus(mMediaMsg, SendingStatusBar.STATUS_SENT);
				mDurationTv.setVisibility(View.VISIBLE);
			}
			sendingStatusBar.setVisibility(View.VISIBLE);
		} else {
			mVoiceLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mVoiceIv.setImageResource(R.drawable.anim_voice_play_left);
			// 设置间距
			mVoiceLP.setMargins(0, 0, 20, 0);
			// 时间长度靠右
			RelativeLayout.LayoutParams druationLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			druationLP.addRule(RelativeLayout.RIGHT_OF, R.id.voice_player);
			druationLP.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.voice_player);
			mDurationTv.setLayoutParams(druationLP);
			// Received messages never show send status.
			sendingStatusBar.setVisibility(View.GONE);
		}

		mVoiceIv.setBackgroundResource(orient == ORIENT_LEFT ? R.drawable.bg_message_bubble_in
				: R.drawable.bg_message_bubble_out);
		mVoiceIv.setLayoutParams(mVoiceLP);
	}

	/**
	 * 初始化
	 */
	private void initView() {
		removeAllViews();
		RelativeLayout popVoice = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams popVoiceLp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popVoice.setLayoutParams(popVoiceLp);

		// The bubble starts with the loading drawable until setMsgOrient swaps in the left or
		// right play animation.
		mVoiceIv = new ImageView(getContext());
		mVoiceIv.setId(R.id.voice_player);
		mVoiceLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mVoiceIv.setLayoutParams(mVoiceLP);
		mVoiceIv.setImageResource(R.drawable.anim_loading);
		mVoiceIv.setOnClickListener(new SwitchPlayVoice());
		// 时间长度
		mDurationTv = new TextView(getContext());
		RelativeLayout.LayoutParams druationLP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// This is only the initial placement; setMsgOrient replaces these params for each bound
		// message.
		druationLP.addRule(RelativeLayout.LEFT_OF, R.id.voice_player);
		druationLP.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.voice_player);
		mDurationTv.setLayoutParams(druationLP);
		mDurationTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mDurationTv.setTextColor(getResources().getColor(android.R.color.darker_gray));
		// 加入
		popVoice.addView(mVoiceIv);
		popVoice.addView(mDurationTv);

		// 菊花
		SendingStatusBar sendingStatusBar = new SendingStatusBar(getContext());
		RelativeLayout.LayoutParams statusLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		statusLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.voice_player);
		statusLp.addRule(RelativeLayout.LEFT_OF, R.id.voice_player);
		sendingStatusBar.setId(R.id.sending_process_bar);
		statusLp.setMargins(0, 0, 10, 0);
		sendingStatusBar.setLayoutParams(statusLp);
		// Stays hidden until setMsgOrient binds an outgoing message.
		sendingStatusBar.setVisibility(View.GONE);
		popVoice.addView(sendingStatusBar);

		addView(popVoice);
	}

	/**
	 * Reads the duration by preparing a throwaway MediaPlayer on the file and then releasing it.
	 * If the file is null or missing, or preparing throws, mVoiceDuration keeps its value from the
	 * previous call, which is 0 for a new view.
	 */
	private void setVoice(File file) {
		mVoiceFile = file;
		// 设置时间长度
		if (null != mVoiceFile && mVoiceFile.exists()) {
			MediaPlayer mediaPlayer = new MediaPlayer();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(mVoiceFile);
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.prepare();
				mVoiceDuration = mediaPlayer.getDuration();
				mediaPlayer.release();
			} catch (Exception e) {

			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		// Shows whole seconds by integer division: 12500 ms shows as 12'' and 900 ms as 0''.
		mDurationTv.setText(mVoiceDuration / 1000 + "''");
	}

	/**
	 * 刷新正在播放的动画<br/>
	 * 当前播放语音的文件路径与mVoiceFile相同时启动动画，否则停止动画并回到第一帧
	 */
	private void freshPlayingAnim() {
		// The comparison uses the absolute path, the same form that play stores in the shared
		// field.
		if (mVoiceFile != null) {
			Drawable drawable = mVoiceIv.getDrawable();
			if (mVoiceFile.getAbsolutePath().equals(mPlayingVoiceFilePath)) {
				if (drawable instanceof AnimationDrawable) {
					AnimationDrawable ad = (AnimationDrawable) drawable;
					ad.start();
				}
			} else {
				if (drawable instanceof AnimationDrawable) {
					AnimationDrawable ad = (AnimationDrawable) drawable;
					ad.stop();
					ad.selectDrawable(0);
				}
			}
		}
	}

	/**
	 * 停止语音播放<br/>
	 */
	public void stopPlayVoice() {
		stop();
	}

	/**
	 * Serves both as the bubble's tap handler and as the completion listener of the player it
	 * creates. The end of playback and a second tap both finish in stop.
	 */
	private class SwitchPlayVoice implements OnClickListener, MediaPlayer.OnCompletionListener {

		@Override
		public void onClick(View view) {
			if (!isPlaying) {
				// The listener runs before play. A listener that stops other views therefore
				// clears the shared playing path before this view sets it.
				if (PopVoicePlayerView.this.mPlayVoiceListener != null) {
					mPlayVoiceListener.onPrePlayStart(PopVoicePlayerView.this);
				}
				logger.debug("play....");
				play();
			} else {
				logger.debug("stop....");
				stop();
			}
		}

		private void play() {
			isPlaying = true;
			if (mVoiceFile != null && mVoiceFile.exists()) {
				// If a player already exists, a second play does not restart playback.
				if (null == mPlayer) {
					mPlayer = new MediaPlayer();
					Drawable drawable = mVoiceIv.getDrawable();
					if (drawable instanceof AnimationDrawable) {
						AnimationDrawable ad = (AnimationDrawable) drawable;
						ad.start();
					}
					// The path is recorded before prepare so other views see it straight away. If
					// setup throws, stop() clears it again.
					mPlayingVoiceFilePath = mVoiceFile.getAbsolutePath();
					FileInputStream fis = null;
					// Records whether start was reached. On any caught failure, finally releases
					// the partly built player and resets the flag, animation and shared path
					// through stop.
					boolean started = false;
					try {
						fis = new FileInputStream(mVoiceFile);
						mPlayer.setDataSource(fis.getFD());
						// Registered before start, so the end of playback always reaches
						// onCompletion.
						mPlayer.setOnCompletionListener(this);
						mPlayer.prepare();
						mPlayer.start();
						started = true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// The stream is closed on every path, whether or not playback started.
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
							}
						}
						if (!started) {
							mPlayer.release();
							mPlayer = null;
							stop();
						}
					}
				}
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			logger.debug("播放结束");
			// Completion resets everything a user stop resets: the flag, the animation frame, the
			// shared path and the player.
			stop();
		}
	}

	/**
	 * Also works when nothing is playing: the animation is rewound and the null check skips the
	 * release. It clears the shared path no matter which view set it.
	 */
	private void stop() {
		isPlaying = false;
		Drawable drawable = mVoiceIv.getDrawable();
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable ad = (AnimationDrawable) drawable;
			ad.stop();
			ad.selectDrawable(0);
		}
		mPlayingVoiceFilePath = null;
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	public void setOnPlayVoiceListerner(PlayVoiceListener listerner) {
		this.mPlayVoiceListener = listerner;
	}

	public interface PlayVoiceListener {
		void onPrePlayStart(PopVoicePlayerView pvpv);
	}

	/**
	 * Keeps the caller's list object itself, so views added to that list later are stopped too.
	 */
	public static class DefaultPlayVoiceListerner implements PlayVoiceListener {
		
		private List<PopVoicePlayerView> mVoicePlayerViews;
		
		public DefaultPlayVoiceListerner(List<PopVoicePlayerView> voicePlayerView) {
			mVoicePlayerViews = voicePlayerView;
		}

		public void onPrePlayStart(PopVoicePlayerView pvpv) {
			// 只能播放一条语音，播放前先停止所有语音
			for (PopVoicePlayerView otherPvpv : mVoicePlayerViews) {
				otherPvpv.stopPlayVoice();
			}
		}
	}
}
