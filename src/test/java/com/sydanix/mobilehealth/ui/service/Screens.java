package com.sydanix.mobilehealth.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sydanix.mobilehealth.StandIns;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test helper for the ui/service tests: follows the screens the app starts (what they show: ui.main.Flow). */
final class Screens {

	private Screens() {
	}

	/** The next activity {@code from} started: checks its class and starts it with the app's intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = started(from, type);
		// The app's own intent is used, so the activity gets the extras the app passed.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The intent of the next activity {@code from} started, checked to be of {@code type}. */
	static Intent started(Activity from, Class<? extends Activity> type) {
		// Robolectric takes the intent off its queue here, so each started activity can be read
		// once. A second call sees the next one, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** A stand-in test-only path (GET /test/...), its reply parsed. */
	static JSONObject test(String pathAndQuery) {
		try {
			return new JSONObject(StandIns.get(StandIns.base() + "test/" + pathAndQuery));
		} catch (org.json.JSONException e) {
			// A reply that is not JSON fails the test without making callers declare
			// JSONException.
			throw new AssertionError(e);
		}
	}
}
