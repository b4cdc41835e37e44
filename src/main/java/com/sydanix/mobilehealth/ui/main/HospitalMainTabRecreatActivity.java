/*
 * Shows one medical org's name and four tabbed pages, fetching the org by code when the arguments
 * hold none. In the fetch case initView runs twice. The first run, from onCreateView, wires the
 * buttons and stops before the pager. The second, from FirstHomeResponseListener after mMedicalOrg
 * is set, builds the pager. The callback also writes the org into the arguments, so a later
 * initView finds it there. On a failed fetch, returnListener makes a tap on the loading view go
 * back to the parent's home.
 */
package com.sydanix.mobilehealth.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.smarttablayout.SmartTabLayout;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItem;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Variant of the hospital tab screen. Opened with only an org code, it builds its pager once the
 * org has been fetched by that code.
 */
public class HospitalMainTabRecreatActivity extends Fragment {
    public static final String EXTRA_ORG = "org";
    public static final String EXTRA_ORG_CODE = "orgCode";
    /**
     * Tab title resources read by position in createTabView; the count must match the four pages
     * added below.
     */
    private static final int[] TAB_TITELS = new int[]{R.string.hospital_home_mainpage,
            R.string.hospital_home_introduce, R.string.hospital_home_department,
            R.string.hospital_home_doctor};
    private Log logger = LogFactory.getLog(HospitalMainTabRecreatActivity.class);
    private LayoutInflater mLayoutInflater;
    private LoadingView mLoadingView;
    private SmartTabLayout mSmartTabLayout;
    private TextView mHospitalName;
    private View mSetHome;

