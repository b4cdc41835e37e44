package com.sydanix.mobilehealth.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.UserInfo;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** What the ui/user tests do again and again: open the screen a click started, hand results back. */
final class Screens {

	private Screens() {
	}

	/** Builds the activity a screen started (checking its class), as the system would. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Only the class name is compared, so the intent has to name an explicit component.
		assertNotNull("nothing was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the screen is built and
		// showing like one the system launched.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The activity the screen started with startActivity (waiting for it), built. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		return open(type, started(from, type));
	}

	/** Waits until the screen starts the given activity and returns its intent (skipping other starts). */
	static Intent started(Activity from, Class<?> type) {
		// A one-element array, because the lambda can only capture effectively final locals.
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			// Each getNextStartedActivity call removes that intent from the queue, so starts of
			// other classes seen here are used up. The loop stops at the first match and leaves
			// later starts queued.
			for (Intent i = shadowOf(from).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(from).getNextStartedActivity()) {
				if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Idles the main looper until the condition holds; on a time-out says what the last toast was. */
	static void waitFor(java.util.function.BooleanSupplier condition) {
		try {
			StandIns.waitFor(condition);
		} catch (AssertionError e) {
			// The original time-out is kept as the cause. The last toast often tells why the
			// screen never moved on.
			throw new AssertionError("timed out; last toast: " + toast(), e);
		}
	}

	/** The screen a click started for a result. */
	static ShadowActivity.IntentForResult forResult(Activity from) {
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing was started for a result", r);
		return r;
	}

	/** Hands what a finished picker set back to the screen that started it. */
	static void giveBack(Activity caller, ShadowActivity.IntentForResult started, Activity picker) {
		// The result code and intent are read only once the picker is finishing, so they hold what
		// it set before finishing.
		waitFor(picker::isFinishing);
		// The result goes back under the intent that was started for a result, so it reaches the
		// request that started it.
		shadowOf(caller).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The user picks a picture from the gallery and crops it, after a click on the photo button. */
	static void pickPhoto(Activity screen, View photoButton) {
		photoButton.performClick();
		ShadowActivity.IntentForResult pick = forResult(screen);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The crop is started only after the picked picture comes back, so it is looked up after
		// the first result is delivered.
		ShadowActivity.IntentForResult crop = forResult(screen);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap face = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		face.eraseColor(0xff3366cc);
		// The crop hands back its picture as a 150x150 bitmap in the "data" extra.
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", face));
	}

	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Clicks the six keys of a pay-password keypad. */
	static void keyIn(Activity screen, String digits) {
		int[] keys = { R.id.num_0_btn, R.id.num_1_btn, R.id.num_2_btn, R.id.num_3_btn, R.id.num_4_btn, R.id.num_5_btn, R.id.num_6_btn,
				R.id.num_7_btn, R.id.num_8_btn, R.id.num_9_btn };
		for (char c : digits.toCharArray()) {
			// c - '0' maps '0' to '9' onto indexes 0 to 9. Any other character is out of range for
			// the array. One key is clicked per character, in order.
			click(screen, keys[c - '0']);
		}
	}

	/** The validation code the back end "sent" to the phone, once it has sent one. */
	static String issuedCode(String phone) {
		waitFor(() -> StandIns.get(StandIns.base() + "test/code?phone=" + phone).contains("\"code\""));
		return StandIns.code(phone);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static UserInfo user() {
		return UserInfo.getUserInfo(RuntimeEnvironment.getApplication());
	}

	/** A form POST through the app's request class with the logged-in user's accessKey. */
	static JSONObject post(String url, Object... keyValues) {
		// keyValues must alternate key and value. The accessKey pair is added last and read now,
		// so a user has to be logged in.
		Object[] all = new Object[keyValues.length + 2];
		System.arraycopy(keyValues, 0, all, 0, keyValues.length);
		all[keyValues.length] = "accessKey";
		all[keyValues.length + 1] = user().getAccessKey();
		return StandIns.post(url, all);
	}

	/** A test-only path of the back end stand-in (/test/...). */
	static JSONObject testPath(String path) throws Exception {
		return new JSONObject(StandIns.get(StandIns.base() + "test/" + path));
	}

}
