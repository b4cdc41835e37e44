package com.sydanix.mobilehealth.ui.user;

import static com.sydanix.mobilehealth.ui.user.Screens.click;
import static com.sydanix.mobilehealth.ui.user.Screens.forResult;
import static com.sydanix.mobilehealth.ui.user.Screens.giveBack;
import static com.sydanix.mobilehealth.ui.user.Screens.next;
import static com.sydanix.mobilehealth.ui.user.Screens.open;
import static com.sydanix.mobilehealth.ui.user.Screens.post;
import static com.sydanix.mobilehealth.ui.user.Screens.text;
import static com.sydanix.mobilehealth.ui.user.Screens.toast;
import static com.sydanix.mobilehealth.ui.user.Screens.type;
import static com.sydanix.mobilehealth.ui.user.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.AppointmentNumber;
import com.sydanix.mobilehealth.data.RelativeItem;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.main.DoctorAppointmentActivity;
import com.sydanix.mobilehealth.ui.main.Flow;
import com.sydanix.mobilehealth.ui.main.HospitalAppointmentActivity;
import com.sydanix.mobilehealth.ui.user.relative.AppointmentSuccess;
import com.sydanix.mobilehealth.ui.user.relative.ChooseRelationActivity;
import com.sydanix.mobilehealth.ui.user.relative.RelativeAddActivity;
import com.sydanix.mobilehealth.ui.user.relative.RelativeInfoActivity;
import com.sydanix.mobilehealth.ui.user.relative.RelativeListActivity;
import com.sydanix.mobilehealth.ui.user.relative.SelectNumberActivity;
import com.sydanix.mobilehealth.ui.user.relative.SelectOneDepartmentActivity;
import com.sydanix.mobilehealth.ui.user.relative.SelectOneDoctorActivity;
import com.sydanix.mobilehealth.ui.user.relative.SelectOneRelativeActivity;
import com.sydanix.mobilehealth.ui.user.relative.SelectOneRelativeActivityForCard;
import com.sydanix.mobilehealth.ui.user.relative.SelectRelativeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Family members (list, add, edit, delete), the relative pickers, the appointment pickers. */
@RunWith(RobolectricTestRunner.class)
public class RelativeTest {

	@Before
	public void logIn() throws Exception {
		AppPreference.init(RuntimeEnvironment.getApplication());
		StandIns.logIn();
	}

	/** Taps a row of a list as a user does (the row view the list's adapter binds). */
	static void tapRow(AdapterView<?> list, int position) {
		// A null convertView makes the adapter build and bind a fresh row. The item-click listener
		// then gets the same view, position and id a real tap would give it.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	static <T extends View> T waitForList(Activity screen, int id) {
		// Lists are filled only after their data loads, so this waits until the view exists and
		// has an adapter. The return type T is cast unchecked to whatever the caller assigns it
		// to.
		waitFor(() -> screen.findViewById(id) != null && ((AdapterView<?>) screen.findViewById(id)).getAdapter() != null);
		return screen.findViewById(id);
	}

	/** The family list, once loaded. */
	static GridView grid(RelativeListActivity list) {
		return waitForList(list, R.id.relative_gv);
	}

	/** The list screen the add/edit/delete result reopens. */
	static RelativeListActivity reopenedList(Activity from) {
		return next(from, RelativeListActivity.class);
	}

	/** Adds a relative on RelativeAddActivity, opened from the list's add tile; returns the reopened list. */
	static RelativeListActivity addRelative(RelativeListActivity list, String name, String idCard, boolean photo) {
		GridView grid = grid(list);
		// The add tile is the grid's last cell: with no relatives the grid holds only that tile.
		// Its click handler sits on the tile's icon_ib, not on the grid item.
		grid.getAdapter().getView(grid.getCount() - 1, null, grid).findViewById(R.id.icon_ib).performClick();
		RelativeAddActivity add = next(list, RelativeAddActivity.class);
		type(add, R.id.nickname_et, name);
		type(add, R.id.phone_et, "13900000002");
		click(add, R.id.birthday_date_et);
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a 0-based month, so 0 sets 1 January 1950.
		birthday.updateDate(1950, 0, 1);
		birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the positive button posted before the next field is
		// filled.
		shadowOf(Looper.getMainLooper()).idle();

		click(add, R.id.choose_relation_ll);
		ShadowActivity.IntentForResult choose = forResult(add);
		ChooseRelationActivity relations = open(ChooseRelationActivity.class, choose.intent);
		// Row 0 of the relation list is 父亲, which the assertion below checks once the result is
		// back.
		tapRow(waitForList(relations, android.R.id.list), 0);
		giveBack(add, choose, relations);
		assertEquals("父亲", text(add, R.id.choose_relation_ll));

		// Without a photo the stored icon URL stays empty, as the second test checks.
		if (photo) {
			Screens.pickPhoto(add, add.findViewById(R.id.head_ib));
		}
		type(add, R.id.id_number, idCard);
		click(add, R.id.add_family_btn);
		RelativeListActivity reopened = reopenedList(add);
		// Saving reopens the list, and the list the add screen was opened from is finishing by
		// then, so callers must go on with the returned list.
		assertTrue(list.isFinishing());
		return reopened;
	}

