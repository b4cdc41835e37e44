/*
 * Robolectric tests of whose archive the Health tab shows and where a new reading is stored. Data
 * is set up straight through the server API with StandIns.post and the user's access key. The UI
 * steps then tap the title, pick a name in the relatives dialog and move the view pager to page 3,
 * where the NCDS page sits. Loads are asynchronous, so every check of page text polls through
 * waitFor.
 */
package com.sydanix.mobilehealth.ui.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.sydanix.mobilehealth.ui.health.HealthScreens.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Whose archive the Health tab shows (self or a relative) and the health profile. */
@RunWith(RobolectricTestRunner.class)
public class HealthArchiveTest {

	/** A relative of the logged-in user, added as the relatives screen adds one; returns its id. */
	private static String addRelative(MainTabActivity main, String name) throws Exception {
		// The reply's data object carries the new relative's id. The tests pass it as refCusId to
		// store readings under that relative and to query them.
		JSONObject reply = StandIns.post(AppConfig.NetWork.URI_USER_ADD_RELATIVE, "accessKey", UserInfo.getUserInfo(main).getAccessKey(),
				"name", name, "relationship", "女儿", "sex", 2, "phone", StandIns.newPhone(), "birthday", "2010-05-01");
		return reply.getJSONObject("data").getString("relativeId");
	}

	/** Taps the title, picks the row of that name in "选择亲友" and returns to the NCDS page. */
	private static void chooseArchive(MainTabActivity main, String name) {
		// The title tap opens the relatives dialog; its list is read from the latest alert dialog.
		main.findViewById(R.id.title_ll).performClick();
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_view);
		// The adapter fills asynchronously. Waiting for more than one row means the user's own row
		// and at least one relative are listed before names are matched.
		StandIns.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// Each row is built from the adapter and compared by its name text. The loop does not stop
		// at a match, so with duplicate names every matching row is clicked in turn.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(text(row.findViewById(R.id.name_tv)))) {
				list.performItemClick(row, i, i);
			}
		}
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
	}

	/** Choosing a relative shows the relative's name and records; choosing 本人 shows mine again. */
	@Test
	public void choosingARelativeShowsTheRelativesArchive() throws Exception {
		MainTabActivity main = healthTab(3);
		String relative = addRelative(main, "小红");
		// The 118/76 reading is stored under the relative's id, so it can appear on the page only
		// after the relative's archive is chosen.
		StandIns.post(AppConfig.NetWork.URI_ADD_NCDS, "refCusId", relative, "cusType", 1, "category", 1, "systolicPressure", 118,
				"diastolicPressure", 76, "recordTime", "2016-05-01");
		chooseArchive(main, "小红");
		assertEquals("小红", text(main.findViewById(R.id.title_tv)));
		// waitFor polls until the relative's systolic value replaces whatever the page showed
		// before.
		StandIns.waitFor(() -> text(onPage(main, HealthNcdsPageFragment.class, R.id.blood_pressure_tv)).contains("收缩压：118"));

		chooseArchive(main, "小明");
		assertEquals("小明", text(main.findViewById(R.id.title_tv)));
		// The user's own archive has no reading yet, so once the page shows, its blood pressure
		// text must be empty.
		StandIns.waitFor(() -> onPage(main, HealthNcdsPageFragment.class, R.id.blood_pressure_tv).isShown());
		assertEquals("", text(onPage(main, HealthNcdsPageFragment.class, R.id.blood_pressure_tv)));

		// logging in again shows the user's own archive, not the relative picked before
		chooseArchive(main, "小红");
		StandIns.waitFor(() -> text(onPage(main, HealthNcdsPageFragment.class, R.id.blood_pressure_tv)).contains("收缩压：118"));
		// This 130/80 reading goes to the user's own id while the relative is still chosen. After
		// the broadcast, the page can show it only if it has switched back to the user.
		StandIns.post(AppConfig.NetWork.URI_ADD_NCDS, "refCusId", customerId(main), "category", 1, "systolicPressure", 130,
				"diastolicPressure", 80, "recordTime", "2016-05-02");
		// The login broadcast is what must reset the chosen archive to the user.
		main.sendBroadcast(new Intent("A.BROADCAST.DATA.USER.LOG"));
		StandIns.waitFor(() -> "小明".equals(text(main.findViewById(R.id.title_tv))));
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
		// The test waits for the label first and then checks the value, so a stale page is told
		// apart from the right one: 118 would mean the relative is still shown.
		StandIns.waitFor(() -> text(onPage(main, HealthNcdsPageFragment.class, R.id.blood_pressure_tv)).contains("收缩压："));
		assertTrue(text(onPage(main, HealthNcdsPageFragment.class, R.id.blood_pressure_tv)).contains("收缩压：130"));
	}

	/** A reading recorded while a relative's archive shows belongs to the relative, not to the user. */
	@Test
	public void aReadingRecordedOnARelativesArchiveBelongsToTheRelative() throws Exception {
		MainTabActivity main = healthTab(3);
		String relative = addRelative(main, "小红");
		chooseArchive(main, "小红");
		// Record-now opens a chooser. Option 1 leads to the blood-pressure screen, which
		// open(main) returns.
		onPage(main, HealthNcdsPageFragment.class, R.id.record_now_btn).performClick();
		pick(1);
		HealthAddBloodPressureActivity add = open(main);
		((EditText) add.findViewById(R.id.systolic_pressure_et)).setText("150");
		((EditText) add.findViewById(R.id.diastolic_pressure_et)).setText("95");
		add.findViewById(R.id.confirm_submit_btn).performClick();
		// Submission is asynchronous; the screen finishes only after the request completes.
		StandIns.waitFor(add::isFinishing);
		// One reading on the relative and none on the user show that the chosen archive, not the
		// login, decides who owns the reading.
		assertEquals(1, StandIns.post(AppConfig.NetWork.URI_NCDS_BLOOD_PRESSURE_LIST, "refCusId", relative).getJSONArray("data").length());
		assertEquals(0, StandIns.post(AppConfig.NetWork.URI_NCDS_BLOOD_PRESSURE_LIST, "refCusId", customerId(main)).getJSONArray("data").length());
	}

	/** The profile button shows the logged-in user's health number and name. */
	@Test
	public void theProfileShowsTheUsersHealthNumberAndName() throws Exception {
		MainTabActivity main = healthTab(0);
		main.findViewById(R.id.info_ib).performClick();
		HealthPatientInfoActivity info = open(main);
		// The name view may not exist right after the screen opens, so the test polls until it
		// does.
		StandIns.waitFor(() -> info.findViewById(R.id.health_name_tv) != null);
		assertEquals("小明", text(info.findViewById(R.id.health_name_tv)));
		// Only the HN prefix of the health number is fixed; the rest varies and is not checked.
		assertTrue(text(info.findViewById(R.id.health_no_tv)).startsWith("HN"));
	}
}
