/*
 * Drives the followed-lists screen and the My Consultations screen under Robolectric, using
 * consultations seeded through testPath for the phone that logIn stores. Each test follows the
 * same steps. It seeds records in a chosen state and builds the activity. It switches tab with tab
 * and finds the tab fragment with page. It then waits with waitForRows until that fragment's
 * adapter reaches the expected count. Finally it binds a row with row, clicks its buttons and
 * checks the list count, the intent that was started or the toast. page advances the main looper
 * in small steps so that pager fragments and their list loads get to run. rows reads data rows
 * through Flow.own.
 */
package com.sydanix.mobilehealth.ui.user;

import static com.sydanix.mobilehealth.ui.user.Screens.next;
import static com.sydanix.mobilehealth.ui.user.Screens.post;
import static com.sydanix.mobilehealth.ui.user.Screens.testPath;
import static com.sydanix.mobilehealth.ui.user.Screens.text;
import static com.sydanix.mobilehealth.ui.user.Screens.toast;
import static com.sydanix.mobilehealth.ui.user.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.main.Flow;
import com.sydanix.mobilehealth.ui.org.FocusDoctorFragment;
import com.sydanix.mobilehealth.ui.org.FocusHospitalFragment;
import com.sydanix.mobilehealth.ui.service.consult.ConsultFeePayActivity;
import com.sydanix.mobilehealth.ui.user.focus.MyFocusActivity;
import com.sydanix.mobilehealth.ui.user.myConsult.ConsultDetailActivity;
import com.sydanix.mobilehealth.ui.user.myConsult.ConsultingFragment;
import com.sydanix.mobilehealth.ui.user.myConsult.MyConsultActivity;
import com.sydanix.mobilehealth.ui.user.myConsult.RefundFragment;
import com.sydanix.mobilehealth.ui.user.myConsult.UnconsultFragment;
import com.sydanix.mobilehealth.ui.user.myConsult.UnevaluateFragment;
import com.sydanix.mobilehealth.ui.user.myConsult.UnpayFragment;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Followed hospitals and doctors, My Consultations and its five tabs, a consultation record. */
@RunWith(RobolectricTestRunner.class)
public class ConsultTest {

	/**
	 * Account returned by StandIns.logIn, so that consult seeds records for the same user whose
	 * lists the screens load.
	 */
	private String phone;

	@Before
	public void logIn() throws Exception {
		// AppPreference is given the test application before the login and before any screen is
		// built.
		AppPreference.init(RuntimeEnvironment.getApplication());
		phone = StandIns.logIn();
	}

	/** A consultation made for this user on the stand-in (doctors create them on the platform). */
	private JSONObject consult(int topicType, String state, String illness) throws Exception {
		// Only illness is URL-encoded because it is Chinese text in a query string; topicType and
		// state go in raw and must be plain tokens such as unpay or consulting. Only the data
		// object comes back, for example to read its topicId.
		return testPath("consult?account=" + phone + "&doctorId=doc1&topicType=" + topicType + "&state=" + state + "&illness="
				+ java.net.URLEncoder.encode(illness, "UTF-8")).getJSONObject("data");
	}

