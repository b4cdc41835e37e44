package com.sydanix.mobilehealth.widget.zbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * 扫一扫把图片中的二维码识别出来，按 HomeFragment 读取的方式（RESULT_OK，extra "result"）返回。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptureActivityTest {

	@Test
	public void decodesQrCodeFromBitmapAndReturnsItsText() throws Exception {
		String text = "http://127.0.0.1:8080/mobilehealth/qrcode?r=doctor_01";
		Bitmap bitmap = toBitmap(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300));

		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		activity.decodeImage(bitmap);
		waitUntilFinishing(activity);

		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(text, shadow.getResultIntent().getStringExtra("result"));
	}

	private static Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/** 识别在后台线程进行，结果投递到主线程：反复处理主线程消息，直到界面结束或超时 */
	private static void waitUntilFinishing(Activity activity) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
