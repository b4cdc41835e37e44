/*
 * Walks a hospital's department screens under Robolectric against the back end that
 * StandIns.start() brings up once for the class. Each flow builds its entry activity, waits where
 * that screen loads asynchronously, and uses Screens.next to take the activity it went on to, so
 * each assertion runs on the screen a user would reach. Flow helpers turn views into '|'-joined
 * text, so a whole header or row is compared as one string. The directory test writes the hospital
 * into the saved UserInfo before building its screen and makes the first department-list request
 * fail before the second one loads.
 */
package com.sydanix.mobilehealth.ui.service;

import static com.sydanix.mobilehealth.ui.main.Flow.ORG1;
import static com.sydanix.mobilehealth.ui.main.Flow.own;
import static com.sydanix.mobilehealth.ui.main.Flow.rows;
import static com.sydanix.mobilehealth.ui.main.Flow.tapRow;
import static com.sydanix.mobilehealth.ui.service.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.PlatformDeptment;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.Flow;
import com.sydanix.mobilehealth.ui.org.HospitalHomeWrapActivity;
import com.sydanix.mobilehealth.ui.org.MedicalOrgHomeActivity;
import com.sydanix.mobilehealth.ui.org.PlatformDeptChooserActivity;
import com.sydanix.mobilehealth.ui.service.department.DepartmentClass;
import com.sydanix.mobilehealth.ui.service.department.DeptHomeActivity;
import com.sydanix.mobilehealth.ui.service.department.DeptHomeWrapActivity;
import com.sydanix.mobilehealth.ui.service.department.DeptInfoActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DepartmentInfoActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorListActivity;
import com.sydanix.mobilehealth.ui.service.doctor.IntroduceDepartmentActivity;
import com.sydanix.mobilehealth.widget.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A hospital's department home, doctors by platform department, the department pickers. */
@RunWith(RobolectricTestRunner.class)
public class DepartmentTest {

	/**
	 * Runs once for the whole class rather than before each test, so every test here talks to the
	 * same StandIns back end.
	 */
	@BeforeClass
	public static void standIns() {
		StandIns.start();
	}

	/** Hospital home → department tree → 心血管内科: its doctor, the title filter, its introduction. */
	@Test
	public void aDepartmentListsItsDoctorsFiltersThemByTitleAndShowsItsIntroduction() {
		// The wrap gets ORG1 as "orgId", loads that hospital and finishes; the load is
		// asynchronous, hence the wait on isFinishing before asking for the screen it opened.
		HospitalHomeWrapActivity wrap = Robolectric.buildActivity(HospitalHomeWrapActivity.class,
				new Intent().putExtra("orgId", ORG1)).setup().get();
		StandIns.waitFor(wrap::isFinishing);
		MedicalOrgHomeActivity home = next(wrap, MedicalOrgHomeActivity.class);
		// The tree view or its adapter may still be missing while the departments load, so the
		// wait checks both; reading the adapter straight from a missing view would throw.
		StandIns.waitFor(() -> home.findViewById(R.id.dept_category_list) != null
				&& ((ExpandableListView) home.findViewById(R.id.dept_category_list)).getExpandableListAdapter() != null);
		ExpandableListView tree = (ExpandableListView) home.findViewById(R.id.dept_category_list);
		ExpandableListAdapter depts = tree.getExpandableListAdapter();
		// Flow.texts ends each text with '|', as the header assertion below shows, so removing '|'
		// leaves the bare group label.
		assertEquals("内科", Flow.texts(depts.getGroupView(0, true, null, tree)).replace("|", ""));
		View cardiology = depts.getChildView(0, 0, false, null, tree);
		assertEquals("心血管内科", Flow.texts(cardiology).replace("|", ""));
		// Flat position 1 is the row right after group 0's header, its first child when that group
		// is expanded; the id is the adapter's own getChildId(0, 0).
		tree.performItemClick(cardiology, 1, depts.getChildId(0, 0));

		DeptHomeActivity dept = next(home, DeptHomeActivity.class);
		View header = dept.findViewById(R.id.stick_header);
		// The header's texts in order: department, hospital in brackets, the two tab labels and
		// the title filter, each followed by '|'.
		assertEquals("心血管内科|(榕城第一人民医院)|科室简介|科室医生|职称|", Flow.texts(header));
		ListView doctors = (ListView) dept.findViewById(R.id.doctor_list);
		List<String> shown = rows(doctors);
		assertEquals(1, shown.size());
		// Only the name-and-title prefix is fixed; the rest of the row is not compared.
		assertTrue(shown.get(0), shown.get(0).startsWith("王建国|主任医师|"));

		// 副主任医师: this department has none, so the list empties.
		dept.findViewById(R.id.filter_tv).performClick();
		// The filter is a PopupWindow, so it is found as the latest one the shadow application
		// recorded, not through the activity's views.
		PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView titles = (GridView) filter.getContentView().findViewById(R.id.technical_gv);
		// The title button's click handler is bound when the adapter makes the view, so a freshly
		// made view at position 1 is enough to pick that title.
		titles.getAdapter().getView(1, null, titles).performClick();
		assertEquals("副主任医师", ((TextView) dept.findViewById(R.id.filter_tv)).getText().toString());
		// The refiltered list reloads asynchronously, so this is a wait rather than an immediate
		// check.
		StandIns.waitFor(() -> own(doctors) == null);

		dept.findViewById(R.id.medical_org_detail_tv).performClick();
		DeptInfoActivity info = next(dept, DeptInfoActivity.class);
		assertEquals("心血管内科", ((TextView) info.findViewById(R.id.name_tv)).getText().toString());
		// trim() drops any surrounding whitespace so only the introduction itself is compared.
		assertEquals("高血压、冠心病、心律失常的诊治。", ((TextView) info.findViewById(R.id.dept_info_tv)).getText().toString().trim());
	}

