/*
 * Posts a status-bar notification titled with the app name and showing the caller's message. Both
 * methods build it through Notification.Builder and post it under id 1, so each call replaces
 * whatever either method last showed. showNotification attaches a bare Intent as the tap action.
 * msgNotification opens MainTabActivity with a MSG_NOTIFICATION extra and plays the default sound.
 */
package com.sydanix.mobilehealth.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;

public class NotificationUtil {
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void showNotification(Context context, String message) {
		// 获取NotificationManager实例
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 实例化Notification
		int icon = R.mipmap.ic_launcher;
		long when = System.currentTimeMillis();
		// 定义下拉通知栏时要展现的内容信息
		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = message;
		Intent notificationIntent = new Intent();
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Notification.Builder builder = new Notification.Builder(context).setAutoCancel(true).setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(pendingNotificationIntent).setSmallIcon(icon).setWhen(when)
				.setOngoing(true);
		// getNotification is the older name for build, which is why deprecation warnings are
		// suppressed.
		Notification notification = builder.getNotification();

		mNotificationManager.notify(1, notification);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void msgNotification(Context context, String message) {
		// 获取NotificationManager实例
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 实例化Notification
		int icon = R.mipmap.ic_launcher;
		long when = System.currentTimeMillis();
		// 定义下拉通知栏时要展现的内容信息
		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = message;

		Intent notificationIntent = new Intent(context, MainTabActivity.class);
		// SINGLE_TOP with CLEAR_TOP reuses an existing MainTabActivity in the task and clears the
		// activities above it, so the extra is delivered through onNewIntent instead of a new
		// instance.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("MSG_NOTIFICATION", true);
		// Request code 0 makes repeated calls match the same PendingIntent, and
		// FLAG_UPDATE_CURRENT replaces its extras with this intent's.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context).setAutoCancel(true).setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(pendingNotificationIntent).setSmallIcon(icon).setWhen(when)
				.setDefaults(Notification.DEFAULT_SOUND).setOngoing(true);

		Notification notification = builder.getNotification();

		mNotificationManager.notify(1, notification);
	}
}
