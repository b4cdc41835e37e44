/*
 * Shows a department's name and HTML introduction, taken from a serialized Department extra under
 * "dept". initView binds everything once the layout is set.
 */
package com.sydanix.mobilehealth.ui.service.department;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Department;
import com.sydanix.mobilehealth.ui.base.BaseActivity;

/**
 * 科室简介页
 * 
 */
public class DeptInfoActivity extends BaseActivity {

	public static final String PARAM_EXTRA_DEPARTMENT = "dept";

	private TextView mDeptname;
	private TextView mMedicalOrgNameTv;
	private TextView mInfoView;
	private Department mDepartment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dept_info);

		// Must follow setContentView, or the findViewById calls in initView return null.
		initView();
	}

	private void initView() {
		mDepartment = (Department) getIntent().getSerializableExtra(PARAM_EXTRA_DEPARTMENT);

		mDeptname = (TextView) findViewById(R.id.name_tv);
		mDeptname.setText(mDepartment.getName());

		mMedicalOrgNameTv = (TextView) findViewById(R.id.medical_org_tv);
		// The header shows a fixed label rather than the organization name.
		mMedicalOrgNameTv.setText("科室简介");

		mInfoView = (TextView) findViewById(R.id.dept_info_tv);
		// Null or empty info shows blank text and is not passed to Html.fromHtml, so the HTML tags
		// in the introduction are rendered.
		mInfoView.setText(TextUtils.isEmpty(mDepartment.getInfo()) ? "" : Html.fromHtml(mDepartment.getInfo()));
	}
}
