/*
 * Popup that shows the voice recorder layout. Its size is fixed at construction from the display
 * size: half the width and one third of the height. findVolumeView gives callers the volume child
 * of that content.
 */
package com.sydanix.mobilehealth.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.sydanix.mobilehealth.R;

public class VoiceRecorderPopupWindow extends PopupWindow {

	private Context	mContext;

	public VoiceRecorderPopupWindow(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	private void init() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// 布局视图
		View view = LayoutInflater.from(mContext).inflate(R.layout.pop_win_voice_recorder, null);

		int w = wm.getDefaultDisplay().getWidth();
		int h = wm.getDefaultDisplay().getHeight();
		// Integer division: a 1080×1920 display gives a 540×640 popup.
		setWidth(w * 1 / 2);
		setHeight(h * 1 / 3);

		setOutsideTouchable(true);
		setFocusable(true);
		setTouchable(true);

		setContentView(view);
	}

	/**
	 * 查找volume
	 */
	public View findVolumeView() {
		return getContentView().findViewById(R.id.volume);
	}

}
