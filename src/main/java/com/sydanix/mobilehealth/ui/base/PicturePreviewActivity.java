package com.sydanix.mobilehealth.ui.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sydanix.mobilehealth.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 图片预览
 * <p/>
 * Shows the picture whose address comes in the "imageUrl" extra, as large as the screen allows.
 * Tapping the picture or the header's back button closes the screen. Without an address there is
 * nothing to show and the screen closes at once.
 */
public class PicturePreviewActivity extends BaseActivity {

    public static final String EXTRA_IMAGE_URL = "imageUrl";

    private ImageView mPictureIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        // Closing before setContentView: nothing is inflated, and the return keeps the rest from
        // running.
        if (TextUtils.isEmpty(imageUrl)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_picture_preview);
        setTitle(R.string.picture_preview);

        mPictureIv = (ImageView) findViewById(R.id.picture_iv);
        mPictureIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // One placeholder serves for loading, an empty address and a failed load.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_empty_img)
                .showImageForEmptyUri(R.mipmap.ic_empty_img)
                .showImageOnFail(R.mipmap.ic_empty_img)
                .cacheOnDisk(true).build();
        ImageLoader.getInstance().displayImage(imageUrl, mPictureIv, options);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PicturePreviewActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PicturePreviewActivity");
    }
}
