/*
 * Runs the startup screen. On Android 6.0 and later it first gets the runtime permissions, then
 * write-settings access, then overlay access, opening each system settings page again until it is
 * granted; below 6.0 it goes straight on. doContinue then starts a version fetch, a fade-in and
 * InitAppTask. The task notifies the application, then posts a delayed launch of MainTabActivity
 * so that at least three seconds pass from the task's start. mDestroyed and the handler cleanup in
 * onDestroy stop the delayed launch from running after the activity is gone.
 */
package com.sydanix.mobilehealth.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.MHApp;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.VersionInfo;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.util.JsonUtil;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.umeng.analytics.MobclickAgent;

import didikee.com.permissionshelper.PermissionsHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InitAppActivity extends Activity{

	private View mView;
	/**
	 * Kept because doContinue can run later from onActivityResult, and it still has to hand the
	 * creation bundle to InitAppTask.
	 */
	private Bundle mSavedInstanceState;
	/**
	 * Holds only the delayed launch runnable, which onDestroy clears.
	 */
	private final Handler mLaunchHandler = new Handler();
	/**
	 * Set in onDestroy and checked by the delayed launch runnable before it starts the next
	 * screen.
	 */
	private boolean mDestroyed;
	private static final Log logger = LogFactory.getLog(InitAppActivity.class);

	private PermissionsHelper permissionsHelper;

	private static final int REQUEST_CODE1 = 11;
	private static final int REQUEST_CODE2 = 12;

	private String[] permissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.CALL_PHONE,
			Manifest.permission.CAMERA,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};


	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but still before setContentView, which is when window
		// features must be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mView = View.inflate(this, R.layout.activity_init, null);
		setContentView(mView);
		mSavedInstanceState = savedInstanceState;

		permissionsHelper = new PermissionsHelper(InitAppActivity.this, permissions, null);
		// API 23 is where runtime permissions start; only this branch reaches checkPermissions and
		// init.
		if (Build.VERSION.SDK_INT >= 23) {
			checkPermissions();
		} else {
			// 如果系统在6.0以下，直接继续
			doContinue();
		}

	}

	/**
	 * If any permission is missing, the helper starts the system request, and the answer comes
	 * back through onRequestPermissionsResult to the listener below. The listener is set again on
	 * every call, including when the dialog's confirm button re-runs this method.
	 */
	private void checkPermissions() {
		// 检查是否开启了权限
		if (!permissionsHelper.checkAllPermissions(permissions)) {
			// 如果还有什么权限未被开启，再跳出提示框请求开启
			permissionsHelper.startRequestNeedPermissions();
		} else {
			permissionsHelper.onDestroy();
			// 否则，直接进行程序的初始化
			init();
		}
		permissionsHelper.setonAllNeedPermissionsGrantedListener(new PermissionsHelper.onAllNeedPermissionsGrantedListener() {
			@Override
			public void onAllNeedPermissionsGranted() {
				// 当所有权限允许之后，说明可以继续添加功能了
				init();
			}

			@Override
			public void onPermissionsDenied() {
				// 当获取权限拒绝之后，提示用户最终权限拒绝，无法继续操作
				showCheckDialog();
			}

			@Override
			public void hasLockForever() {
				//当有权限永久被锁定，请引导用户手动开启
			}

			@Override
			public void onBeforeRequestFinalPermissions(PermissionsHelper helper) {
				// 每当开始请求授权之前，都会回调回来
			}
		});

	}

	/**
	 * Confirm runs checkPermissions again to ask once more. Cancel finishes the activity, so
	 * startup cannot go on without the permissions.
	 */
	private void showCheckDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("请将所需权限全部开启，否则无法使用APP！");
		builder.setTitle("提示");

		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						checkPermissions();
					}
				});

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		builder.create().show();
	}

	private void init() {
		// Write-settings access is checked first, then overlay access. Each missing one opens the
		// system settings page for this package, and the flow resumes in onActivityResult under
		// REQUEST_CODE1 or REQUEST_CODE2.
		if (!Settings.System.canWrite(InitAppActivity.this)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
					Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, REQUEST_CODE1);
		} else {
			if (!Settings.canDrawOverlays(this)) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, REQUEST_CODE2);
			} else {
				doContinue();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		// Drops the delayed launch runnable if it is still queued.
		mLaunchHandler.removeCallbacksAndMessages(null);
		permissionsHelper.onDestroy();
	}

	private void doContinue() {
		AppPreference.init(InitAppActivity.this);
		// The version fetch runs alongside the fade-in and InitAppTask. Its result only stores
		// version info and does not hold up the launch.
		autoCheckVersion();
		// Fades the splash view from half to full opacity over 2000 ms.
		AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
		aa.setDuration(2000);
		mView.startAnimation(aa);
		logger.debug("InitAppActivity.onCreate");
		new InitAppTask().execute(mSavedInstanceState);
	}

	/**
	 * 获取最新版本信息
	 */
	private void autoCheckVersion() {
		Map<String,Object> param = new HashMap<>();
		JsonObjectPostRequest request = new JsonObjectPostRequest(
				AppConfig.NetWork.URI_FETCH_LAST_PATIENT_APP_INFO, param,
				new FetchLastAppInfoResponseListener());
		Netroid.addRequest(request);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("InitAppActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("InitAppActivity");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarded so the helper can fire its granted and denied callbacks.
		permissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On REQUEST_CODE1, a toast is shown and the write-settings page reopens until access is
		// granted, then the flow moves to the overlay check. REQUEST_CODE2 does the same for
		// overlay access. Any other code goes to the helper.
		switch (requestCode) {
			case REQUEST_CODE1:
				if (Build.VERSION.SDK_INT >= 23) {
					if (Settings.System.canWrite(this)) {
						if (!Settings.canDrawOverlays(this)) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
									Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, REQUEST_CODE2);
						} else {
							doContinue();
						}
					} else {
						ToastUtil.toast(InitAppActivity.this, "请开启权限，否则无法使用APP");
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
								Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_CODE1);
					}

				}


				break;
			case REQUEST_CODE2:
				if (Build.VERSION.SDK_INT >= 23) {
					if (Settings.canDrawOverlays(this)) {
						doContinue();
					} else {
						ToastUtil.toast(InitAppActivity.this, "请开启权限，否则无法使用APP");
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_CODE2);
					}

				}
				break;
			default:
				permissionsHelper.onActivityResult(requestCode, resultCode, data);
				break;
		}

	}

	/**
	 * Passes the saved bundle straight through; doInBackground runs notifyAppInit off the main
	 * thread, and onPostExecute back on it schedules the launch.
	 */
	private class InitAppTask extends AsyncTask<Bundle, Void, Bundle> {

		public static final long WAITING_TIME_ZERO = 0;
		public static final long WAITING_TIME_3SECOND = 3000;

		private long waitTime;

		private Handler handler = mLaunchHandler;

		public InitAppTask() {
			// doContinue uses this constructor, so the launch happens no sooner than 3000 ms after
			// the task starts.
			this.waitTime = WAITING_TIME_3SECOND;
		}

		public InitAppTask(long waitingTime) {
			this.waitTime = waitingTime;
		}

		private long startTime;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Recorded on the main thread before the background work, so the measured time covers
			// notifyAppInit.
			startTime = System.currentTimeMillis();
		}

		@Override
		protected Bundle doInBackground(Bundle... savedInstanceState) {
			((MHApp) getApplication()).notifyAppInit();
			return savedInstanceState[0];
		}

		@Override
		protected void onPostExecute(Bundle savedInstanceState) {
			super.onPostExecute(savedInstanceState);
			final long initSpendTime = System.currentTimeMillis() - startTime;
			logger.debug("启动耗时：" + initSpendTime);
			// With waitTime 3000, an init taking 1200 ms gives a delay of 1800, and one taking
			// 3500 ms gives -500, which is clamped to 0. The upper clamp only applies if the
			// measured time comes out negative.
			long delayTimeInMillis = waitTime - initSpendTime;
			if (delayTimeInMillis < 0) {
				delayTimeInMillis = 0;
			} else if (delayTimeInMillis > waitTime) {
				delayTimeInMillis = waitTime;
			}
			logger.debug("延时启动时间：" + delayTimeInMillis);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The activity may have been destroyed while the delay ran; starting the next
					// screen from it then is skipped.
					if (mDestroyed) {
						return;
					}
					// userInfo is only logged; MainTabActivity is started either way.
					final UserInfo userInfo = UserInfo.getUserInfo(InitAppActivity.this);
					final Intent intent = new Intent();
					logger.debug("userInfo=" + userInfo);
					intent.setClass(InitAppActivity.this, MainTabActivity.class);
					startActivity(intent);
					// Finishing removes the startup screen, so Back from the main screen does not
					// return to it.
					finish();
				}
			}, delayTimeInMillis);
		}
	}



	/**
	 * When the response reports success and has data, the data is mapped to VersionInfo, and both
	 * its version code and the object itself are stored. Other responses and JSON errors store
	 * nothing.
	 */
	private class FetchLastAppInfoResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onSuccess(JSONObject response) {
			try {
				boolean success = response.getBoolean("success");
				if (success && response.has("data")) {
					JSONObject dataJson = response.getJSONObject("data");
					VersionInfo versionInfo = JsonUtil.toBean(dataJson, VersionInfo.class);
					VersionInfo.saveLastVersion(versionInfo.getVersionCode());
					VersionInfo.setVersionInfo(versionInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

}
