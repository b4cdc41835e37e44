/*
 * Lets the signed-in user verify their identity with a medical organisation, using the
 * organisation account and name that the launching intent must supply; without either, the screen
 * closes at once. Tapping confirm makes UserAuthListener check the name, identity card and sbCard
 * fields in order. It then posts them, with the stored access key, through Netroid.
 * UserAuthResponseListener shows a loading dialog while the request runs. On a true success flag
 * it returns the entered name with RESULT_OK and finishes; otherwise it shows a toast and the
 * screen stays open for another try.
 */
package com.sydanix.mobilehealth.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.Validater;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be started for a result: on a successful check it hands the confirmed name back under
 * EXTRA_NAME.
 */
public class UserAuthActivity extends ActionBarActivity {
	
	private static final Log logger = LogFactory.getLog(UserAuthActivity.class);
	
	/**
	 * Intent extra keys; EXTRA_NAME is read on start and also used as the key of the returned
	 * result.
	 */
	public static final String EXTRA_ORG_NAME = "org_name";
	public static final String EXTRA_ORG_ACCOUNT = "org_account";
	public static final String EXTRA_NAME = "name";
	
	
	/**
	 * Set in initViews and read at click time for the access key sent with the request.
	 */
	private UserInfo mUserInfo;
	private String mOrgAccount;
	private String mOrgName;
	
	private String mName;

	private LoadingDialog mLoadingDialog;
	
	private TextView mHospitalTv;
	
	private EditText mIdentityCardEt;
	
	private EditText mSbCardEt;
	
	private EditText mNameEt;
	
	private Button mConfirmBtn;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mOrgAccount = getIntent().getStringExtra(EXTRA_ORG_ACCOUNT);
		mOrgName = getIntent().getStringExtra(EXTRA_ORG_NAME);
		mName = getIntent().getStringExtra(EXTRA_NAME);
		// Finishing before setContentView means initViews never runs, so no view or dialog field
		// is set on this path.
		if (TextUtils.isEmpty(mOrgAccount)
				|| TextUtils.isEmpty(mOrgName)) {
			finish();
			return;
		}
		
		setContentView(R.layout.activity_user_auth);
		
		initViews();
	}
	
	
	private void initViews() {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		// Loaded once here; the access key it holds is what the click handler sends, so a later
		// sign-in change is not seen until the screen is recreated.
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);
		
		mHospitalTv = (TextView) findViewById(R.id.hospital_tv);
		mHospitalTv.setText(mOrgName);
		
		mIdentityCardEt = (EditText) findViewById(R.id.identity_card_et);
		mSbCardEt = (EditText) findViewById(R.id.sb_card_et);
		mNameEt = (EditText) findViewById(R.id.name_et);
		
		// A name passed in is shown read-only
		if (!TextUtils.isEmpty(mName)) {
			mNameEt.setText(mName);
			// A null key listener blocks typing while the passed-in text stays visible and is
			// still read and sent on confirm.
			mNameEt.setKeyListener(null);
		}
		
		mConfirmBtn = (Button) findViewById(R.id.confirm_btn);
		mConfirmBtn.setOnClickListener(new UserAuthListener());
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The Up arrow finishes without calling setResult, so the caller gets RESULT_CANCELED and
		// no name.
		case android.R.id.home:
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the calls in onPause so the analytics session and page timing cover only the
		// time this screen is in front.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("UserAuthActivity");
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("UserAuthActivity");
	}
	

	private class UserAuthListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// When validate fails it has already warned on the offending field, so nothing is
			// sent.
			if (validate()) {
				String name = mNameEt.getText().toString().trim();
				String identityCard = mIdentityCardEt.getText().toString().trim();
				String sbCard = mSbCardEt.getText().toString().trim();
				
				// These keys are the form field names posted to URI_ORG_USER_AUTH; values are the
				// trimmed texts re-read here.
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("accessKey", mUserInfo.getAccessKey());
				param.put("orgAccount", mOrgAccount);
				param.put("name", name);
				param.put("identityCard", identityCard);
				param.put("sbCard", sbCard);
				
				JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_ORG_USER_AUTH,
						param, new UserAuthResponseListener());
				Netroid.addRequest(request);
			}
		}
		
		
		/**
		 * Checks fields top to bottom and stops at the first problem, shaking that field with a
		 * toast. For example, an empty name plus a malformed identity card warns only about the
		 * name. Returns true only when the name is non-empty, the identity card is non-empty and
		 * passes Validater.isValidIdCard, and sbCard is non-empty.
		 */
		private boolean validate() {
			boolean result = false;
			
			String name = mNameEt.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				ToastUtil.shakeAndToast(UserAuthActivity.this, mNameEt, getString(R.string.warn_empty_name));
			} else {
				String identityCard = mIdentityCardEt.getText().toString().trim();
				if (TextUtils.isEmpty(identityCard)) {
					ToastUtil.shakeAndToast(UserAuthActivity.this, mIdentityCardEt, getString(R.string.warn_empty_identity_card));
				} else if (!Validater.isValidIdCard(identityCard)) {
					ToastUtil.shakeAndToast(UserAuthActivity.this, mIdentityCardEt, getString(R.string.warn_invalid_identity_card));
				} else {
					String sbCard = mSbCardEt.getText().toString().trim();
					if (TextUtils.isEmpty(sbCard)) {
						ToastUtil.shakeAndToast(UserAuthActivity.this, mSbCardEt, getString(R.string.warn_empty_mz_card));
					} else {
						result = true;
					}
				}
			}
			
			return result;
		}
		
		
		private class UserAuthResponseListener extends BasicResponseListener<JSONObject> {
			
			@Override
			public void onPreExecute() {
				mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
				mLoadingDialog.show();
			}
			
			
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// A missing or non-boolean "success" key throws JSONException and falls
					// through to the generic failure toast below.
					boolean success = response.getBoolean("success");
					if (success) {
						Intent intent = new Intent();
						// The name is re-read from the field rather than taken from mName, so the
						// caller gets exactly what was submitted.
						String name = mNameEt.getText().toString().trim();
						intent.putExtra(EXTRA_NAME, name);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						// The server's own message is shown and the activity stays open so the
						// user can correct the fields and retry.
						String msg = response.getString("msg");
						ToastUtil.toast(UserAuthActivity.this, msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.toast(UserAuthActivity.this, "请求失败！");
				}
				
			}
			
			@Override
			public void onFinish() {
				// Closes the dialog opened in onPreExecute.
				mLoadingDialog.dismiss();
			}
			
			
			@Override
			public void onError(NetroidError error) {
				// Timeouts get the check-network hint; every other error, server or not, gets the
				// same request-failed message.
				super.onError(error);
				logger.debug(error);
				if (error instanceof TimeoutError) {
					ToastUtil.toast(UserAuthActivity.this, R.string.warn_check_network);
				} else if (error instanceof ServerError) {
					ToastUtil.toast(UserAuthActivity.this, R.string.warn_request_fail);
				} else {
					ToastUtil.toast(UserAuthActivity.this, R.string.warn_request_fail);
				}
			}
		}
	}
}
