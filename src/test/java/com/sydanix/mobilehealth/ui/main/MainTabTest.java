/*
 * Robolectric tests of how MainTabActivity reacts to the intent it is started with or handed
 * again: which tab comes to the front, which screen opens next, and how back behaves. Each test
 * first calls Flow.mainScreen and then builds its own MainTabActivity with
 * Robolectric.buildActivity, so it can pass the intent under test and drive the lifecycle by hand.
 */
package com.sydanix.mobilehealth.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.message.MessageActivity;
import com.sydanix.mobilehealth.util.NotificationUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main tab shell and how other screens route into it (MSG_NOTIFICATION, tab_tag, action). */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

	/**
	 * The application context, used for system services, string resources and intents.
	 */
	private Context app;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
	}

	/** A message notification's tap opens the main screen on the message tab. */
	@Test
	public void aMessageNotificationOpensTheMessageTab() {
		Flow.mainScreen();
		// Posts a message notification; the shadow notification manager then holds it under id 1.
		NotificationUtil.msgNotification(app, "王建国：明天上午记得复诊");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's PendingIntent is unwrapped to the intent it would fire, and that
		// intent builds the screen just as a tap would.
		Intent tap = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, tap).setup().get();
		assertEquals("消息", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	/** tab_tag (as HealthGetReportActivity sends it) puts that tab in front. */
	@Test
	public void aTabTagPutsThatTabInFront() {
		Flow.mainScreen();
		ActivityController<MainTabActivity> screen = Robolectric.buildActivity(MainTabActivity.class,
				new Intent(app, MainTabActivity.class).putExtra("tab_tag", app.getString(R.string.tab_health))).setup();
		TabHost tabs = (TabHost) screen.get().findViewById(android.R.id.tabhost);
		assertEquals("健康", tabs.getCurrentTabTag());

		// a tab the user picks afterwards stays in front when the screen comes back
		tabs.setCurrentTabByTag(app.getString(R.string.tab_mine));
		// Pausing and resuming must not apply the launch intent's tab_tag again over the user's
		// own choice.
		screen.pause().resume();
		assertEquals("我的", tabs.getCurrentTabTag());
	}

	/**
	 * action (as the doctor lists send it) opens that screen after the interval, with the same extras. The main
	 * screen is single-task, so a start from a screen above it reaches the running one through onNewIntent.
	 */
	@Test
	public void anActionOpensThatScreenWithTheSameExtras() throws Exception {
		// Confirms the manifest declares single-task, which the onNewIntent path below depends on.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
				app.getPackageManager().getActivityInfo(new ComponentName(app, MainTabActivity.class), 0).launchMode);
		Flow.mainScreen();
		ActivityController<MainTabActivity> running = Robolectric.buildActivity(MainTabActivity.class).setup();
		Intent intent = new Intent(app, MainTabActivity.class).putExtra("action", MessageActivity.class.getName())
				.putExtra("thread_id", 7L).putExtra("address", "10000101");
		// newIntent hands the intent to the running screen between pause and resume, as the system
		// does for a single-task activity.
		MainTabActivity main = running.pause().newIntent(intent).resume().get();
		// Nothing opens straight away; the start is delayed.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		// Moving the main looper's clock on by one second runs the delayed start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent opened = Flow.started(MessageActivity.class);
		assertEquals(7L, opened.getLongExtra("thread_id", 0));
		assertEquals("10000101", opened.getStringExtra("address"));
	}

	/** Back must be pressed twice to leave the main screen. */
	@Test
	public void backMustBePressedTwiceToLeave() {
		MainTabActivity main = Flow.mainScreen();
		// The first back press only shows a toast and leaves the screen open.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The clock is not moved between the two presses, so the second one finishes the screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
