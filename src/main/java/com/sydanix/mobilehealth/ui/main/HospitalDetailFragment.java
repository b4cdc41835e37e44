/*
 * Shows the details of the org passed in the fragment arguments, with a toggle that expands or
 * collapses the info text. Page start and end are reported to Umeng analytics while the fragment
 * is resumed.
 */
package com.sydanix.mobilehealth.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.umeng.analytics.MobclickAgent;

public class HospitalDetailFragment extends Fragment {

	public static final String EXTRA_ORG = "org";
	private final static Log logger = LogFactory.getLog(HospitalDetailFragment.class);
	private MedicalOrg mMedicalOrg;
	private TextView mBusLineTv, mNameTv, mOrgAddressTv, mInfoTv, mContactMethodTv;
	private TextView orgEamilTV,viewAllTV;
	private UserInfo mInfo;
	/**
	 * True while the info text is expanded. It starts false, so the first tap expands the text.
	 */
	private boolean isAll = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.frag_hospital_detail,
				container, false);
		initView(view);
		return view;
	}
	
	private void initView(View view) {
		// The arguments must hold the org under EXTRA_ORG, because every field below is read from
		// it straight away.
		mMedicalOrg = (MedicalOrg) getArguments().getSerializable(EXTRA_ORG);
		mBusLineTv = (TextView) view.findViewById(R.id.bus_line_tv);
		mNameTv = (TextView) view.findViewById(R.id.name_tv);
		mOrgAddressTv = (TextView) view.findViewById(R.id.org_address_tv);
		mInfoTv = (TextView) view.findViewById(R.id.info_tv);
		mContactMethodTv = (TextView) view.findViewById(R.id.contact_method_tv);
		orgEamilTV = (TextView) view.findViewById(R.id.org_mail_tv);
		mNameTv.setText(mMedicalOrg.getName());
		mOrgAddressTv.setText(mMedicalOrg.getAddress());
		mBusLineTv.setText(mMedicalOrg.getBusLine());
		mInfoTv.setText(mMedicalOrg.getInfo());
		mContactMethodTv.setText(mMedicalOrg.getPhone());
		orgEamilTV.setText(mMedicalOrg.getOrgEmail());
		viewAllTV = (TextView) view.findViewById(R.id.view_all_tv);
		viewAllTV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Collapsed, the text is capped at 3 lines and the link reads "view all".
				// Expanded, the cap is raised to 500 lines and the link reads "view part".
				if(isAll == true){
					mInfoTv.setMaxLines(3);
					viewAllTV.setText(R.string.view_all);
					isAll = false;
					
				}else{
					mInfoTv.setMaxLines(500);
					viewAllTV.setText(R.string.view_part);
					isAll = true;
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so each visible period is logged under this fragment's
		// name.
		MobclickAgent.onPageStart("HospitalDetailFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HospitalDetailFragment");
	}
}
