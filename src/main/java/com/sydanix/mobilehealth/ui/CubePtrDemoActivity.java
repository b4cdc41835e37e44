/*
 * Shows the pull-to-refresh demo layout and reports its page visits to the analytics agent.
 */
package com.sydanix.mobilehealth.ui;

import android.app.Activity;
import android.os.Bundle;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.widget.cube.ptr.PtrFrameLayout;
import com.umeng.analytics.MobclickAgent;

public class CubePtrDemoActivity extends Activity {

	private PtrFrameLayout mPtrFrameLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cube_ptr_demo);
		initViews();
	}

	private void initViews() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page start and end calls in onResume and onPause must stay paired under the same
		// page name for the visit to be counted.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("CubePtrDemoActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("CubePtrDemoActivity");
	}
}