	/** The platform departments, 内科 → 呼吸内科, lists that department's doctors in the user's city. */
	@Test
	public void aPlatformDepartmentListsItsDoctors() {
		// The user's city, as choosing it on the home screen keeps it (the stand-in's hospitals are in 福州).
		Location.getLocation(RuntimeEnvironment.getApplication()).switchCity("福州", "350100");
		// Both lists are asserted right after setup with no wait, so their rows are already there
		// once setup returns.
		DepartmentClass classes = Robolectric.buildActivity(DepartmentClass.class).setup().get();
		ListView parents = (ListView) classes.findViewById(R.id.listView);
		ListView children = (ListView) classes.findViewById(R.id.subListView);
		assertEquals("内科", rows(parents).get(0).replace("|", ""));
		// The string form of the whole list pins both the count and the order of 内科's two
		// children.
		assertEquals("[心血管内科|, 呼吸内科|]", rows(children).toString());

		// Index 1 is 呼吸内科, the second child just asserted.
		tapRow(children, 1);
		DoctorListActivity list = next(classes, DoctorListActivity.class);
		assertEquals("呼吸内科", Flow.title(list));
		List<String> shown = rows((ListView) list.findViewById(android.R.id.list));
		assertEquals(1, shown.size());
		assertTrue(shown.get(0), shown.get(0).startsWith("李慧|"));
	}

	/** The chooser's grid of platform departments returns the one tapped. */
	@Test
	public void thePlatformDepartmentChooserReturnsTheDepartmentTapped() {
		PlatformDeptChooserActivity chooser = Robolectric.buildActivity(PlatformDeptChooserActivity.class).setup().get();
		// instanceof is false for null too, so the wait covers both a missing list and one that is
		// not yet the expandable list.
		StandIns.waitFor(() -> chooser.findViewById(android.R.id.list) instanceof ExpandableListView);
		ExpandableListView groups = (ExpandableListView) chooser.findViewById(android.R.id.list);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		assertEquals("内科", Flow.texts(adapter.getGroupView(0, false, null, groups)).replace("|", ""));
		// Group 0's single child is a GridView that holds all of that group's departments.
		GridView grid = (GridView) adapter.getChildView(0, 0, true, null, groups).findViewById(R.id.dept_child_gv);
		View respiratory = grid.getAdapter().getView(1, null, grid);
		// Position 1 and id 1 match the view made at position 1, the second department in 内科's
		// grid.
		grid.performItemClick(respiratory, 1, 1);

		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		PlatformDeptment dept = (PlatformDeptment) shadowOf(chooser).getResultIntent()
				.getSerializableExtra(PlatformDeptChooserActivity.EXTRA_PALTFORM_DEPT);
		assertEquals("01002", dept.getCode());
		assertEquals("呼吸内科", dept.getName());
	}

