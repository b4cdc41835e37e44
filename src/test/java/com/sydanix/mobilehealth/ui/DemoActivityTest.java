/*
 * Robolectric tests that click the developer demo buttons through their real handlers and check
 * what each one starts. The first test reuses one DemoActivity for every button, so each check
 * must come right after its own click. The second test only checks the root view that the
 * pull-to-refresh demo puts under the content view.
 */
package com.sydanix.mobilehealth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.main.Flow;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.ui.org.MedicalOrgDetailActivity;
import com.sydanix.mobilehealth.ui.setting.NewFeatureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The developer screens (nothing in the app starts them) open, and so do the screens their buttons open. */
@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

	@Test
	public void theDemoButtonsOpenTheirScreens() {
		DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
		demo.findViewById(R.id.newFeatureBtn).performClick();
		// The new-feature screen is only checked as started; none of its views are read.
		Flow.started(NewFeatureActivity.class);
		demo.findViewById(R.id.loadingBtn).performClick();
		// The loading button shows a dialog rather than a screen, so the latest dialog is checked
		// instead of a started activity.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		demo.findViewById(R.id.orgBtn).performClick();
		MedicalOrgDetailActivity profile = Flow.next(MedicalOrgDetailActivity.class);
		assertEquals("福建尤溪中医院", Flow.text(profile, R.id.name_tv));

		demo.findViewById(R.id.arcBtn).performClick();
		ZrcListViewActivity cities = Flow.next(ZrcListViewActivity.class);
		// The row count is read from the list's adapter rows, so it must stay at six for as long
		// as the screen lists six entries.
		assertEquals(6, Flow.rows((ListView) cities.findViewById(android.R.id.list)).size()); // the six prefecture cities

		demo.findViewById(R.id.welcomeBtn).performClick();
		WelcomeActivity welcome = Flow.next(WelcomeActivity.class);
		welcome.findViewById(R.id.welcome_enter_btn).performClick();
		// MainTabActivity is not built here; its name is read from the application's queue of
		// started activities.
		assertEquals(MainTabActivity.class.getName(), org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
		// The welcome screen must also finish itself once it has started the main screen.
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void thePullToRefreshDemoOpens() {
		CubePtrDemoActivity ptr = Robolectric.buildActivity(CubePtrDemoActivity.class).setup().get();
		android.view.ViewGroup content = (android.view.ViewGroup) ptr.findViewById(android.R.id.content);
		// The PtrFrameLayout must be the first child of the content view, so the demo has to use
		// it as the root of its layout.
		assertTrue(content.getChildAt(0) instanceof com.sydanix.mobilehealth.widget.cube.ptr.PtrFrameLayout);
	}
}
