/*
 * Shows a hospital's visiting card: its cover image, name, grade, address and phone, plus a QR
 * code of the card text with that text printed under it. initView reads the MedicalOrg from the
 * intent, fills the views, builds the text with getCardContent and draws it with createQrCode.
 */
package com.sydanix.mobilehealth.ui.org;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 医院名片：医院的名称、等级、地址、电话和一张二维码。
 * 
 * The QR code carries "visiting:<hospital code>?orgId=<opId>", the visiting-card form that
 * WebActivity's helpers take apart (isVisitingCard, VistingVardGetUrl, VistingVardGetCode).
 * Started from MedicalOrgHomeActivity's menu with the hospital under the extra "org".
 */
public class MedicalOrgVisitingCardActivity extends BaseActivity {

	/**
	 * Callers must put a MedicalOrg under this key; initView reads its fields straight away.
	 */
	public static final String EXTRA_ORG = "org";

	/** 名片二维码前缀，与 WebActivity.VISTING_CARD_BASE 相同 */
	private static final String VISITING_CARD_BASE = "visiting:";

	/** 二维码边长（像素） */
	private static final int QRCODE_SIZE = 400;

	private MedicalOrg mMedicalOrg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_org_visiting_card);
		setTitle(R.string.title_org_visiting_card);
		initView();
	}

	private void initView() {
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(EXTRA_ORG);

		ImageView iconIv = (ImageView) findViewById(R.id.icon_iv);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.default_hsp_img)
				.showImageOnFail(R.mipmap.default_hsp_img).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
		// Without a cover, the image view keeps whatever the layout gives it.
		if (!TextUtils.isEmpty(mMedicalOrg.getFirstCover())) {
			ImageLoader.getInstance().displayImage(mMedicalOrg.getFirstCover(), iconIv, options);
		}

		((TextView) findViewById(R.id.name_tv)).setText(mMedicalOrg.getName());
		((TextView) findViewById(R.id.grade_tv)).setText(mMedicalOrg.getOrgGradeDesc());
		((TextView) findViewById(R.id.org_address_tv)).setText(getString(R.string.org_address,
				textOf(mMedicalOrg.getAddress())));
		((TextView) findViewById(R.id.contact_method_tv)).setText(getString(R.string.org_phone,
				textOf(mMedicalOrg.getPhone())));

		String content = getCardContent(mMedicalOrg);
		ImageView qrcodeIv = (ImageView) findViewById(R.id.qrcode_iv);
		// If encoding fails, no bitmap is set, but the card text below is still shown.
		Bitmap qrcode = createQrCode(content, QRCODE_SIZE);
		if (qrcode != null) {
			qrcodeIv.setImageBitmap(qrcode);
		}
		((TextView) findViewById(R.id.qrcode_tv)).setText(content);
	}

	/**
	 * Maps null to an empty string, so formatting and concatenation never print the word null.
	 */
	private static String textOf(String s) {
		return TextUtils.isEmpty(s) ? "" : s;
	}

	/**
	 * The text the card's QR code carries, e.g. "visiting:yxxyy?orgId=42".
	 */
	public static String getCardContent(MedicalOrg org) {
		// Missing parts become empty. For example, code "abc" with no opId gives
		// "visiting:abc?orgId=".
		return VISITING_CARD_BASE + textOf(org.getCode()) + "?orgId=" + textOf(org.getOrgId());
	}

	/**
	 * Draws the text as a black-on-white QR code of size x size pixels; null if it cannot be
	 * encoded.
	 */
	private Bitmap createQrCode(String content, int size) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			// UTF-8 lets non-ASCII hospital codes be encoded. MARGIN 1 keeps a quiet zone one
			// module wide around the code.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
			// The size is read back from the matrix rather than assumed to be the requested one,
			// because the writer can return a larger matrix when the code does not fit.
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Fills row by row: in a 400-wide matrix, the module at x 3, y 2 lands at
					// index 2 * 400 + 3 = 803.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException e) {
			logger.error("二维码生成失败：" + e);
			return null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MedicalOrgVisitingCardActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MedicalOrgVisitingCardActivity");
	}
}
