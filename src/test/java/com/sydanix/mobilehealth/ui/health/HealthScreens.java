package com.sydanix.mobilehealth.ui.health;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.sydanix.mobilehealth.AppStart;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Steps the health tests share: the app started, a fresh user logged in, screens opened as the app opens them. */
final class HealthScreens {

	private HealthScreens() {
	}

	/** Starts the app, logs a fresh user in and opens the Health tab on the given page (0-3). */
	static MainTabActivity healthTab(int page) throws Exception {
		return healthTab(loggedIn(), page);
	}

	/** Starts the app and logs a fresh user in; the main screen shows its home tab. */
	static MainTabActivity loggedIn() throws Exception {
		MainTabActivity main = AppStart.waitForMainScreen(AppStart.launch(true));
		StandIns.logIn();
		return main;
	}

	/** Opens the Health tab of the main screen on the given page (0-3). */
	static MainTabActivity healthTab(MainTabActivity main, int page) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(main.getString(R.string.tab_health));
		StandIns.waitFor(() -> main.findViewById(R.id.viewpager) != null);
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(page);
		return main;
	}

	/** The Health tab's fragment. */
	static HealthFragment health(FragmentActivity main) {
		return (HealthFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_health));
	}

	/** A view of the Health tab's page of the given class, once the page shows. */
	static View onPage(FragmentActivity main, Class<? extends Fragment> page, int id) {
		View[] found = new View[1];
		StandIns.waitFor(() -> {
			for (Fragment f : health(main).getChildFragmentManager().getFragments()) {
				if (page.isInstance(f) && f.getView() != null) {
					found[0] = f.getView().findViewById(id);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The logged-in user's customer id. */
	static String customerId(Activity a) {
		return UserInfo.getUserInfo(a).getCustomerId();
	}

	/** Picks an item of the list dialog showing last. */
	static void pick(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
	}

	/** Starts the screen the activity (or one of its fragments) asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity from) {
		ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
		Intent intent = forResult != null ? shadowOf(from).getNextStartedActivityForResult().intent : shadowOf(from).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands the finished screen's result back to the screen that started it. */
	static void back(Activity to, Activity finished) {
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Taps a date field and sets that date in the picker it opens. */
	static void pickDate(View field, int year, int month, int day) {
		field.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Presses the positive button of the dialog showing last (a confirmation). */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The list's rows (its own adapter's, without header rows), once there are at least n. */
	static List<View> rows(ListView list, int n) {
		List<View> rows = new ArrayList<View>();
		StandIns.waitFor(() -> {
			rows.clear();
			ListAdapter a = list.getAdapter();
			if (a instanceof HeaderViewListAdapter) {
				a = ((HeaderViewListAdapter) a).getWrappedAdapter();
			}
			for (int i = 0; a != null && i < a.getCount(); i++) {
				rows.add(a.getView(i, null, list));
			}
			return rows.size() >= n;
		});
		return rows;
	}

	/** The row showing the given text, once the list shows it. */
	static View row(ListView list, String shown) {
		View[] found = new View[1];
		StandIns.waitFor(() -> {
			for (View r : rows(list, 0)) {
				if (texts(r).contains(shown)) {
					found[0] = r;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** All texts a view shows, joined. */
	static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				b.append(texts(g.getChildAt(i)));
			}
		}
		return b.toString();
	}

	/** A small PNG file, as the gallery hands one back. */
	static Uri photo() throws Exception {
		byte[] png = android.util.Base64.decode(
				"iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAIAAABvFaqvAAAAH0lEQVR4nGM4YWNDFcQwatCoQaMGjRo0atCoQQNvEACSR9AfWEHUdAAAAABJRU5ErkJggg==", 0);
		File f = File.createTempFile("report", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(png);
		}
		return Uri.fromFile(f);
	}

	/** Answers the gallery the screen opened last with a picked photo. */
	static void pickPhoto(Activity screen) throws Exception {
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo()));
	}
}
