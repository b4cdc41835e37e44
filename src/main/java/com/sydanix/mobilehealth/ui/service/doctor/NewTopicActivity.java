package com.sydanix.mobilehealth.ui.service.doctor;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.ui.service.consult.ConsultInputActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 新建咨询 from the doctor service hub (ConsultFragment): extras "doctor" (Doctor) and
 * "topic_type" (3 online, 1 clinic consultation). The topic is a paid consultation asked with the
 * consultation form; the server prices it by that way and a fee is paid on ConsultFeePayActivity.
 */
public class NewTopicActivity extends ConsultInputActivity {

	public static final String EXTRA_DOCTOR = "doctor";
	public static final String EXTRA_TOPIC_TYPE = "topic_type";

	/** topicType of a paid consultation with a doctor. */
	private static final int TOPIC_TYPE_PAID = 1;

	@Override
	protected Doctor getDoctor() {
		return (Doctor) getIntent().getSerializableExtra(EXTRA_DOCTOR);
	}

	@Override
	protected int getTopicType() {
		// Every topic opened here is paid; online or clinic is carried by getConsultWay, not by
		// this value.
		return TOPIC_TYPE_PAID;
	}

	/** The hub's "topic_type" is the consultation way: 3 online, 1 at the clinic. */
	@Override
	protected int getConsultWay() {
		// Without the extra, the consultation is taken as online.
		return getIntent().getIntExtra(EXTRA_TOPIC_TYPE, CONSULT_WAY_ONLINE);
	}

	@Override
	protected int getTitleRes() {
		// Any way other than CONSULT_WAY_OFFLINE gets the online title.
		return getConsultWay() == CONSULT_WAY_OFFLINE ? R.string.consult_title_offline : R.string.consult_title_online;
	}

	/** The hub already shows both fees; the order brings the one that applies. */
	@Override
	protected int getShownPrice() {
		return -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("NewTopicActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("NewTopicActivity");
	}
}
