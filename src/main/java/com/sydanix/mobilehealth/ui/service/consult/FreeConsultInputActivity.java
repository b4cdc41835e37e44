package com.sydanix.mobilehealth.ui.service.consult;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.umeng.analytics.MobclickAgent;

/**
 * 免费咨询 (home page "free consultation"): a question without a chosen doctor and without a fee;
 * once sent it waits under 我的咨询 → 未接诊 until a doctor takes it.
 */
public class FreeConsultInputActivity extends ConsultInputActivity {

	@Override
	protected Doctor getDoctor() {
		// A null doctor hides the doctor row and leaves doctorId and consultWay out of the
		// request.
		return null;
	}

	@Override
	protected int getTopicType() {
		return 0;
	}

	@Override
	protected int getTitleRes() {
		return R.string.title_free_consult;
	}

	@Override
	protected int getShownPrice() {
		// A price of 0 together with topic type 0 shows the fee row as 免费.
		return 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FreeConsultInputActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FreeConsultInputActivity");
	}
}
