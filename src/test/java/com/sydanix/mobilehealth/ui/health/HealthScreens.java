package com.sydanix.mobilehealth.ui.health;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppStart;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Steps the health tests share: the app started, a fresh user logged in, screens opened as the app opens them. */
public final class HealthScreens {

	/**
	 * Static helpers only; never instantiated.
	 */
	private HealthScreens() {
	}

	/** Starts the app, logs a fresh user in and opens the Health tab on the given page (0-3). */
	static MainTabActivity healthTab(int page) throws Exception {
		return healthTab(loggedIn(), page);
	}

	/** Starts the app and logs a fresh user in; the main screen shows its home tab. */
	static MainTabActivity loggedIn() throws Exception {
		MainTabActivity main = AppStart.waitForMainScreen(AppStart.launch(true));
		// Logs in only after the main screen is up, so the session is set on the running app.
		StandIns.logIn();
		return main;
	}

	/** Opens the Health tab of the main screen on the given page (0-3). */
	static MainTabActivity healthTab(MainTabActivity main, int page) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(main.getString(R.string.tab_health));
		// The tab's pager is not there right after the tab switch; the wait polls until it is
		// inflated.
		StandIns.waitFor(() -> main.findViewById(R.id.viewpager) != null);
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(page);
		return main;
	}

	/** The Health tab's fragment. */
	static HealthFragment health(FragmentActivity main) {
		// The Health fragment is tagged with the tab's title string, the same tag the tab host
		// switches by.
		return (HealthFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_health));
	}

	/** A view of the Health tab's page of the given class, once the page shows. */
	static View onPage(FragmentActivity main, Class<? extends Fragment> page, int id) {
		// One-slot array because the lambda cannot assign a local; it carries the found view out
		// of the wait.
		View[] found = new View[1];
		StandIns.waitFor(() -> {
			for (Fragment f : health(main).getChildFragmentManager().getFragments()) {
				// Pages whose view is not created yet are skipped, and the wait polls again.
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
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A start for a result is queued twice, once as a plain start and once for result. The
		// for-result copy is dropped only when it is the same intent object, so a later peek does
		// not report this start again.
		if (shadowOf(from).peekNextStartedActivityForResult() != null && shadowOf(from).peekNextStartedActivityForResult().intent == intent) {
			shadowOf(from).getNextStartedActivityForResult();
		}
		try {
			// The class comes from the intent, so a caller expecting another type fails with a
			// ClassCastException where it assigns the result.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			// Wrapped so that callers need not declare the checked exception.
			throw new AssertionError(e);
		}
	}

	/** Waits until the activity has asked for a screen of that class (after a reply), then starts it. */
	static <T extends Activity> T openWhenStarted(Activity from, Class<T> screen) {
		StandIns.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null
				&& screen.getName().equals(shadowOf(from).peekNextStartedActivity().getComponent().getClassName()));
		return open(from);
	}

	/** Picks "edit" or "delete" in a detail screen's header menu. */
	static void menu(Activity detail, int item) {
		detail.findViewById(R.id.header_right_ib).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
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
		// Callers pass months 1-12; the picker counts from 0, so month 1 becomes 0.
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the date listener posted, so the field shows the new date when this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the positive button of the dialog showing last (a confirmation). */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets whatever the confirmation posted finish before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list's row showing the given text (rows of its own adapter, not header rows), once it shows. */
	static View row(ListView list, String shown) {
		View[] found = new View[1];
		StandIns.waitFor(() -> {
			ListAdapter a = list.getAdapter();
			// Unwraps so that header rows are neither searched nor counted.
			if (a instanceof HeaderViewListAdapter) {
				a = ((HeaderViewListAdapter) a).getWrappedAdapter();
			}
			// Stops at the first match. A null adapter means the list is not filled yet, and the
			// wait tries again.
			for (int i = 0; a != null && i < a.getCount() && found[0] == null; i++) {
				View r = a.getView(i, null, list);
				// Each row is freshly inflated by getView, not taken from the screen.
				found[0] = texts(r).contains(shown) ? r : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** All texts a view shows, joined. */
	static String texts(View v) {
		if (v instanceof TextView) {
			// A TextView, including subclasses such as buttons, ends the recursion. The "|" after
			// each text keeps a search from matching across two texts.
			return ((TextView) v).getText() + "|";
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				b.append(texts(g.getChildAt(i)));
			}
		}
		return b.toString();
	}

	/** A small PNG file, as the gallery hands one back. */
	public static Uri photo() throws Exception {
		// Flag 0 is Base64.DEFAULT. The bytes go to a real file so the screen can open them
		// through a file Uri.
		byte[] png = Base64.decode(
				"iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAIAAABvFaqvAAAAH0lEQVR4nGM4YWNDFcQwatCoQaMGjRo0atCoQQNvEACSR9AfWEHUdAAAAABJRU5ErkJggg==", 0);
		File f = File.createTempFile("report", ".png");
		// Removed when the JVM exits, so repeated runs leave no temp files.
		f.deleteOnExit();
		Files.write(f.toPath(), png);
		return Uri.fromFile(f);
	}

	/** Answers the gallery the screen opened last with a picked photo. */
	static void pickPhoto(Activity screen) throws Exception {
		Intent gallery = shadowOf(screen).getNextStartedActivity();
		// Consumes the gallery start and answers it with RESULT_OK and the photo's Uri as the
		// intent's data.
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo()));
	}

	/** Opens a record's first photo in the viewer and deletes it there. */
	static void removeFirstPhoto(Activity detail) {
		((ViewGroup) detail.findViewById(R.id.image_view_fl)).getChildAt(0).findViewById(R.id.image_iv).performClick();
		// open consumes the viewer's start from the detail screen's queue.
		HealthViewImageActivity viewer = open(detail);
		viewer.findViewById(R.id.header_right_btn).performClick();
		confirm();
		// Without handing the viewer's result back, the detail screen would not learn that the
		// photo was deleted.
		back(detail, viewer);
	}

	/** In the hospital picker the screen opened last, taps the hospital of that name and returns with it. */
	static void chooseHospital(Activity from, String name) {
		// The user's city is 福州, where the hospitals of the data file's HIS records are.
		Location.getLocation(from).switchCity("福州", "350100");
		Activity orgs = open(from);
		ListView list = (ListView) orgs.findViewById(android.R.id.list);
		list.performItemClick(row(list, name), 0, 0);
		back(from, orgs);
	}
}
