/*
 * Covers a hospital's home services: binding a card, listing and cancelling an appointment, and
 * querying spending on the bound card. Each test logs in through StandIns and opens the hospital's
 * home with HospitalTest.hospitalHome. It then drives the screens, or first sets up state by
 * direct request (bindThroughTheApp, bookThroughTheApp), so that only the screen under test needs
 * the UI. Screens started for a result are built from the recorded intent and answered with
 * Flow.returnResult. Outcomes are read from the card_title text, the latest toast, or a direct
 * server query.
 */
package com.sydanix.mobilehealth.ui.main;

import static com.sydanix.mobilehealth.StandIns.waitFor;
import static com.sydanix.mobilehealth.ui.main.Flow.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.ui.user.relative.SelectOneRelativeActivityForCard;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Binding a card, my appointments and my spending at 榕城第一人民医院 (code yxxyy), from its
 * 首页 tab. (The card manager is tested in ui/org HospitalCardTest; booking in ui/user RelativeTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class HospitalServicesTest {

	/** The stand-in's hospital records (data.json "his") belong to this card and holder. */
	private static final String CARD = "880001";

	/** With no card yet, 医院卡 opens the bind screen; a card and its holder bind, and the tab counts it. */
	@Test
	public void bindAHospitalCard() throws Exception {
		StandIns.logIn();
		// A relative is added first, so the relative picker has the holder to choose.
		StandIns.post(AppConfig.NetWork.URI_USER_ADD_RELATIVE, "accessKey", Flow.accessKey(), "name", "赵小明", "phone", "13900000001",
				"relationship", "父亲");
		MainTabActivity main = Flow.mainScreen();
		View home = HospitalTest.hospitalHome(main);
		TextView count = (TextView) home.findViewById(R.id.card_title);
		// Waiting for the no-card text also ensures the tab has loaded before 医院卡 is tapped.
		waitFor(() -> "暂无绑定卡信息！".equals(count.getText().toString()));
		home.findViewById(R.id.hospital_card).performClick();
		ShadowActivity.IntentForResult bindRequest = shadowOf(main).getNextStartedActivityForResult();
		HospitalAddCardActivity bind = Robolectric.buildActivity(HospitalAddCardActivity.class, bindRequest.intent).setup().get();

		((EditText) bind.findViewById(R.id.card_num)).setText(CARD);
		bind.findViewById(R.id.choose_relation_ll).performClick();
		pick(bind, SelectOneRelativeActivityForCard.class, "赵小明");
		assertEquals("赵小明", Flow.text(bind, R.id.choose_relation_ll));
		// validate_btn sends for a code and starts a count-down. Its label shows digits while the
		// count-down runs.
		bind.findViewById(R.id.validate_btn).performClick();
		waitFor(() -> {
			// The idle call on each poll lets the one-second ticks run, so the label gets its
			// digits.
			Flow.idle(); // the count-down ticks every second
			return Flow.text(bind, R.id.validate_btn).matches(".*\\d+.*");
		});
		bind.findViewById(R.id.add_family_btn).performClick();
		waitFor(() -> bind.isFinishing());
		assertEquals("绑定卡成功！", ShadowToast.getTextOfLatestToast());
		// The bind screen has finished. Its result goes back to the main screen, whose tab then
		// reloads to one card.
		Flow.returnResult(main, bindRequest, bind);
		waitFor(() -> "已绑定1张卡".equals(count.getText().toString()));
	}

	/** Binding without a card number gives the code's message and sends nothing. */
	@Test
	public void bindingWithoutACardNumberIsRefused() throws Exception {
		StandIns.logIn();
		HospitalAddCardActivity bind = bindScreen();
		bind.findViewById(R.id.add_family_btn).performClick();
		assertEquals("请先输入正确的卡号", ShadowToast.getTextOfLatestToast());
		// The card query's total of 0 shows the refused bind sent nothing.
		assertEquals(0, cards());
	}

	/** My appointments list the booking; cancelling it marks it cancelled. */
	@Test
	public void seeAndCancelMyAppointment() throws Exception {
		StandIns.logIn();
		bookThroughTheApp();
		MainTabActivity main = Flow.mainScreen();
		HospitalTest.hospitalHome(main).findViewById(R.id.appointment_ll).performClick();
		HospitalAppointmentActivity appointments = Flow.next(HospitalAppointmentActivity.class);
		ListView list = (ListView) appointments.findViewById(R.id.listview);
		// The freshly booked appointment is the first row and reads 已预约.
		assertTrue(rows(list).get(0), rows(list).get(0).contains("已预约"));
		View row = Flow.own(list).getView(0, null, list);
		row.findViewById(R.id.cancel_tv).performClick();
		// Cancelling asks for confirmation, and the positive button accepts it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> appointments.isFinishing());
		assertEquals("成功取消了预约", ShadowToast.getTextOfLatestToast());
		// The cancellation is checked on the status the server holds for the appointment, "2", not
		// only on the toast.
		JSONObject mine = StandIns.post(AppConfig.NetWork.URI_GET_MY_APPOINTMENT_NUMBER, "accessKey", Flow.accessKey(), "hospitalId", Flow.ORG1);
		assertEquals("2", mine.getJSONArray("data").getJSONObject(0).getString("status"));
	}

	/** Spending on the default card over a date range lists the hospital's bills. */
	@Test
	public void mySpendingOverADateRange() throws Exception {
		StandIns.logIn();
		bindThroughTheApp();
		View home = HospitalTest.hospitalHome(Flow.mainScreen());
		waitFor(() -> "已绑定1张卡".equals(((TextView) home.findViewById(R.id.card_title)).getText().toString()));
		home.findViewById(R.id.payment_list).performClick();
		HospitalPaymentActivity spending = Flow.next(HospitalPaymentActivity.class);
		// The screen starts on the default card, so its title begins with the bound card number.
		waitFor(() -> Flow.text(spending, R.id.title_tv).startsWith(CARD));
		setDate(spending, R.id.start_time, 2016, 5, 1);
		setDate(spending, R.id.end_time, 2016, 5, 30);
		// DatePickerDialog counts months from zero, so month index 5 is shown as month 06.
		assertEquals("2016-06-01", Flow.text(spending, R.id.start_time));
		spending.findViewById(R.id.confirm_submit_btn).performClick();
		ListView list = (ListView) spending.findViewById(android.R.id.list);
		List<String> bills = rows(list);
		// The range holds two bills, and the first lists its amount and department.
		assertEquals(2, bills.size());
		assertTrue(bills.toString(), bills.get(0).contains("86.50") && bills.get(0).contains("心血管内科"));

		// a second query replaces the rows shown
		setDate(spending, R.id.start_time, 2016, 5, 15);
		spending.findViewById(R.id.confirm_submit_btn).performClick();
		// The reload is asynchronous. The test waits until the first row no longer shows the
		// earlier bill before reading the new rows.
		waitFor(() -> !rows(list).get(0).contains("86.50"));
		bills = rows(list);
		assertEquals(1, bills.size());
		assertTrue(bills.toString(), bills.get(0).contains("29.80"));
	}

	/** Without a date range the query is not sent and the code says what is missing. */
	@Test
	public void spendingNeedsADateRange() throws Exception {
		StandIns.logIn();
		bindThroughTheApp();
		View home = HospitalTest.hospitalHome(Flow.mainScreen());
		waitFor(() -> "已绑定1张卡".equals(((TextView) home.findViewById(R.id.card_title)).getText().toString()));
		home.findViewById(R.id.payment_list).performClick();
		HospitalPaymentActivity spending = Flow.next(HospitalPaymentActivity.class);
		spending.findViewById(R.id.confirm_submit_btn).performClick();
		// Only the start date is named, so the missing start is what the code checks first.
		assertEquals("请选择范围开始日期", ShadowToast.getTextOfLatestToast());
	}

	/** Runs the picker the screen started for a result: taps the first row showing {@code text}. */
	private static void pick(Activity from, Class<? extends Activity> picker, String text) {
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		// The screen must have started exactly this picker for a result before it is built and
		// answered.
		assertEquals(picker.getName(), request.intent.getComponent().getClassName());
		Flow.started(picker);
		Activity screen = Robolectric.buildActivity(picker, request.intent).setup().get();
		waitFor(() -> screen.findViewById(R.id.listview) != null);
		ListView list = (ListView) screen.findViewById(R.id.listview);
		List<String> rows = rows(list);
		// This is a linear scan for the first row containing the text. If none matches, rows.get
		// runs past the end and throws.
		int at = 0;
		while (!rows.get(at).contains(text)) {
			at++;
		}
		Flow.tapRow(list, at);
		// The picker finishes on the tap. Its result then goes back to the screen that started it.
		assertTrue(screen.isFinishing());
		Flow.returnResult(from, request, screen);
	}

	private static HospitalAddCardActivity bindScreen() {
		MainTabActivity main = Flow.mainScreen();
		View home = HospitalTest.hospitalHome(main);
		// The bind screen opens from 医院卡 only when no card is bound, so the test waits for the
		// no-card text first.
		waitFor(() -> "暂无绑定卡信息！".equals(((TextView) home.findViewById(R.id.card_title)).getText().toString()));
		home.findViewById(R.id.hospital_card).performClick();
		return Robolectric.buildActivity(HospitalAddCardActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Sets a date on the date picker the field opens, as a user does. */
	private static void setDate(Activity screen, int field, int year, int month, int day) {
		screen.findViewById(field).performClick();
		// The field's click opens a DatePickerDialog, which becomes the latest dialog. Confirming
		// it and then idling lets the field show the date.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.idle();
	}

	private static int cards() throws Exception {
		return StandIns.post(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY, "accessKey", Flow.accessKey(), "orgId", Flow.ORG1, "type", 3)
				.getInt("total");
	}

	/** The demo card bound through the app's request (what the bind screen does). */
	private static void bindThroughTheApp() throws Exception {
		// The same bind request the bind screen sends. The success flag must be true for the card
		// to count.
		assertTrue(StandIns.post(AppConfig.NetWork.URI_BIND_HOSPITAL_CARD_ACCOUNT_QUERY, "accessKey", Flow.accessKey(), "orgId", Flow.ORG1,
				"card", CARD, "patientName", "赵小明", "phone", "13900000001", "type", 1).getBoolean("success"));
	}

	/** A free number of 陈明 (普外科, on duty every weekday) booked through the app's request (what the booking screens do). */
	private static void bookThroughTheApp() throws Exception {
		// The date is now plus whole days in milliseconds up to the next weekday, because the
		// doctor is only on duty Monday to Friday. On a Friday, nextWeekday gives 3, which lands
		// on the Monday.
		String date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 86400000L * nextWeekday()));
		org.json.JSONArray numbers = StandIns.post(AppConfig.NetWork.URI_GET_APPOINTMENT_NUMBERS, "accessKey", Flow.accessKey(), "date", date,
				"doctorCode", "D1003").getJSONArray("rows");
		JSONObject free = null;
		// The loop stops at the first number with status 0. free stays null if every number is
		// taken.
		for (int i = 0; i < numbers.length() && free == null; i++) {
			free = numbers.getJSONObject(i).getInt("status") == 0 ? numbers.getJSONObject(i) : null;
		}
		JSONObject booked = StandIns.post(AppConfig.NetWork.URI_GET_APPOINTMENT_LOCKORDER, "accessKey", Flow.accessKey(), "doctorCode", "D1003",
				"date", date, "sourceCode", free.getString("numberId"), "patientName", "小明", "hospitalId", Flow.ORG1);
		// A code of 100 is taken as a completed booking.
		assertEquals(100, booked.getInt("code"));
	}

	/** Days from today to the next Monday-to-Friday day. */
	private static int nextWeekday() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		// The count starts at tomorrow and adds a day for each weekend day skipped. From a
		// Saturday, tomorrow is Sunday, so the result is 2; from a Tuesday it is 1.
		int days = 1;
		c.add(java.util.Calendar.DAY_OF_YEAR, 1);
		while (c.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY || c.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY) {
			c.add(java.util.Calendar.DAY_OF_YEAR, 1);
			days++;
		}
		return days;
	}
}
