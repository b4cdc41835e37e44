/*
 * Fetches one organisation's details by id and forwards them to MedicalOrgHomeActivity, showing
 * nothing of its own beyond the loading view. onPreLoad stores the id from the PARAM_EXTRA_ORG_ID
 * extra together with the user info and location. getLoadConfig turns these into the org-info
 * request. onLoadFinish parses the reply into a MedicalOrg, starts the home screen with it under
 * "org" and finishes itself.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Intent;
import android.os.Bundle;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医院首页，只提供跳转
 * 
 * @see {@link MedicalOrgHomeActivity}
 * 
 */
public class HospitalHomeWrapActivity extends LoadingBaseActivity {

	/**
	 * 医院ID传输参数
	 */
	public static final String PARAM_EXTRA_ORG_ID = "orgId";

	private String mOrgId;
	private UserInfo mUserInfo;
	private Location mLocation;

	@Override
	protected void onPreLoad(Bundle savedInstanceState) {
		mOrgId = getIntent().getStringExtra(PARAM_EXTRA_ORG_ID);
		mUserInfo = UserInfo.getUserInfo(this);
		mLocation = Location.getLocation(this);
	}

	/**
	 * Reads the three fields set in onPreLoad, so it relies on onPreLoad having run first.
	 */
	@Override
	protected LoadConfig getLoadConfig() {
		Map<String, Object> dos = new HashMap<String, Object>();
		dos.put("orgId", mOrgId);
		dos.put("accessKey", mUserInfo.getAccessKey());
		dos.put("lon", mLocation.getLon());
		dos.put("lan", mLocation.getLan());

		return new LoadConfig(getString(R.string.title_org_info), AppConfig.NetWork.URI_ORG_INFO, dos, false);
	}

	@Override
	protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) {

		try {
			// When success is false, the activity stays open with the loading view in state 2, the
			// same state used when parsing fails.
			boolean success = jsonObject.getBoolean("success");
			if (success) {
				JSONObject obj = jsonObject.getJSONObject("data");
				MedicalOrg org = new MedicalOrg();
				// The organisation id is taken from the reply's "opId" field.
				org.setOrgId(obj.getString("opId"));
				org.setName(obj.getString("name"));
				org.setOrgGrade(obj.getString("orgGrade"));
				org.setFirstCover(obj.getString("firstCover"));
				org.setOrgGradeDesc(obj.getString("orgGradeDesc"));
				org.setDistance(obj.getDouble("distance"));
				org.setDoctorCount(obj.getInt("doctorCount"));
				org.setOrgClass(obj.getInt("orgClass"));
				org.setOrgKind(obj.getInt("orgKind"));
				org.setDeptCount(obj.getInt("deptCount"));
				org.setAddress(obj.getString("address"));
				org.setInfo(obj.getString("info"));
				org.setPhone(obj.getString("phone"));
				org.setBusLine(obj.getString("busLine"));
				// As in the hospital list: focusCount also says whether I follow it (the home's menu).
				org.setIsFocus(obj.getInt("focusCount"));
				org.setFocusCount(obj.getInt("focusCount"));
				org.setLon(obj.getDouble("lon"));
				org.setLan(obj.getDouble("lan"));

				Intent intent = new Intent(this, MedicalOrgHomeActivity.class);
				intent.putExtra("org", org);
				startActivity(intent);
				// Finishing removes this wrapper, so going back from the home screen does not
				// return to it.
				finish();
			} else {
				mLoadingView.setLoadingState(2);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mLoadingView.setLoadingState(2);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HospitalHomeWrapActivity");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HospitalHomeWrapActivity");
	}

}
