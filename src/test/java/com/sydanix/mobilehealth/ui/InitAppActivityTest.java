/*
 * Drives the app's start through AppStart with the permissions granted or denied, then checks the
 * outcome: either the main screen on its home tab, or a dialog asking for all permissions while no
 * main screen appears.
 */
package com.sydanix.mobilehealth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sydanix.mobilehealth.AppStart;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: splash, permissions, version check, then the main screen with its four tabs. */
@RunWith(RobolectricTestRunner.class)
public class InitAppActivityTest {

	@Test
	public void grantedPermissionsLeadToTheMainScreenOnItsHomeTab() {
		Activity init = AppStart.launch(true);
		MainTabActivity main = AppStart.waitForMainScreen(init);
		assertNotNull(main);
		String shown = AppStart.describe(main);
		assertTrue(shown, shown.startsWith("tab in front: 首页"));
		// The description starts with the tab in front and ends with the tab titles in order.
		assertTrue(shown, shown.endsWith("首页, 消息, 健康, 我的]"));
		// one start gives one main screen
		Intent next;
		// Drains every start still queued; any further MainTabActivity would mean a single start
		// opened the main screen twice.
		while ((next = shadowOf(init).getNextStartedActivity()) != null) {
			assertFalse(next.toString(), next.getComponent().getClassName().equals(MainTabActivity.class.getName()));
		}
	}

	@Test
	public void aDeniedPermissionShowsTheCodesDialog() {
		Activity init = AppStart.launch(false);
		// Idling runs the posted work, so the permission dialog has been shown before it is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("请将所需权限全部开启，否则无法使用APP！", shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
		// Null after 3000 ms means the main screen never opened while permissions were denied.
		assertNull(AppStart.waitForMainScreen(init, 3000));
	}
}
