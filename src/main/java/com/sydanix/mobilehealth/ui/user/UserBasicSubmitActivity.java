/*
 * Collects a user's real name, sex, identity card number and birthday, checks them, and posts them
 * with the stored access key to the add-basic-info endpoint. initView wires a sex chooser and a
 * birthday picker onto two read-only style fields. The header submit button runs
 * SubmitBasicInfoListener, which validates the form and queues a JSON POST through Netroid.
 * AddBasicInfoResponse keeps the same parameter map, so on a successful reply it copies exactly
 * the sent values into the shared UserInfo, saves it and finishes with RESULT_OK for the caller to
 * refresh.
 */
package com.sydanix.mobilehealth.ui.user;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.Util;
import com.sydanix.mobilehealth.util.Validater;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBasicSubmitActivity extends BaseActivity {
	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_basic_info_submit);
		setTitle(R.string.title_info_input);
		setOnHeaderRightTextClickListener(R.string.btn_submit,
				new SubmitBasicInfoListener());
		initView();
	}

	/**
	 * Must run after setContentView because it looks views up by id; it also loads mUserInfo,
	 * whose access key the submit listener reads later.
	 */
	private void initView() {
		mLoadingDialog = new LoadingDialog(this);
		mUserInfo = UserInfo.getUserInfo(this);

		mNameEt = (EditText) findViewById(R.id.name_et);
		mSexEt = (EditText) findViewById(R.id.sex_et);
		mIdCardEt = (EditText) findViewById(R.id.id_card_et);
		mBirthdayEt = (EditText) findViewById(R.id.birthday_date_et);
		mSexEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String[] SEX = { "男", "女" };

				// Item 0 is drawn as checked, but the field stays empty until an item is actually
				// tapped, so validate still rejects an untouched sex field.
				new AlertDialog.Builder(UserBasicSubmitActivity.this)
						.setTitle("选择性别")
						.setSingleChoiceItems(SEX, 0,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										mSexEt.setText(SEX[which]);
										// The tag, not the visible text, is what gets submitted:
										// choice 0 (男) stores "1" and choice 1 (女) stores "2".
										mSexEt.setTag("" + (which + 1));
										dialog.dismiss();
									}
								}).show();
			}
		});

		// 设置默认的生日
		final Calendar curCal = Calendar.getInstance();
		// The default picker date is January 1st of the current year minus 20, so the dialog opens
		// near a plausible adult birthday.
		curCal.add(Calendar.YEAR, -20);
		curCal.set(Calendar.MONTH, 0);
		curCal.set(Calendar.DAY_OF_MONTH, 1);
		mBirthdayEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(
						UserBasicSubmitActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// The same Calendar is reused by every opening of the picker, so
								// after a choice the next opening starts at the last picked date.
								curCal.set(year, monthOfYear, dayOfMonth);
								// This text is what validate checks for emptiness and what is sent
								// and later saved as the birthday.
								mBirthdayEt.setText(DateFormat.format(
										"yyy-MM-dd", curCal));
							}
						}, curCal.get(Calendar.YEAR),
						curCal.get(Calendar.MONTH),
						curCal.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics page time covers only the visible
		// period.
		MobclickAgent.onPageStart("UserBasicSubmitActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UserBasicSubmitActivity");
	}

	private class SubmitBasicInfoListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Nothing is read or sent unless every check passes; validate has already shown the
			// reason for any failure.
			if (validate()) {
				String name = mNameEt.getText().toString().trim();
				String idCard = mIdCardEt.getText().toString().trim();
				String birthday = mBirthdayEt.getText().toString().trim();
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("accessKey", mUserInfo.getAccessKey());
				param.put("name", name);
				// Sex is sent as the chooser's tag ("1" or "2") rather than the displayed
				// character.
				param.put("sex", mSexEt.getTag());
				param.put("idCard", idCard);
				param.put("birthday", birthday);

				// The listener receives the same map, so what gets saved locally on success
				// matches what the server accepted.
				Netroid.addRequest(new JsonObjectPostRequest(
						AppConfig.NetWork.URI_ADD_BASIC_INFO, param,
						new AddBasicInfoResponse(param)));
			}
		}

		/**
		 * Checks run in order: name, sex, birthday, id card present, then id card format via
		 * Validater. The first failure shakes that field, shows its warning and stops; true is
		 * returned only when all pass.
		 */
		private boolean validate() {
			boolean result = false;
			String name = mNameEt.getText().toString().trim();
			String sex = mSexEt.getText().toString().trim();
			String birthday = mBirthdayEt.getText().toString().trim();
			String idCard = mIdCardEt.getText().toString().trim();

			if (TextUtils.isEmpty(name)) {
				ToastUtil.shakeAndToast(UserBasicSubmitActivity.this,
						mNameEt, getString(R.string.warn_need_name));
			} else if (TextUtils.isEmpty(sex)) {
				ToastUtil
						.shakeAndToast(UserBasicSubmitActivity.this, mSexEt,
								getString(R.string.warn_need_sex));
			} else if (TextUtils.isEmpty(birthday)) {
				ToastUtil
						.shakeAndToast(UserBasicSubmitActivity.this,
								mBirthdayEt, getString(R.string.warn_need_birthday));
			} else if (TextUtils.isEmpty(idCard)) {
				ToastUtil.shakeAndToast(UserBasicSubmitActivity.this,
						mIdCardEt, getString(R.string.warn_need_idcard));
			} else if (!Validater.isValidIdCard(idCard)) {
				ToastUtil.shakeAndToast(UserBasicSubmitActivity.this,
						mIdCardEt,
						getString(R.string.warn_invalid_identity_card));
			} else {
				result = true;
			}

			return result;
		}
	}

	private class AddBasicInfoResponse extends
			BasicResponseListener<JSONObject> {
		/**
		 * Kept so onSuccess can store the submitted values without re-reading the fields.
		 */
		private Map<String, Object> param;

		public AddBasicInfoResponse(Map<String, Object> param) {
			this.param = param;
		}

		@Override
		public void onPreExecute() {
			// Shown before the request runs and hidden in onFinish.
			mLoadingDialog
					.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			mLoadingDialog.dismiss();
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			try {
				boolean success = jsonObject.getBoolean("success");
				if (success) {
					// Only a masked id card from Util.maskStartIdCard is kept locally; the full
					// number is sent to the server and then dropped.
					mUserInfo.setHasSubmitedBaicInfo(true);
					mUserInfo.setBirthday((String) param.get("birthday"));
					mUserInfo.setHiddenIdCard(Util.maskStartIdCard((String) param.get("idCard")));
					mUserInfo.setSex((String) param.get("sex"));
					mUserInfo.setRealName((String) param.get("name"));
					// Saved before setResult and finish so the calling screen, which re-reads
					// UserInfo on RESULT_OK, sees the new values.
					mUserInfo.saveUserInfo();
					setResult(RESULT_OK);
					finish();
				} else {
					// On a refused submission the server's message is shown and the form stays
					// open for correction.
					String msg = jsonObject.getString("msg");
					ToastUtil.toast(UserBasicSubmitActivity.this, msg);
				}
			} catch (JSONException e) {
				// A malformed reply is only logged; the form stays open with no message shown.
				e.printStackTrace();
			}
		}
	}

	private UserInfo mUserInfo;

	private EditText mNameEt;

	private EditText mSexEt;

	private EditText mIdCardEt;

	private EditText mBirthdayEt;

}
