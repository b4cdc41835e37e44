/*
 * Reads a QR code from a still image and returns its text to the caller. An image arrives either
 * as the launching Intent's data uri, on first creation only, or from the gallery picker through
 * onActivityResult. decodeUri loads it on a worker thread, then decodeImage shows it and runs
 * decode on a second worker thread. Each worker posts its result back through mMainHandler, and
 * the posted code checks mDestroyed before touching views. A found text ends the screen with
 * RESULT_OK; a failure leaves it open with a hint so another image can be picked.
 */
package com.sydanix.mobilehealth.widget.zbar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sydanix.mobilehealth.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫一扫：识别二维码，把其中的文字放在结果 Intent 的 "result" 中返回（RESULT_OK）。
 *
 * 相机是设备，这里没有相机预览：界面只提示相机不可用，图片来自相册选择，
 * 或由启动者放在 Intent 的 data（图片 uri）中交进来。识别用 zxing，在后台线程进行。
 */
public class CaptureActivity extends Activity {

	/** 结果 Intent 中二维码文字的键 */
	public static final String EXTRA_RESULT = "result";

	/**
	 * Checked in onActivityResult so only the picker's answer starts decoding.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 1;
	/** 读入图片时长边的上限（像素），更大的图片按 2 的幂缩小 */
	private static final int MAX_IMAGE_SIDE = 1280;

	private ImageView mPreviewIv;
	private TextView mHintTv;
	private ProgressBar mProgress;
	private Button mAlbumBtn;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onDestroy; posted callbacks check it because a worker that posts after
	 * removeCallbacksAndMessages still gets its task run.
	 */
	private boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zbar_capture);

		mPreviewIv = (ImageView) findViewById(R.id.zbar_preview_iv);
		mHintTv = (TextView) findViewById(R.id.zbar_hint_tv);
		mProgress = (ProgressBar) findViewById(R.id.zbar_progress);
		mAlbumBtn = (Button) findViewById(R.id.zbar_album_btn);

		findViewById(R.id.zbar_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mAlbumBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// CATEGORY_OPENABLE limits the choice to items that openInputStream can read,
				// which loadBitmap relies on.
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			}
		});

		// 启动者交进来的图片
		Uri handedIn = getIntent().getData();
		// A restored instance skips this, so the handed-in image is not decoded again after the
		// activity is recreated.
		if (savedInstanceState == null && handedIn != null) {
			decodeUri(handedIn);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result without a uri, changes nothing on screen.
		if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			decodeUri(data.getData());
		}
	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		// Drops tasks already queued; workers still running finish and post, and the mDestroyed
		// check makes those posts do nothing.
		mMainHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 在后台读入 uri 指向的图片并识别。
	 */
	private void decodeUri(final Uri uri) {
		// Busy is shown at once on the main thread, before the worker starts.
		showBusy(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(uri);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mDestroyed) {
							return;
						}
						// When loading fails, busy is cleared here, because decodeImage, which
						// would otherwise clear it through onDecoded, is not reached.
						if (bitmap == null) {
							showBusy(false);
							mHintTv.setText(R.string.zbar_load_failed);
						} else {
							decodeImage(bitmap);
						}
					}
				});
			}
		}, "zbar-load").start();
	}

	/**
	 * 识别图片（如相册图片或一帧画面）中的二维码：在后台识别，识别到时带着文字结束本界面，
	 * 识别不到时提示换一张。须在主线程调用。
	 */
	public void decodeImage(final Bitmap bitmap) {
		// Shows the image at once; the preview stays on screen even if no code is found.
		mPreviewIv.setImageBitmap(bitmap);
		showBusy(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String text = decode(bitmap);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDestroyed) {
							onDecoded(text);
						}
					}
				});
			}
		}, "zbar-decode").start();
	}

	/**
	 * Runs on the main thread; null means all three decode attempts failed.
	 */
	private void onDecoded(String text) {
		showBusy(false);
		if (text == null) {
			mHintTv.setText(R.string.zbar_not_found);
			return;
		}
		Intent data = new Intent();
		data.putExtra(EXTRA_RESULT, text);
		setResult(RESULT_OK, data);
		finish();
	}

	private void showBusy(boolean busy) {
		mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
		// Disabling the album button stops a second pick from starting while a load or decode
		// runs.
		mAlbumBtn.setEnabled(!busy);
		if (busy) {
			mHintTv.setText(R.string.zbar_decoding);
		}
	}

	/**
	 * 读入图片，长边超过 MAX_IMAGE_SIDE 时缩小；读不出时返回 null。
	 */
	private Bitmap loadBitmap(Uri uri) {
		InputStream in = null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			// The first stream is used up by reading the bounds, so a second one is opened for the
			// pixels.
			closeQuietly(in);

			int sample = 1;
			// Doubles the sample size until the long side fits, e.g. for 4000x3000: 4000, then
			// 2000, then 1000 at sample 4, giving about 1000x750. If the bounds pass could not
			// read the image, its sizes stay under the limit, sample stays 1, and the second
			// decode returns null.
			while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_IMAGE_SIDE) {
				sample *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			// Unreadable and not-permitted uris both end as null, which the caller reports as a
			// load failure.
			return null;
		} catch (SecurityException e) {
			return null;
		} finally {
			// Closes whichever stream is open when the method leaves, on the error paths too.
			closeQuietly(in);
		}
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignored) {
				// 已读完，关闭失败不影响结果
			}
		}
	}

	/**
	 * 用 zxing 识别位图中的二维码，返回其中的文字；没有可识别的二维码时返回 null。
	 * 依次尝试：局部阈值二值化、全局直方图二值化，以及反色（白码黑底）。
	 */
	static String decode(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// Copies the pixels row by row (stride = width) into one ARGB array for zxing's luminance
		// source.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Restricts the reader to QR codes and lets it spend more time looking for one.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

		BinaryBitmap[] candidates = {
				new BinaryBitmap(new HybridBinarizer(source)),
				new BinaryBitmap(new GlobalHistogramBinarizer(source)),
				new BinaryBitmap(new HybridBinarizer(source.invert())),
		};
		QRCodeReader reader = new QRCodeReader();
		for (BinaryBitmap candidate : candidates) {
			try {
				// The first candidate that decodes wins. A ReaderException (no code found, bad
				// checksum or bad format) moves on to the next one, and reset clears the reader's
				// state before that try.
				return reader.decode(candidate, hints).getText();
			} catch (ReaderException e) {
				reader.reset();
			}
		}
		return null;
	}
}
