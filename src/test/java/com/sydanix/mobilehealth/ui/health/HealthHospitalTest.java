/*
 * Robolectric tests of a hospital's services for cards bound to the logged-in user. Each test
 * binds cards and, where needed, pulls HIS reports into the user's list through StandIns.post. It
 * then reaches the hospital home page through the home tab's organisation list and opens one
 * service from there. Checks read the screens and, for balance and card state, query the server
 * again with the user's access key, so a screen that only looks right still fails.
 */
package com.sydanix.mobilehealth.ui.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.sydanix.mobilehealth.ui.health.HealthScreens.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.HospitalCardActivity;
import com.sydanix.mobilehealth.ui.main.HospitalMainTabWrapActivity;
import com.sydanix.mobilehealth.ui.main.HospitalPaymentActivity;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.ui.org.MedicalOrgActivity;
import com.sydanix.mobilehealth.ui.user.wallet.ChargeCardAmountInputActivity;
import com.sydanix.mobilehealth.ui.user.wallet.PayOrderActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A hospital's services for bound cards (the data file's HIS records at 榕城第一人民医院, card 880001
 * of 赵小明): its reports, pulling one into the list, reading them, a card's page and a day's bill.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthHospitalTest {

	/**
	 * The hospital's organisation id, sent as orgId or hospitalId in every call of this class.
	 */
	private static final String HOSPITAL = "f98049680a414acdba091169df384a98";

	/** Binds a visit card of 赵小明 at the hospital, as the add-card screen does. */
	private static void bindCard(Activity main, String card) {
		// The bind must answer success, or the test stops here before any screen opens.
		assertTrue(StandIns.post(AppConfig.NetWork.URI_BIND_HOSPITAL_CARD_ACCOUNT_QUERY, "accessKey", UserInfo.getUserInfo(main).getAccessKey(),
				"orgId", HOSPITAL, "card", card, "patientName", "赵小明", "phone", "13900000001", "type", 1).optBoolean("success"));
	}

	/** A HIS report of the card pulled into the user's list, as the pull screen does. */
	private static void addReport(Activity main, String hisId) {
		// Reports are always pulled for card 880001, whichever card is the default.
		StandIns.post(AppConfig.NetWork.URI_ADD_REPORT_TO_LIST, "accessKey", UserInfo.getUserInfo(main).getAccessKey(), "hospitalId", HOSPITAL,
				"hospitalReportId", hisId, "patientCard", "880001", "type", 0);
	}

	/** Home tab → 医疗机构 → the hospital (city 福州) → its home page, once it has found the bound cards. */
	private static HospitalMainTabWrapActivity hospitalHome(MainTabActivity main) {
		// The city is switched before the organisation list opens, so the list is loaded for that
		// city.
		Location.getLocation(main).switchCity("福州", "350100");
		main.findViewById(R.id.module_medical_org_tv).performClick();
		MedicalOrgActivity orgs = open(main);
		ListView list = (ListView) orgs.findViewById(android.R.id.list);
		// Position and id 0 are passed whatever row matched; only the row view is looked up by
		// name.
		list.performItemClick(row(list, "榕城第一人民医院"), 0, 0);
		HospitalMainTabWrapActivity home = open(orgs);
		// The home page counts as ready only once the card title exists and starts with 已绑定.
		StandIns.waitFor(() -> home.findViewById(R.id.card_title) != null && text(home.findViewById(R.id.card_title)).startsWith("已绑定"));
		return home;
	}

	private static HealthPageActivity reports(HospitalMainTabWrapActivity home) {
		home.findViewById(R.id.check_report).performClick();
		return open(home);
	}

	/** The reports of the default card are listed by kind under the card's number and holder. */
	@Test
	public void theDefaultCardsHospitalReportsAreListed() throws Exception {
		MainTabActivity main = loggedIn();
		bindCard(main, "880001");
		addReport(main, "his-r1");
		addReport(main, "his-r2");
		HealthPageActivity page = reports(hospitalHome(main));
		// The title joins card number and holder name with nothing between, so the wait ends when
		// the default card's page has loaded.
		StandIns.waitFor(() -> text(page.findViewById(R.id.title_tv)).equals("880001赵小明"));
		ListView list = (ListView) page.findViewById(android.R.id.list);
		// Each row's category text gives the report kind: the blood count as a lab report and the
		// cardiac ultrasound as an ultrasound report.
		assertEquals("检验报告", text(row(list, "血常规").findViewById(R.id.category_tv)));
		assertEquals("彩超报告", text(row(list, "心脏彩超").findViewById(R.id.category_tv)));
	}

	/** An issued lab report found for the card and a date range is pulled into the list. */
	@Test
	public void anIssuedLabReportIsPulledIntoTheList() throws Exception {
		MainTabActivity main = loggedIn();
		bindCard(main, "880001");
		HealthPageActivity page = reports(hospitalHome(main));
		page.findViewById(R.id.info_ib).performClick();
		// The info button lists the bound cards in a dialog; picking 880001 opens the pull screen
		// for that card.
		ListView cards = (ListView) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_view);
		cards.performItemClick(row(cards, "880001"), 0, 0);
		HealthAddHospitalReportActivity pull = open(page);
		pull.findViewById(R.id.report_name_tv).performClick();
		// Name option 3 and type option 0 are chosen by index; the two dates bound the search.
		pick(3);
		pull.findViewById(R.id.report_type_tv).performClick();
		pick(0);
		pickDate(pull.findViewById(R.id.start_time), 2016, 6, 1);
		pickDate(pull.findViewById(R.id.end_time), 2016, 6, 30);
		// Confirm runs the search; clicking a found row asks to pull it, and confirm() accepts,
		// after which the pull screen finishes.
		pull.findViewById(R.id.confirm_submit_btn).performClick();
		row((ListView) pull.findViewById(android.R.id.list), "血常规").performClick();
		confirm();
		StandIns.waitFor(pull::isFinishing);
		back(page, pull);
		assertEquals("检验报告", text(row((ListView) page.findViewById(android.R.id.list), "血常规").findViewById(R.id.category_tv)));
	}

	/** A listed exam report and a listed lab report open with the hospital's findings. */
	@Test
	public void examAndLabReportsOpenWithTheirFindings() throws Exception {
		MainTabActivity main = loggedIn();
		bindCard(main, "880001");
		addReport(main, "his-r1");
		addReport(main, "his-r2");
		HealthPageActivity page = reports(hospitalHome(main));
		ListView list = (ListView) page.findViewById(android.R.id.list);
		row(list, "心脏彩超").performClick();
		HealthReportDetailFromHealthPage exam = open(page);
		// Findings load after the screen opens, so the test waits for the exam text before reading
		// the doctor line, which joins department and doctor with a space.
		StandIns.waitFor(() -> text(exam.findViewById(R.id.check_msg_tv)).equals("左室舒张功能减低"));
		assertEquals("超声科 何静", text(exam.findViewById(R.id.doctor_name)));
		row(list, "血常规").performClick();
		HealthAssayReportDetailFromHealthPage lab = open(page);
		// The lab detail shows the result as code and value, and the range as lower-upper joined
		// by a hyphen.
		StandIns.waitFor(() -> text(lab.findViewById(R.id.results)).equals("WBC 10.8"));
		assertEquals("4-10", text(lab.findViewById(R.id.ref_range)));
	}

	/** A card's page shows its balance; a top-up goes to payment and stays unpaid; it is made default, then deleted. */
	@Test
	public void aBoundCardIsToppedUpUnpaidMadeDefaultAndDeleted() throws Exception {
		MainTabActivity main = loggedIn();
		bindCard(main, "880001");
		// Two cards are bound so that one can be made the default and the other deleted, leaving
		// one.
		bindCard(main, "880002");
		HospitalMainTabWrapActivity home = hospitalHome(main);
		home.findViewById(R.id.hospital_card).performClick();
		HospitalCardActivity cards = open(home);
		ListView list = (ListView) cards.findViewById(android.R.id.list);
		list.performItemClick(row(list, "880002"), 0, 0);
		HospitalBindedCardActivity card = open(cards);
		// A newly bound card's balance shows as 0.00 after the 余额： label.
		StandIns.waitFor(() -> text(card.findViewById(R.id.balance)).equals("余额：0.00"));
		assertEquals("赵小明", text(card.findViewById(R.id.card_owner)));

		card.findViewById(R.id.add_moeny_btn).performClick();
		ChargeCardAmountInputActivity topUp = open(card);
		((EditText) topUp.findViewById(R.id.amount_et)).setText("50");
		topUp.findViewById(R.id.confirm_btn).performClick();
		// Confirming 50 only moves on to PayOrderActivity. Nothing is paid, so the server must
		// still report the card's balance as 0.00.
		openWhenStarted(topUp, PayOrderActivity.class);
		assertEquals("0.00", StandIns.post(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_DETAIL, "card", "880002", "type", 1)
				.getJSONArray("datas").getJSONObject(0).getString("balance"));

		// The set-default button must be visible on this card's page before it is used.
		assertEquals(View.VISIBLE, card.findViewById(R.id.set_default).getVisibility());
		card.findViewById(R.id.set_default).performClick();
		confirm();
		StandIns.waitFor(card::isFinishing);
		JSONArray bound = StandIns.post(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY, "accessKey",
				UserInfo.getUserInfo(main).getAccessKey(), "orgId", HOSPITAL, "type", 3).getJSONArray("rows");
		for (int i = 0; i < bound.length(); i++) {
			// Every bound account must carry isDefault 1 when it is 880002 and 0 otherwise, so
			// only that card is the default.
			assertEquals(bound.getJSONObject(i).getString("account").equals("880002") ? "1" : "0", bound.getJSONObject(i).getString("isDefault"));
		}

		// The card list from before is reused to open the other card's page.
		list.performItemClick(row(list, "880001"), 0, 0);
		HospitalBindedCardActivity other = open(cards);
		// The header's right button deletes the card once the dialog is confirmed.
		other.findViewById(R.id.header_right_btn).performClick();
		confirm();
		StandIns.waitFor(other::isFinishing);
		// A server total of one card left shows the delete took effect.
		assertEquals(1, StandIns.post(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY, "accessKey",
				UserInfo.getUserInfo(main).getAccessKey(), "orgId", HOSPITAL, "type", 3).getInt("total"));
	}

	/** A day's bill of the card opens with its items. */
	@Test
	public void aDaysBillOpensWithItsItems() throws Exception {
		MainTabActivity main = loggedIn();
		bindCard(main, "880001");
		HospitalMainTabWrapActivity home = hospitalHome(main);
		home.findViewById(R.id.payment_list).performClick();
		HospitalPaymentActivity bills = open(home);
		// The bill page title starts with the default card's number once it has loaded the bound
		// cards.
		StandIns.waitFor(() -> text(bills.findViewById(R.id.title_tv)).startsWith("880001"));
		pickDate(bills.findViewById(R.id.start_time), 2016, 6, 1);
		pickDate(bills.findViewById(R.id.end_time), 2016, 6, 30);
		bills.findViewById(R.id.confirm_submit_btn).performClick();
		// A day's row is found by its date text; clicking it asks for confirmation before the
		// detail opens.
		row((ListView) bills.findViewById(android.R.id.list), "2016-06-02").performClick();
		confirm();
		HospitalPaymentDetailPage day = open(bills);
		// The title joins the hospital name with 的消费明细.
		assertEquals("榕城第一人民医院的消费明细", text(day.findViewById(R.id.hospital_name)));
		View item = row((ListView) day.findViewById(R.id.list), "硝苯地平缓释片");
		// Price shows with two decimals and quantity as a plain number, both as text.
		assertEquals("18.50", text(item.findViewById(R.id.price)));
		assertEquals("2", text(item.findViewById(R.id.number)));
	}
}
