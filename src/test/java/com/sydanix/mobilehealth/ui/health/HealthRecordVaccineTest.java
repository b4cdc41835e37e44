/*
 * Covers the medical-record page (healthTab(1)) and the vaccine page (healthTab(2)) of the health
 * tab. Each test either fills an add screen through the UI and checks the list row it produces, or
 * seeds a record by direct request (a multipart upload or StandIns.post). Seeded records are then
 * opened in their detail screen, edited through the edit menu, reopened to see that the change was
 * kept, and deleted. Every deletion or refusal is confirmed by the server list's total reaching 0.
 * The class renders with Robolectric's native graphics mode.
 */
package com.sydanix.mobilehealth.ui.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.sydanix.mobilehealth.ui.health.HealthScreens.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequest;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequestParams;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Medical records (photo records and their detail) and vaccinations (dose plan, detail). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HealthRecordVaccineTest {

	/**
	 * Each child of vaccine_items_ll is one dose row, and this returns the view with id field
	 * inside row i. An i past the last row makes getChildAt return null, so the lookup throws.
	 */
	private static View dose(Activity screen, int i, int field) {
		return ((ViewGroup) screen.findViewById(R.id.vaccine_items_ll)).getChildAt(i).findViewById(field);
	}

	/** A photographed medical record with its hospital is uploaded and listed. */
	@Test
	public void aPhotographedMedicalRecordIsUploadedAndListed() throws Exception {
		MainTabActivity main = healthTab(1);
		// add_report_ll opens a chooser, and entry 1 leads to HealthUploadMedicalRecordActivity.
		onPage(main, HealthRecordPageFragment.class, R.id.add_report_ll).performClick();
		pick(1);
		HealthUploadMedicalRecordActivity upload = open(main);
		((EditText) upload.findViewById(R.id.name_et)).setText("高血压门诊病历");
		pickDate(upload.findViewById(R.id.time_tv), 2016, 6, 2);
		upload.findViewById(R.id.hospital_tv).performClick();
		// chooseHospital answers the picker that hospital_tv opened. The next assertion checks
		// that the chosen name came back into the field.
		chooseHospital(upload, "榕城第一人民医院");
		assertEquals("榕城第一人民医院", text(upload.findViewById(R.id.hospital_tv)));
		((EditText) upload.findViewById(R.id.result_et)).setText("原发性高血压");
		// add_img_iv opens a source chooser. Entry 0 is followed by pickPhoto supplying the image.
		upload.findViewById(R.id.add_img_iv).performClick();
		pick(0);
		pickPhoto(upload);
		ViewGroup photos = (ViewGroup) upload.findViewById(R.id.image_view_fl);
		// The photo container reads 2 with one photo in it and 1 after that photo is removed in
		// edit mode. So it holds one child besides the photos.
		StandIns.waitFor(() -> photos.getChildCount() == 2);
		upload.findViewById(R.id.confirm_submit_btn).performClick();
		StandIns.waitFor(upload::isFinishing);
		back(main, upload);
		View row = row((ListView) onPage(main, HealthRecordPageFragment.class, android.R.id.list), "高血压门诊病历");
		assertEquals(main.getString(R.string.health_take_photo), text(row.findViewById(R.id.category_tv)));
	}

	/**
	 * A medical record opens with its details; its result is edited and its photo replaced (removing a photo
	 * counts only in edit mode), then it is deleted.
	 */
	@Test
	public void aMedicalRecordIsEditedThenDeleted() throws Exception {
		MainTabActivity main = loggedIn();
		// The record is seeded as a multipart upload with one photo file, so the detail screen
		// opens with exactly one photo.
		MultipartRequestParams params = new MultipartRequestParams();
		params.put("refCusId", customerId(main));
		params.put("cusType", 0);
		params.put("name", "感冒病历");
		params.put("hospitalOrgId", "f98049680a414acdba091169df384a98");
		params.put("hospitalOrgName", "榕城第一人民医院");
		params.put("category", 1);
		params.put("recordTime", "2016-06-20");
		params.put("result", "上呼吸道感染");
		params.put("data", new File[] { new File(photo().getPath()) });
		StandIns.send(new MultipartRequest(AppConfig.NetWork.URI_UPLOAD_MEDICAL_RECORD, params, null), new JSONObject[1]);
		// The tab is opened on the already logged-in main screen only after seeding, so its list
		// load includes the new record.
		healthTab(main, 1);
		ListView list = (ListView) onPage(main, HealthRecordPageFragment.class, android.R.id.list);
		row(list, "感冒病历").performClick();
		HealthUploadMedicalRecordDetailActivity detail = open(main);
		// The detail layout fills in asynchronously, so the test waits for result_et before
		// reading any field.
		StandIns.waitFor(() -> detail.findViewById(R.id.result_et) != null);
		assertEquals("榕城第一人民医院", text(detail.findViewById(R.id.hospital_tv)));
		assertEquals("2016-06-20", text(detail.findViewById(R.id.time_tv)));
		// The detail opens read-only, with the result field disabled until the edit menu is
		// chosen.
		assertFalse(detail.findViewById(R.id.result_et).isEnabled());
		ViewGroup photos = (ViewGroup) detail.findViewById(R.id.image_view_fl);
		StandIns.waitFor(() -> photos.getChildCount() == 2);
		// The first photo's path tag is kept, so the test can later prove that the photo was
		// replaced rather than kept.
		String oldPath = (String) photos.getChildAt(0).findViewById(R.id.image_iv).getTag(R.id.path);
		// Removing a photo outside edit mode has no effect, and the count stays 2.
		removeFirstPhoto(detail);
		assertEquals(2, photos.getChildCount());

		menu(detail, R.id.edit);
		// After the edit menu is chosen, the same removal takes effect and leaves only the
		// non-photo child.
		removeFirstPhoto(detail);
		assertEquals(1, photos.getChildCount());
		detail.findViewById(R.id.add_img_iv).performClick();
		pick(0);
		pickPhoto(detail);
		StandIns.waitFor(() -> photos.getChildCount() == 2);
		((EditText) detail.findViewById(R.id.result_et)).setText("急性上呼吸道感染");
		detail.findViewById(R.id.confirm_submit_btn).performClick();
		StandIns.waitFor(detail::isFinishing);
		back(main, detail);
		row(list, "感冒病历").performClick();
		HealthUploadMedicalRecordDetailActivity again = open(main);
		StandIns.waitFor(() -> again.findViewById(R.id.result_et) != null);
		assertEquals("急性上呼吸道感染", text(again.findViewById(R.id.result_et)));
		ViewGroup saved = (ViewGroup) again.findViewById(R.id.image_view_fl);
		StandIns.waitFor(() -> saved.getChildCount() == 2);
		// The saved record's first photo has a different path from the one removed, so the
		// replacement was uploaded.
		assertFalse(oldPath.equals(saved.getChildAt(0).findViewById(R.id.image_iv).getTag(R.id.path)));
		// Deleting needs the menu item followed by confirm(). The screen finishes, and the server
		// total then drops to 0.
		menu(again, R.id.delete);
		confirm();
		StandIns.waitFor(again::isFinishing);
		assertEquals(0, StandIns.post(AppConfig.NetWork.URI_HEALTH_MEDICAL_RECORD_LIST, "refCusId", customerId(main)).getInt("total"));
	}

	/** A vaccination of two doses, one given, is listed as 1 of 2 doses given. */
	@Test
	public void aVaccinationWithItsDosePlanIsListed() throws Exception {
		MainTabActivity main = healthTab(2);
		onPage(main, HealthVaccinePageFragment.class, R.id.add_report_ll).performClick();
		HealthAddVaccineActivity add = open(main);
		((EditText) add.findViewById(R.id.vaccine_name_et)).setText("乙肝疫苗");
		// One tap of add_ib raises the dose count to 2 and adds a second dose row for the dose()
		// lookups below.
		add.findViewById(R.id.add_ib).performClick();
		assertEquals("2", text(add.findViewById(R.id.vaccine_count_tv)));
		// Dose 0 gets both a given date and a planned date, while dose 1 gets only a planned date.
		// That leaves one dose given out of two.
		pickDate(dose(add, 0, R.id.vaccine_time_tv), 2016, 1, 10);
		pickDate(dose(add, 0, R.id.vaccine_plan_time_tv), 2016, 1, 10);
		pickDate(dose(add, 1, R.id.vaccine_plan_time_tv), 2016, 7, 10);
		add.findViewById(R.id.confirm_submit_btn).performClick();
		StandIns.waitFor(add::isFinishing);
		back(main, add);
		View row = row((ListView) onPage(main, HealthVaccinePageFragment.class, android.R.id.list), "乙肝疫苗");
		// The row counts doses with a given date over all doses: 1 of 2 here.
		assertEquals("已接种 1/2 剂", text(row.findViewById(R.id.count_tv)));
	}

	/** Every dose needs its planned date: without one the screen's own message shows and nothing is sent. */
	@Test
	public void aDoseWithoutAPlannedDateIsRefusedAndNothingIsSent() throws Exception {
		MainTabActivity main = healthTab(2);
		onPage(main, HealthVaccinePageFragment.class, R.id.add_report_ll).performClick();
		HealthAddVaccineActivity add = open(main);
		((EditText) add.findViewById(R.id.vaccine_name_et)).setText("流感疫苗");
		add.findViewById(R.id.add_ib).performClick();
		// Only dose 0 gets a planned date. Dose 1 has none, which is enough to refuse the submit.
		pickDate(dose(add, 0, R.id.vaccine_plan_time_tv), 2016, 10, 1);
		add.findViewById(R.id.confirm_submit_btn).performClick();
		assertEquals("请填写计划时间", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// The total of 0 shows the refused submit sent no vaccine to the server.
		assertEquals(0, StandIns.post(AppConfig.NetWork.URI_HEALTH_VACCINE_REPORT_LIST, "refCusId", customerId(main)).getInt("total"));
	}

	/** The detail shows each dose's dates, the planned one of a dose not yet given too; renamed it keeps them; then deleted. */
	@Test
	public void aVaccinationShowsItsDosePlanKeepsItWhenRenamedAndIsDeleted() throws Exception {
		MainTabActivity main = loggedIn();
		// vaccineDetailStr is a JSON array of doses ordered by sort. The empty vaccineTime marks
		// the second dose as not yet given.
		StandIns.post(AppConfig.NetWork.URI_HEALTH_ADD_VACCINE, "refCusId", customerId(main), "cusType", 0, "vaccineName", "百白破疫苗",
				"vaccineCount", 2, "vaccineDetailStr", "[{\"sort\":0,\"vaccineTime\":\"2016-01-10\",\"vaccinePlanTime\":\"2016-01-10\"},"
						+ "{\"sort\":1,\"vaccineTime\":\"\",\"vaccinePlanTime\":\"2016-07-10\"}]");
		healthTab(main, 2);
		ListView list = (ListView) onPage(main, HealthVaccinePageFragment.class, android.R.id.list);
		row(list, "百白破疫苗").performClick();
		HealthVaccineDetailActivity detail = open(main);
		StandIns.waitFor(() -> detail.findViewById(R.id.vaccine_items_ll) != null);
		assertEquals("2016-01-10", text(dose(detail, 0, R.id.vaccine_time_tv)));
		// A dose not yet given shows an empty given date but still shows its planned date.
		assertEquals("", text(dose(detail, 1, R.id.vaccine_time_tv)));
		assertEquals("2016-07-10", text(dose(detail, 1, R.id.vaccine_plan_time_tv)));

		menu(detail, R.id.edit);
		((EditText) detail.findViewById(R.id.vaccine_name_et)).setText("百白破联合疫苗");
		detail.findViewById(R.id.confirm_submit_btn).performClick();
		StandIns.waitFor(detail::isFinishing);
		back(main, detail);
		row(list, "百白破联合疫苗").performClick();
		HealthVaccineDetailActivity again = open(main);
		StandIns.waitFor(() -> again.findViewById(R.id.vaccine_items_ll) != null);
		assertEquals("2016-07-10", text(dose(again, 1, R.id.vaccine_plan_time_tv)));
		menu(again, R.id.delete);
		confirm();
		StandIns.waitFor(again::isFinishing);
		assertEquals(0, StandIns.post(AppConfig.NetWork.URI_HEALTH_VACCINE_REPORT_LIST, "refCusId", customerId(main)).getInt("total"));
	}
}
