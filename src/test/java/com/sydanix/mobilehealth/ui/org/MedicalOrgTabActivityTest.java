/*
 * Drives the hospital browser screens under Robolectric. Each test builds MedicalOrgTabActivity,
 * waits for its lists to fill, acts on their views, and then follows the activity that was started
 * next. The helpers use reflection on BaiduMap to read its overlays and to call its marker-click
 * listener directly, because no map is drawn that could be tapped. Before every test, StandIns is
 * started and AppPreference is initialised. Tests that order hospitals by distance place the
 * device first. The follow test logs in and follows a hospital before it builds the browser.
 */
package com.sydanix.mobilehealth.ui.org;

import static com.sydanix.mobilehealth.StandIns.waitFor;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.clickRow;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.item;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.names;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.text;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.texts;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgHomeTest.fragment;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgHomeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.Device;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The two-tab hospital browser (all areas with search, my followed hospitals) and
 * its map of hospitals near me. The device stands at 东街口, 福州.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalOrgTabActivityTest {

	/**
	 * Runs before every test method, not once per class.
	 */
	@Before
	public void standIns() {
		StandIns.start();
		AppPreference.init(RuntimeEnvironment.getApplication());
	}

	static void inFuzhou() {
		// Must run before the browser is built, because the all-areas list and the map are worked
		// out from where the device stands.
		Device.at(26.0840, 119.2960);
	}

	/** The map of a screen that builds its MapView into R.id.map_container. */
	static MapView mapView(android.app.Activity screen) {
		// Takes the container's first child as the MapView; if any other view sits first, the cast
		// throws ClassCastException.
		return (MapView) ((ViewGroup) screen.findViewById(R.id.map_container)).getChildAt(0);
	}

	/** The hospitals' markers on the map (those carrying an org), by the stand-in's state. */
	static List<Marker> orgMarkers(BaiduMap map) throws Exception {
		// getOverlays is not public, so it is reached by reflection; if BaiduMap has no such
		// method, NoSuchMethodException ends the test.
		Method overlays = BaiduMap.class.getDeclaredMethod("getOverlays");
		overlays.setAccessible(true);
		List<Marker> markers = new ArrayList<Marker>();
		for (Object o : (List<?>) overlays.invoke(map)) {
			// Skips other overlays and any marker without a "data" entry; the map test later casts
			// that entry to MedicalOrg.
			if (o instanceof Marker && ((Marker) o).getExtraInfo() != null && ((Marker) o).getExtraInfo().get("data") != null) {
				markers.add((Marker) o);
			}
		}
		return markers;
	}

	/** What the SDK does when the user taps a marker (the stand-in draws no map to tap on). */
	static void tap(BaiduMap map, Marker marker) throws Exception {
		// Reads the private listener field that the screen registered; if the screen never set
		// one, the call below throws NullPointerException.
		Field listener = BaiduMap.class.getDeclaredField("mMarkerClickListener");
		listener.setAccessible(true);
		((BaiduMap.OnMarkerClickListener) listener.get(map)).onMarkerClick(marker);
	}

	/** All areas, nearest first; a search narrows them; a row opens the profile. */
	@Test
	public void allAreasListsEveryHospitalAndASearchNarrowsIt() {
		inFuzhou();
		// setup() takes the activity through create, start and resume, so its tab fragments are
		// attached before they are looked up.
		MedicalOrgTabActivity browser = Robolectric.buildActivity(MedicalOrgTabActivity.class).setup().get();
		ListView list = (ListView) fragment(browser, AllAreaTabFragment.class).getView().findViewById(android.R.id.list);
		// The list loads asynchronously, so waitFor polls until all five hospitals are shown.
		waitFor(() -> names(list).size() == 5);
		assertEquals("榕城第一人民医院", names(list).get(0));
		// The index is offset by the header count so that item returns the first hospital row, the
		// same one as names(list).get(0).
		View first = item(list, list.getHeaderViewsCount());
		assertEquals("三级甲等", ((TextView) first.findViewById(R.id.tv_org_quality)).getText().toString());
		// Only the end of the area text is checked, so whatever comes before the city and district
		// is left free.
		assertTrue(((TextView) first.findViewById(R.id.tv_org_area)).getText().toString().endsWith("福州市 鼓楼区"));

		((EditText) browser.findViewById(R.id.search_et)).setText("妇幼");
		// The search term must be in the field before the click, because the button reads it on
		// click.
		browser.findViewById(R.id.search_btn).performClick();
		// Waits for exactly this one-name list, so the earlier five-row list cannot satisfy the
		// check.
		waitFor(() -> names(list).equals(Arrays.asList("榕城妇幼保健院")));
		clickRow(list, 0);
		MedicalOrgDetailActivity detail = started(browser, MedicalOrgDetailActivity.class);
		assertEquals("榕城妇幼保健院", text(detail, R.id.name_tv));
		assertEquals("0591-88880002", text(detail, R.id.contact_method_tv));
		assertEquals("三级乙等", text(detail, R.id.org_grade_tv));
	}

	/** Tab 2: the hospitals I follow; a row opens the profile. */
	@Test
	public void myFocusTabListsTheHospitalsIFollow() throws Exception {
		// The follow request needs the access key that logging in provides, so the focus tab has
		// one hospital when it loads.
		StandIns.logIn();
		StandIns.post(AppConfig.NetWork.URI_HOSPITAL_FOCUS, "orgId", "ldzs",
				"accessKey", UserInfo.getUserInfo(RuntimeEnvironment.getApplication()).getAccessKey());
		MedicalOrgTabActivity browser = Robolectric.buildActivity(MedicalOrgTabActivity.class).setup().get();
		((TabHost) browser.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Idling the main looper lets the tab switch attach the focus fragment before fragment()
		// looks it up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) fragment(browser, FocusTabFragment.class).getView().findViewById(android.R.id.list);
		waitFor(() -> names(list).equals(Arrays.asList("鹭岛中山医院")));
		clickRow(list, 0);
		MedicalOrgDetailActivity detail = started(browser, MedicalOrgDetailActivity.class);
		assertEquals("三级甲等", text(detail, R.id.org_grade_tv));
	}

	/** The browser's map marks the hospitals within reach; a marker shows its panel, whose button opens the profile. */
	@Test
	public void theMapMarksNearbyHospitalsAndOneOpensItsProfile() throws Exception {
		inFuzhou();
		MedicalOrgTabActivity browser = Robolectric.buildActivity(MedicalOrgTabActivity.class).setup().get();
		// Clicking the location menu item opens the hospitals-near-me map.
		shadowOf(browser).clickMenuItem(R.id.location);
		LocalMapActivity map = started(browser, LocalMapActivity.class);
		BaiduMap baidu = mapView(map).getMap();
		// Waits until the text "标注 3" appears inside the map view, which is taken as the sign that
		// the markers are placed.
		waitFor(() -> texts(mapView(map)).contains("标注 3"));
		// The info panel stays hidden until a marker is tapped.
		assertEquals(View.GONE, map.findViewById(R.id.org_info).getVisibility());

		// If no marker carries this hospital, maternity stays null and the tap hands null to the
		// listener.
		Marker maternity = null;
		for (Marker m : orgMarkers(baidu)) {
			if ("榕城妇幼保健院".equals(((MedicalOrg) m.getExtraInfo().get("data")).getName())) {
				maternity = m;
			}
		}
		tap(baidu, maternity);
		// The tap alone makes the panel visible and fills it with that hospital's name and
		// address.
		assertEquals(View.VISIBLE, map.findViewById(R.id.org_info).getVisibility());
		assertEquals("榕城妇幼保健院", text(map, R.id.tv_org_name));
		assertEquals("台江区五一路20号", text(map, R.id.tv_org_location));
		((Button) map.findViewById(R.id.nav_btn)).performClick();
		MedicalOrgDetailActivity detail = started(map, MedicalOrgDetailActivity.class);
		assertEquals("榕城妇幼保健院", text(detail, R.id.name_tv));
		// The profile puts "地址：" in front of the same address that the map panel shows bare.
		assertEquals("地址：台江区五一路20号", text(detail, R.id.org_address_tv));
		assertEquals("三级乙等", text(detail, R.id.org_grade_tv));
		ImageView cover = (ImageView) detail.findViewById(R.id.icon_iv);
		// Waits until the image loader has set the cover through RoundedBitmapDisplayer.
		waitFor(() -> cover.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
	}
}
