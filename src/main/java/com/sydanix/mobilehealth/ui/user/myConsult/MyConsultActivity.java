/*
 * Hosts the my-consultation screen as a ViewPager of five status fragments under a SmartTabLayout
 * strip. onLoggedCreate sets the layout and title and then calls initView. initView installs a tab
 * provider that inflates a text tab per page, builds the page list and binds the pager to the tab
 * strip. Tab labels come from TAB_TITELS by position, while the pages are titled from the same
 * string ids in the same order, so the two must stay aligned.
 */
package com.sydanix.mobilehealth.ui.user.myConsult;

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

public class MyConsultActivity extends LoggedActivity {

    /**
     * Entry i labels page i added in initView; createTabView indexes this array by position, so a
     * page added without a matching entry would throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] TAB_TITELS = {
        R.string.tab_unpay,
        R.string.tab_unconsult,
        R.string.tab_consulting,
        R.string.tab_unevaluate,
        R.string.tab_refund
    };

    private LayoutInflater mLayoutInflater;
    private SmartTabLayout mSmartTabLayout;

    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_consult);
        setTitle(R.string.module_my_consult);

        initView();
    }

    private void initView() {
        mLayoutInflater = LayoutInflater.from(this);
        mSmartTabLayout = (SmartTabLayout) findViewById(R.id.smart_tab_layout);
        // The provider is set before setViewPager below, which builds the tab views.
        mSmartTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                View view = mLayoutInflater.inflate(R.layout.item_my_consult_text_tab, container, false);
                TextView textView = (TextView) view.findViewById(R.id.custom_text);
                textView.setText(TAB_TITELS[position]);
                return view;
            }
        });
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        FragmentPagerItems pages = new FragmentPagerItems(this);
        pages.add(FragmentPagerItem.of(getString(R.string.tab_unpay), UnpayFragment.class));
        pages.add(FragmentPagerItem.of(getString(R.string.tab_unconsult), UnconsultFragment.class));
        pages.add(FragmentPagerItem.of(getString(R.string.tab_consulting), ConsultingFragment.class));
        pages.add(FragmentPagerItem.of(getString(R.string.tab_unevaluate), UnevaluateFragment.class));
        pages.add(FragmentPagerItem.of(getString(R.string.tab_refund), RefundFragment.class));
        // Each page is created from its fragment class through the support fragment manager.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        mSmartTabLayout.setViewPager(viewPager);
    }
}
