/*
 * Drives the chronic-disease page reached by healthTab(3) under Robolectric. Readings are either
 * recorded through the record_now_btn choice, whose entries 0, 1 and 2 open the glucose, blood
 * pressure and medication screens, or posted directly to URI_ADD_NCDS. They are then read back
 * from the page's summary text views and from the history screens opened by tapping those views. A
 * refused entry is checked by the screen's toast and by an empty list returned from the back end.
 * Asynchronous loads are awaited with StandIns.waitFor.
 */
package com.sydanix.mobilehealth.ui.health;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sydanix.mobilehealth.ui.health.HealthScreens.*;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.widget.mylinechart.LineChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Chronic-disease readings: the overview page, the three record screens and the three histories. */
@RunWith(RobolectricTestRunner.class)
public class HealthNcdsTest {

	/** Record 135/85; the overview and the history table show it. */
	@Test
	public void aBloodPressureReadingShowsOnTheOverviewAndInTheHistoryTable() throws Exception {
		MainTabActivity main = healthTab(3);
		onPage(main, HealthNcdsPageFragment.class, R.id.record_now_btn).performClick();
		pick(1);
		HealthAddBloodPressureActivity add = open(main);
		((EditText) add.findViewById(R.id.systolic_pressure_et)).setText("135");
		((EditText) add.findViewById(R.id.diastolic_pressure_et)).setText("85");
		add.findViewById(R.id.confirm_submit_btn).performClick();
		StandIns.waitFor(add::isFinishing);
		back(main, add);
		// The summary reloads after the add screen closes, so the test waits until the systolic
		// value shows before checking the diastolic line.
		StandIns.waitFor(() -> text(onPage(main, HealthNcdsPageFragment.class, R.id.blood_pressure_tv)).contains("135"));
		assertTrue(text(onPage(main, HealthNcdsPageFragment.class, R.id.blood_pressure_tv)).contains("舒张压：85 mmHg"));

		onPage(main, HealthNcdsPageFragment.class, R.id.blood_pressure_tv).performClick();
		HealthBloodPressureRecordActivity history = open(main);
		// The history row is found by the text 135, and its two columns are read separately.
		View row = row((ListView) history.findViewById(R.id.list), "135");
		assertEquals("135", text(row.findViewById(R.id.systolic_pressure_tv)));
		assertEquals("85", text(row.findViewById(R.id.diastolic_pressure_tv)));
	}

