/*
 * Tests the doctor pages under Robolectric. doctorHome opens a platform department's doctor list
 * in 福州 and taps a row to reach DoctorHomeActivity, which the other tests then drive. serviceOf
 * opens the service page for that same doctor, and fragment waits for a pager or tab fragment to
 * have a view. StandIns is started once for the class, so follow and booking state is shared
 * between tests. The follow test therefore unfollows again, and the booking test cancels what it
 * booked. Tests that follow or book log in first.
 */
package com.sydanix.mobilehealth.ui.service;

import static com.sydanix.mobilehealth.ui.main.Flow.rows;
import static com.sydanix.mobilehealth.ui.main.Flow.tapRow;
import static com.sydanix.mobilehealth.ui.service.Screens.next;
import static com.sydanix.mobilehealth.ui.service.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.Flow;
import com.sydanix.mobilehealth.ui.main.MyDoctorActivity;
import com.sydanix.mobilehealth.ui.org.CollectDoctorFragment;
import com.sydanix.mobilehealth.ui.org.FocusDoctorFragment;
import com.sydanix.mobilehealth.ui.service.consult.OnlineConsultInputActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorListActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorServiceActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DutyOrderFragment;
import com.sydanix.mobilehealth.ui.service.doctor.NewTopicActivity;
import com.sydanix.mobilehealth.ui.service.doctor.OrderDoctorActivity;
import com.sydanix.mobilehealth.ui.service.sign.SignUpActivity;
import com.sydanix.mobilehealth.ui.user.focus.MyFocusActivity;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** A doctor's home page, following doctors, my followed doctors, consult prices, the duty roster. */
@RunWith(RobolectricTestRunner.class)
public class DoctorTest {

	/**
	 * Runs once, before the first test of the class.
	 */
	@BeforeClass
	public static void standIns() {
		StandIns.start();
	}

	/** The doctor list of a platform department (in the user's city, 福州), row {@code row} tapped. */
	static DoctorHomeActivity doctorHome(String department, int row) {
		// The city is switched before the list is built, because the list shows doctors in the
		// user's city.
		Location.getLocation(RuntimeEnvironment.getApplication()).switchCity("福州", "350100");
		DoctorListActivity list = Robolectric.buildActivity(DoctorListActivity.class,
				new Intent().putExtra("departmentName", department)).setup().get();
		ListView doctors = (ListView) list.findViewById(android.R.id.list);
		rows(doctors);
		// The row index counts doctors in list order, so row 0 is the first doctor of that
		// department.
		tapRow(doctors, row);
		return next(list, DoctorHomeActivity.class);
	}