    /**
     * Org being shown: null until it comes from the arguments or the fetch, and the pager is built
     * only once it is non-null.
     */
    private MedicalOrg mMedicalOrg;
    /**
     * Code read from the arguments, set only when no org was passed; set-home also falls back to
     * it.
     */
    private String mOrgCode;
    private View mBackHome_tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_hospital_doctor_tab, container,
                false);
        // mOrgCode is still null here on a fresh fragment, since only initView assigns it.
        logger.debug("HospitalMainTabActivity.mOrgCode=" + mOrgCode);
        initView(view);
        return view;
    }

    private void initView(final View view) {
        mLayoutInflater = LayoutInflater.from(getActivity());
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
        mHospitalName = (TextView) view.findViewById(R.id.hospital_name_tv);
        // Missing arguments or a wrong type throw here; the exception is printed, mMedicalOrg
        // stays null and the code path below runs.
        try {
            mMedicalOrg = (MedicalOrg) getArguments().getSerializable(EXTRA_ORG);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mMedicalOrg != null) {
            mLoadingView.setVisibility(View.GONE);
            mHospitalName.setText(mMedicalOrg.getName());
        } else {
            try {
                mOrgCode = getArguments().getString(EXTRA_ORG_CODE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a null code skips the request; an empty string is still sent. The request posts
            // the code alone.
            if (mOrgCode != null) {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("orgCode", mOrgCode);
                Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_ORG_GET_BY_CODE, param, new FirstHomeResponseListener()));
            }
        }
        mBackHome_tv = view.findViewById(R.id.back_home);
        // On the second initView pass, these listeners are set again on the same views and replace
        // the first ones.
        mBackHome_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getParentFragment() instanceof FirstPageFragment) {
                    FirstPageFragment firstPageFragment = (FirstPageFragment) getParentFragment();
                    firstPageFragment.home();
                }
            }
        });
        mSetHome = view.findViewById(R.id.set_home);
        mSetHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads mMedicalOrg at click time, so it uses whichever org the fetch callback
                // stored. Falls back to the code this screen was opened with when no org code is known.
                String code = (mMedicalOrg != null && mMedicalOrg.getCode() != null)
                        ? mMedicalOrg.getCode() : mOrgCode;
                AppPreference.putString("publish_org_code", code);
                Toast.makeText(getActivity(), "已设定为默认首页", Toast.LENGTH_SHORT).show();
            }
        });
        // The pages read the org, so they are built once it is known: at once, or when the fetch
        // by code runs initView again.
        if (mMedicalOrg == null) {
            return;
        }
        mSmartTabLayout = (SmartTabLayout) view.findViewById(R.id.smart_tab_layout);
        mSmartTabLayout
                .setCustomTabView(new SmartTabLayout.TabProvider() {
                    @Override
                    public View createTabView(ViewGroup container, int position,
                                              PagerAdapter adapter) {
                        View view = mLayoutInflater.inflate(R.layout.item_hospital_text_tab, container,
                                false);
                        TextView textView = (TextView) view.findViewById(R.id.custom_text);
                        textView.setText(TAB_TITELS[position]);
                        return view;
                    }
                });
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        FragmentPagerItems pages = new FragmentPagerItems(getActivity());
        Bundle args = new Bundle();
        // One shared Bundle gives all four pages the same org under EXTRA_ORG.
        args.putSerializable(EXTRA_ORG, mMedicalOrg);
        pages.add(FragmentPagerItem.of("首页", HospitalHomeFragment.class, args));
        pages.add(FragmentPagerItem.of("简介", HospitalDetailFragment.class, args));
        pages.add(FragmentPagerItem.of("科室", HospitaldepartmentFragment.class, args));
        pages.add(FragmentPagerItem.of("医生", HospitalRecommendDoctorFragment.class, args));
        // Pages are added through the activity's fragment manager rather than through this
        // fragment's child manager.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getActivity().getSupportFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        mSmartTabLayout.setViewPager(viewPager);
    }


    /**
     * 医院数据的回调
     *
     */
    private class FirstHomeResponseListener extends
            BasicResponseListener<JSONObject> {

        @Override
        public void onSuccess(JSONObject response) {
            // getView is null once this fragment's view is gone; the reply is then dropped.
            if (getView() == null) {
                return;
            }
            try {
                // A missing data object or any missing key below throws JSONException into the
                // catch, so nothing is rendered.
                JSONObject orgJSON = (JSONObject) response.get("data");
                MedicalOrg medicalOrg = new MedicalOrg();
                // The fields the four pages show, as HospitalMainTabActivity parses them.
                medicalOrg.setOrgId(orgJSON.getString("opId"));
                medicalOrg.setName(orgJSON.getString("name"));
                medicalOrg.setInfo(orgJSON.getString("info"));
                medicalOrg.setPhone(orgJSON.getString("phone"));
                medicalOrg.setAddress(orgJSON.getString("address"));
                medicalOrg.setBusLine(orgJSON.getString("busLine"));
                medicalOrg.setCode(orgJSON.getString("code"));
                medicalOrg.setOrgEmail(orgJSON.getString("orgEmail"));
                mMedicalOrg = medicalOrg;
                mHospitalName.setText(mMedicalOrg.getName());
                mLoadingView.setVisibility(View.GONE);
                // Saving the org in the arguments lets initView below, and any later recreation of
                // this fragment, find it without fetching again.
                getArguments().putSerializable(EXTRA_ORG, medicalOrg);
                // Second pass: with mMedicalOrg set, initView now gets past the early return and
                // builds the tabs.
                initView(getView());
            } catch (JSONException e) {
                e.printStackTrace();
                // Here a tap on the loading view leaves the screen through returnListener instead
                // of retrying.
                mLoadingView.setLoadingState(2);
                mLoadingView.setOnClickListener(returnListener);
                Toast.makeText(getActivity(), "加载失败，点击返回综合界面", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onError(NetroidError error) {
            // A network failure takes the same return-on-tap path as a bad reply, with state 3
            // instead of 2.
            mLoadingView.setLoadingState(3);
            mLoadingView.setOnClickListener(returnListener);
            Toast.makeText(getActivity(), "加载失败，点击屏幕返回综合界面", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared by both failure paths; it returns to the parent's home only when the parent is
     * FirstPageFragment, and otherwise a tap does nothing.
     */
    private View.OnClickListener returnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getParentFragment() instanceof FirstPageFragment) {
                FirstPageFragment firstPageFragment = (FirstPageFragment) getParentFragment();
                firstPageFragment.home();
            }
        }
    };
}
