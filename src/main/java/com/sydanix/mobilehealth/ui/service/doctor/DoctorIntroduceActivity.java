/*
 * Shows a read-only page for one doctor. The avatar, name and technical title sit in the header,
 * and the other details come from a DoctorInfoFragment built from the same Doctor. Everything is
 * filled once in onCreate; nothing on the page changes after that.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.umeng.analytics.MobclickAgent;

/**
 * 医生介绍：the read-only page of a doctor (opened for doctors who take neither consultations nor
 * signings, for team members, and from the doctor home's "introduction" link). The Doctor comes as
 * the "doctorIntroduce" extra; the details below the header are a DoctorInfoFragment.
 */
public class DoctorIntroduceActivity extends BaseActivity {

	/**
	 * The key under which callers pass the Doctor.
	 */
	public static final String PARAM_EXTRA_DOCTOR = "doctorIntroduce";

	/**
	 * The text the server may send in place of a missing value. The title is left blank rather
	 * than showing it.
	 */
	private static final String STRING_NULL = "null";

	private ImageLoader mImageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a Doctor the page closes before any layout is set.
		Doctor doctor = (Doctor) getIntent().getSerializableExtra(PARAM_EXTRA_DOCTOR);
		if (doctor == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_doctor_introduce);
		setTitle(R.string.title_doctor_introduce);

		// An empty URI or a failed load shows ic_empty_contact; loaded images are cached on disk
		// and drawn round.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_empty_contact)
				.showImageOnFail(R.mipmap.ic_empty_contact).cacheOnDisk(true)
				.displayer(new CircleDisplayer()).build();
		ImageView iconIv = (ImageView) findViewById(R.id.icon_iv);
		mImageLoader.displayImage(doctor.getIconUrl(), iconIv, options);

		TextView nameTv = (TextView) findViewById(R.id.name_tv);
		nameTv.setText(doctor.getName());
		TextView titleTv = (TextView) findViewById(R.id.technical_name_tv);
		String technicalName = doctor.getTechnicalName();
		// For example, a technical name of null, "" or "null" gives an empty title; any other
		// value is shown unchanged.
		titleTv.setText(TextUtils.isEmpty(technicalName) || STRING_NULL.equals(technicalName) ? "" : technicalName);

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.doctor_info_container, DoctorInfoFragment.newInstance(doctor))
					.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page statistics: onResume opens the page and onPause closes it.
		MobclickAgent.onPageStart("DoctorIntroduceActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DoctorIntroduceActivity");
	}
}
