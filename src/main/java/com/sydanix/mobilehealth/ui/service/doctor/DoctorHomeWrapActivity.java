/*
 * Turns a chat contact's IM address into a Doctor and opens that doctor's home page. onPreLoad
 * reads the address, getLoadConfig puts it in the contact-detail request, and onLoadFinish parses
 * the answer. Only a person contact whose category is doctor gets copied field by field into a
 * Doctor and forwarded. Any other contact, or a reply missing a field, leaves this screen in place
 * showing the failure state.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Intent;
import android.os.Bundle;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生首页，只提供跳转 (from a chat's header): loads the doctor behind an IM address ("doctorIm")
 * with URI_GET_CONTACT_DETAIL_INFO, hands it to DoctorHomeActivity and finishes, as
 * DeptHomeWrapActivity and HospitalHomeWrapActivity do. A contact that is not a doctor (type 1,
 * category 0) shows the failure state.
 */
public class DoctorHomeWrapActivity extends LoadingBaseActivity {

	/**
	 * The IM address sent as "address" in the lookup; it also becomes the forwarded doctor's im.
	 */
	public static final String PARAM_EXTRA_DOCTOR_IM = "doctorIm";

	private static final int CONTACT_TYPE_PERSON = 1;
	private static final int CATEGORY_DOCTOR = 0;

	private String mDoctorIm;

	@Override
	protected void onPreLoad(Bundle savedInstanceState) {
		// getLoadConfig builds its params from this field, so it has to be set here first.
		mDoctorIm = getIntent().getStringExtra(PARAM_EXTRA_DOCTOR_IM);
	}

	@Override
	protected LoadConfig getLoadConfig() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("address", mDoctorIm);
		return new LoadConfig(getString(R.string.title_doctor_home), AppConfig.NetWork.URI_GET_CONTACT_DETAIL_INFO,
				params, false);
	}

	@Override
	protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) {
		try {
			JSONObject obj = jsonObject.getJSONObject("data");
			// type is read from the top level of the reply, category from inside data; both must
			// match for the doctor branch.
			if (jsonObject.getInt("type") == CONTACT_TYPE_PERSON && obj.getInt("category") == CATEGORY_DOCTOR) {
				Doctor doctor = new Doctor();
				// Server keys differ from the Doctor fields here: opId fills doctorId and
				// hospitalOrgId fills orgId. Every key uses a strict getter, so any single missing
				// key sends the whole reply to the catch.
				doctor.setDoctorId(obj.getString("opId"));
				doctor.setCode(obj.getString("code"));
				doctor.setName(obj.getString("name"));
				doctor.setIconUrl(obj.getString("iconUrl"));
				doctor.setStatus(obj.getInt("status"));
				doctor.setTechnicalNo(obj.getString("technicalNo"));
				doctor.setTechnicalName(obj.getString("technicalName"));
				doctor.setTeachNo(obj.getString("teachNo"));
				doctor.setTeachName(obj.getString("teachName"));
				doctor.setExpert(obj.getString("expert"));
				doctor.setInfo(obj.getString("info"));
				doctor.setOrgId(obj.getString("hospitalOrgId"));
				doctor.setOrgName(obj.getString("orgName"));
				doctor.setDeptName(obj.getString("deptName"));
				doctor.setConsultCount(obj.getInt("consultCount"));
				doctor.setSignable(obj.getBoolean("signable"));
				doctor.setConsultable(obj.getBoolean("consultable"));
				// The chat address is the doctor's IM account.
				doctor.setIm(mDoctorIm);
				Intent intent = new Intent(this, DoctorHomeActivity.class);
				intent.putExtra(DoctorHomeActivity.PARAM_EXTRA_DOCTOR, doctor);
				startActivity(intent);
				// Finishing drops this wrapper, so going back from DoctorHomeActivity skips it.
				finish();
			} else {
				mLoadingView.setLoadingState(2);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed reply shows the same state as a contact who is not a doctor.
			mLoadingView.setLoadingState(2);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("DoctorHomeWrapActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DoctorHomeWrapActivity");
	}
}