	/** An empty diastolic field gives the screen's own message and records nothing. */
	@Test
	public void anEmptyDiastolicPressureIsRefusedAndNothingIsSent() throws Exception {
		MainTabActivity main = healthTab(3);
		onPage(main, HealthNcdsPageFragment.class, R.id.record_now_btn).performClick();
		pick(1);
		HealthAddBloodPressureActivity add = open(main);
		((EditText) add.findViewById(R.id.systolic_pressure_et)).setText("135");
		add.findViewById(R.id.confirm_submit_btn).performClick();
		// The toast is the diastolic field's hint text. The back end's list for this customer has
		// no data, so nothing was sent.
		assertEquals(add.getString(R.string.hint_health_diastolic_pressure), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(0, StandIns.post(AppConfig.NetWork.URI_NCDS_BLOOD_PRESSURE_LIST, "refCusId", customerId(main))
				.getJSONArray("data").length());
	}

	/** A fasting glucose of 5.6 shows on the overview and in its column of the day table. */
	@Test
	public void aGlucoseReadingShowsOnTheOverviewAndInTheDayTable() throws Exception {
		MainTabActivity main = healthTab(3);
		onPage(main, HealthNcdsPageFragment.class, R.id.record_now_btn).performClick();
		pick(0);
		HealthAddBloodGlucoseActivity add = open(main);
		add.findViewById(R.id.period_tv).performClick();
		// Period entry 0 is fasting: it gives the 空腹血糖 line in the summary and the
		// before-breakfast column in the history.
		pick(0);
		((EditText) add.findViewById(R.id.blood_glucose_et)).setText("5.6");
		add.findViewById(R.id.confirm_submit_btn).performClick();
		StandIns.waitFor(add::isFinishing);
		back(main, add);
		StandIns.waitFor(() -> text(onPage(main, HealthNcdsPageFragment.class, R.id.blood_glucose_tv)).contains("空腹血糖：5.6 mmol/L"));

		onPage(main, HealthNcdsPageFragment.class, R.id.blood_glucose_tv).performClick();
		HealthBloodGlucoseRecordActivity history = open(main);
		View row = row((ListView) history.findViewById(R.id.list), "5.6");
		assertEquals("5.6", text(row.findViewById(R.id.before_breakfase_tv)));
		// A fasting reading fills only before_breakfase_tv; the after-breakfast cell of the same
		// day row stays empty.
		assertEquals("", text(row.findViewById(R.id.after_breakfase_tv)));
	}

	/** With no medication yet the history says there is no data; a medication then shows on the overview and in it. */
	@Test
	public void aMedicationShowsOnTheOverviewAndInItsHistory() throws Exception {
		MainTabActivity main = healthTab(3);
		onPage(main, HealthNcdsPageFragment.class, R.id.medication_tv).performClick();
		HealthMedicationRecordActivity none = open(main);
		// texts puts "|" after each text, so an empty view showing only the no-data message reads
		// warn_no_data followed by one bar.
		StandIns.waitFor(() -> texts(none.findViewById(android.R.id.empty)).equals(none.getString(R.string.warn_no_data) + "|"));

		onPage(main, HealthNcdsPageFragment.class, R.id.record_now_btn).performClick();
		pick(2);
		HealthAddMedicationActivity add = open(main);
		add.findViewById(R.id.medication_tv).performClick();
		// Medication entry 2 is 口服降压药, which the summary and the history then show.
		pick(2);
		add.findViewById(R.id.confirm_submit_btn).performClick();
		StandIns.waitFor(add::isFinishing);
		back(main, add);
		StandIns.waitFor(() -> text(onPage(main, HealthNcdsPageFragment.class, R.id.medication_tv)).contains("用药：口服降压药"));

		onPage(main, HealthNcdsPageFragment.class, R.id.medication_tv).performClick();
		HealthMedicationRecordActivity history = open(main);
		View row = row((ListView) history.findViewById(R.id.list), "口服降压药");
		assertEquals("口服降压药", text(row.findViewById(R.id.medication_tv)));
	}

	/** The glucose curve runs oldest to newest, each point coloured by its status (3.9 low, 5.6 normal). */
	@Test
	public void theGlucoseCurveRunsFromOldestToNewestColouredByStatus() throws Exception {
		MainTabActivity main = healthTab(3);
		String me = customerId(main);
		// The readings are posted out of date order: 5.6 dated 03-02 first, then 3.9 dated 03-01.
		// Both use category 0 (glucose) and period 0 (fasting).
		StandIns.post(AppConfig.NetWork.URI_ADD_NCDS, "refCusId", me, "cusType", 0, "category", 0, "period", 0, "bloodGlucose", "5.6", "recordTime", "2016-03-02");
		StandIns.post(AppConfig.NetWork.URI_ADD_NCDS, "refCusId", me, "cusType", 0, "category", 0, "period", 0, "bloodGlucose", "3.9", "recordTime", "2016-03-01");
		onPage(main, HealthNcdsPageFragment.class, R.id.blood_glucose_tv).performClick();
		HealthBloodGlucoseRecordActivity history = open(main);
		((ViewPager) history.findViewById(R.id.viewpager)).setCurrentItem(1);
		LineChartView[] chart = new LineChartView[1];
		StandIns.waitFor(() -> {
			// The chart sits two fragment levels down: inside the curve fragment, in the child
			// fragment whose "period" argument is 0. Null entries in the child list are skipped.
			// The chart counts as ready once its circle colours are set.
			for (Fragment f : history.getSupportFragmentManager().getFragments()) {
				if (f instanceof BloodGlucoseCurveFragment && f.getView() != null) {
					for (Fragment p : f.getChildFragmentManager().getFragments()) {
						if (p != null && p.getArguments().getInt("period") == 0 && p.getView() != null) {
							chart[0] = (LineChartView) p.getView().findViewById(R.id.chart);
						}
					}
				}
			}
			return chart[0] != null && chart[0].getCircleColors() != null;
		});
		// Oldest first: 3.9 on 03-01 is low (blue) and 5.6 on 03-02 is normal (green). The order
		// therefore follows recordTime, not posting order.
		assertArrayEquals(new int[] { R.color.color_blue, R.color.color_green }, chart[0].getCircleColors());
	}
}
