/*
 * Shows one doctor's avatar and name above a DoctorInfoFragment with the details, plus a button
 * that follows or unfollows the doctor for the signed-in user. onCreate reads the Doctor and the
 * starting follow state from the intent. Each tap posts the opposite of mHasFocus.
 * FocusResponseListener carries that wanted state and, only when the server answers success,
 * copies it into mHasFocus and relabels the button through showFocus. A tap while logged out opens
 * the login screen instead, and onActivityResult reloads mUserInfo so the next tap sends the new
 * access key.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.user.UserLoginActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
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
 * 医生详情：a doctor's details (DoctorInfoFragment) under a header with a follow switch. Extras:
 * "doctor" (Doctor) and "has_focus" (whether the user follows the doctor already, false if
 * absent). The switch posts URI_FOCUS_DOCTOR with focus=true/false, as DoctorServiceActivity does.
 */
public class DoctorInfoActivity extends BaseActivity {

	public static final String EXTRA_DOCTOR = "doctor";
	public static final String EXTRA_HAS_FOCUS = "has_focus";

	/**
	 * Ties the login screen's result back to onActivityResult.
	 */
	private static final int REQUEST_CODE_LOGIN = 1;

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private Doctor mDoctor;
	/**
	 * The follow state the button shows. It starts from the extra and changes only after a
	 * successful server answer, never on the tap itself.
	 */
	private boolean mHasFocus;
	private Button mFocusSwitchBtn;
	private UserInfo mUserInfo;
	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a Doctor there is nothing to show or follow, so the activity closes before any
		// layout is set.
		mDoctor = (Doctor) getIntent().getSerializableExtra(EXTRA_DOCTOR);
		if (mDoctor == null) {
			finish();
			return;
		}
		mHasFocus = getIntent().getBooleanExtra(EXTRA_HAS_FOCUS, false);
		setContentView(R.layout.activity_doctor_info);
		setTitle(R.string.title_doctor_info);
		// The click handler checks this copy. It is replaced after a successful login, because a
		// copy read while logged out would keep reporting the user as not logged in.
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);

		// An empty URI or a failed load falls back to ic_contact; loaded images are cached on disk
		// and drawn round by CircleDisplayer.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_contact)
				.showImageOnFail(R.mipmap.ic_contact).cacheOnDisk(true)
				.displayer(new CircleDisplayer()).build();
		ImageView iconIv = (ImageView) findViewById(R.id.icon_iv);
		mImageLoader.displayImage(mDoctor.getIconUrl(), iconIv, options);
		TextView nameTv = (TextView) findViewById(R.id.name_tv);
		nameTv.setText(mDoctor.getName());

		mFocusSwitchBtn = (Button) findViewById(R.id.focus_switch_btn);
		// Sets the label before any tap, so the button matches the follow state passed in the
		// extra.
		showFocus();
		mFocusSwitchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a login there is no access key to send, so the user is sent to log in
				// and nothing is posted.
				if (!mUserInfo.isLoged()) {
					ToastUtil.toast(DoctorInfoActivity.this, "您尚未登录！");
					startActivityForResult(new Intent(DoctorInfoActivity.this, UserLoginActivity.class),
							REQUEST_CODE_LOGIN);
					return;
				}
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("accessKey", mUserInfo.getAccessKey());
				param.put("doctorId", mDoctor.getDoctorId());
				// The wanted state: a followed doctor is unfollowed and the other way round.
				param.put("focus", !mHasFocus);
				// The listener gets the same wanted state as the request, so the answer applies
				// exactly what was asked.
				Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_FOCUS_DOCTOR, param,
						new FocusResponseListener(!mHasFocus)));
			}
		});

		// After recreation the fragment manager restores the fragment itself; adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.doctor_info_container, DoctorInfoFragment.newInstance(mDoctor))
					.commit();
		}
	}

	private void showFocus() {
		// true shows the unfollow text and false the follow text.
		mFocusSwitchBtn.setText(mHasFocus ? R.string.unfoucs : R.string.menu_action_focus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a completed login (RESULT_OK) reloads the user; a cancelled one leaves the
		// logged-out copy in place.
		if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
			mUserInfo = UserInfo.getUserInfo(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class FocusResponseListener extends BasicResponseListener<JSONObject> {

		/**
		 * The follow state this request asked for: true to follow, false to unfollow.
		 */
		private final boolean mFocus;

		FocusResponseListener(boolean focus) {
			mFocus = focus;
		}

		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
			// A second tap cannot post again before this answer arrives; onFinish turns the button
			// back on.
			mFocusSwitchBtn.setEnabled(false);
		}

		@Override
		public void onFinish() {
			mLoadingDialog.dismiss();
			mFocusSwitchBtn.setEnabled(true);
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A missing "success" or "msg" key throws JSONException, which shows a generic
				// failure toast and leaves mHasFocus unchanged. The server's msg is shown whether
				// or not the request succeeded.
				boolean success = response.getBoolean("success");
				ToastUtil.toast(DoctorInfoActivity.this, response.getString("msg"));
				if (success) {
					mHasFocus = mFocus;
					showFocus();
					// Only an unfollow touches the local provider; a follow adds no row here.
					if (!mFocus) {
						// The local follow list drops the doctor, as DoctorServiceActivity does.
						getContentResolver().delete(AppDatas.CONTENT_FOCUS_DOCTOR_URI, "doctor_id=?",
								new String[] { mDoctor.getDoctorId() });
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.toast(DoctorInfoActivity.this, R.string.warn_request_fail);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page statistics: onResume opens the page and onPause closes it.
		MobclickAgent.onPageStart("DoctorInfoActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DoctorInfoActivity");
	}
}
