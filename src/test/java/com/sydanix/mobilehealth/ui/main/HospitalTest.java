/*
 * Drives a hospital's page under Robolectric. The page is reached either by tapping row 0 of the
 * home tab's recommended list, which the hospital helper does, or from the 找医院 list, where it
 * opens in HospitalMainTabWrapActivity. Tests cover the header, the page's tabs (0 home, 1 intro,
 * 2 departments, 3 doctors), the services reached from the hospital's home tab, and following the
 * hospital or making it the home page. Views are read through Flow.rows and Flow.texts, which
 * render each text followed by "|". Flow.started yields the intent that launched a given activity,
 * and Flow.next yields the next opened activity of a given class. Tests that need an account call
 * StandIns.logIn first, which registers and logs in a fresh phone number.
 */
package com.sydanix.mobilehealth.ui.main;

import static com.sydanix.mobilehealth.StandIns.waitFor;
import static com.sydanix.mobilehealth.ui.main.Flow.rows;
import static com.sydanix.mobilehealth.ui.main.Flow.started;
import static com.sydanix.mobilehealth.ui.main.Flow.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Department;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.ui.index.MyJoinServiceTeamActivity;
import com.sydanix.mobilehealth.ui.org.MedicalOrgActivity;
import com.sydanix.mobilehealth.ui.service.department.DeptHomeActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeActivity;
import com.sydanix.mobilehealth.widget.web.ProgressWebView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** A hospital's page, opened from the home tab's recommended hospital, and its services. */
@RunWith(RobolectricTestRunner.class)
public class HospitalTest {

	/** Taps the home tab's recommended hospital (榕城第一人民医院); returns its page, shown in the home tab. */
	static Fragment hospital(MainTabActivity main) {
		// Before the tap, the home tab's first page is the home fragment. After row 0 is tapped,
		// that same slot holds the hospital page, a HospitalMainTabActivity fragment.
		Fragment home = Flow.firstPage(main);
		ListView list = (ListView) home.getView().findViewById(R.id.recomend_list);
		rows(list);
		Flow.tapRow(list, 0);
		Fragment hospital = Flow.firstPage(main);
		assertTrue(hospital instanceof HospitalMainTabActivity);
		return hospital;
	}

	/** The hospital's 首页 tab. */
	static View hospitalHome(MainTabActivity main) {
		return Flow.hospitalTab(hospital(main), 0).getView();
	}

	/** The page's header and its 简介 tab; 回首页 goes back to the home tab. */
	@Test
	public void theRecommendedHospitalOpensItsPage() {
		MainTabActivity main = Flow.mainScreen();
		Fragment hospital = hospital(main);
		View page = hospital.getView();
		// The header fields of 榕城第一人民医院 as the back end supplies them.
		assertEquals("榕城第一人民医院", ((TextView) page.findViewById(R.id.hospital_name_tv)).getText().toString());
		assertEquals("三级甲等", ((TextView) page.findViewById(R.id.org_grade_tv)).getText().toString());
		assertEquals("市医保", ((TextView) page.findViewById(R.id.medicare_tv)).getText().toString());
		String intro = texts(Flow.hospitalTab(hospital, 1).getView());
		// The intro's texts carry the bus routes, phone, email and address. The description check
		// starts with "|", so the description must begin a text of its own.
		assertTrue(intro, intro.contains("1路、5路、K2路东街口站") && intro.contains("0591-88880001") && intro.contains("office@rc1.example")
				&& intro.contains("鼓楼区东街100号"));
		assertTrue(intro, intro.contains("|榕城第一人民医院是一所集医疗、教学、科研于一体的综合性医院"));
		// 回首页 replaces the first page with HomeFragment again.
		page.findViewById(R.id.back_home).performClick();
		assertTrue(Flow.firstPage(main) instanceof HomeFragment);
	}

