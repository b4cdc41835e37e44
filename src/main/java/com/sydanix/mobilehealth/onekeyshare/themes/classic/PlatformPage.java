package com.sydanix.mobilehealth.onekeyshare.themes.classic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.onekeyshare.CustomerLogo;
import com.sydanix.mobilehealth.onekeyshare.OnekeyShareThemeImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;

/**
 * 分享面板：a sheet at the bottom of the screen with the content being shared, a grid of the
 * platforms to share to (or a note that there are none) and a cancel button. Subclasses pick the
 * orientation and the grid adapter.
 */
public abstract class PlatformPage {

	private final OnekeyShareThemeImpl mImpl;
	private Context mContext;
	/**
	 * Created anew by every onCreate; finish works on the latest one.
	 */
	private Dialog mDialog;
	/** The orientation asked for while the sheet shows, or -1 to leave the screen alone. */
	private int mRequestedOrientation = -1;
	/**
	 * The host's requested orientation as lockOrientation found it; restoreOrientation puts it
	 * back on dismiss.
	 */
	private int mHostOrientation;

	public PlatformPage(OnekeyShareThemeImpl impl) {
		mImpl = impl;
	}

	public void show(Context context) {
		// onCreate reads mContext, so it must be set first.
		mContext = context;
		onCreate();
	}

	/**
	 * Keeps the host screen in landscape (either way up) while the sheet shows, so turning the
	 * device does not tear the sheet down; the host's own setting comes back on dismiss.
	 */
	protected void requestLandscapeOrientation() {
		mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	}

	/** As requestLandscapeOrientation, for portrait. */
	protected void requestPortraitOrientation() {
		mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	}

	protected abstract PlatformPageAdapter newAdapter(ArrayList<Object> visibleList);

	public void onCreate() {
		final Context context = mContext;
		final float density = context.getResources().getDisplayMetrics().density;
		// 12dp in pixels, e.g. 24px at density 2.
		int pad = (int) (12 * density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(pad, pad, pad, pad);

		TextView titleTv = new TextView(context);
		titleTv.setText(R.string.oks_share_to);
		titleTv.setTextColor(0xFF333333);
		titleTv.setTextSize(17);
		root.addView(titleTv);

		// 分享内容预览
		String preview = contentPreview();
		// With neither title nor text the preview row is left out entirely.
		if (!TextUtils.isEmpty(preview)) {
			TextView previewTv = new TextView(context);
			previewTv.setText(preview);
			previewTv.setTextColor(0xFF666666);
			previewTv.setPadding(0, pad / 2, 0, 0);
			root.addView(previewTv);
		}

		// Copied into a growable list of its own; the adapter keeps this list as its data.
		ArrayList<Object> visibleList = new ArrayList<Object>(Arrays.asList((Object[]) mImpl.getPlatformList()));
		if (visibleList.isEmpty()) {
			TextView emptyTv = new TextView(context);
			emptyTv.setText(R.string.oks_no_platform);
			emptyTv.setTextColor(0xFF999999);
			emptyTv.setGravity(Gravity.CENTER);
			emptyTv.setPadding(0, pad * 2, 0, pad * 2);
			root.addView(emptyTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			PlatformPageAdapter adapter = newAdapter(visibleList);
			GridView grid = new GridView(context);
			grid.setNumColumns(adapter.getColumnCount());
			grid.setAdapter(adapter);
			root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		Button cancelBtn = new Button(context);
		cancelBtn.setText(R.string.oks_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		root.addView(cancelBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mDialog = new Dialog(context);
		// Must come before setContentView; the platform refuses window features once content is
		// set.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(root);
		// A touch outside cancels, which dismisses, so it also runs the dismiss listener below.
		mDialog.setCanceledOnTouchOutside(true);
		Window window = mDialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Registered before the dialog shows, so every way it closes (cancel button, Back, outside
		// touch, finish) puts the host's orientation back.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				restoreOrientation();
			}
		});
		// The orientation is locked before the dialog shows, so the sheet never appears in the
		// other orientation.
		lockOrientation();
		mDialog.show();
	}

	/** Called by the adapter when an entry of the grid is tapped. */
	public void onItemClick(Object item, View view) {
		if (item instanceof CustomerLogo) {
			CustomerLogo logo = (CustomerLogo) item;
			if (logo.listener != null) {
				logo.listener.onClick(view);
			}
		} else if (item instanceof Platform) {
			// No platform plug-in is part of this build, so nothing can be posted.
			Toast.makeText(mContext, mContext.getString(R.string.oks_platform_unavailable,
					((Platform) item).getName()), Toast.LENGTH_SHORT).show();
		}
		// Any tap closes the sheet, after a custom entry's listener has run.
		finish();
	}

	public void finish() {
		// Calling this again after the sheet has closed does nothing.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * Title and text joined by a newline. Only one of them gives no blank line; neither gives "".
	 * Values of any type are shown through their string form.
	 */
	private String contentPreview() {
		HashMap<String, Object> params = mImpl.getShareParamsMap();
		StringBuilder sb = new StringBuilder();
		Object title = params.get("title");
		Object text = params.get("text");
		if (title != null) {
			sb.append(title);
		}
		if (text != null) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(text);
		}
		return sb.toString();
	}

	private void lockOrientation() {
		// Only an Activity can lock; -1 means the subclass asked for nothing.
		if (mRequestedOrientation != -1 && mContext instanceof Activity) {
			Activity host = (Activity) mContext;
			mHostOrientation = host.getRequestedOrientation();
			host.setRequestedOrientation(mRequestedOrientation);
		}
	}

	private void restoreOrientation() {
		// Same test as lockOrientation, so mHostOrientation was saved before it is used here.
		if (mRequestedOrientation != -1 && mContext instanceof Activity) {
			((Activity) mContext).setRequestedOrientation(mHostOrientation);
		}
	}
}