	/** The tab page of that class, once the pager made it and its list loaded. */
	static <F extends Fragment> F page(FragmentActivity screen, Class<F> type) {
		// A one-slot array lets the lambda record the fragment it finds, because a local variable
		// captured by a lambda must be effectively final.
		final Object[] found = new Object[1];
		waitFor(() -> {
			// Each poll advances the main looper by 20 ms so that posted work, such as the pager
			// creating fragments and lists finishing their load, runs before the fragment manager
			// is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
				// Only a fragment whose view exists counts, because rows and row read the list
				// inside that view; if several fragments match, the last one listed wins.
				if (type.isInstance(f) && f.getView() != null) {
					found[0] = f;
				}
			}
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** The rows of a tab page's list (without the pull-to-refresh header and footer). */
	static Adapter rows(Fragment page) {
		// Positions in this adapter are data positions, so position 0 is the first consultation
		// and getCount() is the number of records shown.
		return Flow.own((ListView) page.getView().findViewById(android.R.id.list));
	}

	/**
	 * rows is read twice in each poll. A null adapter counts as zero rows, so waiting for 0 also
	 * succeeds once the page has emptied and dropped its adapter.
	 */
	static void waitForRows(Fragment page, int count) {
		// an empty page may drop its adapter to show the empty view
		waitFor(() -> (rows(page) == null ? 0 : rows(page).getCount()) == count);
	}

	/**
	 * A fresh row view is bound with no view to recycle, so the test reads and clicks exactly what
	 * the adapter produces for that position.
	 */
	static View row(Fragment page, int position) {
		ListView list = (ListView) page.getView().findViewById(android.R.id.list);
		return rows(page).getView(position, null, list);
	}

	/**
	 * The tab strip is the first child of the smart tab layout, and its children are the tabs in
	 * order. The tests use 1 for waiting, 2 for in progress, 3 for to evaluate and 4 for refunds;
	 * unpaid is the page shown without a tap.
	 */
	static void tab(MyConsultActivity screen, int position) {
		ViewGroup strip = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.smart_tab_layout)).getChildAt(0);
		strip.getChildAt(position).performClick();
	}

	@Test
	public void followedHospitalsAndDoctorsAreListed() throws Exception {
		// One hospital and one doctor are followed through the API before the screen opens, so
		// each of its two pages should list exactly one entry.
		post(AppConfig.NetWork.URI_HOSPITAL_FOCUS, "orgId", "f98049680a414acdba091169df384a98");
		post(AppConfig.NetWork.URI_FOCUS_DOCTOR, "doctorId", "doc5");
		MyFocusActivity focus = Robolectric.buildActivity(MyFocusActivity.class).setup().get();
		FocusHospitalFragment hospitals = page(focus, FocusHospitalFragment.class);
		waitForRows(hospitals, 1);
		assertEquals("榕城第一人民医院", ((MedicalOrg) rows(hospitals).getItem(0)).getName());
		FocusDoctorFragment doctors = page(focus, FocusDoctorFragment.class);
		waitForRows(doctors, 1);
		assertEquals("林芳", ((Doctor) rows(doctors).getItem(0)).getName());
	}

	@Test
	public void payOrCancelAnUnpaidConsultationAndEndOneInProgress() throws Exception {
		consult(1, "unpay", "头痛");
		consult(1, "consulting", "咳嗽");
		MyConsultActivity mine = Robolectric.buildActivity(MyConsultActivity.class).setup().get();

		UnpayFragment unpaid = page(mine, UnpayFragment.class);
		waitForRows(unpaid, 1);
		View row = row(unpaid, 0);
		assertEquals("头痛", ((TextView) row.findViewById(R.id.consult_illness_tv)).getText().toString());
		assertEquals("咨询医生：王建国", ((TextView) row.findViewById(R.id.consult_doctor_tv)).getText().toString());
		assertEquals("¥20.00", ((TextView) row.findViewById(R.id.consult_price_tv)).getText().toString());
		// Pay only starts ConsultFeePayActivity, carrying the doctor and a back flag of 1; the row
		// stays in the list until it is cancelled next.
		row.findViewById(R.id.consult_pay_btn).performClick();
		Intent pay = Screens.started(mine, ConsultFeePayActivity.class);
		assertEquals("王建国", ((Doctor) pay.getSerializableExtra("doctor")).getName());
		assertEquals(1, pay.getIntExtra("back", 0));
		// The same bound row view is reused for cancel, and the unpaid list then reloads to empty.
		row.findViewById(R.id.consult_cancel_btn).performClick();
		waitForRows(unpaid, 0);

		tab(mine, 2);
		ConsultingFragment inProgress = page(mine, ConsultingFragment.class);
		waitForRows(inProgress, 1);
		// Ending the in-progress consultation removes it from this tab and shows a toast.
		row(inProgress, 0).findViewById(R.id.finish_consult_btn).performClick();
		waitForRows(inProgress, 0);
		assertEquals("咨询已结束", toast());

		// A new activity is built so that the to-evaluate list loads after the end request, which
		// is where the ended consultation should appear.
		mine = Robolectric.buildActivity(MyConsultActivity.class).setup().get();
		tab(mine, 3);
		UnevaluateFragment toEvaluate = page(mine, UnevaluateFragment.class);
		waitForRows(toEvaluate, 1);
		assertEquals("咳嗽", ((TextView) row(toEvaluate, 0).findViewById(R.id.consult_illness_tv)).getText().toString());
	}

