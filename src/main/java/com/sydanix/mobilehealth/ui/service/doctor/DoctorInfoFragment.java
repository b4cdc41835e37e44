package com.sydanix.mobilehealth.ui.service.doctor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.umeng.analytics.MobclickAgent;

/**
 * 医生简介：hospital, department, titles, years in practice, speciality and introduction of one
 * doctor. The doctor comes from the "doctor" argument (DoctorInfoActivity, DoctorIntroduceActivity)
 * or, as a tab of DoctorServiceActivity, from its host like the sibling tabs.
 */
public class DoctorInfoFragment extends Fragment {

	public static final String ARG_DOCTOR = "doctor";

	private static final String STRING_NULL = "null";

	/**
	 * The doctor goes into the arguments so that a re-created fragment still has it.
	 */
	public static DoctorInfoFragment newInstance(Doctor doctor) {
		DoctorInfoFragment fragment = new DoctorInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_DOCTOR, doctor);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_doctor_info, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Doctor doctor = null;
		// The argument wins. The host's doctor is used only when the argument is absent and the
		// host is DoctorServiceActivity.
		if (getArguments() != null) {
			doctor = (Doctor) getArguments().getSerializable(ARG_DOCTOR);
		}
		if (doctor == null && getActivity() instanceof DoctorServiceActivity) {
			doctor = ((DoctorServiceActivity) getActivity()).getDoctorInfo();
		}
		// With neither source, the layout stays as inflated.
		if (doctor != null) {
			showDoctor(view, doctor);
		}
	}

	private void showDoctor(View view, Doctor doctor) {
		((TextView) view.findViewById(R.id.org_name_tv)).setText(textOf(doctor.getOrgName()));
		((TextView) view.findViewById(R.id.dept_tv)).setText(textOf(doctor.getDeptName()));
		((TextView) view.findViewById(R.id.technical_name_tv)).setText(textOf(doctor.getTechnicalName()));
		((TextView) view.findViewById(R.id.teach_name_tv)).setText(textOf(doctor.getTeachName()));
		((TextView) view.findViewById(R.id.work_age_tv)).setText(getString(R.string.work_age, doctor.getWorkAge()));
		((TextView) view.findViewById(R.id.expert_tv)).setText(textOf(doctor.getExpert()));
		// The introduction is HTML, as the department introductions are.
		String info = doctor.getInfo();
		TextView infoTv = (TextView) view.findViewById(R.id.info_tv);
		// Checked before Html.fromHtml so that the text "null" is never rendered as the
		// introduction.
		if (TextUtils.isEmpty(info) || STRING_NULL.equals(info)) {
			infoTv.setText(R.string.none);
		} else {
			infoTv.setText(Html.fromHtml(info));
		}
	}

	/**
	 * The server writes an absent value as the text "null"; both that and an empty value show
	 * "无".
	 */
	private String textOf(String value) {
		return TextUtils.isEmpty(value) || STRING_NULL.equals(value) ? getString(R.string.none) : value;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("DoctorInfoFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DoctorInfoFragment");
	}
}
