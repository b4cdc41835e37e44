/*
 * Drives the health tab's exam-report screens end to end under Robolectric, against the back end
 * that StandIns reaches. Each test either walks the UI from the report page's add dialog, or seeds
 * data directly through StandIns.post or StandIns.send and then checks the UI. Results are read
 * back through the report list, or by posting to the list URL and reading its total. The dialog's
 * way 0 opens HealthAddReportActivity, way 1 HealthSelectHospitalActivity and way 2
 * HealthUploadReportActivity. Asynchronous results are awaited with StandIns.waitFor, which idles
 * the main looper for up to 15 seconds and then fails with "timed out".
 */
package com.sydanix.mobilehealth.ui.health;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sydanix.mobilehealth.ui.health.HealthScreens.*;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequest;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequestParams;
import com.sydanix.mobilehealth.widget.mylinechart.LineChartView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Exam reports: the list page, hand-entered reports with lab items, their curve, photo reports, HIS import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HealthExamReportTest {

	private static ListView reportList(MainTabActivity main) {
		// Resolves android.R.id.list inside the main screen's HealthReportPageFragment on each
		// call; the cast assumes that view is a ListView.
		return (ListView) onPage(main, HealthReportPageFragment.class, android.R.id.list);
	}

	/** A hand-entered report of the user's with one white-cell count, as the add screen sends it. */
	private static void seedReport(MainTabActivity main, String name, String date, String wbc) {
		// The fields match a hand-entered report: cusType 0 and reportCategory 0. assayItems is a
		// JSON string holding one group, ac1 (血常规), whose only item, ai11, carries the given
		// result and the reference range 4 to 10. A wbc of "10.8" lies above ref2 and "3.2" below
		// ref1, which the curve test relies on. The reply is not checked, but StandIns.send turns
		// a failed request into an AssertionError.
		StandIns.post(AppConfig.NetWork.URI_ADD_EXAMINE_REPORT, "refCusId", customerId(main), "cusType", 0, "reportCategory", 0,
				"reportName", name, "examineTime", date, "assayItems", "[{\"itemId\":\"ac1\",\"name\":\"血常规\",\"sort\":0,"
						+ "\"assayReportDetailList\":[{\"itemId\":\"ai11\",\"name\":\"白细胞计数\",\"result\":\"" + wbc
						+ "\",\"ref1\":\"4\",\"ref2\":\"10\",\"unit\":\"10^9/L\",\"sort\":0}]}]");
	}

	/** Opens the report page's add dialog and picks one of its three ways. */
	private static void addReport(MainTabActivity main, int way) {
		// Clicking add_report_ll shows the choice that pick then makes: 0 is hand entry, 1 is
		// hospital import and 2 is photo upload, as the tests below show.
		onPage(main, HealthReportPageFragment.class, R.id.add_report_ll).performClick();
		pick(way);
	}

	/** A report entered by hand with a lab item from the pickers shows in the list. */
	@Test
	public void aReportEnteredByHandWithALabItemShowsInTheList() throws Exception {
		MainTabActivity main = healthTab(0);
		addReport(main, 0);
		HealthAddReportActivity add = open(main);
		((EditText) add.findViewById(R.id.report_name_et)).setText("年度体检");
		pickDate(add.findViewById(R.id.health_examine_time_tv), 2016, 6, 2);
		((EditText) add.findViewById(R.id.stature_et)).setText("170");
		((EditText) add.findViewById(R.id.weight_et)).setText(".");
		((EditText) add.findViewById(R.id.weight_et)).setText("65");
		// Worked example: 65 / (1.70 × 1.70) = 65 / 2.89 ≈ 22.49, which shows as 22.5. A lone "."
		// is typed into the weight field before 65, so a non-number goes through the same field
		// first; only the final index is asserted.
		assertEquals("22.5", text(add.findViewById(R.id.fmi_tv)));

		// add_item_iv leads through two screens: the category list, then the items of the tapped
		// category. header_right_btn confirms the ticked items, and each back call returns to the
		// screen below.
		add.findViewById(R.id.add_item_iv).performClick();
		HealthSelectAssayCategoryActivity categories = open(add);
		row((ListView) categories.findViewById(android.R.id.list), "血常规").performClick();
		HealthSelectAssayItemActivity items = open(categories);
		row((ListView) items.findViewById(android.R.id.list), "白细胞计数").performClick();
		items.findViewById(R.id.header_right_btn).performClick();
		back(categories, items);
		back(add, categories);

		ExpandableListView lab = (ExpandableListView) add.findViewById(R.id.expandable_list_view);
		// Group and child views are built straight from the adapter rather than taken from
		// on-screen rows; group 0 is the category just picked.
		assertEquals("血常规", text(lab.getExpandableListAdapter().getGroupView(0, true, null, lab).findViewById(R.id.item_name_tv)));
		lab.getExpandableListAdapter().getChildView(0, 0, true, null, lab).performClick();
		// The child click opens the item's edit dialog; getLatestAlertDialog returns the most
		// recent AlertDialog that Robolectric recorded.
		AlertDialog itemDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) itemDialog.findViewById(R.id.assay_result_et)).setText("10.8");
		((EditText) itemDialog.findViewById(R.id.assay_ref_1_et)).setText(".");
		((EditText) itemDialog.findViewById(R.id.assay_ref_2_et)).setText("10");
		// A reference bound of "." is refused: the toast carries the range error and the dialog
		// stays open, so the corrected bounds are typed into the same dialog.
		itemDialog.findViewById(R.id.ok_tv).performClick();
		assertEquals("输入的参考范围有误", ShadowToast.getTextOfLatestToast());
		assertTrue(itemDialog.isShowing());
		((EditText) itemDialog.findViewById(R.id.assay_ref_1_et)).setText("4");
		((EditText) itemDialog.findViewById(R.id.assay_ref_2_et)).setText("10");
		// A result of 10.8 against a range of 4 to 10 lies above the upper bound, and the arrow
		// view is visible for it.
		assertEquals(View.VISIBLE, itemDialog.findViewById(R.id.result_arrow_iv).getVisibility());
		itemDialog.findViewById(R.id.ok_tv).performClick();

		add.findViewById(R.id.confirm_submit_btn).performClick();
		StandIns.waitFor(add::isFinishing);
		// Once the add screen has finished, back returns control to main. The new row is then
		// expected under its name, with the health_customer_add category label of a hand-entered
		// report.
		back(main, add);
		View row = row(reportList(main), "年度体检");
		assertEquals(main.getString(R.string.health_customer_add), text(row.findViewById(R.id.category_tv)));
	}

	/** A report without a name gives the screen's own message and sends nothing. */
	@Test
	public void aReportWithoutANameIsRefusedAndNothingIsSent() throws Exception {
		MainTabActivity main = healthTab(0);
		addReport(main, 0);
		HealthAddReportActivity add = open(main);
		pickDate(add.findViewById(R.id.health_examine_time_tv), 2016, 6, 2);
		add.findViewById(R.id.confirm_submit_btn).performClick();
		// The message is the name field's hint string. The list query that follows reads total 0,
		// so nothing reached the back end for this customer.
		assertEquals(add.getString(R.string.hint_health_report_name), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(0, StandIns.post(AppConfig.NetWork.URI_HEALTH_EXAMINE_REPORT_LIST, "refCusId", customerId(main)).getInt("total"));
	}

	/** A hand-entered report opens read-only; edited it is renamed and gets a body mass index, deleted it leaves the list. */
	@Test
	public void aHandEnteredReportIsEditedThenDeleted() throws Exception {
		// The report is seeded before healthTab(main, 0) opens the tab, so the list already holds
		// it when the page loads.
		MainTabActivity main = loggedIn();
		seedReport(main, "入职体检", "2016-03-01", "6.1");
		healthTab(main, 0);
		row(reportList(main), "入职体检").performClick();
		HealthReportDetailFromCusActivity detail = open(main);
		// The detail form appears only after its data loads, so the test waits for report_name_et
		// to exist before reading it.
		StandIns.waitFor(() -> detail.findViewById(R.id.report_name_et) != null);
		EditText name = (EditText) detail.findViewById(R.id.report_name_et);
		assertEquals("入职体检", name.getText().toString());
		// Opened from the list, the fields are read-only; the edit menu item turns editing on.
		assertFalse(name.isEnabled());

		menu(detail, R.id.edit);
		name.setText("入职体检（复查）");
		((EditText) detail.findViewById(R.id.stature_et)).setText("170");
		((EditText) detail.findViewById(R.id.weight_et)).setText(".");
		((EditText) detail.findViewById(R.id.weight_et)).setText("65");
		// Same worked number as in hand entry: 170 cm and 65 kg give 22.5.
		assertEquals("22.5", text(detail.findViewById(R.id.fmi_tv)));
		detail.findViewById(R.id.confirm_submit_btn).performClick();
		StandIns.waitFor(detail::isFinishing);
		back(main, detail);
		row(reportList(main), "入职体检（复查）").performClick();
		HealthReportDetailFromCusActivity again = open(main);
		StandIns.waitFor(() -> again.findViewById(R.id.report_name_et) != null);
		// After the rename the row is found under its new name. Deleting goes through the delete
		// menu item and the confirm dialog, and the customer's list total then reads 0.
		menu(again, R.id.delete);
		confirm();
		StandIns.waitFor(again::isFinishing);
		assertEquals(0, StandIns.post(AppConfig.NetWork.URI_HEALTH_EXAMINE_REPORT_LIST, "refCusId", customerId(main)).getInt("total"));
	}

	/** A lab item's curve runs by exam date, a high result red and a low one blue. */
	@Test
	public void aLabItemsCurveShowsHighResultsRedAndLowOnesBlue() throws Exception {
		MainTabActivity main = loggedIn();
		// In date order: January's 10.8 is above ref2 (10) and February's 3.2 is below ref1 (4).
		seedReport(main, "一月复查", "2016-01-05", "10.8");
		seedReport(main, "二月复查", "2016-02-05", "3.2");
		healthTab(main, 0);
		row(reportList(main), "二月复查").performClick();
		HealthReportDetailFromCusActivity detail = open(main);
		StandIns.waitFor(() -> detail.findViewById(R.id.expandable_list_view) != null);
		menu(detail, R.id.edit);
		ExpandableListView lab = (ExpandableListView) detail.findViewById(R.id.expandable_list_view);
		// The curve icon sits in the item dialog, reached through child 0 of group 0 once edit
		// mode is on.
		lab.getExpandableListAdapter().getChildView(0, 0, true, null, lab).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.curve_iv).performClick();
		HealthAssayItemCurveActivity curve = open(detail);
		// Worked title: the name 白细胞计数, then "(" + ref1 "4" + "~" + ref2 "10" + unit "10^9/L" +
		// ")". The upper bound and the unit therefore run together as "1010^9/L".
		assertEquals("白细胞计数(4~1010^9/L)", text(curve.findViewById(R.id.title_tv)));
		LineChartView chart = (LineChartView) curve.findViewById(R.id.chart);
		// Circle colours stay null until the curve's data is in, so the wait ends once they are
		// set.
		StandIns.waitFor(() -> chart.getCircleColors() != null);
		// The points follow exam-date order. January's 10.8, above the range, maps to color_red
		// and February's 3.2, below it, to color_blue; the array holds colour resource ids.
		assertArrayEquals(new int[] { R.color.color_red, R.color.color_blue }, chart.getCircleColors());
	}

	/** Photos of a paper report are uploaded and the report shows in the list as a photo report. */
	@Test
	public void aPhotographedReportIsUploadedAndListed() throws Exception {
		MainTabActivity main = healthTab(0);
		addReport(main, 2);
		HealthUploadReportActivity upload = open(main);
		((EditText) upload.findViewById(R.id.report_name_et)).setText("纸质化验单");
		upload.findViewById(R.id.add_img_iv).performClick();
		// The add_img_iv choice takes its first entry, then pickPhoto hands the screen an image.
		pick(0);
		pickPhoto(upload);
		ViewGroup photos = (ViewGroup) upload.findViewById(R.id.image_view_fl);
		// With one photo added, image_view_fl holds two children; the wait lasts until the second
		// child appears.
		StandIns.waitFor(() -> photos.getChildCount() == 2);
		upload.findViewById(R.id.confirm_submit_btn).performClick();
		StandIns.waitFor(upload::isFinishing);
		back(main, upload);
		View row = row(reportList(main), "纸质化验单");
		// A photo report is labelled health_take_photo in the list.
		assertEquals(main.getString(R.string.health_take_photo), text(row.findViewById(R.id.category_tv)));
	}

	/** A photo report is renamed, its old photo swapped for a new one, then deleted. */
	@Test
	public void aPhotoReportIsEditedThenDeleted() throws Exception {
		MainTabActivity main = loggedIn();
		MultipartRequestParams params = new MultipartRequestParams();
		params.put("refCusId", customerId(main));
		params.put("cusType", 0);
		// reportCategory 2 is the kind the list labels health_take_photo, and data carries one
		// File at photo()'s path.
		params.put("reportCategory", 2);
		params.put("reportName", "化验单照片");
		params.put("data", new File[] { new File(photo().getPath()) });
		StandIns.send(new MultipartRequest(AppConfig.NetWork.URI_UPLOAD_EXAMINE_REPORT, params, null), new JSONObject[1]);
		healthTab(main, 0);
		row(reportList(main), "化验单照片").performClick();
		HealthUploadReportDetailFromCusActivity detail = open(main);
		StandIns.waitFor(() -> detail.findViewById(R.id.image_view_fl) != null);
		ViewGroup photos = (ViewGroup) detail.findViewById(R.id.image_view_fl);
		// One stored photo again gives two children. The R.id.path tag of the first image holds
		// its stored path, kept for the comparison after saving.
		assertEquals(2, photos.getChildCount());
		String oldPath = (String) photos.getChildAt(0).findViewById(R.id.image_iv).getTag(R.id.path);

		menu(detail, R.id.edit);
		removeFirstPhoto(detail);
		detail.findViewById(R.id.add_img_iv).performClick();
		pick(0);
		pickPhoto(detail);
		// The swap is complete once the first child carries an R.id.data tag, which the freshly
		// picked photo has.
		StandIns.waitFor(() -> photos.getChildCount() == 2 && photos.getChildAt(0).getTag(R.id.data) != null);
		((EditText) detail.findViewById(R.id.report_name_et)).setText("化验单照片（新）");
		detail.findViewById(R.id.confirm_submit_btn).performClick();
		StandIns.waitFor(detail::isFinishing);
		back(main, detail);
		row(reportList(main), "化验单照片（新）").performClick();
		HealthUploadReportDetailFromCusActivity again = open(main);
		StandIns.waitFor(() -> again.findViewById(R.id.image_view_fl) != null);
		ViewGroup saved = (ViewGroup) again.findViewById(R.id.image_view_fl);
		assertEquals(2, saved.getChildCount());
		// After saving and reopening, the first photo's stored path differs from the one the
		// report started with.
		assertFalse(oldPath.equals(saved.getChildAt(0).findViewById(R.id.image_iv).getTag(R.id.path)));

		menu(again, R.id.delete);
		confirm();
		StandIns.waitFor(again::isFinishing);
		// As after the hand-entered delete, the customer's list total reads 0.
		assertEquals(0, StandIns.post(AppConfig.NetWork.URI_HEALTH_EXAMINE_REPORT_LIST, "refCusId", customerId(main)).getInt("total"));
	}

	/** A new user types the real name and ID card number; the hospital's reports are imported and listed. */
	@Test
	public void reportsAreImportedFromAHospitalByIdCard() throws Exception {
		MainTabActivity main = healthTab(0);
		addReport(main, 1);
		HealthSelectHospitalActivity select = open(main);
		select.findViewById(R.id.hospital_tv).performClick();
		chooseHospital(select, "榕城第一人民医院");
		select.findViewById(R.id.next_step_btn).performClick();
		HealthGetReportActivity get = openWhenStarted(select, HealthGetReportActivity.class);
		// For this new user the name field is editable, so the real name can be typed.
		assertTrue(get.findViewById(R.id.name_et).isEnabled());
		((EditText) get.findViewById(R.id.name_et)).setText("赵小明");
		((RadioButton) ((ViewGroup) get.findViewById(R.id.card_rg)).getChildAt(0)).setChecked(true);
		((EditText) get.findViewById(R.id.card_num_et)).setText("350102198001010011");
		get.findViewById(R.id.confirm_submit_btn).performClick();
		// After the import the app returns to MainTabActivity. Its report list must hold the
		// imported 心脏彩超 row, labelled health_hospital_his, and a 血常规 row.
		MainTabActivity health = openWhenStarted(get, MainTabActivity.class);
		View row = row(reportList(health), "心脏彩超");
		assertEquals(main.getString(R.string.health_hospital_his), text(row.findViewById(R.id.category_tv)));
		row(reportList(health), "血常规");
	}

	/** Lab groups ticked together are all removed by the delete button, whatever order they were added in. */
	@Test
	public void tickedLabGroupsAreDeletedTogether() throws Exception {
		MainTabActivity main = healthTab(0);
		addReport(main, 0);
		HealthAddReportActivity add = open(main);
		// 尿常规 is taken from the category list alone and returns straight to the add screen, while
		// 血常规 goes through its item screen for 血红蛋白. Either way, each pass adds one group.
		for (String category : new String[] { "尿常规", "血常规" }) {
			add.findViewById(R.id.add_item_iv).performClick();
			HealthSelectAssayCategoryActivity categories = open(add);
			row((ListView) categories.findViewById(android.R.id.list), category).performClick();
			if (category.equals("血常规")) {
				HealthSelectAssayItemActivity items = open(categories);
				row((ListView) items.findViewById(android.R.id.list), "血红蛋白").performClick();
				items.findViewById(R.id.header_right_btn).performClick();
				back(categories, items);
			}
			back(add, categories);
		}
		ExpandableListView lab = (ExpandableListView) add.findViewById(R.id.expandable_list_view);
		assertEquals(2, lab.getExpandableListAdapter().getGroupCount());
		for (int g = 0; g < 2; g++) {
			// Clicking each group's name view ticks that group, group 0 first and then group 1.
			lab.getExpandableListAdapter().getGroupView(g, true, null, lab).findViewById(R.id.item_name_tv).performClick();
		}
		add.findViewById(R.id.delete_item_iv).performClick();
		// With both groups ticked, one press of delete leaves no groups.
		assertEquals(0, lab.getExpandableListAdapter().getGroupCount());
	}
}