	/** Opens a relative's page from the list and picks an item of its header menu. */
	static RelativeInfoActivity menu(RelativeListActivity list, int position, int item) {
		tapRow(grid(list), position);
		RelativeInfoActivity info = next(list, RelativeInfoActivity.class);
		click(info, R.id.header_right_ib);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The header menu's listener is called directly with the chosen item. Both edit and delete
		// are then confirmed with the dialog's positive button, and the looper is idled so the
		// confirmed action runs.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return info;
	}

	@Test
	public void addAFamilyMemberSeeHimListedEditAndDeleteHim() {
		RelativeListActivity list = Robolectric.buildActivity(RelativeListActivity.class).setup().get();
		assertEquals("only the add tile", 1, grid(list).getCount());

		list = addRelative(list, "张三", "35010219500101123X", true);
		// A new relative takes position 0, ahead of the add tile.
		RelativeItem shown = (RelativeItem) grid(list).getAdapter().getItem(0);
		assertEquals("张三", shown.getmName());
		assertEquals("父亲", shown.getmRelativeName());
		assertEquals(1, shown.getmSex());
		assertEquals("35010219500101123X", shown.getmIdCard());
		assertTrue(shown.getmIconUrl(), shown.getmIconUrl().startsWith("http"));

		RelativeInfoActivity info = menu(list, 0, R.id.relative_edit);
		assertEquals("张三", text(info, R.id.nickname_et));
		type(info, R.id.nickname_et, "张三丰");
		click(info, R.id.add_family_btn);
		list = reopenedList(info);
		assertEquals("张三丰", ((RelativeItem) grid(list).getAdapter().getItem(0)).getmName());

		info = menu(list, 0, R.id.relative_delete);
		list = reopenedList(info);
		assertEquals(1, grid(list).getCount());
	}

	@Test
	public void aBadPhoneNumberIsRefusedAndARelativeAddedWithoutAPhotoGetsNone() {
		RelativeListActivity list = Robolectric.buildActivity(RelativeListActivity.class).setup().get();
		list = addRelative(list, "张三", "35010219500101123X", true);

		// With one relative the add tile sits at position 1.
		grid(list).getAdapter().getView(1, null, grid(list)).findViewById(R.id.icon_ib).performClick();
		RelativeAddActivity add = next(list, RelativeAddActivity.class);
		type(add, R.id.nickname_et, "李四");
		// Seven digits are refused, with the toast below.
		type(add, R.id.phone_et, "1390000");
		click(add, R.id.add_family_btn);
		assertEquals("手机信息未正确填写！", toast());
		assertFalse(add.isFinishing());
		// The refused form is closed by hand, so the next addRelative opens its own add screen
		// from the same list.
		add.finish();

		list = addRelative(list, "李四", "350102198001011233", false);
		RelativeItem second = (RelativeItem) grid(list).getAdapter().getItem(1);
		assertEquals("李四", second.getmName());
		assertEquals("", second.getmIconUrl());
	}

