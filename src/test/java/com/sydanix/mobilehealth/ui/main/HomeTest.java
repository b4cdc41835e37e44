/*
 * Drives the home page of the main tab screen (HomeFragment) and the screens it starts, using the
 * Flow helpers and StandIns. Screens started with a plain tap are taken up with Flow.next.
 * Robolectric only records intents, so a screen started for a result is built from the recorded
 * intent, and Flow.returnResult hands its result back. List rows are compared as the joined
 * strings Flow.rows gives, where each text is followed by "|" as the expected values show. Tests
 * that need a position use the Device shadow to fix the device's coordinates and address.
 */
package com.sydanix.mobilehealth.ui.main;

import static com.sydanix.mobilehealth.StandIns.waitFor;
import static com.sydanix.mobilehealth.ui.main.Flow.rows;
import static com.sydanix.mobilehealth.ui.main.Flow.started;
import static com.sydanix.mobilehealth.ui.main.Flow.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.Device;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.ui.ImContactInfoActivity;
import com.sydanix.mobilehealth.ui.WebActivity;
import com.sydanix.mobilehealth.ui.article.ArticleContentActivity;
import com.sydanix.mobilehealth.ui.article.ArticleListActivity;
import com.sydanix.mobilehealth.ui.search.AdvanceSearchActivity;
import com.sydanix.mobilehealth.ui.service.sign.SignUpActivity;
import com.sydanix.mobilehealth.ui.setting.NewFeatureActivity;
import com.sydanix.mobilehealth.widget.city.CityChooserActivity;
import com.sydanix.mobilehealth.widget.web.ProgressWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The first-run tour and what the platform home tab (HomeFragment) offers. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** The first start shows the tour; its exit button shows on the last page only; Back does not leave it. */
	@Test
	public void firstStartShowsTheTourWhichClosesFromItsLastPage() {
		// The first start of the main screen leads to the NewFeatureActivity tour.
		Flow.main();
		NewFeatureActivity tour = Flow.next(NewFeatureActivity.class);
		ViewPager pager = (ViewPager) tour.findViewById(R.id.view_pager);
		assertEquals(4, pager.getAdapter().getCount());
		// This fails only if onKeyDown consumes Back and the tour is finishing. So Back on the
		// tour must not close it.
		assertFalse(tour.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null) && tour.isFinishing());
		// A ViewPager keeps only the current page and its neighbours by default. At item 0 the
		// held pages are 0 and 1, and neither shows an exit.
		assertEquals(0, visibleExits(pager).size());
		// After the move and idle, the pager holds pages 2 and 3. Exactly one exit shows, which is
		// the last page's.
		pager.setCurrentItem(3);
		Flow.idle();
		List<View> exits = visibleExits(pager);
		assertEquals(1, exits.size());
		View last = exits.get(0);
		last.performClick();
		assertTrue(tour.isFinishing());
	}

	/** Banners, the recommended hospital and the hospitals the user follows. */
	@Test
	public void homeShowsBannersRecommendedAndFollowedHospitals() throws Exception {
		StandIns.logIn();
		// The follow is sent before the home screen opens, so its first load lists the followed
		// hospital after the recommended one.
		StandIns.post(AppConfig.NetWork.URI_HOSPITAL_FOCUS, "orgId", Flow.ORG3, "accessKey", Flow.accessKey());
		Fragment home = Flow.firstPage(Flow.mainScreen());
		assertTrue(home instanceof HomeFragment);
		ListView list = (ListView) home.getView().findViewById(R.id.recomend_list);
		// The list fills asynchronously. The test waits for the count of two before reading the
		// rows.
		waitFor(() -> Flow.own(list).getCount() == 2);
		assertEquals(Arrays.asList("榕城第一人民医院|三级甲等|医生4人|", "晋安社区卫生服务中心|社区医院|医生2人|"), rows(list));
		String shown = texts(home.getView());
		for (String banner : new String[] { "家庭医生签约服务上线", "慢病管理：血压血糖随时记", "预约挂号 少排队" }) {
			assertTrue(shown, shown.contains(banner));
		}

		StandIns.post(AppConfig.NetWork.URI_HOSPITAL_UNFOCUS, "orgId", Flow.ORG3, "accessKey", Flow.accessKey());
		// After the unfollow request, this broadcast makes the home page reload its list, which
		// drops to the recommended hospital only.
		home.getActivity().sendBroadcast(new Intent("A.BROADCAST.UI.ORG_FOCUS"));
		waitFor(() -> Flow.own(list).getCount() == 1);
		assertEquals(Arrays.asList("榕城第一人民医院|三级甲等|医生4人|"), rows(list));
	}

	/** The home search finds hospitals by name; a found hospital's page shows its grade's name. */
	@Test
	public void aHospitalFoundByTheHomeSearchOpensItsPage() {
		Flow.firstPage(Flow.mainScreen()).getView().findViewById(R.id.search_btn).performClick();
		AdvanceSearchActivity search = Flow.next(AdvanceSearchActivity.class);
		((EditText) search.findViewById(R.id.search_et)).setText("医院");
		search.findViewById(R.id.search_btn).performClick();
		ListView list = (ListView) search.findViewById(android.R.id.list);
		List<String> found = rows(list);
		// The row's index is found by the name and grade prefix. get() throws if no row has that
		// prefix, which fails the test.
		int row = found.indexOf(found.stream().filter(r -> r.startsWith("榕城第一人民医院|三级甲等|")).findFirst().get());
		Flow.tapRow(list, row);
		HospitalMainTabWrapActivity page = Flow.next(HospitalMainTabWrapActivity.class);
		Flow.idle();
		assertEquals("榕城第一人民医院", Flow.text(page, R.id.hospital_name_tv));
		assertEquals("三级甲等", Flow.text(page, R.id.org_grade_tv));
	}

	/** The home tab's first location keeps the device's city and place. */
	@Test
	@Config(shadows = Device.class)
	public void theFirstLocationKeepsTheDevicesCityAndPlace() {
		// The Device shadow reports these coordinates and the city, district and street for them.
		Device.at(26.0840, 119.2960, "福州市", "鼓楼区", "八一七北路");
		Fragment home = Flow.firstPage(Flow.mainScreen());
		TextView city = (TextView) home.getView().findViewById(R.id.city_tv);
		waitFor(() -> "福州市".equals(city.getText().toString()));
		// The kept place joins city, district and street with no separator.
		assertEquals("福州市鼓楼区八一七北路", Location.getLocation(home.getActivity()).getPlace());
	}

	/** A city from the chooser's full list becomes the home tab's city. */
	@Test
	public void aCityChosenFromTheListBecomesTheHomeCity() {
		MainTabActivity main = Flow.mainScreen();
		Fragment home = Flow.firstPage(main);
		TextView city = (TextView) home.getView().findViewById(R.id.city_tv);
		// The city reads 厦门 before any position or choice has been made.
		assertEquals("厦门", city.getText().toString());
		city.performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		CityChooserActivity chooser = Robolectric.buildActivity(CityChooserActivity.class, request.intent).setup().get();
		ListView cities = (ListView) chooser.findViewById(R.id.city_list);
		int fuzhou = -1;
		// The scan starts at index 4, so the first four entries are never matched. If more than
		// one row ends with the city, the last one wins.
		for (int i = 4; i < cities.getAdapter().getCount(); i++) {
			if (texts(cities.getAdapter().getView(i, null, cities)).endsWith("福州市|")) {
				fuzhou = i;
			}
		}
		cities.performItemClick(cities.getAdapter().getView(fuzhou, null, cities), fuzhou, fuzhou);
		// The chooser finishes as soon as a city is tapped. returnResult then delivers its result
		// to the main screen.
		assertTrue(chooser.isFinishing());
		Flow.returnResult(main, request, chooser);
		assertEquals("福州市", city.getText().toString());
		// The choice is kept in Location as well as shown in the city field.
		assertEquals("福州市", Location.getLocation(main).getCity());
	}

	/** A scanned platform QR code opens the card of the IM account it names. */
	@Test
	public void aScannedPlatformCodeOpensTheContactCard() {
		MainTabActivity main = Flow.mainScreen();
		ShadowActivity.IntentForResult scan = scan(main);
		// A result made of the platform's QR address followed by an r query value is taken as an
		// IM account. It opens that account's contact card.
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("result", AppConfig.NetWork.URI_PRE_QRCODE_ADDRESS + "?r=100001"));
		ImContactInfoActivity card = Flow.next(ImContactInfoActivity.class);
		waitFor(() -> card.findViewById(R.id.name_tv) != null);
		assertEquals("榕城第一人民医院", Flow.text(card, R.id.name_tv));
	}

	/** Any other scanned link opens in the app's web screen. */
	@Test
	public void aScannedLinkOpensInTheWebScreen() {
		MainTabActivity main = Flow.mainScreen();
		String url = AppConfig.NetWork.URI_NEWS_WEBSITE + "n1";
		// Any other URL is loaded as it stands in WebActivity's ProgressWebView, and the shadow
		// records the last URL loaded.
		shadowOf(main).receiveResult(scan(main).intent, Activity.RESULT_OK, new Intent().putExtra("result", url));
		WebActivity web = Flow.next(WebActivity.class);
		ProgressWebView view = (ProgressWebView) web.findViewById(R.id.web_pwv);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
	}

	/** Scanned text that is no link is refused with the code's message. */
	@Test
	public void scannedTextThatIsNoLinkIsRefused() {
		MainTabActivity main = Flow.mainScreen();
		shadowOf(main).receiveResult(scan(main).intent, Activity.RESULT_OK, new Intent().putExtra("result", "hello"));
		assertEquals("无法处理该二维码信息！", ShadowToast.getTextOfLatestToast());
		// Besides the toast, no activity is started for text that is not a link.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	/** A category tile lists its articles; a sub-category narrows them; a row opens the article. */
	@Test
	public void anEncyclopediaCategoryListsItsArticles() {
		Fragment home = Flow.firstPage(Flow.mainScreen());
		GridView tiles = (GridView) home.getView().findViewById(R.id.baike_gv);
		tiles.performItemClick(tiles.getAdapter().getView(6, null, tiles), 6, 6); // 内科
		ArticleListActivity list = Flow.next(ArticleListActivity.class);
		assertEquals("内科", Flow.text(list, R.id.category_tv));
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("糖尿病饮食要点|少量多餐，控制总热量。|", "高血压患者的日常管理|控盐、运动、规律服药。|"), rows(rows));

		// data_filter_tv opens a popup whose grid of sub-categories loads asynchronously. Choosing
		// the first narrows the list to one row and labels the filter with its name.
		list.findViewById(R.id.data_filter_tv).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView subs = (GridView) popup.getContentView().findViewById(R.id.category_gv);
		waitFor(() -> subs.getAdapter() != null && subs.getAdapter().getCount() == 2);
		assertEquals("高血压", ((TextView) subs.getAdapter().getView(0, null, subs)).getText().toString());
		subs.performItemClick(subs.getAdapter().getView(0, null, subs), 0, 0);
		waitFor(() -> Flow.own(rows).getCount() == 1);
		assertEquals("高血压", Flow.text(list, R.id.data_filter_tv));

		Flow.tapRow(rows, 0);
		ArticleContentActivity article = Flow.next(ArticleContentActivity.class);
		assertEquals("高血压患者的日常管理", Flow.text(article, R.id.title_tv));
		assertEquals("王建国", Flow.text(article, R.id.author_tv));
		assertTrue(Flow.text(article, R.id.content_tv).contains("每日食盐不超过6克"));
	}

	/** The platform's doctors and teams to sign with; a row's button applies for that team (the list's search: ui/service SignTest). */
	@Test
	public void aTeamToSignWithIsAppliedFor() {
		Fragment home = Flow.firstPage(Flow.mainScreen());
		home.getView().findViewById(R.id.sign_doctor_title_item).performClick();
		SignDoctorListActivity screen = Flow.next(SignDoctorListActivity.class);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		int team = rows(list).indexOf(rows(list).stream().filter(r -> r.startsWith("社区家庭医生团队|")).findFirst().get());
		// The row's apply button starts SignUpActivity. The team goes along as the Serializable
		// "doctorSignUp" extra.
		Flow.own(list).getView(team, null, list).findViewById(R.id.btn_sign_apply_for).performClick();
		Intent apply = started(SignUpActivity.class);
		assertEquals("社区家庭医生团队",
				((com.sydanix.mobilehealth.data.Doctor) apply.getSerializableExtra("doctorSignUp")).getName());
	}

	/** Opened before any position is kept, the list keeps the device's and gives each entry's distance from it. */
	@Test
	@Config(shadows = Device.class)
	public void theFamilyDoctorsGiveTheirDistanceFromTheKeptPosition() {
		Device.at(26.0840, 119.2960, "福州市", "鼓楼区", "八一七北路");
		// The list screen is built directly, without the home page, so no position has been kept
		// when it opens.
		SignDoctorListActivity screen = Robolectric.buildActivity(SignDoctorListActivity.class).setup().get();
		waitFor(() -> "福州市鼓楼区八一七北路".equals(Location.getLocation(screen).getPlace()));
		// Distances need the kept position. The refresh after waiting reloads the list using it.
		screen.onRefresh();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitFor(() -> {
			for (int i = 0; i < Flow.own(list).getCount(); i++) {
				String distance = ((TextView) Flow.own(list).getView(i, null, list).findViewById(R.id.tv_sign_org_distance)).getText().toString();
				// Each distance must start with a non-zero digit and end in 米, with an optional 千
				// before it. For example "1.2千米" and "350米" match, while "0米" does not.
				if (!distance.matches("[1-9][\\d.]*千?米")) {
					return false;
				}
			}
			// Requiring at least one row stops an empty list from passing the loop above.
			return Flow.own(list).getCount() > 0;
		});
	}

	/** My doctors opens with its two tabs, signed and followed (their lists: ui/service SignTest, DoctorTest). */
	@Test
	public void myDoctorsOpensWithItsTwoTabs() throws Exception {
		StandIns.logIn();
		Fragment home = Flow.firstPage(Flow.mainScreen());
		home.getView().findViewById(R.id.module_my_doctor_tv).performClick();
		MyDoctorActivity screen = Flow.next(MyDoctorActivity.class);
		assertEquals("我的医生", Flow.title(screen));
		assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());
		String tabs = texts(screen.findViewById(R.id.smart_tab_layout));
		// The tab texts are joined with "|", so splitting them gives one part per tab.
		assertTrue(tabs, tabs.split("\\|").length == 2);
	}

	/** The exit buttons shown on the pages the pager holds. */
	private static List<View> visibleExits(ViewPager pager) {
		List<View> exits = new ArrayList<View>();
		// The pager's children are only the pages it currently holds, not all four tour pages.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View exit = pager.getChildAt(i).findViewById(R.id.exit);
			if (exit.getVisibility() == View.VISIBLE) {
				exits.add(exit);
			}
		}
		return exits;
	}

	/**
	 * Taps the scan button, checks that CaptureActivity was started for a result, and returns that
	 * request. Tests can then feed a scan result back to the main screen.
	 */
	private static ShadowActivity.IntentForResult scan(MainTabActivity main) {
		Flow.firstPage(main).getView().findViewById(R.id.scan_ib).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(com.sydanix.mobilehealth.widget.zbar.CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		started(com.sydanix.mobilehealth.widget.zbar.CaptureActivity.class);
		return scan;
	}
}
