package com.sydanix.mobilehealth.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test helper for the ui/service tests: follows the screens the app starts and reads what they show. */
final class Screens {

	/** The stand-in's hospitals and doctors (stubs/backend/data.json). */
	static final String ORG1 = "f98049680a414acdba091169df384a98";
	static final String ORG3 = "9e8d7c6b5a4f43e2a1b0c9d8e7f6a5b4";

	private Screens() {
	}

	/** The next activity {@code from} started: checks its class and starts it with the app's intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = started(from, type);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The intent of the next activity {@code from} started, checked to be of {@code type}. */
	static Intent started(Activity from, Class<? extends Activity> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Waits for the list to show rows and returns the texts of its rows (its own adapter's, without header rows). */
	static List<String> rows(final ListView list) {
		StandIns.waitFor(() -> own(list) != null && own(list).getCount() > 0);
		Adapter adapter = own(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(texts(adapter.getView(i, null, list)));
		}
		return rows;
	}

	/** The list's own adapter, unwrapped from the header rows the list adds. */
	static Adapter own(ListView list) {
		Adapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Taps row {@code position} of the list's own adapter as a user does (header rows come first). */
	static void tapRow(ListView list, int position) {
		View row = own(list).getView(position, null, list);
		int at = position + list.getHeaderViewsCount();
		list.performItemClick(row, at, list.getAdapter().getItemId(at));
	}

	/** The title the screen's header shows. */
	static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.header_title_tv)).getText().toString();
	}

	/** The visible texts of a view tree, joined by "|". */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText().toString().trim()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** A stand-in test-only path (GET /test/...), its reply parsed. */
	static JSONObject test(String pathAndQuery) {
		try {
			return new JSONObject(StandIns.get(StandIns.base() + "test/" + pathAndQuery));
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}
}
