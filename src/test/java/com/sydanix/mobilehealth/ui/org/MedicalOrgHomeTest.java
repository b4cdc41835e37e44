/*
 * Reaches MedicalOrgActivity's hospital home in two ways. homeFromMySignOrders logs in, signs a
 * service over HTTP and opens the home from the order's row. homeById goes through
 * HospitalHomeWrapActivity with only an id. The tests check the home's department tree and
 * doctors, the profile, the map route, and following the hospital. started consumes the next
 * started intent, so each call must follow exactly one launch. The follow state outlives the
 * screen, so it is read back from MyFocusActivity and from a freshly loaded home.
 */
package com.sydanix.mobilehealth.ui.org;

import static com.sydanix.mobilehealth.StandIns.waitFor;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.clickRow;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.item;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.names;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.text;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.texts;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgTabActivityTest.mapView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Department;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.main.HospitalMainTabWrapActivity;
import com.sydanix.mobilehealth.ui.service.department.DeptHomeActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeActivity;
import com.sydanix.mobilehealth.ui.user.UserLoginActivity;
import com.sydanix.mobilehealth.ui.user.focus.MyFocusActivity;
import com.sydanix.mobilehealth.ui.user.signOrder.MySignOrderActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * A hospital's home (departments, doctors) reached from my sign orders, its
 * profile, following it and finding it under my followed hospitals; the id-only entry
 * HospitalHomeWrapActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalOrgHomeTest {

	/**
	 * Organisation id of the hospital the signed order and the by-id home refer to.
	 */
	private static final String RC1 = "f98049680a414acdba091169df384a98";

	@Before
	public void standIns() {
		StandIns.start();
		AppPreference.init(RuntimeEnvironment.getApplication());
	}

	/** Logs in, signs 王建国's free service, and opens his hospital from the order's row in my sign orders. */
	static MedicalOrgHomeActivity homeFromMySignOrders() throws Exception {
		StandIns.logIn();
		// A free sign (sum 0) with doctor doc1 at RC1, so MySignOrderActivity has an order whose
		// row leads to this hospital.
		JSONObject signed = StandIns.post(AppConfig.NetWork.URI_DOCTOR_SERVICE_SIGN, "doctorId", "doc1", "orgId", RC1,
				"accessKey", UserInfo.getUserInfo(RuntimeEnvironment.getApplication()).getAccessKey(), "signYear", "1",
				"sum", "0", "category", "0", "customerCategory", "0", "address", "鼓楼区东街1号", "chosedItemId", "s3,");
		assertTrue(signed.toString(), signed.getBoolean("success"));
		MySignOrderActivity orders = Robolectric.buildActivity(MySignOrderActivity.class).setup().get();
		ListView list = (ListView) orders.findViewById(android.R.id.list);
		// Waits for at least one data row beyond headers and footers.
		waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		// hospital_detail_ll inside the order row is what opens the hospital home.
		item(list, list.getHeaderViewsCount()).findViewById(R.id.hospital_detail_ll).performClick();
		return started(orders, MedicalOrgHomeActivity.class);
	}

	/**
	 * Takes the next started intent, asserts its target class, and builds that activity with it
	 * through setup(); a second call with no new launch gets null and throws.
	 */
	static <T extends Activity> T started(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/**
	 * Searches only the activity's own fragments, not child managers, unlike
	 * HospitalCardTest.find; throws if none matches.
	 */
	static <T extends Fragment> T fragment(FragmentActivity host, Class<T> type) {
		for (Fragment f : host.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The home's more-menu item 关注 / 取消关注, as the header button shows it. */
	static MenuItem focusItem(Activity home) {
		// The header button opens a PopupMenu, and the latest menu's focus item is read; its title
		// shows the current follow state.
		home.findViewById(R.id.header_right_ib).performClick();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_focus);
	}

	static void tap(MenuItem item) {
		// Calls the listener of the latest popup menu with the item, as a tap on it would.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
	}

	/** The home shows the hospital, its two-level department tree and its doctors; each opens its page. */
	@Test
	public void aHospitalHomeShowsItsDepartmentTreeAndDoctors() throws Exception {
		MedicalOrgHomeActivity home = homeFromMySignOrders();
		assertEquals("榕城第一人民医院", text(home, R.id.name_tv));
		assertEquals("三级甲等", text(home, R.id.grade_tv));
		assertEquals("公立医院", text(home, R.id.kind_tv));

		ExpandableListView depts = (ExpandableListView) fragment(home, DeptCategoryFragment.class).getView()
				.findViewById(R.id.dept_category_list);
		// The adapter is set asynchronously; three top-level departments are expected.
		waitFor(() -> depts.getExpandableListAdapter() != null && depts.getExpandableListAdapter().getGroupCount() == 3);
		assertEquals(2, depts.getExpandableListAdapter().getChildrenCount(0)); // 内科: 心血管内科, 呼吸内科
		// Flat position 1 is group 0's first child, which holds only while group 0 is expanded.
		View cardiology = item(depts, 1);
		assertEquals("心血管内科", ((TextView) cardiology.findViewById(R.id.name_tv)).getText().toString());
		// A click at a child's flat position opens DeptHomeActivity with that department.
		depts.performItemClick(cardiology, 1, 0);
		Intent dept = shadowOf(home).getNextStartedActivity();
		assertEquals(DeptHomeActivity.class.getName(), dept.getComponent().getClassName());
		assertEquals("d11", ((Department) dept.getSerializableExtra("dept")).getDepartmentId());

		ListView doctors = (ListView) fragment(home, RecommendDoctorFragment.class).getView().findViewById(R.id.recomend_list);
		waitFor(() -> doctors.getAdapter() != null && doctors.getAdapter().getCount() == 4);
		assertEquals("王建国", ((TextView) item(doctors, 0).findViewById(R.id.name_tv)).getText().toString());
		// Position and id 1 both select the second doctor.
		doctors.performItemClick(item(doctors, 1), 1, 1);
		Intent doctor = shadowOf(home).getNextStartedActivity();
		assertEquals(DoctorHomeActivity.class.getName(), doctor.getComponent().getClassName());
		assertEquals("李慧", ((Doctor) doctor.getSerializableExtra("doctor")).getName());
	}

	/** The profile opened from the home shows the hospital's kind, class, counts and contacts. */
	@Test
	public void theProfileShowsTheHospitalsDetails() throws Exception {
		MedicalOrgHomeActivity home = homeFromMySignOrders();
		home.findViewById(R.id.medical_org_detail_tv).performClick();
		MedicalOrgDetailActivity detail = started(home, MedicalOrgDetailActivity.class);
		assertEquals("榕城第一人民医院", text(detail, R.id.name_tv));
		assertEquals("公立", text(detail, R.id.org_kind_tv));
		assertEquals("综合", text(detail, R.id.org_class_tv));
		// Counts are shown with their prefixes, as in "医生4人".
		assertEquals("医生4人", text(detail, R.id.doctor_count_tv));
		assertEquals("科室6个", text(detail, R.id.dept_count_tv));
		assertEquals("地址：鼓楼区东街100号", text(detail, R.id.org_address_tv));
		assertEquals("0591-88880001", text(detail, R.id.contact_method_tv));
		assertEquals("1路、5路、K2路东街口站", text(detail, R.id.bus_line_tv));

		detail.findViewById(R.id.view_all_tv).performClick();
		// view_all_tv toggles; once expanded its label reads 收起.
		assertEquals("收起", text(detail, R.id.view_all_tv));
		detail.findViewById(R.id.map_ll).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(MedicalOrgMapActivity.class.getName(), map.getComponent().getClassName());
		// The map gets the same MedicalOrg; getLan carries 26.0745.
		assertEquals(26.0745, ((MedicalOrg) map.getSerializableExtra("org")).getLan(), 1e-9);
	}

	/** The hospital home as HospitalHomeWrapActivity opens it from an id. */
	static MedicalOrgHomeActivity homeById(String orgId) {
		// Given only an id, the wrap loads the hospital, starts the home and finishes; waiting for
		// isFinishing makes sure the intent was started before started() reads it.
		HospitalHomeWrapActivity wrap = Robolectric.buildActivity(HospitalHomeWrapActivity.class,
				new Intent().putExtra(HospitalHomeWrapActivity.PARAM_EXTRA_ORG_ID, orgId)).setup().get();
		waitFor(() -> wrap.isFinishing());
		return started(wrap, MedicalOrgHomeActivity.class);
	}

	/** The home's map draws the route from where I am to the hospital. */
	@Test
	public void theMapDrawsARouteFromHereToTheHospital() {
		// Only this test calls inFuzhou; the test without a position leaves it out and gets no
		// route.
		MedicalOrgTabActivityTest.inFuzhou();
		MedicalOrgHomeActivity home = homeById(RC1);
		home.findViewById(R.id.org_map_tv).performClick();
		MedicalOrgMapActivity map = started(home, MedicalOrgMapActivity.class);
		// The map view's texts show the route count and the start position.
		waitFor(() -> texts(mapView(map)).contains("路线 1"));
		assertTrue(texts(mapView(map)), texts(mapView(map)).contains("我的位置 26.087"));
	}

	/** Without a position (location off): no route, and the screen says so. */
	@Test
	public void withoutAPositionTheMapFindsNoRoute() {
		MedicalOrgHomeActivity home = homeById(RC1);
		home.findViewById(R.id.org_map_tv).performClick();
		MedicalOrgMapActivity map = started(home, MedicalOrgMapActivity.class);
		// No position: a toast says no route was found and the count is 0.
		waitFor(() -> "未找到合适的路线".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(texts(mapView(map)), texts(mapView(map)).contains("路线 0"));
	}

	/** A followed hospital is under Mine → my follows; unfollowing takes it off. */
	@Test
	public void aFollowedHospitalIsListedUnderMyFollowsUntilUnfollowed() throws Exception {
		MedicalOrgHomeActivity home = homeFromMySignOrders();
		MenuItem focus = focusItem(home);
		// Before following, the item reads 关注.
		assertEquals("关注", focus.getTitle().toString());
		tap(focus);
		waitFor(() -> "已关注".equals(ShadowToast.getTextOfLatestToast()));

		MyFocusActivity mine = Robolectric.buildActivity(MyFocusActivity.class).setup().get();
		ListView hospitals = (ListView) fragment(mine, FocusHospitalFragment.class).getView().findViewById(android.R.id.list);
		// Exactly one followed hospital; its row opens the micro-site with that org.
		waitFor(() -> names(hospitals).equals(Arrays.asList("榕城第一人民医院")));
		clickRow(hospitals, 0);
		Intent site = shadowOf(mine).getNextStartedActivity();
		assertEquals(HospitalMainTabWrapActivity.class.getName(), site.getComponent().getClassName());
		assertEquals(RC1, ((MedicalOrg) site.getSerializableExtra("org")).getOrgId());

		// The home loaded by id knows that I follow it.
		focus = focusItem(homeById(RC1));
		// A home loaded by id reads the saved follow state, so the item now offers 取消关注.
		assertEquals("取消关注", focus.getTitle().toString());
		tap(focus);
		waitFor(() -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
		MyFocusActivity again = Robolectric.buildActivity(MyFocusActivity.class).setup().get();
		ListView none = (ListView) fragment(again, FocusHospitalFragment.class).getView().findViewById(android.R.id.list);
		// After unfollowing, the empty view shows 暂无数据 and the list has no rows.
		waitFor(() -> MedicalOrgActivityTest.texts(none.getEmptyView()).contains("暂无数据"));
		assertTrue(names(none).isEmpty());
	}

	/** The home by id (HospitalHomeWrapActivity), and the follow button's login gate: logged out, 关注 opens the login screen. */
	@Test
	public void theHomeLoadedByIdAsksALoggedOutUserToLogInToFollow() {
		// No login in this test, so following must be refused.
		MedicalOrgHomeActivity home = homeById("6b1d3c0e2f8a4e57b0c1d2e3f4a5b6c7");
		assertEquals("榕城妇幼保健院", text(home, R.id.name_tv));
		assertEquals("专科医院", text(home, R.id.class_tv));

		tap(focusItem(home));
		assertEquals("您尚未登录！", ShadowToast.getTextOfLatestToast());
		// The login screen is started for a result, so the home can continue after the login.
		Intent login = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
	}
}
