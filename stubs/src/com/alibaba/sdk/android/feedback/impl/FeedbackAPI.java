/*
 * Stand-in for the Alibaba (Baichuan) feedback SDK's FeedbackAPI. There is no feedback service
 * to reach: initAnnoy keeps the app key, and openFeedbackActivity opens FeedbackActivity, a
 * plain screen that says feedback can't be sent from this build. Like the SDK it answers with
 * an error message (and opens nothing) when it was not initialised.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public final class FeedbackAPI {

	private static String sAppKey;

	private FeedbackAPI() {
	}

	/** Anonymous set-up with the app's feedback key. */
	public static synchronized void initAnnoy(Application application, String appKey) {
		// The application argument is unused here, unlike the SDK, which initialises with it.
		sAppKey = appKey;
	}

	/** Opens the feedback screen; returns null, or an error message when nothing was opened. */
	public static String openFeedbackActivity(Context context) {
		if (TextUtils.isEmpty(sAppKey)) {
			return "意见反馈尚未初始化";
		}
		if (context == null) {
			return "无法打开意见反馈";
		}
		Intent intent = new Intent(context, FeedbackActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		return null;
	}
}
