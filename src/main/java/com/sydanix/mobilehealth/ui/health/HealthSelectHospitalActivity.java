/*
 * Lets a logged-in user pick a hospital, fetches health-check authorisation records for a
 * relative, and opens HealthGetReportActivity with them. Tapping the hospital field starts
 * MedicalOrgActivity with request code 2. The reply fills the hospital fields shared with submit
 * and the response listener. submit refuses to run until a hospital id is set, then posts the
 * access key and relative id. On success, each returned record becomes a HealthAuthInfo stamped
 * with the chosen hospital and relative id, and the list goes out under AUTH_INFO_LIST.
 */
package com.sydanix.mobilehealth.ui.health;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.HealthAuthInfo;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.ui.org.MedicalOrgActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthSelectHospitalActivity extends LoggedActivity {

	public static final String AUTH_INFO_LIST = "authInfoList";
	/**
	 * The hospital fields are set only by a successful pick and stay null until then.
	 */
	private String hospitalName, hospitalId, hospitalCode, relativeId;
	private LoadingDialog mLoadingDialog;
	private TextView hospitalNameTV;
	private Button nextStepBTN;
	private UserInfo mUserInfo;

	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_health_select_hospital);
		setTitle(R.string.select_hospital);
		initView();
	}

	private void initView() {
		relativeId = getIntent().getStringExtra("relativeId");
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);
		hospitalNameTV = (TextView) findViewById(R.id.hospital_tv);
		nextStepBTN = (Button) findViewById(R.id.next_step_btn);
		hospitalNameTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), MedicalOrgActivity.class);
				intent.putExtra("channel", 1);
				// Request code 2 is the one onActivityResult matches.
				startActivityForResult(intent, 2);
			}
		});
		nextStepBTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick keeps the previous choice unchanged.
		if (2 == requestCode && resultCode == RESULT_OK) {
			hospitalName = data.getStringExtra("hospitalName");
			hospitalId = data.getStringExtra("hospitalId");
			hospitalCode = data.getStringExtra("hospitalCode");
			hospitalNameTV.setText(hospitalName);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void submit() {
		// Only the hospital id is checked; an empty relative id is still sent.
		if (TextUtils.isEmpty(hospitalId)) {
			ToastUtil.shakeAndToast(this, hospitalNameTV, "请选择就诊医院");
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			// The hospital is not sent; it is attached to each returned record on the device.
			params.put("accessKey", mUserInfo.getAccessKey());
			params.put("relativeId", relativeId);
			Netroid.addRequest(new JsonObjectPostRequest(
					AppConfig.NetWork.URI_GET_HEALTH_CHECK_AUTH, params,
					new JsonResponseListener()));
		}
	}

	private class JsonResponseListener extends
			BasicResponseListener<JSONObject> {
		@Override
		public void onPreExecute() {
			// The dialog shown here is dismissed in onFinish (only if still showing) and again in
			// onSuccess's finally.
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				boolean success = response.getBoolean("success");
				if (success) {
					JSONArray dataList = response.getJSONArray("data");
					List<HealthAuthInfo> authInfoList = new ArrayList<HealthAuthInfo>();
					for (int i = 0; i < dataList.length(); i++) {
						JSONObject data = (JSONObject) dataList.get(i);
						// an empty parcel yields a blank instance
						Parcel parcel = Parcel.obtain();
						HealthAuthInfo authInfo = HealthAuthInfo.CREATOR
								.createFromParcel(parcel);
						// Hospital values are read when the response arrives, so a new pick made
						// while the request runs would be used instead.
						authInfo.setHospitalId(hospitalId);
						authInfo.setHospitalName(hospitalName);
						// A missing key throws, so the whole reply is rejected with the failure
						// toast and nothing is opened.
						authInfo.setIdCard(data.getString("idCard"));
						authInfo.setSbCard(data.getString("sbCard"));
						authInfo.setJzCard(data.getString("jzCard"));
						authInfo.setRealName(data.getString("realName"));
						authInfo.setRelativeId(relativeId);
						authInfoList.add(authInfo);
					}

					Intent intent = new Intent(HealthSelectHospitalActivity.this,
							HealthGetReportActivity.class);
					intent.putParcelableArrayListExtra(AUTH_INFO_LIST,
							(ArrayList<? extends Parcelable>) authInfoList);
					intent.putExtra("hospitalId", hospitalId);
					intent.putExtra("hospitalName", hospitalName);
					intent.putExtra("hospitalCode", hospitalCode);
					// This screen stays on the back stack, so returning lets the user pick again
					// and resubmit.
					startActivity(intent);
				} else {
					ToastUtil.toast(HealthSelectHospitalActivity.this,
							R.string.warn_request_fail);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.toast(HealthSelectHospitalActivity.this,
						R.string.warn_request_fail);
			} finally {
				mLoadingDialog.dismiss();
			}
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Only a timeout gets the network warning; every other error gets the request-failure
			// message, and the dialog is not closed here.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthSelectHospitalActivity.this,
						R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthSelectHospitalActivity.this,
						R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthSelectHospitalActivity.this,
						R.string.warn_request_fail);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HealthSelectHospitalActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthSelectHospitalActivity");
	}
}
