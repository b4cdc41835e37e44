/*
 * Robolectric tests of the 我的 tab and the screens it opens: the profile, logging out from two
 * places, checking for and installing updates, sharing, feedback and help. The mine helper
 * switches the main screen to tab 3 and returns its fragment. Tests that need an account log in
 * first, and some set up data on the test server through StandIns.get before the screen loads.
 * Results that depend on the network are awaited with waitFor, and waitForStarted does the same
 * for an activity started in the background.
 */
package com.sydanix.mobilehealth.ui.main;

import static com.sydanix.mobilehealth.StandIns.waitFor;
import static com.sydanix.mobilehealth.ui.main.Flow.started;
import static com.sydanix.mobilehealth.ui.main.Flow.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackActivity;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.HelpCenterActivity;
import com.sydanix.mobilehealth.ui.setting.SettingActivity;
import com.sydanix.mobilehealth.ui.user.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Mine tab (MineFragment) and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

	/** Opens the main screen's Mine tab as a user taps it. */
	static Fragment mine(MainTabActivity main) {
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(3); // what tapping the tab does (Robolectric's TabHost keeps no tab widget to tap)
		Flow.idle();
		// The tab's fragment is looked up by its tag 我的.
		return Flow.tab(main, "我的");
	}

	/** The profile shows who is logged in, and a follow-up visit to confirm turns the entry red. */
	@Test
	public void mineShowsTheProfileAndAFollowUpToConfirm() throws Exception {
		String phone = StandIns.logIn();
		// Creates a follow-up for this account on the test server before the tab loads, so the tab
		// has one to show.
		StandIns.get(StandIns.base() + "test/follow?account=" + phone + "&doctorId=doc1&status=0");
		View mine = mine(Flow.mainScreen()).getView();
		assertEquals("小明", ((TextView) mine.findViewById(R.id.name_tv)).getText().toString());
		assertEquals("账号：" + phone, ((TextView) mine.findViewById(R.id.account_tv)).getText().toString());
		assertEquals("余额：0.00元", ((TextView) mine.findViewById(R.id.account_amount_tv)).getText().toString());
		TextView visit = (TextView) mine.findViewById(R.id.doctorVisit_tv);
		waitFor(() -> "随访待确认".equals(visit.getText().toString()));
		// 0xFFFF0000 is opaque red in ARGB: alpha FF, red FF, green and blue 00.
		assertEquals(0xFFFF0000, visit.getCurrentTextColor());
	}

	/** Logging out from Mine's button clears the account and the tab shows no one logged in. */
	@Test
	public void logOutFromMine() throws Exception {
		StandIns.logIn();
		View mine = mine(Flow.mainScreen()).getView();
		View exit = mine.findViewById(R.id.btn_exit_account);
		assertEquals(View.VISIBLE, exit.getVisibility());
		exit.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出当前账号吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 是
		// The logout and the tab's refresh finish on the main looper, so it is idled before
		// checking.
		Flow.idle();
		assertFalse(UserInfo.getUserInfo(RuntimeEnvironment.getApplication()).isLoged());
		assertEquals("未登录", ((TextView) mine.findViewById(R.id.name_tv)).getText().toString());
		assertEquals(View.GONE, exit.getVisibility());
	}

	/** Logging out from the settings screen clears the account and opens the login screen afresh. */
	@Test
	public void logOutFromSettings() throws Exception {
		StandIns.logIn();
		mine(Flow.mainScreen()).getView().findViewById(R.id.setting).performClick();
		SettingActivity settings = Flow.next(SettingActivity.class);
		settings.findViewById(R.id.logout_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Flow.idle();
		assertFalse(UserInfo.getUserInfo(settings).isLoged());
		Intent login = started(UserLoginActivity.class);
		// The login screen starts in a new task that replaces the old one, so back cannot return
		// to the screens of the logged-out account.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
	}

	/** With no newer release, checking says so. */
	@Test
	public void checkingForAnUpdateWithoutANewerReleaseSaysSo() {
		mine(Flow.mainScreen()).getView().findViewById(R.id.update).performClick();
		// The version check is asynchronous, so the toast is polled for.
		waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A newer release is offered; confirming downloads it and hands it to the installer. */
	@Test
	public void aNewerReleaseIsOfferedDownloadedAndInstalled() {
		View mine = mine(Flow.mainScreen()).getView();
		// Sets the test server's latest release to versionCode 2, with its info text, for the
		// check below.
		StandIns.get(StandIns.base() + "test/release?versionCode=2&versionName=1.1&info=" + java.net.URLEncoder.encode("修复问题"));
		try {
			mine.findViewById(R.id.update).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.version_tv) != null);
		} finally {
			StandIns.get(StandIns.base() + "test/release?versionCode=1&versionName=1.0&info="
					+ java.net.URLEncoder.encode("当前已是最新版本"));
		}
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("最新版本：1.1", ((TextView) offer.findViewById(R.id.version_tv)).getText().toString());
		assertEquals("修复问题", ((TextView) offer.findViewById(R.id.info_tv)).getText().toString());
		offer.findViewById(R.id.btn_confirm).performClick();
		// The download runs in the background, so the install intent is polled for.
		Intent install = waitForStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must exist and hold data; a missing file reports length 0.
		assertTrue(new java.io.File(install.getData().getPath()).length() > 0);
	}

	/** Sharing shows the share sheet with the app's text; this build offers no platform. */
	@Test
	public void sharingShowsTheShareSheet() {
		mine(Flow.mainScreen()).getView().findViewById(R.id.ll_mine_share).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		// Joins every text in the sheet's window, so both the share text and the note that no
		// platform is available can be found.
		String shown = texts(sheet.getWindow().getDecorView());
		assertTrue(shown, shown.contains("我是分享文本") && shown.contains("没有可分享的平台"));
	}

	/** Feedback opens the feedback SDK's screen. */
	@Test
	public void feedbackOpensTheFeedbackScreen() {
		mine(Flow.mainScreen()).getView().findViewById(R.id.ll_mine_feedback).performClick();
		// The returned intent is unused; the call is there to check that the feedback screen was
		// started.
		started(FeedbackActivity.class);
	}

	/** The help centre opens with its groups of questions (its answers: ui/user AccountTest). */
	@Test
	public void theHelpCentreListsItsQuestions() {
		mine(Flow.mainScreen()).getView().findViewById(R.id.ll_mine_help).performClick();
		HelpCenterActivity help = Flow.next(HelpCenterActivity.class);
		ExpandableListView list = (ExpandableListView) help.findViewById(R.id.explv_help_center);
		// Waits for both groups to be there, not only for the adapter.
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals("账号与登录|", texts(list.getExpandableListAdapter().getGroupView(0, true, null, list)));
		// Group 0, child 1 is the second question of the first group.
		assertEquals("忘记密码怎么办？|", texts(list.getExpandableListAdapter().getChildView(0, 1, false, null, list)));
	}

	/**
	 * Polls Flow.nextStarted until an intent turns up. The one-element array lets the lambda store
	 * the result, because a lambda can only capture effectively final locals.
	 */
	private static Intent waitForStarted() {
		final Intent[] next = new Intent[1];
		// Because || short-circuits, an intent that has been found is kept, and later polls do not
		// fetch another one.
		waitFor(() -> next[0] != null || (next[0] = Flow.nextStarted()) != null);
		assertNotNull(next[0]);
		return next[0];
	}
}
