/*
 * Robolectric tests of UserAuthActivity, the screen that checks a user's real name against a
 * hospital. Each test starts logged in, opens the screen with the hospital account and name
 * extras, fills the form and clicks confirm. The outcome is read from the result code and result
 * intent, from the latest toast, or from whether the screen finishes.
 */
package com.sydanix.mobilehealth.ui;

import static com.sydanix.mobilehealth.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.ui.main.Flow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The real-name check with a hospital, started as AuthedActivity starts it (the user's
 * hospital account and name). No screen of the app extends AuthedActivity, so nothing reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAuthActivityTest {

	@Before
	public void start() throws Exception {
		// Runs before every test, so each test starts from a logged-in user.
		StandIns.logIn();
	}

	private static UserAuthActivity open() {
		// Both extras are set here; the last test shows that the screen finishes during setup when
		// they are missing.
		return Robolectric.buildActivity(UserAuthActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserAuthActivity.class)
				.putExtra("org_account", "yxxyy").putExtra("org_name", "榕城第一人民医院")).setup().get();
	}

	/** ID card and social-security card confirm the name; the screen returns it to its caller. */
	@Test
	public void theHospitalConfirmsTheRealName() {
		UserAuthActivity auth = open();
		assertEquals("榕城第一人民医院", Flow.text(auth, R.id.hospital_tv));
		((EditText) auth.findViewById(R.id.name_et)).setText("赵小明");
		((EditText) auth.findViewById(R.id.identity_card_et)).setText("350102198001010011");
		((EditText) auth.findViewById(R.id.sb_card_et)).setText("SB880001");
		auth.findViewById(R.id.confirm_btn).performClick();
		// The confirm request completes asynchronously, so the test waits for the screen to finish
		// before reading its result.
		waitFor(() -> auth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		assertEquals("赵小明", shadowOf(auth).getResultIntent().getStringExtra("name"));
	}

	/** An ID card whose check digit is wrong gives the code's message; nothing is sent. */
	@Test
	public void aWrongIdCardIsRefused() {
		UserAuthActivity auth = open();
		((EditText) auth.findViewById(R.id.name_et)).setText("赵小明");
		((EditText) auth.findViewById(R.id.identity_card_et)).setText("350102198001010012");
		auth.findViewById(R.id.confirm_btn).performClick();
		// The toast is checked right after the click and before any idling, so the ID check must
		// run inside the click handler; this number differs from the accepted one only in its last
		// character.
		assertEquals(auth.getString(R.string.warn_invalid_identity_card), ShadowToast.getTextOfLatestToast());
		// Idling lets any posted work run, so a finish scheduled after the toast would still show
		// up in the next assertion.
		Flow.idle();
		assertFalse(auth.isFinishing());
	}

	/** Without the hospital the caller passes, the screen closes at once. */
	@Test
	public void withoutAHospitalTheScreenCloses() {
		// No intent is passed at all, so setup alone must make the screen finish.
		assertTrue(Robolectric.buildActivity(UserAuthActivity.class).setup().get().isFinishing());
	}
}
