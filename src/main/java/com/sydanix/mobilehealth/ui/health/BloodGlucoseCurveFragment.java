/*
 * Hosts seven blood glucose curve pages in a ViewPager with a tab strip above it. Each page is a
 * BloodGlucoseCurveBaseFragment that receives the same relative id from this fragment's arguments
 * and a period index from 0 to 6. The page uses that index both as the request's period and as an
 * index into Ncds.periodArr for its title. The pages are managed by the child fragment manager, so
 * they live inside this fragment rather than directly in the activity.
 */
package com.sydanix.mobilehealth.ui.health;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.widget.smarttablayout.SmartTabLayout;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItem;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItems;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentStatePagerItemAdapter;
import com.umeng.analytics.MobclickAgent;

public class BloodGlucoseCurveFragment extends Fragment {

    /* Log */
    private static final Log logger = LogFactory.getLog(HealthReportPageFragment.class);

    private ViewPager mViewPager;
    private SmartTabLayout mSmartTabLayout;
    private FragmentStatePagerItemAdapter mAdapter;
    /**
     * Kept in a field so the tab provider callback can inflate tab views.
     */
    private LayoutInflater inflater;

    /* 关联 Id */
    private String mRelativeId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_blood_glucose_curve, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);
    }

    /**
     * Arguments must be present. A missing relativeId leaves the value null, and each page treats
     * null as a request for the logged-in customer's data.
     */
    private void initView(View view) {
        Bundle bundle = getArguments();
        mRelativeId = bundle.getString("relativeId");

        mSmartTabLayout = (SmartTabLayout) view.findViewById(R.id.smart_tab_layout);
        inflater=LayoutInflater.from(getActivity());
        // Every tab is inflated from the same layout; the position and adapter arguments are not
        // used.
        mSmartTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                View view = inflater.inflate(R.layout.item_blood_glucose_category_nav,container,false);

                return view;
            }
        });
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // The order pages are added here is the tab order. Each bundle's period value must stay
        // within the index range of Ncds.periodArr, because the page reads its title from that
        // array.
        FragmentPagerItems pages = new FragmentPagerItems(getActivity());


        Bundle seven = new Bundle();
        seven.putString("relativeId", mRelativeId);
        seven.putInt("period", 0);
        pages.add(FragmentPagerItem.of("1", BloodGlucoseCurveBaseFragment.class, seven));

        Bundle fourteen = new Bundle();
        fourteen.putString("relativeId", mRelativeId);
        fourteen.putInt("period", 1);
        pages.add(FragmentPagerItem.of("2", BloodGlucoseCurveBaseFragment.class, fourteen));

        Bundle thirty = new Bundle();
        thirty.putString("relativeId", mRelativeId);
        thirty.putInt("period", 2);
        pages.add(FragmentPagerItem.of("3", BloodGlucoseCurveBaseFragment.class, thirty));

        Bundle sixty = new Bundle();
        sixty.putString("relativeId", mRelativeId);
        sixty.putInt("period", 3);
        pages.add(FragmentPagerItem.of("4", BloodGlucoseCurveBaseFragment.class, sixty));

        Bundle ninety = new Bundle();
        ninety.putString("relativeId", mRelativeId);
        ninety.putInt("period", 4);
        pages.add(FragmentPagerItem.of("5", BloodGlucoseCurveBaseFragment.class, ninety));

        Bundle oneHundredAndTwenty = new Bundle();
        oneHundredAndTwenty.putString("relativeId", mRelativeId);
        oneHundredAndTwenty.putInt("period", 5);
        pages.add(FragmentPagerItem.of("6", BloodGlucoseCurveBaseFragment.class, oneHundredAndTwenty));

        Bundle oneHundredAndFifty = new Bundle();
        oneHundredAndFifty.putString("relativeId", mRelativeId);
        oneHundredAndFifty.putInt("period", 6);
        pages.add(FragmentPagerItem.of("7", BloodGlucoseCurveBaseFragment.class, oneHundredAndFifty));

        // The adapter is set on the pager before setViewPager is called, because the tab layout
        // builds its tabs from the pager's adapter.
        mAdapter = new FragmentStatePagerItemAdapter(
                getChildFragmentManager(), pages);
        mAdapter.notifyDataSetChanged();

        mViewPager.setAdapter(mAdapter);
        mSmartTabLayout.setViewPager(mViewPager);

    }


    /**
     * Reports page start and page end to the analytics agent.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("BloodGlucoseCurveFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("BloodGlucoseCurveFragment");
    }


}
