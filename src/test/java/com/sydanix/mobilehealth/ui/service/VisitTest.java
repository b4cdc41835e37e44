/*
 * Drives follow-up visits under Robolectric: plan() has doctor doc6 propose plans to the logged-in
 * user through the test endpoint, the screens under DoctorVisitTabActivity act on them, and
 * statuses() reads back what the back end recorded. Each test logs in, creates its plans, then
 * opens the tab screen so the plans are there when it loads. Status 0 shows as 待确认 and 4 as 待评价;
 * after accepting and refusing, the back end reports 1 and 2. Screens.next and Screens.started
 * give the activity or intent a screen went on to.
 */
package com.sydanix.mobilehealth.ui.service;

import static com.sydanix.mobilehealth.ui.main.Flow.own;
import static com.sydanix.mobilehealth.ui.main.Flow.rows;
import static com.sydanix.mobilehealth.ui.service.Screens.next;
import static com.sydanix.mobilehealth.ui.service.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.Flow;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorVisitConsultActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorVisitRejectReason;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorVisitReportMenu;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorVisitReportFragment;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorVisitResultFragment;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorVisitTabActivity;
import com.sydanix.mobilehealth.widget.ratingbar.RatingBar;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Follow-up visits a doctor proposes: accept or refuse one, rate one that took place. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {

	/**
	 * Runs once per class; each test calls StandIns.logIn() itself and passes the phone it returns
	 * to plan as the account.
	 */
	@BeforeClass
	public static void standIns() {
		StandIns.start();
	}

	/** A follow-up plan doctor 黄志强 makes for the user (the doctors' side is the stand-in's /test/follow). */
	static String plan(String phone, String title, int status) throws Exception {
		// The Chinese title is percent-encoded in UTF-8 so it survives the query string; the new
		// plan's id is read from data.opId.
		return Screens.test("follow?account=" + phone + "&doctorId=doc6&planTitle=" + URLEncoder.encode(title, "UTF-8") + "&status=" + status)
				.optJSONObject("data").optString("opId");
	}

	/** The back end's status of each of my plans, by title. */
	static Map<String, Integer> statuses() throws Exception {
		// Posts the saved user's access key and reads every plan from "rows".
		JSONArray rows = StandIns.post(AppConfig.NetWork.URI_FOLLOW_APPLY, "accessKey",
				UserInfo.getUserInfo(RuntimeEnvironment.getApplication()).getAccessKey()).getJSONArray("rows");
		Map<String, Integer> out = new HashMap<String, Integer>();
		for (int i = 0; i < rows.length(); i++) {
			// A later row with the same title overwrites an earlier one, so this map relies on
			// titles being unique among the user's plans.
			out.put(rows.getJSONObject(i).getString("planTitle"), rows.getJSONObject(i).getInt("status"));
		}
		return out;
	}

	/** Mine → follow-up visits, on tab {@code tab}: its list once rows show. */
	static ListView visits(DoctorVisitTabActivity tabs, int tab) {
		((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(tab);
		// Tab 0 holds the report fragment and any other tab the result fragment; the pager is
		// switched first so that tab's fragment is there to look up.
		ListView list = (ListView) DoctorTest.fragment(tabs, tab == 0 ? DoctorVisitReportFragment.class : DoctorVisitResultFragment.class)
				.getView().findViewById(R.id.recomend_list);
		// The list rows returns is dropped; the call is made so that callers get the list once
		// rows show, as the doc comment says.
		rows(list);
		return list;
	}

	/** Two proposed visits: one accepted after the confirm dialog, one refused with a reason. */
	@Test
	public void aProposedVisitIsAcceptedAndAnotherRefused() throws Exception {
		String phone = StandIns.logIn();
		plan(phone, "血压复查", 0);
		String refused = plan(phone, "用药随访", 0);
		DoctorVisitTabActivity tabs = Robolectric.buildActivity(DoctorVisitTabActivity.class).setup().get();
		ListView list = visits(tabs, 0);
		assertEquals(2, rows(list).size());
		// Row 0 is 用药随访 though it was created second, so the later plan lists first and 血压复查 sits
		// at index 1.
		assertTrue(rows(list).get(0), rows(list).get(0).contains("|待确认|用药随访|黄志强|"));

		// Accepting needs the confirm dialog's positive button as well; the button on the row only
		// opens the dialog.
		own(list).getView(1, null, list).findViewById(R.id.accept_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> "预约成功，随访当日请与签约医师保持联系".equals(ShadowToast.getTextOfLatestToast()));
		// Masking with FLAG_ACTIVITY_CLEAR_TOP checks that bit is set whatever other flags the
		// restart carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(tabs, DoctorVisitTabActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		own(list).getView(0, null, list).findViewById(R.id.refuse_btn).performClick();
		DoctorVisitRejectReason reason = next(tabs, DoctorVisitRejectReason.class);
		// The saved remark is the chosen reason's text followed by the typed words, as the refusal
		// text checked below shows.
		reason.findViewById(R.id.radio1).performClick();
		((EditText) reason.findViewById(R.id.reason)).setText("下周再约");
		reason.findViewById(R.id.confirm).performClick();
		StandIns.waitFor(reason::isFinishing);

		assertEquals(Integer.valueOf(1), statuses().get("血压复查"));
		assertEquals(Integer.valueOf(2), statuses().get("用药随访"));
		JSONObject row = StandIns.post(AppConfig.NetWork.URI_FOLLOW_APPLY, "accessKey",
				UserInfo.getUserInfo(RuntimeEnvironment.getApplication()).getAccessKey()).getJSONArray("rows").getJSONObject(0);
		// Row 0 of the list the back end returns is the refused plan, matched by the id plan gave
		// back.
		assertEquals(refused, row.getString("opId"));
		assertEquals("时间不合适，希望改期。下周再约", row.getString("rejectRemark"));
	}

	/** A visit accepted elsewhere meanwhile: confirming it on its page shows the refusal, not success, and the button stays. */
	@Test
	public void aVisitNoLongerAwaitingIsNotShownAsAccepted() throws Exception {
		String phone = StandIns.logIn();
		String id = plan(phone, "血压复查", 0);
		DoctorVisitTabActivity tabs = Robolectric.buildActivity(DoctorVisitTabActivity.class).setup().get();
		ListView list = visits(tabs, 0);
		own(list).getView(0, null, list).findViewById(R.id.item_info_view).performClick();
		DoctorVisitReportMenu page = next(tabs, DoctorVisitReportMenu.class);
		// Accepts the plan on the back end after its page opened, so the page still offers
		// confirming a plan that is no longer awaiting.
		StandIns.post(AppConfig.NetWork.URI_FOLLOW_APPLY_SUCCESE, "planId", id);

		page.findViewById(R.id.ok).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> "该随访不能确认".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(page.findViewById(R.id.ok).isEnabled());
		// No activity started shows that the refusal left the user on the page.
		assertEquals(null, shadowOf(page).getNextStartedActivity());
	}

	/** Past visits: one waiting for a rating is rated (three scores and an opinion) and shows as rated. */
	@Test
	public void aPastVisitIsRated() throws Exception {
		String phone = StandIns.logIn();
		// Status 4 gives a past visit still waiting for a rating, listed on tab 1.
		plan(phone, "术后复诊", 4);
		DoctorVisitTabActivity tabs = Robolectric.buildActivity(DoctorVisitTabActivity.class).setup().get();
		ListView list = visits(tabs, 1);
		assertTrue(rows(list).get(0), rows(list).get(0).contains("|待评价|术后复诊|黄志强|"));
		View row = own(list).getView(0, null, list);
		row.findViewById(R.id.evaluate_btn).performClick();
		DoctorVisitConsultActivity rate = next(tabs, DoctorVisitConsultActivity.class);
		rate.findViewById(R.id.header_right_btn).performClick();
		// Submitting before any score is set only shows this toast.
		assertEquals("请为医生打分!", ShadowToast.getTextOfLatestToast());

		for (int bar : new int[] { R.id.treat_rb, R.id.attitude_rb, R.id.comprehensive_rb }) {
			((RatingBar) rate.findViewById(bar)).getChildAt(3).performClick();
		}
		((EditText) rate.findViewById(R.id.opinion_et)).setText("医生很耐心");
		rate.findViewById(R.id.header_right_btn).performClick();
		StandIns.waitFor(rate::isFinishing);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		// After rating, the tab screen is opened again, and its tab 1 is checked for the changed
		// row.
		DoctorVisitTabActivity after = next(rate, DoctorVisitTabActivity.class);
		assertTrue(rows(visits(after, 1)).get(0).contains("|已评价|术后复诊|"));
	}
}
