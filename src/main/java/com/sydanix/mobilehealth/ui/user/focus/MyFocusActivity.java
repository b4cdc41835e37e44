/*
 * Shows the user's followed hospitals and doctors as two swipeable pages under a tab strip.
 * onCreate sets the layout and title, then initView builds the views. initView gives the tab strip
 * a custom tab view provider, fills a ViewPager with one fragment page per tab, and then binds the
 * strip to the pager. Tab labels come from TAB_TITELS by position, so that array and the page list
 * must keep the same order and length.
 */
package com.sydanix.mobilehealth.ui.user.focus;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.org.FocusDoctorFragment;
import com.sydanix.mobilehealth.ui.org.FocusHospitalFragment;
import com.sydanix.mobilehealth.widget.smarttablayout.SmartTabLayout;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItem;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItems;

/**
 * 我的关注
 */
public class MyFocusActivity extends BaseActivity {
    private MedicalOrg mMedicalOrg;
    /**
     * Tab label resources indexed by tab position: entry 0 labels the hospital page and entry 1
     * the doctor page, the same order in which initView adds the pages.
     */
    private static final int[] TAB_TITELS = new int[] { R.string.my_focus_hospital, R.string.my_focus_doctor };

    public static final String EXTRA_ORG = "org";

    private SmartTabLayout mSmartTabLayout;
    private LayoutInflater mLayoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_focus_home);
        setTitle(R.string.my_focus);
        initView();
    }

    private void initView() {
        mLayoutInflater = LayoutInflater.from(this);
        mSmartTabLayout = (SmartTabLayout)findViewById(R.id.smart_tab_layout);
        // Each tab is a freshly inflated custom text layout labelled from TAB_TITELS at the given
        // position, so position 1 gets the doctor label.
        mSmartTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {

            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                View view = mLayoutInflater.inflate(R.layout.item_custom_text_tab, container, false);
                TextView textView = (TextView)view.findViewById(R.id.custom_text);
                textView.setText(TAB_TITELS[position]);
                return view;
            }
        });
        ViewPager viewPager = (ViewPager)findViewById(R.id.viewpager);
        // The order of adds fixes the page order, hospital first and doctor second, which has to
        // match TAB_TITELS.
        FragmentPagerItems pages = new FragmentPagerItems(this);
        pages.add(FragmentPagerItem.of(getString(R.string.my_focus_hospital), FocusHospitalFragment.class));
        pages.add(FragmentPagerItem.of(getString(R.string.my_focus_doctor), FocusDoctorFragment.class));

        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(adapter);

        // Called last, once the pager already has its adapter holding both pages.
        mSmartTabLayout.setViewPager(viewPager);
    }

    public MedicalOrg getMedicalOrg() {
        return mMedicalOrg;
    }
}
