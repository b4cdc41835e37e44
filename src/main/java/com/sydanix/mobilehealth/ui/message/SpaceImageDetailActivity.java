package com.sydanix.mobilehealth.ui.message;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.sydanix.mobilehealth.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

/**
 * 聊天图片全屏查看
 * <p>
 * Extras: IMAGE_URL (a "file://" path or an http URL, as the chat row's image tag holds it) and
 * the on-screen place of the thumbnail that was tapped (START_LOCATION_X, START_LOCATION_Y,
 * START_WIDTH, START_HEIGHT). The picture grows out of that place, and a tap or Back shrinks it
 * back there before the screen closes. Without a start place the picture just shows.
 */
public class SpaceImageDetailActivity extends Activity {

	public static final String EXTRA_IMAGE_URL = "IMAGE_URL";
	public static final String EXTRA_START_LOCATION_X = "START_LOCATION_X";
	public static final String EXTRA_START_LOCATION_Y = "START_LOCATION_Y";
	public static final String EXTRA_START_WIDTH = "START_WIDTH";
	public static final String EXTRA_START_HEIGHT = "START_HEIGHT";

	private static final long DURATION = 250;

	private View mBgView;
	private ImageView mImageView;

	private int mStartX;
	private int mStartY;
	private int mStartWidth;
	private int mStartHeight;

	/**
	 * Set by the first close, so a second tap or Back during the shrink neither starts it again
	 * nor finishes twice.
	 */
	private boolean mClosing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_space_image_detail);

		String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
		mStartX = getIntent().getIntExtra(EXTRA_START_LOCATION_X, 0);
		mStartY = getIntent().getIntExtra(EXTRA_START_LOCATION_Y, 0);
		// A missing width or height stays 0, which means no start place.
		mStartWidth = getIntent().getIntExtra(EXTRA_START_WIDTH, 0);
		mStartHeight = getIntent().getIntExtra(EXTRA_START_HEIGHT, 0);

		mBgView = findViewById(R.id.space_image_bg);
		mImageView = (ImageView) findViewById(R.id.space_image_iv);

		if (TextUtils.isEmpty(imageUrl)) {
			finish();
			return;
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_empty_img)
				.showImageOnFail(R.mipmap.ic_empty_img).cacheOnDisc().build();
		ImageLoader.getInstance().displayImage(imageUrl, mImageView, options);

		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		};
		mImageView.setOnClickListener(closeListener);
		mBgView.setOnClickListener(closeListener);

		// Only on first creation; a screen that is created again shows the picture in place
		// without replaying the move.
		if (savedInstanceState == null && hasStartPlace()) {
			// The sizes are known only once laid out; the enter animation starts before the first
			// frame is drawn.
			mImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// Removed first so the move starts once, not on every later draw.
					mImageView.getViewTreeObserver().removeOnPreDrawListener(this);
					runMoveAnimation(true, null);
					return true;
				}
			});
		}
	}

	private boolean hasStartPlace() {
		// Both sizes must be positive; 0 would scale the picture down to nothing.
		return mStartWidth > 0 && mStartHeight > 0;
	}

	@Override
	public void onBackPressed() {
		close();
	}

	/**
	 * Shrinks the picture back to the thumbnail and closes without a window animation.
	 */
	private void close() {
		if (mClosing) {
			return;
		}
		mClosing = true;
		// runMoveAnimation divides by the view's size, which is 0 before layout.
		if (hasStartPlace() && mImageView.getWidth() > 0 && mImageView.getHeight() > 0) {
			runMoveAnimation(false, new Runnable() {
				@Override
				public void run() {
					finishNow();
				}
			});
		} else {
			finishNow();
		}
	}

	private void finishNow() {
		finish();
		// The shrink has already played, so the default window exit animation is turned off.
		overridePendingTransition(0, 0);
	}

	/**
	 * Moves the picture between the thumbnail's place (scaled down to it) and full screen, and fades
	 * the black background with it.
	 *
	 * @param enter
	 *            true: thumbnail to full screen; false: back to the thumbnail
	 * @param onEnd
	 *            run when the move ends, may be null
	 */
	private void runMoveAnimation(boolean enter, final Runnable onEnd) {
		int[] location = new int[2];
		mImageView.getLocationOnScreen(location);
		// E.g. a 120×90 thumbnail at (40, 600) with the view 1080×1620 at (0, 0): scale 0.111 and
		// 0.056, dx 40, dy 600.
		float scaleX = mStartWidth / (float) mImageView.getWidth();
		float scaleY = mStartHeight / (float) mImageView.getHeight();
		float dx = mStartX - location[0];
		float dy = mStartY - location[1];

		// Scaled about the top left corner, then moved: a point p ends at scale * p + d.
		AnimationSet move = new AnimationSet(true);
		move.addAnimation(enter ? new ScaleAnimation(scaleX, 1f, scaleY, 1f) : new ScaleAnimation(1f, scaleX, 1f, scaleY));
		move.addAnimation(enter ? new TranslateAnimation(dx, 0, dy, 0) : new TranslateAnimation(0, dx, 0, dy));
		move.setDuration(DURATION);
		// Keeps the last frame until finish, so the shrunk picture does not jump back to full size
		// before the screen closes.
		move.setFillAfter(true);
		if (onEnd != null) {
			move.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					onEnd.run();
				}
			});
		}

		AlphaAnimation fade = enter ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
		fade.setDuration(DURATION);
		fade.setFillAfter(true);

		// Both last DURATION and start together, so the background is gone just as the picture
		// reaches the thumbnail; only the move runs onEnd.
		mBgView.startAnimation(fade);
		mImageView.startAnimation(move);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SpaceImageDetailActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SpaceImageDetailActivity");
	}
}