	/**
	 * My hospital's department directory (cached in the local table), grouped under the top
	 * departments; a tap opens the department's profile; a failed load says the network failed.
	 * Nothing in the app sets the user's hospital (UserInfo.org) or opens this screen, so the test
	 * stores the hospital itself.
	 */
	@Test
	public void myHospitalsDepartmentDirectoryGroupsItsDepartmentsAndOpensOne() {
		UserInfo me = UserInfo.getUserInfo(RuntimeEnvironment.getApplication());
		// Setting the org and saving it before building the screen means the activity finds the
		// hospital when it starts loading.
		me.setOrg("yxxyy");
		me.saveUserInfo();
		// Only the next request to URI_DEPARTMENT_LIST fails, so the first activity below sees the
		// failure and the second one loads normally.
		StandIns.failNext(AppConfig.NetWork.URI_DEPARTMENT_LIST);
		IntroduceDepartmentActivity offline = Robolectric.buildActivity(IntroduceDepartmentActivity.class).setup().get();
		View failed = offline.findViewById(android.R.id.empty);
		// The empty view shows the network warning alone, hence that string plus one '|'
		// separator.
		StandIns.waitFor(() -> Flow.texts(failed).equals(offline.getString(R.string.warn_check_network) + "|"));

		// A second, separate activity, built after the failure has been used up.
		IntroduceDepartmentActivity directory = Robolectric.buildActivity(IntroduceDepartmentActivity.class).setup().get();
		StickyListHeadersListView list = (StickyListHeadersListView) directory.findViewById(android.R.id.list);
		StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
		List<String> shown = new ArrayList<String>();
		Set<Long> sections = new HashSet<Long>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sections.add(list.getAdapter().getHeaderId(i));
			// Prefixing each row with its header's text gives strings like "内科|呼吸内科|"; collecting
			// header ids in a set collapses the repeats within one group.
			shown.add(Flow.texts(list.getAdapter().getHeaderView(i, null, list)) + Flow.texts(list.getAdapter().getView(i, null, list)));
		}
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("内科|心血管内科|", "内科|呼吸内科|", "外科|普外科|", "单一科室|儿科|")));
		assertEquals(4, shown.size());
		// Four rows under three headers: 内科 holds two departments, 外科 and 单一科室 one each.
		assertEquals("a header over each group", 3, sections.size());

		int respiratory = shown.indexOf("内科|呼吸内科|");
		// The click goes to the ListView the sticky list wraps; position and id are both the
		// adapter index found in shown.
		list.getWrappedList().performItemClick(list.getAdapter().getView(respiratory, null, list), respiratory, respiratory);
		DepartmentInfoActivity info = next(directory, DepartmentInfoActivity.class);
		// The profile's texts in order: name, phone label and number, address label and address,
		// then the introduction.
		assertEquals("呼吸内科|电话|0591-88881102|地址|门诊楼2层B区|慢阻肺、哮喘、肺部感染的诊治。|", Flow.texts(info.findViewById(R.id.parallax_scroll_view)));
	}

	/** The department loader (by id) opens that department's home, whose introduction is the department's. */
	@Test
	public void aDepartmentLoadedByIdOpensItsHome() {
		// Only the department id "d30" is passed; the wrap loads it and finishes, like the
		// hospital wrap above.
		DeptHomeWrapActivity wrap = Robolectric.buildActivity(DeptHomeWrapActivity.class,
				new Intent().putExtra(DeptHomeWrapActivity.PARAM_EXTRA_DEPT_ID, "d30")).setup().get();
		StandIns.waitFor(wrap::isFinishing);
		DeptHomeActivity dept = next(wrap, DeptHomeActivity.class);
		// Just the department and hospital prefix is checked, not the tab and filter labels after
		// it.
		assertTrue(Flow.texts(dept.findViewById(R.id.stick_header)).startsWith("儿科|(榕城第一人民医院)|"));
		assertTrue(rows((ListView) dept.findViewById(R.id.doctor_list)).get(0).startsWith("张丽|"));
		dept.findViewById(R.id.medical_org_detail_tv).performClick();
		assertEquals("儿童常见病、多发病的诊治。", ((TextView) next(dept, DeptInfoActivity.class).findViewById(R.id.dept_info_tv)).getText().toString().trim());
	}
}
