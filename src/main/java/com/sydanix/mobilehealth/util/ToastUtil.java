/*
 * Shows long toasts, optionally after focusing a view and playing the shake animation on it. Both
 * toast overloads swallow any exception from creating or showing the toast, while shakeAndToast
 * lets failures propagate to the caller.
 */
package com.sydanix.mobilehealth.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.sydanix.mobilehealth.R;

public class ToastUtil {

	public static void shakeAndToast(Context ctx, View view, String msg) {
		Animation shake = AnimationUtils.loadAnimation(ctx, R.anim.shake);
		view.requestFocus();
		view.startAnimation(shake);
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}

	public static void toast(Context ctx, String msg) {
		try {
			Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			// failures to show the toast are ignored
		}
	}

	/**
	 * msgId is a string resource id, resolved by Toast.makeText.
	 */
	public static void toast(Context ctx, int msgId) {
		try {
			Toast.makeText(ctx, msgId, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
		}
	}
}
