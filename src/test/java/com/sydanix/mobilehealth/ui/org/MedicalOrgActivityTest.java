package com.sydanix.mobilehealth.ui.org;

import static com.sydanix.mobilehealth.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.Device;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.health.HealthSelectHospitalActivity;
import com.sydanix.mobilehealth.ui.main.HospitalMainTabWrapActivity;
import com.sydanix.mobilehealth.widget.city.City;
import com.sydanix.mobilehealth.widget.city.CityChooserActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;

/**
 * Finding a hospital on MedicalOrgActivity (search, category, area, sort) as the home
 * tab opens it, and picking one for a health record as HealthSelectHospitalActivity opens it. The
 * default place is 厦门 (two hospitals in the stand-in's data); the other three are in 福州.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalOrgActivityTest {

	private static final List<String> XIAMEN = Arrays.asList("湖里康华口腔医院", "鹭岛中山医院");

	@Before
	public void standIns() {
		StandIns.start();
		// What InitAppActivity does first when the app starts.
		AppPreference.init(RuntimeEnvironment.getApplication());
	}

	/** The list of the current city, narrowed by a grade from the category popup; a row opens the micro-site. */
	@Test
	public void aGradeShowsOnlyHospitalsOfThatGrade() {
		MedicalOrgActivity screen = Robolectric.buildActivity(MedicalOrgActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitFor(() -> names(list).equals(XIAMEN));

		screen.findViewById(R.id.category_ll).performClick();
		AdapterView<?> grades = (AdapterView<?>) popup().getContentView().findViewById(R.id.org_grade_gv);
		// the grid hands back the button it made for the first grade to show 二级甲
		grades.getAdapter().getView(3, item(grades, 0), grades).performClick();
		waitFor(() -> names(list).equals(Arrays.asList("湖里康华口腔医院")));
		assertEquals("二级甲", text(screen, R.id.category_tv));
		screen.findViewById(R.id.category_ll).performClick();
		popup().getContentView().findViewById(R.id.all_btn).performClick();
		waitFor(() -> names(list).equals(XIAMEN));

		clickRow(list, 0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(HospitalMainTabWrapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("湖里康华口腔医院", ((MedicalOrg) next.getSerializableExtra("org")).getName());
	}

	/** Area: another city from the chooser, then its 全城 item, lists that city's hospitals; a district, its own. */
	@Test
	public void anotherCityFromTheChooserListsItsHospitals() {
		MedicalOrgActivity screen = Robolectric.buildActivity(MedicalOrgActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitFor(() -> names(list).equals(XIAMEN));

		screen.findViewById(R.id.area_ll).performClick();
		PopupWindow areas = popup();
		areas.getContentView().findViewById(R.id.switch_city_ll).performClick();
		ShadowActivity.IntentForResult chooserIntent = shadowOf(screen).getNextStartedActivityForResult();
		CityChooserActivity chooser = Robolectric.buildActivity(CityChooserActivity.class, chooserIntent.intent).setup().get();
		ListView cities = (ListView) chooser.findViewById(R.id.city_list);
		// a city is also found by its pinyin
		((EditText) chooser.findViewById(R.id.search_et)).setText("fuzhou");
		waitFor(() -> cities.getAdapter().getCount() > 0 && "福州市".equals(((City) cities.getAdapter().getItem(0)).getName()));
		((EditText) chooser.findViewById(R.id.search_et)).setText("福州");
		waitFor(() -> cities.getAdapter().getCount() == 1);
		clickRow(cities, 0);
		assertTrue(chooser.isFinishing());
		shadowOf(screen).receiveResult(chooserIntent.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

		assertEquals("福州市", text(screen, R.id.area_tv));
		AdapterView<?> districts = (AdapterView<?>) areas.getContentView().findViewById(R.id.area_gv);
		assertEquals("全城", ((TextView) item(districts, 0)).getText().toString());
		item(districts, 0).performClick();
		waitFor(() -> names(list).size() == 3);
		assertTrue(names(list).containsAll(Arrays.asList("榕城第一人民医院", "榕城妇幼保健院", "晋安社区卫生服务中心")));

		screen.findViewById(R.id.area_ll).performClick();
		for (int i = 0; i < districts.getAdapter().getCount(); i++) {
			if ("晋安区".equals(((TextView) item(districts, i)).getText().toString())) {
				item(districts, i).performClick();
			}
		}
		waitFor(() -> names(list).equals(Arrays.asList("晋安社区卫生服务中心")));
	}

	/**
	 * Locate: the first open keeps the device's city and place (福州); after the device moves to 厦门 the
	 * locate button keeps the new place, and the list gives each hospital's distance from it.
	 */
	@Test
	@Config(shadows = Device.class)
	public void theLocateButtonKeepsThePlaceAndTheListGivesDistancesFromIt() {
		Device.at(26.0840, 119.2960, "福州市", "鼓楼区", "八一七北路");
		MedicalOrgActivity screen = Robolectric.buildActivity(MedicalOrgActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitFor(() -> "福州市鼓楼区八一七北路".equals(text(screen, R.id.place_tv)));
		assertEquals("福州市", Location.getLocation(screen).getCity());

		Device.at(24.4798, 118.0894, "厦门市", "思明区", "中山路");
		screen.findViewById(R.id.location_ib).performClick();
		waitFor(() -> "厦门市思明区中山路".equals(text(screen, R.id.place_tv)));
		assertEquals("厦门市", Location.getLocation(screen).getCity());
		screen.onRefresh();
		waitFor(() -> distances(list).size() == 2 && distances(list).stream().allMatch(d -> d.matches("[1-9][\\d.]*千?米")));
	}

	/** The distances the rows of a list show. */
	static List<String> distances(ListView list) {
		List<String> distances = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			distances.add(((TextView) item(list, i).findViewById(R.id.distance_tv)).getText().toString());
		}
		return distances;
	}

	/** Search: a name that matches nothing shows the empty state; clearing it brings the city's list back. */
	@Test
	public void aSearchMatchingNothingShowsNoDataAndClearingItRestoresTheList() {
		MedicalOrgActivity screen = Robolectric.buildActivity(MedicalOrgActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitFor(() -> names(list).equals(XIAMEN));

		screen.findViewById(R.id.search_iv).performClick();
		EditText search = (EditText) screen.findViewById(R.id.search_et);
		assertEquals(View.VISIBLE, search.getVisibility());
		search.setText("中山");
		waitFor(() -> names(list).equals(Arrays.asList("鹭岛中山医院")));
		search.setText("没有这家医院");
		waitFor(() -> names(list).isEmpty() && texts(screen.findViewById(android.R.id.empty)).contains("暂无数据"));

		screen.findViewById(R.id.clean_all_iv).performClick();
		assertEquals("", search.getText().toString());
		waitFor(() -> names(list).equals(XIAMEN));
	}

	/** Sort: 等级最高 puts the 三级甲等 hospital before the 二级甲等 one listed first by default. */
	@Test
	public void sortingByGradePutsTheHighestGradeFirst() {
		MedicalOrgActivity screen = Robolectric.buildActivity(MedicalOrgActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitFor(() -> names(list).equals(XIAMEN));

		screen.findViewById(R.id.sort_ll).performClick();
		item((AdapterView<?>) popup().getContentView().findViewById(R.id.sort_lv), 1).performClick();
		assertEquals("等级最高", text(screen, R.id.sort_tv));
		waitFor(() -> names(list).equals(Arrays.asList("鹭岛中山医院", "湖里康华口腔医院")));
	}

	/** The health-record screen opens the list as a picker; the tapped hospital comes back to it. */
	@Test
	public void aHospitalPickedForAHealthRecordComesBackToTheRecord() throws Exception {
		StandIns.logIn();
		HealthSelectHospitalActivity record = Robolectric.buildActivity(HealthSelectHospitalActivity.class).setup().get();
		record.findViewById(R.id.hospital_tv).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(record).getNextStartedActivityForResult();
		assertEquals(MedicalOrgActivity.class.getName(), pick.intent.getComponent().getClassName());

		MedicalOrgActivity screen = Robolectric.buildActivity(MedicalOrgActivity.class, pick.intent).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitFor(() -> names(list).equals(XIAMEN));
		clickRow(list, 0);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("hlkh", result.getStringExtra(MedicalOrgActivity.HOSPITAL_CODE));
		assertEquals("5b4c3d2e1f0a49b8c7d6e5f4a3b2c1d0", result.getStringExtra(MedicalOrgActivity.HOSPITAL_ID));

		shadowOf(record).receiveResult(pick.intent, Activity.RESULT_OK, result);
		assertEquals("湖里康华口腔医院", text(record, R.id.hospital_tv));
	}

	// ---- what a user sees and taps ----

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** All texts a view shows, its children's included. */
	static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				all.append(texts(group.getChildAt(i))).append('|');
			}
		}
		return all.toString();
	}

	/** The view the adapter shows at a position (its click handlers are bound there). */
	static View item(AdapterView<?> view, int position) {
		return view.getAdapter().getView(position, null, (android.view.ViewGroup) view);
	}

	/** Taps data row i of a list (after its header rows). */
	static void clickRow(ListView list, int i) {
		int position = i + list.getHeaderViewsCount();
		list.performItemClick(item(list, position), position, list.getAdapter().getItemId(position));
	}

	/** The hospital names the rows of a list show. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		int rows = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
		for (int i = 0; i < rows; i++) {
			View row = item(list, i + list.getHeaderViewsCount());
			TextView name = (TextView) row.findViewById(R.id.tv_org_name);
			names.add((name != null ? name : (TextView) row).getText().toString());
		}
		return names;
	}
}