	@Test
	public void aRelativeWithoutAnIdNumberIsAddedAndOnlyTheAddTileOpensTheAddScreen() {
		RelativeListActivity list = Robolectric.buildActivity(RelativeListActivity.class).setup().get();
		// An empty id number is still accepted.
		list = addRelative(list, "王五", "", false);
		GridView grid = grid(list);
		assertEquals("王五", ((RelativeItem) grid.getAdapter().getItem(0)).getmName());

		// Tapping the add tile's grid item starts nothing; only its icon button does.
		tapRow(grid, 1);
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		// The add tile's view is rebound as position 0, a relative, the way a grid reuses a view.
		// Its avatar must then stop being clickable, so a reused view does not keep the add tile's
		// click.
		View recycled = grid.getAdapter().getView(1, null, grid);
		grid.getAdapter().getView(0, recycled, grid);
		View avatar = recycled.findViewById(R.id.icon_ib);
		assertFalse(avatar.isClickable());
		avatar.performClick();
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void pickSeveralFamilyMembersForSigningAndOneForAHospitalCard() throws Exception {
		SelectOneRelativeActivityForCard self = Robolectric.buildActivity(SelectOneRelativeActivityForCard.class).setup().get();
		// The card picker lists the user as 本人 first, even before any relative exists.
		assertEquals("本人", ((RelativeItem) RelativeTest.<ListView>waitForList(self, R.id.listview).getItemAtPosition(0)).getmName());

		// These relatives are added straight through the back end, and their ids are kept to check
		// the pickers' results.
		String a = post(AppConfig.NetWork.URI_USER_ADD_RELATIVE, "name", "张三", "phone", "13900000002", "birthday", "1950-01-01",
				"id", "35010219500101123X", "relationship", "父亲", "sex", "1").getJSONObject("data").getString("relativeId");
		String b = post(AppConfig.NetWork.URI_USER_ADD_RELATIVE, "name", "李梅", "phone", "13900000003", "birthday", "1980-01-01",
				"id", "350102198001011233", "relationship", "妻子", "sex", "2").getJSONObject("data").getString("relativeId");

		// familyOpId is a comma-terminated id list; "a," marks 张三 as already chosen when the
		// screen opens.
		Intent fromSignUp = new Intent(RuntimeEnvironment.getApplication(), SelectRelativeActivity.class).putExtra("familyOpId", a + ",");
		SelectRelativeActivity several = Robolectric.buildActivity(SelectRelativeActivity.class, fromSignUp).setup().get();
		ListView rows = waitForList(several, R.id.listview);
		assertTrue(((RelativeItem) rows.getItemAtPosition(0)).isChecked());
		// Row 1 is 李梅. Each result list below follows row order, with a trailing comma after every
		// entry.
		tapRow(rows, 1);
		click(several, R.id.confirm);
		assertTrue(several.isFinishing());
		Intent chosen = shadowOf(several).getResultIntent();
		assertEquals(a + "," + b + ",", chosen.getStringExtra("familyOpId"));
		assertEquals("张三,李梅,", chosen.getStringExtra("selectFamily"));
		assertEquals("父亲,妻子,", chosen.getStringExtra("relation"));
		assertEquals("51,12,", chosen.getStringExtra("familyCode"));

		SelectOneRelativeActivityForCard one = Robolectric.buildActivity(SelectOneRelativeActivityForCard.class).setup().get();
		rows = waitForList(one, R.id.listview);
		assertEquals("本人", ((RelativeItem) rows.getItemAtPosition(0)).getmName());
		// Rows go 本人, 张三, 李梅, so row 2 is 李梅, and a single tap returns her details without a
		// confirm step.
		tapRow(rows, 2);
		Intent person = shadowOf(one).getResultIntent();
		assertEquals("李梅", person.getStringExtra("patienName"));
		assertEquals("350102198001011233", person.getStringExtra("idCard"));
		assertEquals("13900000003", person.getStringExtra("phone"));
		assertEquals(b, person.getStringExtra("opid"));
	}

	/** Starts the picker a click on the appointment form opened, picks a row, and gives the result back. */
	static Intent pick(DoctorAppointmentActivity form, int clickId, Class<? extends Activity> picker, int row) {
		// Opens the picker the clicked field starts, taps the given row and hands the result back
		// to the form. It returns the picker's intent so the caller can check the extras the form
		// passed in.
		form.findViewById(clickId).performClick();
		ShadowActivity.IntentForResult started = forResult(form);
		Activity screen = open(picker.asSubclass(Activity.class), started.intent);
		tapRow(waitForList(screen, R.id.listview), row);
		giveBack(form, started, screen);
		return started.intent;
	}

	@Test
	public void bookAnAppointmentThroughTheDepartmentDoctorAndNumberPickers() throws Exception {
		post(AppConfig.NetWork.URI_USER_ADD_RELATIVE, "name", "张三", "phone", "13900000002", "birthday", "1950-01-01",
				"id", "35010219500101123X", "relationship", "父亲", "sex", "1");
		MedicalOrg org = new MedicalOrg();
		org.setOrgId("f98049680a414acdba091169df384a98");
		org.setName("榕城第一人民医院");
		org.setCode("yxxyy");
		HospitalAppointmentActivity appointments = Robolectric.buildActivity(HospitalAppointmentActivity.class,
				new Intent().putExtra(HospitalAppointmentActivity.PARAM_MEDICAL_ORG, org)).setup().get();
		click(appointments, R.id.add_btn);
		DoctorAppointmentActivity form = next(appointments, DoctorAppointmentActivity.class);

		// the first of the seven offered days on which a department has a doctor on duty
		int day = 0;
		// Moves the day offset forward until the department list for that date is non-empty. The
		// date is now plus day times 86400000 ms; with 86400000L the product is a long, so day 2
		// adds 172800000 ms. Locale.US keeps the formatted digits ASCII.
		while (post(AppConfig.NetWork.URI_GET_APPOINTMENT_DEPARTMENT, "date",
				new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + day * 86400000L)))
				.getJSONArray("datas").length() == 0) {
			day++;
		}
		click(form, R.id.choose_appointment_time);
		ListView days = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
		// The day popup's rows are taken to start with today, so position day picks the date found
		// above.
		days.performItemClick(null, day, day);
		String date = text(form, R.id.choose_appointment_time);

