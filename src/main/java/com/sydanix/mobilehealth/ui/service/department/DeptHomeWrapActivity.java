/*
 * Fetches one department's details by id and hands them on to DeptHomeActivity, then closes
 * itself, so this screen only shows the loading state. The id read in onPreLoad must be set before
 * getLoadConfig puts it into the request params. onLoadFinish turns the JSON response into a
 * Department, or shows the failure state.
 */
package com.sydanix.mobilehealth.ui.service.department;

import android.content.Intent;
import android.os.Bundle;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Department;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeptHomeWrapActivity extends LoadingBaseActivity {
	public static final String PARAM_EXTRA_DEPT_ID = "deptId";
	
	private String mDeptId;

	@Override
	protected void onPreLoad(Bundle savedInstanceState) {
		 // If the extra is absent, mDeptId stays null and a null deptId is sent in the params.
		 mDeptId = getIntent().getStringExtra(PARAM_EXTRA_DEPT_ID);
	}

	@Override
	protected LoadConfig getLoadConfig() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deptId", mDeptId);
		return new LoadConfig(getString(R.string.title_department), AppConfig.NetWork.URI_DEPT_INFO, params, false);
	}

	@Override
	protected void onLoadFinish(Bundle savedInstanceState,
			JSONObject jsonObject) {
		try {
			// getBoolean throws when "success" is missing, which lands in the catch and shows the
			// same failure state as success being false.
			boolean success = jsonObject.getBoolean("success");
			if (success) {
				JSONObject obj = jsonObject.getJSONObject("data");
				Department dept = new Department();
				// getString throws on any of these four missing fields and fails the whole load,
				// while info below uses optString and falls back to an empty string.
				dept.setDepartmentId(obj.getString("opId"));
				dept.setName(obj.getString("name"));
				dept.setOrgName(obj.getString("orgName"));
				dept.setOrgId(obj.getString("orgId"));
				// The introduction, which DeptInfoActivity shows from this department.
				dept.setInfo(obj.optString("info"));
				logger.debug("====================="+dept.getName());
				logger.debug(dept.getOrgName());
				Intent intent = new Intent(DeptHomeWrapActivity.this, DeptHomeActivity.class);
				intent.putExtra("dept", dept);
				startActivity(intent);
				// Finishing here drops this wrapper from the back stack, so back from
				// DeptHomeActivity skips the loading screen.
				finish();
			} else {
				// load failed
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
	    MobclickAgent.onPageStart("DeptHomeWrapActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
	    MobclickAgent.onPageEnd("DeptHomeWrapActivity");
	}
}
