package com.sydanix.mobilehealth;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.sydanix.mobilehealth.ui.InitAppActivity;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/**
 * The app's start as its launcher runs it, under Robolectric (the app's host here): the stand-ins run,
 * the user grants what InitAppActivity asks for, and the splash hands over to MainTabActivity.
 * README's start command runs this class; it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() {
		MainTabActivity main = waitForMainScreen(launch(true));
		System.out.println("=== MainTabActivity ===\n" + describe(main));
	}

	/** Launches InitAppActivity and answers its permission request, granting or denying it all. */
	public static Activity launch(boolean grant) {
		StandIns.start();
		Activity init = Robolectric.buildActivity(InitAppActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		ShadowActivity shadow = shadowOf(init);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		// null when InitAppActivity asked for no permission; then there is nothing to answer.
		if (request != null) {
			int[] results = new int[request.requestedPermissions.length];
			// One result per requested name, in the same order.
			Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			for (String permission : request.requestedPermissions) {
				// A plain refusal: the system may ask again later.
				shadowOf(init.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !grant);
			}
			if (grant) {
				// Granted at the application level too, so later permission checks agree with the
				// delivered result.
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			}
			// The system's permission screen, started for a result, answers once through that result.
			ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
			shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		}
		return init;
	}

	/** Grants the settings InitAppActivity asks for; returns the main screen it opens (null if none). */
	public static MainTabActivity waitForMainScreen(Activity init) {
		// 20000 ms of wall-clock time.
		return waitForMainScreen(init, 20000);
	}

	public static MainTabActivity waitForMainScreen(Activity init, long millis) {
		ShadowActivity shadow = shadowOf(init);
		// The deadline runs on the wall clock, while the looper advances in simulated 500 ms
		// steps; yield gives worker threads real time.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
			if (forResult != null) {
				grantSetting(forResult.intent.getAction());
				// The settings screens answer with no data.
				shadow.receiveResult(forResult.intent, Activity.RESULT_OK, null);
			}
			Intent next = shadow.getNextStartedActivity();
			// Only a start naming MainTabActivity ends the wait. Other started intents are taken
			// off the queue and dropped.
			if (next != null && next.getComponent() != null
					&& MainTabActivity.class.getName().equals(next.getComponent().getClassName())) {
				return Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
			}
			// Advances the paused main looper by 500 ms, running delayed posts that are due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.yield();
		}
		// null when the main screen did not start within millis.
		return null;
	}

	/** What the user does on the system settings screen that InitAppActivity opens. */
	private static void grantSetting(String action) {
		Context app = RuntimeEnvironment.getApplication();
		if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(action)) {
			ShadowSettings.setCanDrawOverlays(true);
		} else if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(action)) {
			AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
			// Write-settings access is checked through app-ops for this uid and package.
			shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
					AppOpsManager.MODE_ALLOWED);
		}
	}

	/** The tab in front and the texts a user sees on the screen. */
	public static String describe(Activity activity) {
		assertNotNull("no main screen", activity);
		// Idles two seconds so posted UI updates land before the texts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		// "-" when the activity has no tab host.
		return "tab in front: " + (tabHost == null ? "-" : tabHost.getCurrentTabTag()) + "\ntexts: " + texts;
	}

	private static void collect(View view, List<String> texts) {
		// Invisible and gone subtrees are skipped, so hidden texts are not listed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped. Texts are listed depth-first, parent before children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