	/**
	 * From the hospital list (找医院) the page opens in a screen of its own, with the grade name, medicare
	 * type and email the home tab's start shows; 回首页 closes it.
	 */
	@Test
	public void aHospitalFromTheListOpensInItsOwnScreen() {
		Flow.firstPage(Flow.mainScreen()).getView().findViewById(R.id.module_medical_org_tv).performClick();
		MedicalOrgActivity list = Flow.next(MedicalOrgActivity.class);
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		List<String> shown = rows(rows);
		// Rows render as "name|…", so the hospital's row is found by its name prefix and its index
		// taken from the rendered list; get() throws if no row matches.
		Flow.tapRow(rows, shown.indexOf(shown.stream().filter(r -> r.startsWith("鹭岛中山医院|")).findFirst().get()));
		HospitalMainTabWrapActivity page = Flow.next(HospitalMainTabWrapActivity.class);
		Flow.idle();
		assertEquals("鹭岛中山医院", Flow.text(page, R.id.hospital_name_tv));
		assertEquals("三级甲等", Flow.text(page, R.id.org_grade_tv));
		assertEquals("市医保", Flow.text(page, R.id.medicare_tv));
		// In the wrap screen the page fragment sits in R.id.container, and its tab 1 is the intro.
		String intro = texts(Flow.hospitalTab(page.getSupportFragmentManager().findFragmentById(R.id.container), 1).getView());
		assertTrue(intro, intro.contains("office@ldzs.example"));
		page.findViewById(R.id.back_home).performClick();
		// Here 回首页 finishes the wrap screen rather than swapping a fragment.
		assertTrue(page.isFinishing());
	}

	/** The heart follows the hospital, the home tab then lists it among the followed; tapping again unfollows. */
	@Test
	public void followAndUnfollowTheHospital() throws Exception {
		// logIn gives a fresh account, so the followed-hospital total starts at 0.
		StandIns.logIn();
		MainTabActivity main = Flow.mainScreen();
		View heart = hospital(main).getView().findViewById(R.id.switch_focus);
		heart.performClick();
		// The toast appears after the follow request returns, hence the wait; the back end then
		// counts one followed hospital for this accessKey.
		waitFor(() -> "已关注".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, StandIns.post(AppConfig.NetWork.URI_MY_FOCUS_HOSPITAL, "accessKey", Flow.accessKey()).getInt("total"));
		heart.performClick();
		waitFor(() -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, StandIns.post(AppConfig.NetWork.URI_MY_FOCUS_HOSPITAL, "accessKey", Flow.accessKey()).getInt("total"));
	}

	/** Made the home page, the hospital is followed and the next start opens it in the home tab. */
	@Test
	public void theHospitalMadeTheHomePageOpensOnTheNextStart() throws Exception {
		StandIns.logIn();
		hospital(Flow.mainScreen()).getView().findViewById(R.id.set_home).performClick();
		// The home-page toast shows at once, while the follow that comes with it is signalled
		// later by the 已关注 toast.
		assertEquals("已设定为默认首页", ShadowToast.getTextOfLatestToast());
		waitFor(() -> "已关注".equals(ShadowToast.getTextOfLatestToast()));

		// A second mainScreen stands for the next start. Its first page must be the hospital page,
		// and the page's name is filled in only once the hospital's data loads.
		MainTabActivity next = Flow.mainScreen();
		Fragment first = Flow.firstPage(next);
		assertTrue(first instanceof HospitalMainTabActivity);
		TextView name = (TextView) first.getView().findViewById(R.id.hospital_name_tv);
		waitFor(() -> "榕城第一人民医院".equals(name.getText().toString()));
		assertEquals("市医保", ((TextView) first.getView().findViewById(R.id.medicare_tv)).getText().toString());
		String intro = texts(Flow.hospitalTab(first, 1).getView());
		assertTrue(intro, intro.contains("鼓楼区东街100号") && intro.contains("office@rc1.example"));
	}

	/** The 科室 tab groups the departments; a department opens its page. */
	@Test
	public void departmentsAreGroupedAndOpen() {
		View page = Flow.hospitalTab(hospital(Flow.mainScreen()), 2).getView();
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.dept_category_list);
		// The adapter is set only once the department categories have loaded.
		waitFor(() -> list.getExpandableListAdapter() != null);
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		// Group 0 is 内科, and child 1 of that group is 呼吸内科.
		assertEquals("内科|", texts(list.getExpandableListAdapter().getGroupView(0, true, null, list)));
		assertEquals("呼吸内科|", texts(list.getExpandableListAdapter().getChildView(0, 1, false, null, list)));
		View child = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
		// The click goes through performItemClick with the child's flat position, packed from
		// group 0 and child 1, so the list's child-click handling runs. The DeptHomeActivity that
		// starts carries the Department under the key "dept".
		list.performItemClick(child, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
		assertEquals("呼吸内科", ((Department) started(DeptHomeActivity.class).getSerializableExtra("dept")).getName());
	}

