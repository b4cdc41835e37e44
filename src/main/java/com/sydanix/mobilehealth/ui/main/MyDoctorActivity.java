/*
 * Shows two swipeable tabs, one for signed doctors and one for followed doctors, each backed by
 * its own fragment. The tab strip draws its own tab views and is bound to the ViewPager, so
 * swiping and tapping stay in step.
 */
package com.sydanix.mobilehealth.ui.main;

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
import com.sydanix.mobilehealth.ui.org.CollectDoctorFragment;
import com.sydanix.mobilehealth.ui.org.SignDoctorFragment;
import com.sydanix.mobilehealth.widget.smarttablayout.SmartTabLayout;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItem;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItems;

public class MyDoctorActivity extends LoggedActivity {

    public static final String EXTRA_ORG = "org";

    /**
     * Indexed by tab position in createTabView. The order must match the order in which pages are
     * added in initView.
     */
    private static final int[] TAB_TITELS = {
            R.string.label_sign_doctor_no, R.string.label_focus_doctor
    };

    private SmartTabLayout mSmartTabLayout;

    private LayoutInflater mLayoutInflater;

    private MedicalOrg mMedicalOrg;


    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        // The layout must be set before initView, which looks up the tab strip and pager in it.
        setContentView(R.layout.activity_my_doctor_home);
        setTitle(R.string.module_my_doctor);
        initView();
    }

    private void initView() {
        mLayoutInflater = LayoutInflater.from(this);
        mSmartTabLayout = (SmartTabLayout) findViewById(R.id.smart_tab_layout);
        mSmartTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {

            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                // Each tab is inflated from item_custom_text_tab and labelled from TAB_TITELS at
                // its position, not from the adapter's page titles.
                View view = mLayoutInflater.inflate(R.layout.item_custom_text_tab, container, false);
                TextView textView = (TextView) view.findViewById(R.id.custom_text);
                textView.setText(TAB_TITELS[position]);

                return view;
            }
        });
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Page 0 is SignDoctorFragment and page 1 is CollectDoctorFragment, which lines up with
        // the two entries in TAB_TITELS.
        FragmentPagerItems pages = new FragmentPagerItems(this);
        pages.add(FragmentPagerItem.of(getString(R.string.label_sign_doctor_no), SignDoctorFragment.class));
        pages.add(FragmentPagerItem.of(getString(R.string.label_focus_doctor), CollectDoctorFragment.class));
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        // The pager must already have its adapter when it is bound, because the tab strip builds
        // one tab per adapter page.
        mSmartTabLayout.setViewPager(viewPager);
    }

    /**
     * Returns mMedicalOrg, which no shown code in this class assigns.
     */
    public MedicalOrg getMedicalOrg() {
        return mMedicalOrg;
    }
}
