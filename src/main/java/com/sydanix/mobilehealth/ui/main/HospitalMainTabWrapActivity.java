/*
 * Hosts a HospitalMainTabActivity, used here as a fragment, in the layout's container view. The
 * MedicalOrg received under the "org" extra is forwarded unchanged as the fragment's "org"
 * argument, together with a fixed "type" of "normal".
 */
package com.sydanix.mobilehealth.ui.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;

public class HospitalMainTabWrapActivity extends FragmentActivity {
    public static final String EXTRA_ORG = "org";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_main_tab_wrap);

        // The org is passed through without a null check, so the fragment receives whatever the
        // intent carried.
        MedicalOrg medicalOrg = (MedicalOrg) getIntent().getSerializableExtra(EXTRA_ORG);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        HospitalMainTabActivity hospitalMainTabFragment = new HospitalMainTabActivity();
        Bundle bundle = new Bundle();
        bundle.putSerializable("org", medicalOrg);
        bundle.putString("type", "normal");
        hospitalMainTabFragment.setArguments(bundle);
        ft.replace(R.id.container, hospitalMainTabFragment);
        ft.commit();
    }

}
