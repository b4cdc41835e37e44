package com.sydanix.mobilehealth.ui.health;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.ViewFile;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 查看照片
 * <p/>
 * Shows the picture passed as the "viewFile" extra: a local file not yet uploaded, or an uploaded
 * picture's URL. The header's delete button asks for confirmation and then closes with RESULT_OK
 * and "isDelete" = true; the caller removes the picture itself. Going back returns no result.
 */
public class HealthViewImageActivity extends BaseActivity {

	public static final String EXTRA_VIEW_FILE = "viewFile";
	public static final String EXTRA_IS_DELETE = "isDelete";

	private ImageView mImageIV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewFile viewFile = (ViewFile) getIntent().getSerializableExtra(EXTRA_VIEW_FILE);
		// Nothing to show without a picture.
		if (viewFile == null || (viewFile.getFile() == null && viewFile.getPath() == null)) {
			finish();
			return;
		}
		setContentView(R.layout.activity_health_view_image);
		setTitle(R.string.health_view_image);
		mImageIV = (ImageView) findViewById(R.id.image_iv);

		// A local file wins when both are set.
		if (viewFile.getFile() != null) {
			// 本地照片（已压缩过），与列表缩略图一样直接显示
			mImageIV.setImageURI(Uri.fromFile(viewFile.getFile()));
		} else {
			// 已上传的照片，与详情页一样经 ImageLoader 加载
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.mipmap.ic_empty_img)
					.showImageOnFail(R.mipmap.ic_empty_img).cacheOnDisk(true)
					.build();
			ImageLoader.getInstance().displayImage(viewFile.getPath(), mImageIV, options);
		}

		// The delete only reports back; the picture itself is removed by the caller.
		setOnHeaderRightTextClickListener(R.string.btn_delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(HealthViewImageActivity.this)
						.setMessage(R.string.health_delete_image_confirm)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent data = new Intent();
								data.putExtra(EXTRA_IS_DELETE, true);
								// Set before finish so the result reaches the caller.
								setResult(RESULT_OK, data);
								finish();
							}
						})
						.setNegativeButton("取消", null)
						.show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HealthViewImageActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthViewImageActivity");
	}
}