		Intent toDepartments = pick(form, R.id.choose_department, SelectOneDepartmentActivity.class, 0);
		// The chosen date is passed on to the department picker.
		assertEquals(date, toDepartments.getStringExtra("date"));
		pick(form, R.id.choose_doctor, SelectOneDoctorActivity.class, 0);
		String doctor = text(form, R.id.choose_doctor);

		form.findViewById(R.id.number_ll).performClick();
		ShadowActivity.IntentForResult toNumbers = forResult(form);
		// Only the next numbers request fails, so the retry below loads normally.
		StandIns.failNext(AppConfig.NetWork.URI_GET_APPOINTMENT_NUMBERS);
		SelectNumberActivity numbers = open(SelectNumberActivity.class, toNumbers.intent);
		// a failed load offers a retry
		View failed = numbers.findViewById(android.R.id.empty);
		// The expected text is the warning followed by "|", which is how Flow.texts renders it.
		String retry = numbers.getString(R.string.warn_request_fail) + "|";
		waitFor(() -> Flow.texts(failed).equals(retry));
		failed.performClick();
		ListView slots = waitForList(numbers, R.id.listview);
		int free = 0;
		// The first slot whose source status is 0 is taken as bookable.
		while (((AppointmentNumber) slots.getItemAtPosition(free)).getSourceStatus() != 0) {
			free++;
		}
		String time = ((AppointmentNumber) slots.getItemAtPosition(free)).getStartTime();
		tapRow(slots, free);
		giveBack(form, toNumbers, numbers);
		assertEquals(time, text(form, R.id.number_tv));

		pick(form, R.id.name_tv, SelectOneRelativeActivity.class, 1);
		assertEquals("张三", text(form, R.id.name_tv));

		click(form, R.id.confirm_tv);
		AppointmentSuccess success = next(form, AppointmentSuccess.class);
		// The success screen finishes on its own, and by then the hospital appointments screen is
		// finishing too.
		waitFor(success::isFinishing);
		assertTrue(appointments.isFinishing());
		// The back end holds exactly one booking, with the doctor, time and patient picked above.
		JSONArray booked = post(AppConfig.NetWork.URI_GET_MY_APPOINTMENT_NUMBER).getJSONArray("data");
		assertEquals(1, booked.length());
		assertEquals(doctor, booked.getJSONObject(0).getString("doctorName"));
		assertEquals(time, booked.getJSONObject(0).getString("datetime"));
		assertEquals("张三", booked.getJSONObject(0).getString("patientName"));

		// Reopening the picker with the same intent reloads the slots. The one just booked is now
		// refused with a toast, and the screen stays open.
		numbers = open(SelectNumberActivity.class, toNumbers.intent);
		tapRow(waitForList(numbers, R.id.listview), free);
		assertEquals("该号源不可预约", toast());
		assertFalse(numbers.isFinishing());
	}
}
