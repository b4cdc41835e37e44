/*
 * Stand-in for didikee's PermissionsHelper (runtime permissions on Android 6.0+), written from
 * its callers. It checks permissions with ContextCompat.checkSelfPermission and asks for the
 * missing ones with ActivityCompat.requestPermissions; the Activity hands the answers back
 * through onRequestPermissionsResult / onActivityResult and the helper tells its listener:
 * - every needed permission granted: onAllNeedPermissionsGranted();
 * - a needed permission refused: onPermissionsDenied();
 * - a needed permission refused with "don't ask again" (the system will not ask any more):
 *   hasLockForever(), then the app's system settings page is opened; on the way back the
 *   permissions are checked again and the listener hears granted or denied.
 * Needed permissions are all requested ones except the optional ones named to the constructor.
 * External storage read/write, which Android no longer grants to apps from 13 (API 33) on
 * (scoped storage instead), count as granted there, so they cannot block the app.
 * Callbacks only come from onRequestPermissionsResult / onActivityResult, never from inside
 * startRequestNeedPermissions, so a listener may be set right after starting a request.
 */
package didikee.com.permissionshelper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsHelper {

	/** Request code of the runtime permission request. */
	public static final int REQUEST_CODE_PERMISSIONS = 0x1F0;
	/** Request code of the app settings page opened for permissions locked forever. */
	public static final int REQUEST_CODE_SETTINGS = 0x1F1;

	public interface onAllNeedPermissionsGrantedListener {

		void onAllNeedPermissionsGranted();

		void onPermissionsDenied();

		void hasLockForever();

		void onBeforeRequestFinalPermissions(PermissionsHelper helper);
	}

	private Activity mActivity;
	private final String[] mPermissions;
	private final List<String> mOptionalPermissions;
	private onAllNeedPermissionsGrantedListener mListener;

	/**
	 * @param activity            the Activity that forwards onRequestPermissionsResult and
	 *                            onActivityResult to this helper
	 * @param permissions         the permissions to ask for
	 * @param optionalPermissions those among them the app can run without; null for none
	 */
	public PermissionsHelper(Activity activity, String[] permissions, String[] optionalPermissions) {
		mActivity = activity;
		mPermissions = permissions == null ? new String[0] : permissions.clone();
		mOptionalPermissions = optionalPermissions == null ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(optionalPermissions));
	}

	public void setonAllNeedPermissionsGrantedListener(onAllNeedPermissionsGrantedListener listener) {
		mListener = listener;
	}

	/** True when every one of the given permissions is granted. */
	public boolean checkAllPermissions(String[] permissions) {
		if (mActivity == null || permissions == null) {
			return false;
		}
		for (String permission : permissions) {
			if (!granted(permission)) {
				return false;
			}
		}
		return true;
	}

	/** Asks the system for every requested permission not yet granted. */
	public void startRequestNeedPermissions() {
		if (mActivity == null) {
			return;
		}
		List<String> missing = new ArrayList<String>();
		for (String permission : mPermissions) {
			if (!granted(permission)) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return;
		}
		if (mListener != null) {
			mListener.onBeforeRequestFinalPermissions(this);
		}
		ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[missing.size()]),
				REQUEST_CODE_PERMISSIONS);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_CODE_PERMISSIONS || mActivity == null) {
			return;
		}
		boolean lockedForever = false;
		boolean denied = false;
		int answered = Math.min(permissions == null ? 0 : permissions.length,
				grantResults == null ? 0 : grantResults.length);
		for (int i = 0; i < answered; i++) {
			String permission = permissions[i];
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED || mOptionalPermissions.contains(permission)) {
				continue;
			}
			denied = true;
			// Refused, and the system will no longer show its request: "don't ask again".
			if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
				lockedForever = true;
			}
		}
		if (!denied && !neededGranted()) {
			// The request was interrupted (no answers): what is still missing counts as refused.
			denied = true;
		}
		if (!denied) {
			if (mListener != null) {
				mListener.onAllNeedPermissionsGranted();
			}
		} else if (lockedForever) {
			if (mListener != null) {
				mListener.hasLockForever();
			}
			openAppSettings();
		} else if (mListener != null) {
			mListener.onPermissionsDenied();
		}
	}

	/** Back from the settings page opened for permissions locked forever: check again. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_SETTINGS || mActivity == null || mListener == null) {
			return;
		}
		if (neededGranted()) {
			mListener.onAllNeedPermissionsGranted();
		} else {
			mListener.onPermissionsDenied();
		}
	}

	/** Lets go of the Activity and the listener; later results are ignored. */
	public void onDestroy() {
		mActivity = null;
		mListener = null;
	}

	private boolean neededGranted() {
		for (String permission : mPermissions) {
			if (!mOptionalPermissions.contains(permission) && !granted(permission)) {
				return false;
			}
		}
		return true;
	}

	private boolean granted(String permission) {
		if (Build.VERSION.SDK_INT >= 33 && (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
				|| Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission))) {
			return true;
		}
		return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	private void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + mActivity.getPackageName()));
		mActivity.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
	}
}
