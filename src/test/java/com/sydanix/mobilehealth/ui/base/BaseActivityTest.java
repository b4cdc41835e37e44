package com.sydanix.mobilehealth.ui.base;

import static com.sydanix.mobilehealth.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.ui.HelpCenterActivity;
import com.sydanix.mobilehealth.ui.ImContactInfoActivity;
import com.sydanix.mobilehealth.ui.index.MyJoinServiceTeamActivity;
import com.sydanix.mobilehealth.ui.main.Flow;
import com.sydanix.mobilehealth.ui.main.MyDoctorActivity;
import com.sydanix.mobilehealth.ui.user.UserLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The ui/base rules every screen rests on: the header, the load/retry of LoadingBaseActivity, the login gates. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Before
	public void start() {
		StandIns.start();
	}

	/** BaseActivity: the header shows the screen's title and its back button closes the screen. */
	@Test
	public void theHeaderShowsTheTitleAndGoesBack() {
		HelpCenterActivity help = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
		assertEquals("帮助中心", Flow.title(help));
		help.findViewById(R.id.header_left_ib).performClick();
		assertTrue(help.isFinishing());
	}

	/** LoadingBaseActivity: a reply the screen can't use shows the fail state; tapping it loads again. */
	@Test
	public void aFailedLoadOffersARetry() {
		ImContactInfoActivity card = Robolectric.buildActivity(ImContactInfoActivity.class,
				new Intent().putExtra("im", "no-such-account")).setup().get();
		// The first toast is the failed load of an unknown "im" account.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		// The fail state's text is kept to compare after the retry.
		String fail = Flow.texts(card.findViewById(android.R.id.empty));
		assertEquals("加载失败，点击重试", ShadowToast.getTextOfLatestToast());
		card.findViewById(android.R.id.empty).performClick();
		// Tapping the fail state changes its text at once, before any reply comes.
		assertTrue(!fail.equals(Flow.texts(card.findViewById(android.R.id.empty))));
		// A second toast means the retry failed too. The empty view must then show the same fail
		// text as before.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(fail, Flow.texts(card.findViewById(android.R.id.empty)));
	}

	/** LoggedActivity: a logged-out user is asked to log in; cancelling the login closes the screen. */
	@Test
	public void aCancelledLoginClosesALoggedScreen() {
		MyDoctorActivity screen = Robolectric.buildActivity(MyDoctorActivity.class).setup().get();
		// A logged-out user makes the screen ask for the login screen for a result as soon as it
		// is set up.
		ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(UserLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// The request code must be 10000.
		assertEquals(10000, login.requestCode);
		// Cancelling the login finishes the screen instead of leaving it open without a user.
		shadowOf(screen).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertTrue(screen.isFinishing());
	}

	/** LoggedLoadingBaseActivity: after logging in on the login screen it asked for, the screen loads. */
	@Test
	public void aLoginOpensTheLoggedLoadingScreen() throws Exception {
		String phone = StandIns.newPhone();
		StandIns.register(phone, "secret1");
		MyJoinServiceTeamActivity screen = Robolectric.buildActivity(MyJoinServiceTeamActivity.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		// Built from the intent the screen sent, so the login screen gets the same extras the
		// screen gave it.
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, request.intent).setup().get();
		((EditText) login.findViewById(R.id.phone_et)).setText(phone);
		((EditText) login.findViewById(R.id.password_et)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> login.isFinishing());
		Flow.returnResult(screen, request, login);
		// The first broadcast sent in this test must be the login broadcast.
		assertEquals("A.BROADCAST.DATA.USER.LOG", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		// The list view exists only once the team list has loaded.
		waitFor(() -> screen.findViewById(android.R.id.list) != null); // the team list, set once loaded
	}
}