	/** The focus menu of the doctor's home page, once its home data has come (it says whether I follow him). */
	static MenuItem focusMenu(DoctorHomeActivity home) {
		// The price text contains 元 only once the home data has arrived, and the follow title
		// comes from that same data, so waiting first avoids reading a title set before loading.
		StandIns.waitFor(() -> ((TextView) home.findViewById(R.id.consult_price_tv)).getText().toString().contains("元"));
		home.findViewById(R.id.focus_btn).performClick();
		// The focus button opens a PopupMenu; its focus item is taken from the latest popup that
		// ShadowPopupMenu recorded.
		return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_focus);
	}

	static void tap(MenuItem item) {
		// Calls the popup's registered listener directly, as a real menu tap would.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
	}

	/** List → 王建国: scores, price, counts, his past consultations; online consult opens the paid input. */
	@Test
	public void aDoctorsHomePageShowsHisScoresPriceAndPastConsultations() {
		DoctorHomeActivity home = doctorHome("心血管内科", 0);
		assertEquals("王建国", ((TextView) home.findViewById(R.id.name_tv)).getText().toString());
		// The exact text is expected, with the price and its unit formatted as "￥20.00元/次".
		StandIns.waitFor(() -> ((TextView) home.findViewById(R.id.consult_price_tv)).getText().toString().equals("￥20.00元/次"));
		assertEquals("4.8", ((TextView) home.findViewById(R.id.comprehensive_evaluation_tv)).getText().toString());
		assertEquals("4.9", ((TextView) home.findViewById(R.id.doctor_attitude_tv)).getText().toString());
		// The signed count may change, so only the pattern of the text is checked.
		assertTrue(((TextView) home.findViewById(R.id.sign_count_tv)).getText().toString().matches("签约\\d+人"));
		List<String> topics = rows((ListView) home.findViewById(android.R.id.list));
		assertEquals(2, topics.size());
		assertTrue(topics.get(0), topics.get(0).startsWith("心悸胸闷怎么办|"));

		home.findViewById(R.id.online_consult_ll).performClick();
		// Here started yields the Intent the page sent, so its extras are checked without building
		// the input screen.
		Intent consult = started(home, OnlineConsultInputActivity.class);
		// The extra is 2000 while the home page shows ￥20.00 for the same doctor.
		assertEquals(2000, consult.getIntExtra("onlineAmount", 0));
		assertEquals("王建国", ((Doctor) consult.getSerializableExtra("doctor")).getName());
	}

	/** Follow from the doctor's menu; his page then offers to unfollow, which undoes it. */
	@Test
	public void aFollowedDoctorCanBeUnfollowed() throws Exception {
		StandIns.logIn();
		// Each focusMenu call builds a fresh home page, so the title reflects the follow state as
		// reloaded, not as cached in one page.
		MenuItem focus = focusMenu(doctorHome("呼吸内科", 0));
		assertEquals("关注", focus.getTitle().toString());
		tap(focus);
		// Waiting for the toast ensures the follow request has completed before the page is opened
		// again.
		StandIns.waitFor(() -> "已关注".equals(ShadowToast.getTextOfLatestToast()));

		focus = focusMenu(doctorHome("呼吸内科", 0));
		assertEquals("取消关注", focus.getTitle().toString());
		tap(focus);
		StandIns.waitFor(() -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
		// A third fresh page shows that the unfollow also persisted.
		assertEquals("关注", focusMenu(doctorHome("呼吸内科", 0)).getTitle().toString());
	}

	/** A doctor I follow is under my follows (his row opens his page) and under my doctors (sign with him). */
	@Test
	public void aFollowedDoctorIsListedUnderMyFollowedDoctors() throws Exception {
		StandIns.logIn();
		// Follows doc5 directly through the follow URI, so both of the following lists hold
		// exactly this one doctor.
		StandIns.post(AppConfig.NetWork.URI_DOCTOR_FOCUS, "doctorId", "doc5", "accessKey",
				UserInfo.getUserInfo(RuntimeEnvironment.getApplication()).getAccessKey());
		MyFocusActivity mine = Robolectric.buildActivity(MyFocusActivity.class).setup().get();
		((ViewPager) mine.findViewById(R.id.viewpager)).setCurrentItem(1);
		// Pager page 1 is the followed-doctors page; fragment waits until its view exists.
		ListView doctors = (ListView) fragment(mine, FocusDoctorFragment.class).getView().findViewById(android.R.id.list);
		List<String> shown = rows(doctors);
		assertEquals(1, shown.size());
		assertTrue(shown.get(0), shown.get(0).contains("林芳"));

		tapRow(doctors, 0);
		DoctorHomeActivity home = next(mine, DoctorHomeActivity.class);
		assertEquals("林芳", ((TextView) home.findViewById(R.id.name_tv)).getText().toString());
		// Opened from the follow list, the home page already offers to unfollow.
		assertEquals("取消关注", focusMenu(home).getTitle().toString());

		// Mine → my doctors, followed tab: his "sign" button opens sign-up with him alone (category 0).
		MyDoctorActivity myDoctors = Robolectric.buildActivity(MyDoctorActivity.class).setup().get();
		((ViewPager) myDoctors.findViewById(R.id.viewpager)).setCurrentItem(1);
		ListView followed = (ListView) fragment(myDoctors, CollectDoctorFragment.class).getView().findViewById(android.R.id.list);
		assertTrue(rows(followed).get(0).startsWith("林芳|"));
		// The button is clicked on a row view built from the adapter rather than on the list.
		Flow.own(followed).getView(0, null, followed).findViewById(R.id.list_btn2).performClick();
		Doctor signWith = (Doctor) started(myDoctors, SignUpActivity.class).getSerializableExtra(SignUpActivity.PARAM_EXTRA_DOCTOR_SIGN_UP);
		assertEquals("doc5", signWith.getDoctorId());
		assertEquals(0, signWith.getCategory());
	}

	/** The service page shows the doctor's online and offline consult prices; a row opens the consult input. */
	@Test
	public void theServicePageShowsConsultPrices() {
		DoctorServiceActivity service = serviceOf(doctorHome("心血管内科", 0));
		ListView prices = (ListView) service.findViewById(android.R.id.list);
		// The prices load asynchronously; row 0 carries the same ￥20.00 as the home page, and row
		// 1 carries ￥50.00.
		StandIns.waitFor(() -> rows(prices).get(0).contains("￥20.00/次"));
		assertTrue(rows(prices).get(1), rows(prices).get(1).contains("￥50.00/次"));

		tapRow(prices, 0);
		// Tapping the first price row starts NewTopicActivity with topic_type 3.
		assertEquals(3, started(service, NewTopicActivity.class).getIntExtra("topic_type", 0));
	}

	/** The duty tab, a day 王建国 is on duty: a morning slot is booked through the order page. */
	@Test
	public void aSlotOfTheDutyRosterIsBooked() throws Exception {
		// Booking and the appointment queries below need a logged-in user and its access key.
		StandIns.logIn();
		DoctorServiceActivity service = serviceOf(doctorHome("心血管内科", 0));
		((TabHost) service.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		View duty = fragment(service, DutyOrderFragment.class).getView();
		// Tapping the date area opens a PopupWindow listing dates.
		duty.findViewById(R.id.date_ll).performClick();
		PopupWindow days = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView dates = (ListView) days.getContentView().findViewById(R.id.date_lv);
		// Counts the days from today to the next Monday: on a Wednesday (DAY_OF_WEEK 4) it gives
		// (2 - 4 + 7) % 7 = 5, and on a Monday it gives 0. That number is used directly as the row
		// index.
		int monday = (Calendar.MONDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
		tapRow(dates, monday);
		// Choosing a date closes the popup.
		assertFalse(days.isShowing());

		ListView slots = (ListView) duty.findViewById(android.R.id.list);
		// Waits for the three slots of that Monday, the first reading "周一上午|出诊|预约 n/6|" with a
		// single-digit booked count.
		StandIns.waitFor(() -> rows(slots).size() == 3 && rows(slots).get(0).matches("周一上午\\|出诊\\|预约 \\d/6\\|"));
		// Reads the order button from a row view built through the list's adapter.
		Button order = (Button) Flow.own(slots).getView(0, null, slots).findViewById(R.id.order_btn);
		assertTrue(order.isEnabled());
		order.performClick();
		OrderDoctorActivity booking = next(service, OrderDoctorActivity.class);
		booking.findViewById(R.id.confirm_btn).performClick();
		// The booking page finishes only after the order succeeds, and its toast then begins with
		// 预约成功.
		StandIns.waitFor(booking::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("预约成功，第"));

		// Among my appointments; cancelled again, so the shared stand-in keeps the slot free.
		String key = UserInfo.getUserInfo(RuntimeEnvironment.getApplication()).getAccessKey();
		// Takes the first of my appointments as the one just made, and checks that it belongs to
		// 王建国.
		JSONObject mine = StandIns.post(AppConfig.NetWork.URI_GET_MY_APPOINTMENT_NUMBER, "accessKey", key).getJSONArray("data").getJSONObject(0);
		assertEquals("王建国", mine.getString("doctorName"));
		// Cancelling by appointId frees the morning slot again for any later run of this test.
		StandIns.post(AppConfig.NetWork.URI_GET_APPOINTMENT_CANCEL, "accessKey", key, "appointId", mine.getString("appointId"));
	}

	/** The service page for the doctor a home page shows, with the extra its callers pass. */
	static DoctorServiceActivity serviceOf(DoctorHomeActivity home) {
		// Reuses the Doctor that the list passed to the home page, and hands it on under the
		// service page's EXTRA_DOCTOR.
		Doctor doctor = (Doctor) home.getIntent().getSerializableExtra(DoctorHomeActivity.PARAM_EXTRA_DOCTOR);
		return Robolectric.buildActivity(DoctorServiceActivity.class,
				new Intent().putExtra(DoctorServiceActivity.EXTRA_DOCTOR, doctor)).setup().get();
	}

	static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> type) {
		// Fragments attach after setup or after a pager or tab switch, so this polls until one of
		// the requested type has its view created.
		StandIns.waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
				.anyMatch(f -> type.isInstance(f) && f.getView() != null));
		// Returns the first fragment of that type; the wait above ensures get() finds one.
		return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
	}
}