	/** The 医生 tab lists the hospital's doctors; a doctor opens the doctor's page. */
	@Test
	public void doctorsAreListedAndOpen() {
		View page = Flow.hospitalTab(hospital(Flow.mainScreen()), 3).getView();
		ListView list = (ListView) page.findViewById(R.id.recomend_list);
		// The doctors tab reuses the recomend_list id. Row 0 is 王建国, whose Doctor reaches
		// DoctorHomeActivity under the key "doctor".
		assertTrue(rows(list).get(0), rows(list).get(0).startsWith("王建国|"));
		Flow.tapRow(list, 0);
		assertEquals("王建国", ((Doctor) started(DoctorHomeActivity.class).getSerializableExtra("doctor")).getName());
	}

	/** The announcements list opens from the ticker, after a failed load on a tap; an announcement opens its web page. */
	@Test
	public void announcementsAreListedAndOpen() {
		View home = hospitalHome(Flow.mainScreen());
		// The ticker gets its click listener only after the hospital's home tab has loaded, so the
		// click waits for it.
		waitFor(() -> home.findViewById(R.id.hospital_news).hasOnClickListeners());
		// failNext makes the back end answer the next request to the last path segment of
		// URI_HOSPITAL_PUBLISH_ALL with HTTP 503, so the news screen's first load fails.
		StandIns.failNext(AppConfig.NetWork.URI_HOSPITAL_PUBLISH_ALL);
		home.findViewById(R.id.hospital_news).performClick();
		HospitalNewsActivity news = Flow.next(HospitalNewsActivity.class);
		View failed = news.findViewById(android.R.id.empty);
		// After the failure the empty view shows warn_check_network. Tapping it reloads, and this
		// time the answer holds 4 rows.
		waitFor(() -> texts(failed).equals(news.getString(R.string.warn_check_network) + "|"));
		failed.performClick();
		ListView list = (ListView) news.findViewById(android.R.id.list);
		assertEquals(4, rows(list).size());
		assertTrue(rows(list).get(0), rows(list).get(0).startsWith("医保结算系统升级公告|"));
		Flow.tapRow(list, 0);
		HospitalNewsInfoWeb web = Flow.next(HospitalNewsInfoWeb.class);
		// Row 0's page is URI_NEWS_WEBSITE followed by the id n4, read from the web view's last
		// loaded URL.
		assertEquals(AppConfig.NetWork.URI_NEWS_WEBSITE + "n4", shadowOf((ProgressWebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** The visit guide lists its titles; a guide opens its web page. */
	@Test
	public void theVisitGuideIsListedAndOpens() {
		hospitalHome(Flow.mainScreen()).findViewById(R.id.cure_guide).performClick();
		HospitalGuideActivity guide = Flow.next(HospitalGuideActivity.class);
		ListView list = (ListView) guide.findViewById(android.R.id.list);
		// There are two guides, and row 1 opens URI_GUIDE_WEBSITE followed by g1.
		assertEquals(Arrays.asList("医保就诊须知|", "就诊流程|"), rows(list));
		Flow.tapRow(list, 1);
		HospitalGuideInfoWeb web = Flow.next(HospitalGuideInfoWeb.class);
		assertEquals(AppConfig.NetWork.URI_GUIDE_WEBSITE + "g1", shadowOf((ProgressWebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** Rooms by building and floor; another building shows its own floors; the map icon opens the map. */
	@Test
	public void roomsAreFoundByBuildingAndFloor() {
		hospitalHome(Flow.mainScreen()).findViewById(R.id.building_search).performClick();
		HospitalBuildingSearchActivity screen = Flow.next(HospitalBuildingSearchActivity.class);
		ListView floors = (ListView) screen.findViewById(R.id.listView);
		ListView rooms = (ListView) screen.findViewById(R.id.subListView);
		// The first building opens with floors 1 to 3 and the rooms of its first floor.
		assertEquals(Arrays.asList("第1层|", "第2层|", "第3层|"), rows(floors));
		assertEquals(Arrays.asList("挂号收费处|", "儿科诊区|", "药房|"), rows(rooms));

		RadioGroup buildings = (RadioGroup) screen.findViewById(R.id.gadiogroup);
		assertEquals("住院楼", ((TextView) buildings.getChildAt(1)).getText().toString());
		buildings.getChildAt(1).performClick();
		// Tapping the second building, 住院楼, reloads the floor list to six entries; floor row 4
		// then lists only 心内科病区.
		waitFor(() -> Flow.own(floors).getCount() == 6);
		Flow.tapRow(floors, 4);
		assertEquals(Arrays.asList("心内科病区|"), rows(rooms));

		screen.findViewById(R.id.header_right_ib).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ImageView map = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.image);
		waitFor(() -> map.getDrawable() != null);
		// The map dialog's image counts as loaded only when it holds a
		// RoundedBitmapDisplayer.RoundedDrawable, the drawable the image loader's rounded
		// displayer sets for a decoded bitmap; any other drawable fails.
		assertTrue("the map image, not the failure icon", map.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
	}

	/** Prices by category; another category lists its own items. */
	@Test
	public void pricesAreListedByCategory() {
		hospitalHome(Flow.mainScreen()).findViewById(R.id.price_public).performClick();
		HospitalPriceSearchActivity screen = Flow.next(HospitalPriceSearchActivity.class);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Each price row renders as name|price/unit|specification|maker|.
		assertEquals(Arrays.asList("硝苯地平缓释片|18.50/盒|10mg*30片|某制药有限公司|", "阿莫西林胶囊|9.80/盒|0.25g*24粒|某药业股份公司|"), rows(list));
		RadioGroup categories = (RadioGroup) screen.findViewById(R.id.gadiogroup);
		assertEquals("检查项目", ((TextView) categories.getChildAt(1)).getText().toString());
		categories.getChildAt(1).performClick();
		// Switching to 检查项目 reloads the list. The wait ends once the first row is 血常规, and this
		// category holds two items.
		waitFor(() -> rows(list).get(0).startsWith("血常规|"));
		assertEquals(2, rows(list).size());
	}

	/** The hospital's doctors and teams to sign with. */
	@Test
	public void theHospitalsDoctorsAndTeamsToSignWith() throws Exception {
		StandIns.logIn();
		hospitalHome(Flow.mainScreen()).findViewById(R.id.sign_doctor).performClick();
		SignDoctorListActivityWithHospital screen = Flow.next(SignDoctorListActivityWithHospital.class);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Every listed doctor or team names 榕城第一人民医院, and 心血管健康管理团队 is among them.
		for (String row : rows(list)) {
			assertTrue(row, row.contains("榕城第一人民医院"));
		}
		assertTrue(rows(list).toString(), rows(list).toString().contains("心血管健康管理团队"));
	}

	/** A user without a profile is sent to complete it first. */
	@Test
	public void signingAtTheHospitalAsksForTheProfileFirst() {
		hospitalHome(Flow.mainScreen()).findViewById(R.id.sign_doctor).performClick();
		// This test makes no logIn call. The tap shows the profile toast and starts
		// UserInfoActivity instead of opening the list.
		assertEquals("尚未完善个人信息，请先完善个人信息！", ShadowToast.getTextOfLatestToast());
		started(com.sydanix.mobilehealth.ui.user.UserInfoActivity.class);
	}

	/** From a doctor's page (the 医生 tab), the teams the doctor belongs to. */
	@Test
	public void aDoctorsTeamsToSignWith() {
		View page = Flow.hospitalTab(hospital(Flow.mainScreen()), 3).getView();
		ListView doctors = (ListView) page.findViewById(R.id.recomend_list);
		rows(doctors);
		Flow.tapRow(doctors, 0); // 王建国
		DoctorHomeActivity doctor = Flow.next(DoctorHomeActivity.class);
		View sign = doctor.findViewById(R.id.sign_doctor_ll);
		// The sign entry on the doctor's page becomes visible only after loading, so the test
		// waits for it before clicking.
		waitFor(() -> sign.getVisibility() == View.VISIBLE);
		sign.performClick();
		SignDoctorListActivityWithDoctor screen = Flow.next(SignDoctorListActivityWithDoctor.class);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertTrue(rows(list).toString(), rows(list).toString().contains("心血管健康管理团队"));
	}

	/** My service teams lists the team the user signed with (its chat: ui/message ServiceTeamMessageTest). */
	@Test
	public void myServiceTeamsOpenTheTeamChat() throws Exception {
		StandIns.logIn();
		// Signs the account to team2 for service item s4 directly, with category 1, one year and
		// sum 0, so that My service teams has a team to list.
		StandIns.post(AppConfig.NetWork.URI_DOCTOR_SERVICE_SIGN, "accessKey", Flow.accessKey(), "category", 1, "teamId", "team2",
				"chosedItemId", "s4", "signYear", 1, "sum", 0, "address", "晋安区福新路8号");
		hospitalHome(Flow.mainScreen()).findViewById(R.id.hospital_team).performClick();
		MyJoinServiceTeamActivity screen = Flow.next(MyJoinServiceTeamActivity.class);
		waitFor(() -> screen.findViewById(android.R.id.list) != null);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// The signed team is expected as the first row, 社区家庭医生团队.
		assertTrue(rows(list).get(0), rows(list).get(0).startsWith("社区家庭医生团队|"));
	}
}
