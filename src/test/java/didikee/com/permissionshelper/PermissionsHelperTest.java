package didikee.com.permissionshelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionsHelperTest {

	private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

	private static class Answer implements PermissionsHelper.onAllNeedPermissionsGrantedListener {
		String last = "";

		@Override
		public void onAllNeedPermissionsGranted() {
			last = "granted";
		}

		@Override
		public void onPermissionsDenied() {
			last = "denied";
		}

		@Override
		public void hasLockForever() {
			last = "locked";
		}

		@Override
		public void onBeforeRequestFinalPermissions(PermissionsHelper helper) {
		}
	}

	@Test
	public void grantingEveryPermissionCallsBackGranted() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PermissionsHelper helper = new PermissionsHelper(activity, PERMISSIONS, null);
		assertFalse(helper.checkAllPermissions(PERMISSIONS));

		helper.startRequestNeedPermissions();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);
		Answer answer = new Answer();
		helper.setonAllNeedPermissionsGrantedListener(answer);

		shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
		helper.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });

		assertEquals("granted", answer.last);
		assertTrue(helper.checkAllPermissions(PERMISSIONS));
	}

	@Test
	public void denyingAPermissionCallsBackDenied() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PermissionsHelper helper = new PermissionsHelper(activity, PERMISSIONS, null);
		helper.startRequestNeedPermissions();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		Answer answer = new Answer();
		helper.setonAllNeedPermissionsGrantedListener(answer);

		// Camera refused once (the system would ask again), audio granted.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		helper.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });

		assertEquals("denied", answer.last);
		assertFalse(helper.checkAllPermissions(PERMISSIONS));
	}
}