	@Test
	public void moreConsultationsInProgressAndRefundsLoadBelowTheFirstPage() throws Exception {
		// Twenty-one of each state is one more than the first page of 20 rows, so each onLoadMore
		// must bring in exactly one further row.
		for (int i = 1; i <= 21; i++) {
			consult(1, "consulting", "咳嗽" + i);
			consult(1, "refund", "腹痛" + i);
		}
		MyConsultActivity mine = Robolectric.buildActivity(MyConsultActivity.class).setup().get();
		tab(mine, 2);
		ConsultingFragment inProgress = page(mine, ConsultingFragment.class);
		waitForRows(inProgress, 20);
		inProgress.onLoadMore();
		waitForRows(inProgress, 21);

		tab(mine, 4);
		RefundFragment refunds = page(mine, RefundFragment.class);
		waitForRows(refunds, 20);
		refunds.onLoadMore();
		waitForRows(refunds, 21);
	}

	@Test
	public void cancellingAPaidWaitingConsultationRefundsItAFreeOneIsJustDropped() throws Exception {
		// One waiting consultation of each topicType is seeded; after both are cancelled, only the
		// topicType 1 one reaches the refund tab, as checked below.
		consult(0, "unconsult", "发热");
		consult(1, "unconsult", "腹痛");
		MyConsultActivity mine = Robolectric.buildActivity(MyConsultActivity.class).setup().get();
		tab(mine, 1);
		UnconsultFragment waiting = page(mine, UnconsultFragment.class);
		waitForRows(waiting, 2);
		// Row 0 is cancelled twice. After the first cancel the list reloads and the remaining
		// consultation moves to position 0, and row binds a new view for it.
		row(waiting, 0).findViewById(R.id.cancel_consoult_btn).performClick();
		waitForRows(waiting, 1);
		row(waiting, 0).findViewById(R.id.cancel_consoult_btn).performClick();
		waitForRows(waiting, 0);

		tab(mine, 4);
		RefundFragment refunds = page(mine, RefundFragment.class);
		waitForRows(refunds, 1);
		assertEquals("腹痛", ((TextView) row(refunds, 0).findViewById(R.id.consult_illness_tv)).getText().toString());
	}

	@Test
	public void aConsultationRecordOpensFromItsRow() throws Exception {
		// topicId is kept to check the record screen's intent extra and to query the detail
		// endpoint.
		String topicId = consult(1, "unpay", "头痛").getString("topicId");
		MyConsultActivity mine = Robolectric.buildActivity(MyConsultActivity.class).setup().get();
		UnpayFragment unpaid = page(mine, UnpayFragment.class);
		waitForRows(unpaid, 1);
		row(unpaid, 0).findViewById(R.id.consult_detail_ll).performClick();
		ConsultDetailActivity record = next(mine, ConsultDetailActivity.class);
		assertEquals(topicId, record.getIntent().getStringExtra("topicId"));
		// The record's fields are only read after illness_tv exists.
		waitFor(() -> record.findViewById(R.id.illness_tv) != null);
		// Values the seed call did not choose, the patient name and the ask time, are read from
		// the detail endpoint for comparison.
		JSONObject data = post(AppConfig.NetWork.URI_MY_CONSULT_DETAIL, "topicId", topicId).getJSONObject("data");
		assertEquals("头痛", text(record, R.id.illness_tv));
		assertEquals(data.getString("patientName"), text(record, R.id.patient_name_tv));
		assertEquals("无", text(record, R.id.medication_info));
		// Only checks that askTime appears somewhere in the shown text.
		assertTrue(text(record, R.id.consult_time_tv).contains(data.getString("askTime")));
	}
}
