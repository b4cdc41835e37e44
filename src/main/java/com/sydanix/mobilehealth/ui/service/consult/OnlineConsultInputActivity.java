package com.sydanix.mobilehealth.ui.service.consult;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.umeng.analytics.MobclickAgent;

/**
 * 在线咨询 with one doctor (DoctorHomeActivity): extras "doctor" (Doctor) and "onlineAmount" (the
 * doctor's fee per consultation in fen, shown on the form). The server prices the order; a fee
 * above 0 is paid on ConsultFeePayActivity, a doctor who asks nothing gets the topic at once.
 */
public class OnlineConsultInputActivity extends ConsultInputActivity {

	public static final String EXTRA_DOCTOR = "doctor";
	public static final String EXTRA_ONLINE_AMOUNT = "onlineAmount";

	/** topicType of a paid consultation with a doctor. */
	private static final int TOPIC_TYPE_PAID = 1;

	@Override
	protected Doctor getDoctor() {
		// Read from the intent on every call. Without the extra, onLoggedCreate closes the form,
		// because topic type 1 needs a doctor.
		return (Doctor) getIntent().getSerializableExtra(EXTRA_DOCTOR);
	}

	@Override
	protected int getTopicType() {
		return TOPIC_TYPE_PAID;
	}

	@Override
	protected int getTitleRes() {
		return R.string.title_online_consult;
	}

	@Override
	protected int getShownPrice() {
		// When the extra is missing this returns -1, which hides the fee row; the server still
		// prices the order.
		return getIntent().getIntExtra(EXTRA_ONLINE_AMOUNT, -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("OnlineConsultInputActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("OnlineConsultInputActivity");
	}
}
