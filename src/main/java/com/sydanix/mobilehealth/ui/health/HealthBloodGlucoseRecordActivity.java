/*
 * Shows a relative's blood-glucose records in two swipeable tabs, a list and a curve, each backed
 * by a fragment. The relativeId from the launching intent goes into one Bundle shared by both
 * fragments, and a SmartTabLayout bound to the ViewPager draws the tabs from a shared item layout.
 */
package com.sydanix.mobilehealth.ui.health;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.widget.smarttablayout.SmartTabLayout;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItem;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItems;

public class HealthBloodGlucoseRecordActivity extends LoggedActivity {
	private SmartTabLayout mSmartTabLayout;
	private String mRelativeId;
	/**
	 * Tab labels by page position; createTabView indexes this array directly, so its order and
	 * length must match the pages added below, list then curve.
	 */
	private static final int[] TAB_TITELS = new int[] { R.string.tab_list,
			R.string.tab_curve };
	private LayoutInflater mLayoutInflater;

	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_health_blood_glucose_record);
		setTitle(R.string.title_blood_glucose_record);
		initView();
	}

	private void initView() {
		mRelativeId = getIntent().getStringExtra("relativeId");
		mLayoutInflater = LayoutInflater.from(this);
		mSmartTabLayout = (SmartTabLayout) findViewById(R.id.smart_tab_layout);
		// The provider is set before setViewPager, which is where the tab strip builds its tabs
		// from the adapter.
		mSmartTabLayout
				.setCustomTabView(new SmartTabLayout.TabProvider() {

					@Override
					public View createTabView(ViewGroup container,
							int position, PagerAdapter adapter) {
						View view = mLayoutInflater.inflate(
								R.layout.item_default_tab, container, false);
						TextView textView = (TextView) view
								.findViewById(R.id.tab_text);
						textView.setText(TAB_TITELS[position]);
						return view;
					}
				});
		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		FragmentPagerItems pages = new FragmentPagerItems(this);
		Bundle bundle = new Bundle();
		// relativeId stays null when the intent lacks it and is passed on unchanged; the same
		// Bundle instance is given to both fragments.
		bundle.putString("relativeId", mRelativeId);
		pages.add(FragmentPagerItem.of(getString(R.string.tab_list),
				BloodGlucoseListFragment.class, bundle));
		pages.add(FragmentPagerItem.of(getString(R.string.tab_curve),
				BloodGlucoseCurveFragment.class, bundle));
		FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
				getSupportFragmentManager(), pages);
		viewPager.setAdapter(adapter);
		// Binding after setAdapter lets the tab strip read the two pages and keep tab selection in
		// step with swipes.
		mSmartTabLayout.setViewPager(viewPager);
	}
}
