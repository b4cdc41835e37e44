/*
 * Hosts two fragment pages, DoctorVisitReportFragment and then DoctorVisitResultFragment, in a
 * ViewPager with a SmartTabLayout strip. onLoggedCreate sets the layout and title, then calls
 * initView. initView installs a tab provider that inflates one text tab per page, builds the page
 * adapter and attaches the pager to the tab strip.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.widget.smarttablayout.SmartTabLayout;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItem;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItems;

public class DoctorVisitTabActivity extends LoggedActivity {
	public final static String EXTRA_ORG = "org";
	/**
	 * createTabView indexes this array by page position, so it needs one entry per page, in page
	 * order; there are two pages here.
	 */
	private static final int[] TAB_TITELS = { R.string.label_visit_date, R.string.label_visit_confirm };
	private MedicalOrg mMedicalOrg;
	private SmartTabLayout mSmartTabLayout;
	private LayoutInflater mLayoutInflater;

	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_my_doctor_home);
		setTitle(R.string.module_my_visit_doctor);
		initView();
	}

	private void initView() {
		mLayoutInflater = LayoutInflater.from(this);
		mSmartTabLayout = (SmartTabLayout) findViewById(R.id.smart_tab_layout);
		mSmartTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {

			@Override
			public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
				View view = mLayoutInflater.inflate(R.layout.item_custom_text_tab, container, false);
				TextView textView = (TextView) view.findViewById(R.id.custom_text);
				// The tab text comes from TAB_TITELS by position, not from the titles given to the
				// FragmentPagerItems.
				textView.setText(TAB_TITELS[position]);
				return view;
			}
		});
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		FragmentPagerItems pages = new FragmentPagerItems(this);

		// The order of the adds fixes each page's position, and so which TAB_TITELS entry labels
		// it.
		pages.add(FragmentPagerItem.of(getString(R.string.label_sign_doctor_no), DoctorVisitReportFragment.class));
		pages.add(FragmentPagerItem.of(getString(R.string.label_focus_doctor), DoctorVisitResultFragment.class));
		FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);
		viewPager.setAdapter(adapter);
		mSmartTabLayout.setViewPager(viewPager);
	}

	public MedicalOrg getMedicalOrg() {
		return mMedicalOrg;
	}
}
