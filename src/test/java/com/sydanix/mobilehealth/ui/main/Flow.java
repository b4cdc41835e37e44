package com.sydanix.mobilehealth.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppStart;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.UserInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Test helper for the main screens: the app's start, the screens it opens, what they show. */
public final class Flow {

	/** The stand-in's hospitals (stubs/backend/data.json): 1 takes appointments and cards (code yxxyy). */
	public static final String ORG1 = "f98049680a414acdba091169df384a98";
	public static final String ORG3 = "9e8d7c6b5a4f43e2a1b0c9d8e7f6a5b4";

	private Flow() {
	}

	/** Starts the app from its launcher and returns the main screen (the first-run tour it opens is left queued). */
	public static MainTabActivity main() {
		MainTabActivity main = AppStart.waitForMainScreen(AppStart.launch(true));
		assertNotNull("no main screen", main);
		// Runs the work posted during start-up before anything is read from the screen.
		idle();
		return main;
	}

	/** The main screen with the first-run tour's start consumed. */
	public static MainTabActivity mainScreen() {
		MainTabActivity main = main();
		Intent next;
		// Drains every queued start. Any start other than the tour fails the test.
		while ((next = shadowOf(main).getNextStartedActivity()) != null) {
			// the first-run tour
			assertTrue(next.toString(), next.getComponent().getClassName().endsWith(".NewFeatureActivity"));
		}
		return main;
	}

	/** The fragment a main tab shows (tags are the tab titles). */
	public static Fragment tab(FragmentActivity main, String title) {
		Fragment tab = main.getSupportFragmentManager().findFragmentByTag(title);
		assertNotNull("no tab " + title, tab);
		return tab;
	}

	/** What the home tab's FirstPageFragment shows: HomeFragment or a hospital's page. */
	public static Fragment firstPage(FragmentActivity main) {
		idle();
		// The home tab's fragment is tagged with its title, 首页.
		return tab(main, "首页").getChildFragmentManager().findFragmentById(R.id.frag_first_page);
	}

	/** A page of a hospital's tab pager (0 首页, 1 简介, 2 科室, 3 医生), after tapping its tab. */
	public static Fragment hospitalTab(Fragment hospital, int position) {
		// The clickable tabs are the children of the tab layout's first child, in page order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) hospital.getView().findViewById(R.id.smart_tab_layout)).getChildAt(0);
		strip.getChildAt(position).performClick();
		idle();
		// The pager's adapter tags each page "android:switcher:<pager id>:<position>". The page
		// exists only after the pager has built it, hence the idle first.
		Fragment page = hospital.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
		assertNotNull("no page " + position, page);
		return page;
	}

	/** The next activity the app started: checks its class and starts it with the app's intent. */
	public static <T extends Activity> T next(Class<T> type) {
		// setup runs the activity through create, start and resume with the intent the app sent.
		return Robolectric.buildActivity(type, started(type)).setup().get();
	}

	public static Intent started(Class<? extends Activity> type) {
		Intent intent = nextStarted();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The next activity started. */
	public static Intent nextStarted() {
		// Consumes the start from the queue; returns null once none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Runs a screen the app started for a result and hands its result back to {@code from}. */
	public static void returnResult(Activity from, ShadowActivity.IntentForResult request, Activity screen) {
		// The request's intent marks which request is answered. Code and data are whatever the
		// screen set before finishing.
		shadowOf(from).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Waits for the list to show rows; returns the texts of its own rows (no header rows). */
	public static List<String> rows(final ListView list) {
		// The adapter is null until the list is filled, and an empty list keeps the wait going, so
		// this never returns an empty list.
		StandIns.waitFor(() -> own(list) != null && own(list).getCount() > 0);
		Adapter adapter = own(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(texts(adapter.getView(i, null, list)));
		}
		return rows;
	}

	public static Adapter own(ListView list) {
		Adapter adapter = list.getAdapter();
		// Positions and counts then exclude header and footer rows.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Taps row {@code position} of the list's own adapter as a user does. */
	public static void tapRow(ListView list, int position) {
		View row = own(list).getView(position, null, list);
		// performItemClick takes positions in the whole list, headers included. With one header,
		// own row 0 is list position 1, and its id comes from the wrapping adapter at 1.
		int at = position + list.getHeaderViewsCount();
		list.performItemClick(row, at, list.getAdapter().getItemId(at));
	}

	/** The visible texts of a view tree, joined by "|". */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Invisible and gone subtrees add nothing, unlike HealthScreens.texts, which reads every
		// view.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped and the others trimmed, so "a" and "b" give "a|b|" with no "||".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText().toString().trim()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String title(Activity activity) {
		return text(activity, R.id.header_title_tv);
	}

	/** The access key of the user logged in on this device. */
	public static String accessKey() {
		return UserInfo.getUserInfo(RuntimeEnvironment.getApplication()).getAccessKey();
	}

	public static void idle() {
		// Advances the clock by 100 ms, so posts delayed by up to that much also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
