/*
 * Hosts the first tab's content in one child-fragment slot and chooses which fragment fills it.
 * onCreateView looks for an organization code first in the stored preference publish_org_code and
 * then in the ORG_CODE manifest meta-data. It shows HomeFragment when no code is found, and
 * HospitalMainTabActivity with that code otherwise. home and homeHospital swap the slot later, and
 * homeHospital passes a MedicalOrg instead of a code. Activity results and refreshLog calls are
 * forwarded to whichever child currently fills the slot.
 */
package com.sydanix.mobilehealth.ui.main;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.UserLogFragment;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.umeng.analytics.MobclickAgent;

/**
 *<p>
 * 为第一栏提供内容的Fragment
 *
 */
public class FirstPageFragment extends Fragment implements UserLogFragment {

    private final static Log logger = LogFactory.getLog(FirstPageFragment.class);

    public  MedicalOrg mMedicalOrg;
    public static final String EXTRA_ORG = "org";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        logger.debug("FirstPageFragment.........");
        String orgCode = null;
        try {
            orgCode = AppPreference.getString(getActivity(), "publish_org_code", "");

            // The manifest value is read only when no code is stored in preferences, so a stored
            // code takes priority.
            if (TextUtils.isEmpty(orgCode)) {
                logger.debug("orgCode==" + orgCode);
                ApplicationInfo appInfo = getActivity().getPackageManager().
                        getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
                //获取配置的值
                String metaOrgCode = appInfo.metaData.getString("ORG_CODE");
				if (!TextUtils.isEmpty(metaOrgCode)) {
					orgCode = "" + metaOrgCode;
				}
            }

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, orgCode keeps the preference value, which is empty at
            // that point, so the home page is shown.
            e.printStackTrace();
        }
        View view = inflater.inflate(R.layout.frag_first_page, container, false);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // An empty code from both sources means no fixed organization, so the general home page
        // fills the slot.
        if (TextUtils.isEmpty(orgCode)) {
            ft.replace(R.id.frag_first_page, new HomeFragment());
            ft.commit();
        } else {
            Fragment fragment = new HospitalMainTabActivity();
            Bundle bundle = new Bundle();
            bundle.putString("orgCode", orgCode);
            fragment.setArguments(bundle);
            ft.replace(R.id.frag_first_page, fragment);
            ft.commit();
        }
        return view;
    }
    
    public void home() {
    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    	ft.replace(R.id.frag_first_page, new HomeFragment());
    	ft.commit();
    }
    
    public void homeHospital(MedicalOrg medicalOrg) {
    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    	HospitalMainTabActivity hospitalMainTabFragment = new HospitalMainTabActivity();
    	Bundle bundle = new Bundle();
    	// The hospital page gets a MedicalOrg under EXTRA_ORG here, while onCreateView passes only
    	// the orgCode string.
    	bundle.putSerializable(EXTRA_ORG, medicalOrg);
    	hospitalMainTabFragment.setArguments(bundle);
    	ft.replace(R.id.frag_first_page, hospitalMainTabFragment);
    	ft.commit();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Fragment frag = getChildFragmentManager().findFragmentById(R.id.frag_first_page);
    	// Forwards the result to the child in the slot first and then runs the base handling;
    	// onCreateView fills the slot, so a child is expected to be there.
    	frag.onActivityResult(requestCode, resultCode, data);
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void refreshLog() {
		Fragment frag = getChildFragmentManager().findFragmentById(R.id.frag_first_page);
		// Only a HomeFragment reloads its recommended and focus hospital lists; a hospital page in
		// the slot is left unchanged.
		if (frag instanceof HomeFragment) {
			HomeFragment homeFrag = (HomeFragment) frag;
			homeFrag.loadRecommendHospital();
			homeFrag.loadFocusHospital();
		}
	}
    
    @Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FirstPageFragment"); //统计页面，"FirstPageFragment"为页面名称，可自定义
	}
	
    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd("FirstPageFragment");
    }
}
