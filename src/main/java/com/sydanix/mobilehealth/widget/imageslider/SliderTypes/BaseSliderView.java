/*
 * Keeps one slide's image source, either a URI string or a resource id, along with a caption, and
 * leaves building the page view to subclasses. The two image setters each clear the other source,
 * so getImageUri resolves at most one of them. showImage passes that URI to the shared
 * universal-image-loader singleton, initialising it with defaults on first use. A loading listener
 * shows an optional progress view while the load runs and hides it when the load ends.
 */
package com.sydanix.mobilehealth.widget.imageslider.SliderTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sydanix.mobilehealth.R;

/**
 * 轮播中的一页：记住图片来源（网址或资源 id）和描述，
 * 由子类提供页面的 View，图片用 universal-image-loader 加载。
 */
public abstract class BaseSliderView {

	protected Context mContext;

	private String mUrl;
	private int mRes;
	private String mDescription;

	protected BaseSliderView(Context context) {
		mContext = context;
	}

	/**
	 * 网络图片（或 universal-image-loader 认得的任意 uri）
	 */
	public BaseSliderView image(String url) {
		mUrl = url;
		mRes = 0;
		return this;
	}

	/**
	 * 应用内的图片资源（drawable / mipmap）
	 */
	public BaseSliderView image(int res) {
		mRes = res;
		// The url must be cleared because getImageUri checks mUrl first, so a leftover url would
		// hide the resource.
		mUrl = null;
		return this;
	}

	public BaseSliderView description(String description) {
		mDescription = description;
		return this;
	}

	public String getDescription() {
		return mDescription;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * universal-image-loader 的 uri；没有设置图片时为 null（显示占位图）。
	 */
	protected String getImageUri() {
		if (mUrl != null) {
			return mUrl;
		}
		if (mRes != 0) {
			return "drawable://" + mRes;
		}
		// A null URI reaches the loader, whose showImageForEmptyUri option then displays the
		// placeholder.
		return null;
	}

	/**
	 * 每次调用都新建一个页面 View（同一页可能同时出现在轮播的两个位置）。
	 */
	public abstract View getView();

	/**
	 * 把图片加载进 target；progressBar 在加载期间显示，可以为 null。
	 */
	protected void showImage(ImageView target, final View progressBar) {
		target.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Initialisation uses the application context because the singleton outlives any one
		// slide's context.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(mContext.getApplicationContext()));
		}
		// A null URI or a failed load shows the placeholder. RGB_565 uses 2 bytes per pixel
		// instead of the 4 that ARGB_8888 needs, and results are cached in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.slider_placeholder)
				.showImageOnFail(R.drawable.slider_placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Starting a load shows the progress view, and each end state (failed, complete,
		// cancelled) hides it again.
		imageLoader.displayImage(getImageUri(), target, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				showProgress(true);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				showProgress(false);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				showProgress(false);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				showProgress(false);
			}

			private void showProgress(boolean show) {
				// The progress view may be null, so slides without a loading bar can still use
				// showImage.
				if (progressBar != null) {
					progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
		});
	}
}
