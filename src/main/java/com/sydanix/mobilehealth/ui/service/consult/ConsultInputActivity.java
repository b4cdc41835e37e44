package com.sydanix.mobilehealth.ui.service.consult;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.ConsultInfo;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.ui.user.myConsult.MyConsultActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The consultation form shared by the free consultation, the paid online consultation with a
 * doctor and the legacy new-topic screen: the illness and its description, sent for the
 * signed-in user. The server answers the new topic and, for a paid one, the unpaid order; a paid
 * order goes on to ConsultFeePayActivity (and stays under 未付款 until paid), a free topic is
 * done at once and waits under 未接诊.
 */
public abstract class ConsultInputActivity extends LoggedActivity {

	/**
	 * 提交咨询：accessKey, topicType (0 free, 1 paid), doctorId and consultWay (3 online, 1 clinic;
	 * both absent for a free one), illness, illnessDesc → success, msg, data{topicId,
	 * prePayRecordId, price (fen)}.
	 */
	public static final String URI_CONSULT_ADD = AppConfig.NetWork.BASE_URL + "consult_add";

	/**
	 * The value sent as consultWay; the server prices the order by it.
	 */
	protected static final int CONSULT_WAY_ONLINE = 3;
	protected static final int CONSULT_WAY_OFFLINE = 1;

	private EditText mIllnessEt;
	private EditText mIllnessDescEt;
	private Button mSubmitBtn;
	private UserInfo mUserInfo;
	private LoadingDialog mLoadingDialog;

	/** The doctor asked, or null for a free consultation any doctor may take. */
	protected abstract Doctor getDoctor();

	/** 0 free; 1 a paid consultation with getDoctor(). */
	protected abstract int getTopicType();

	/** How a paid consultation is held, which prices it: online unless a subclass says otherwise. */
	protected int getConsultWay() {
		return CONSULT_WAY_ONLINE;
	}

	protected abstract int getTitleRes();

	/** The fee shown before submitting, in fen; negative when the server alone fixes it. */
	protected abstract int getShownPrice();

	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		// A paid consultation is always with a doctor; without one there is nothing to ask.
		if (getTopicType() != 0 && getDoctor() == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_consult_input);
		setTitle(getTitleRes());
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);

		Doctor doctor = getDoctor();
		View doctorLL = findViewById(R.id.doctor_ll);
		TextView doctorNameTv = (TextView) findViewById(R.id.doctor_name_tv);
		if (doctor == null) {
			doctorLL.setVisibility(View.GONE);
		} else {
			doctorNameTv.setText(doctor.getName());
		}
		TextView priceTv = (TextView) findViewById(R.id.price_tv);
		int price = getShownPrice();
		// A free topic type shows 免费 whatever getShownPrice says. A paid one shows 免费 only at a
		// price of exactly 0.
		if (getTopicType() == 0 || price == 0) {
			priceTv.setText(R.string.consult_free);
		} else if (price > 0) {
			// Fen shown as yuan: 2500 → "25.00".
			priceTv.setText(getString(R.string.consult_fee, new DecimalFormat("0.00").format(price / 100.0)));
		} else {
			// No fee to show yet: the whole fee row goes.
			((View) priceTv.getParent()).setVisibility(View.GONE);
		}

		mIllnessEt = (EditText) findViewById(R.id.illness_et);
		mIllnessDescEt = (EditText) findViewById(R.id.illness_desc_et);
		mSubmitBtn = (Button) findViewById(R.id.submit_btn);
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		// Input is trimmed, so text of spaces only counts as empty and is refused.
		String illness = mIllnessEt.getText().toString().trim();
		String illnessDesc = mIllnessDescEt.getText().toString().trim();
		if (TextUtils.isEmpty(illness)) {
			ToastUtil.shakeAndToast(this, mIllnessEt, getString(R.string.warn_input_illness));
			return;
		}
		if (TextUtils.isEmpty(illnessDesc)) {
			ToastUtil.shakeAndToast(this, mIllnessDescEt, getString(R.string.warn_input_illness_desc));
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		params.put("topicType", getTopicType());
		// doctorId and consultWay go only with a doctor; a free topic sends neither.
		if (getDoctor() != null) {
			params.put("doctorId", getDoctor().getDoctorId());
			params.put("consultWay", getConsultWay());
		}
		params.put("illness", illness);
		params.put("illnessDesc", illnessDesc);
		Netroid.addRequest(new JsonObjectPostRequest(URI_CONSULT_ADD, params,
				new SubmitResponseListener(illness, illnessDesc)));
	}

	private class SubmitResponseListener extends BasicResponseListener<JSONObject> {

		private final String mIllness;
		private final String mIllnessDesc;

		/**
		 * The sent text is kept because the answer carries only the ids and the price, and the fee
		 * screen shows the illness.
		 */
		SubmitResponseListener(String illness, String illnessDesc) {
			mIllness = illness;
			mIllnessDesc = illnessDesc;
		}

		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
			mSubmitBtn.setEnabled(false);
		}

		@Override
		public void onFinish() {
			mLoadingDialog.dismiss();
			// Enabled again after any answer, including a refusal, so the user can correct the
			// form and send it again.
			mSubmitBtn.setEnabled(true);
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				if (!response.getBoolean("success")) {
					ToastUtil.toast(ConsultInputActivity.this, response.getString("msg"));
					return;
				}
				JSONObject data = response.getJSONObject("data");
				int price = data.getInt("price");
				// The server's price decides the route, not getTopicType or the price shown
				// earlier. A paid topic priced at 0 goes straight to 我的咨询.
				if (price > 0) {
					// A paid topic exists now as an unpaid order; the fee screen takes it from here.
					ConsultInfo info = new ConsultInfo();
					info.setTopicId(data.getString("topicId"));
					info.setPrePayRecordId(data.getString("prePayRecordId"));
					info.setIllness(mIllness);
					info.setIllnessDesc(mIllnessDesc);
					// Stored as text in fen; ConsultFeePayActivity parses it with Long.parseLong.
					info.setPrice(price + "");
					// The real name is used when set; otherwise the nickname is used.
					info.setPatientName(TextUtils.isEmpty(mUserInfo.getRealName()) ? mUserInfo.getNickname()
							: mUserInfo.getRealName());
					Intent intent = new Intent(ConsultInputActivity.this, ConsultFeePayActivity.class);
					intent.putExtra(ConsultFeePayActivity.EXTRA_DOCTOR, getDoctor());
					intent.putExtra(ConsultFeePayActivity.EXTRA_CONSULT, info);
					// 0 makes the fee screen open 我的咨询 after paying.
					intent.putExtra(ConsultFeePayActivity.EXTRA_BACK, 0);
					startActivity(intent);
				} else {
					ToastUtil.toast(ConsultInputActivity.this, response.getString("msg"));
					startActivity(new Intent(ConsultInputActivity.this, MyConsultActivity.class));
				}
				// Finished on both routes, so Back never returns to a form that was already sent.
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.toast(ConsultInputActivity.this, R.string.warn_request_fail);
			}
		}

		@Override
		public void onError(NetroidError error) {
			ToastUtil.toast(ConsultInputActivity.this, R.string.warn_request_fail);
		}
	}
}
