/*
 * Wires a SliderAdapter into its own ViewPager with a PagerIndicator on top, and drives automatic
 * turning through a main-looper Handler that runs mCycleTask. The cycle state lives in mAutoCycle
 * and the pending task: start posts it, stop removes it, touches pause and restart it, and
 * detaching drops it while attaching reposts it if cycling is still on. Page turns go through
 * moveNextPosition, which keeps the pager inside the adapter's looping range.
 */
package com.sydanix.mobilehealth.widget.imageslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sydanix.mobilehealth.widget.imageslider.Animations.BaseAnimationInterface;
import com.sydanix.mobilehealth.widget.imageslider.Indicators.PagerIndicator;
import com.sydanix.mobilehealth.widget.imageslider.SliderTypes.BaseSliderView;
import com.sydanix.mobilehealth.widget.imageslider.Transformers.BaseTransformer;
import com.sydanix.mobilehealth.widget.imageslider.Transformers.DefaultTransformer;
import com.sydanix.mobilehealth.widget.imageslider.Transformers.FadeTransformer;
import com.sydanix.mobilehealth.widget.imageslider.Transformers.FlipHorizontalTransformer;
import com.sydanix.mobilehealth.widget.imageslider.Transformers.RotateUpTransformer;
import com.sydanix.mobilehealth.widget.imageslider.Transformers.StackTransformer;
import com.sydanix.mobilehealth.widget.imageslider.Transformers.ZoomInTransformer;

/**
 * 图片轮播：一个 ViewPager 加一排圆点。两页及以上时循环翻页，startAutoCycle 后每隔
 * setDuration 给定的时间自动翻到下一页；手指按住时暂停，松开后过一个间隔再继续。
 */
public class SliderLayout extends RelativeLayout {

	/**
	 * 预置的翻页效果
	 */
	public enum Transformer {
		Default, Fade, FlipHorizontal, RotateUp, Stack, ZoomIn
	}

	/**
	 * 圆点的预置位置
	 */
	public enum PresetIndicators {
		Center_Bottom, Right_Bottom, Left_Bottom, Center_Top, Right_Top, Left_Top
	}

	/** 默认的自动翻页间隔（毫秒） */
	private static final long DEFAULT_DURATION = 4000;

	private final ViewPager mViewPager;
	private final SliderAdapter mSliderAdapter;
	private final PagerIndicator mIndicator;

	private BaseTransformer mViewPagerTransformer;
	private BaseAnimationInterface mCustomAnimation;

	private final Handler mCycleHandler = new Handler(Looper.getMainLooper());
	/** 自动翻页的间隔（毫秒） */
	private long mSliderDuration = DEFAULT_DURATION;
	/** 是否处于自动翻页（手指按住的暂停期间也为 true） */
	private boolean mAutoCycle = false;

	private final Runnable mCycleTask = new Runnable() {
		@Override
		public void run() {
			moveNextPosition(true);
			// The task reposts itself after each turn, so one started task repeats every
			// mSliderDuration until it is removed.
			mCycleHandler.postDelayed(this, mSliderDuration);
		}
	};

	public SliderLayout(Context context) {
		this(context, null);
	}

	public SliderLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SliderLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mSliderAdapter = new SliderAdapter();
		mViewPager = new ViewPager(context);
		// The adapter is set before the indicator is attached, since setViewPager throws when the
		// pager has none.
		mViewPager.setAdapter(mSliderAdapter);
		addView(mViewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mIndicator = new PagerIndicator(context);
		// Added after the pager, so it is drawn over the pages.
		addView(mIndicator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mIndicator.setViewPager(mViewPager);

		setPresetIndicator(PresetIndicators.Center_Bottom);
		setPresetTransformer(Transformer.Default);
	}

	/**
	 * 加入一页；循环时保持当前显示的那一页不变。
	 */
	public <T extends BaseSliderView> void addSlider(T slider) {
		// The real page is read before adding, because the new size changes the modulo; with 2
		// pages at item 10001 this gives page 1, and after a third page is added the pager jumps
		// to 15001. An empty adapter gives -1, clamped to 0.
		int current = mSliderAdapter.toRealPosition(mViewPager.getCurrentItem());
		mSliderAdapter.addSlider(slider);
		mViewPager.setCurrentItem(mSliderAdapter.middlePosition(Math.max(current, 0)), false);
	}

	/**
	 * 翻到下一页；到了循环区间的末尾时不带动画地回到区间正中的同一页。
	 */
	public void moveNextPosition(boolean smooth) {
		int count = mSliderAdapter.getCount();
		// Fewer than two real pages means no looping and nothing to turn to.
		if (mSliderAdapter.getRealCount() < 2) {
			return;
		}
		int next = mViewPager.getCurrentItem() + 1;
		if (next >= count) {
			// With 3 pages, item 29999 gives next 30000, which maps to page 0 and jumps to 15000.
			mViewPager.setCurrentItem(mSliderAdapter.middlePosition(mSliderAdapter.toRealPosition(next)), false);
		} else {
			mViewPager.setCurrentItem(next, smooth);
		}
	}

	public void setPresetTransformer(Transformer ts) {
		BaseTransformer t;
		switch (ts) {
			case Fade:
				t = new FadeTransformer();
				break;
			case FlipHorizontal:
				t = new FlipHorizontalTransformer();
				break;
			case RotateUp:
				t = new RotateUpTransformer();
				break;
			case Stack:
				t = new StackTransformer();
				break;
			case ZoomIn:
				t = new ZoomInTransformer();
				break;
			case Default:
			default:
				t = new DefaultTransformer();
				break;
		}
		// Presets always use reversed drawing order.
		setPagerTransformer(true, t);
	}

	/**
	 * 使用自定义的翻页效果；已设置的描述动画转交给它。
	 */
	public void setPagerTransformer(boolean reverseDrawingOrder, BaseTransformer transformer) {
		mViewPagerTransformer = transformer;
		// The current description animation, possibly null, is handed over so a replaced
		// transformer keeps it.
		mViewPagerTransformer.setCustomAnimationInterface(mCustomAnimation);
		mViewPager.setPageTransformer(reverseDrawingOrder, mViewPagerTransformer);
	}

	/**
	 * 翻页时对页面内容（如描述文字）执行的动画。
	 */
	public void setCustomAnimation(BaseAnimationInterface animation) {
		mCustomAnimation = animation;
		if (mViewPagerTransformer != null) {
			mViewPagerTransformer.setCustomAnimationInterface(mCustomAnimation);
		}
	}

	public void setPresetIndicator(PresetIndicators presetIndicator) {
		LayoutParams lp = (LayoutParams) mIndicator.getLayoutParams();
		int[] rules = {ALIGN_PARENT_TOP, ALIGN_PARENT_BOTTOM, ALIGN_PARENT_LEFT, ALIGN_PARENT_RIGHT,
				CENTER_HORIZONTAL};
		for (int rule : rules) {
			// Every rule the presets use is cleared first, so a previous preset cannot leave, say,
			// both top and bottom alignment set.
			lp.addRule(rule, 0);
		}
		switch (presetIndicator) {
			case Right_Bottom:
				lp.addRule(ALIGN_PARENT_BOTTOM);
				lp.addRule(ALIGN_PARENT_RIGHT);
				break;
			case Left_Bottom:
				lp.addRule(ALIGN_PARENT_BOTTOM);
				lp.addRule(ALIGN_PARENT_LEFT);
				break;
			case Center_Top:
				lp.addRule(ALIGN_PARENT_TOP);
				lp.addRule(CENTER_HORIZONTAL);
				break;
			case Right_Top:
				lp.addRule(ALIGN_PARENT_TOP);
				lp.addRule(ALIGN_PARENT_RIGHT);
				break;
			case Left_Top:
				lp.addRule(ALIGN_PARENT_TOP);
				lp.addRule(ALIGN_PARENT_LEFT);
				break;
			case Center_Bottom:
			default:
				lp.addRule(ALIGN_PARENT_BOTTOM);
				lp.addRule(CENTER_HORIZONTAL);
				break;
		}
		// 8 dp rounded to pixels, for example 24 px at density 3.
		int margin = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
		lp.setMargins(margin, margin, margin, margin);
		mIndicator.setLayoutParams(lp);
	}

	public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
		mIndicator.setIndicatorVisibility(visibility);
	}

	/**
	 * 开始自动翻页；已经在翻页时按当前间隔重新计时。
	 */
	public void startAutoCycle() {
		mAutoCycle = true;
		// Removing first keeps at most one task pending, so repeated calls restart the delay
		// instead of stacking turns.
		mCycleHandler.removeCallbacks(mCycleTask);
		mCycleHandler.postDelayed(mCycleTask, mSliderDuration);
	}

	public void stopAutoCycle() {
		mAutoCycle = false;
		mCycleHandler.removeCallbacks(mCycleTask);
	}

	/**
	 * 自动翻页的间隔（毫秒）；正在自动翻页时立即按新间隔重新计时。
	 */
	public void setDuration(long duration) {
		// Zero or negative intervals are ignored and the previous interval stays.
		if (duration <= 0) {
			return;
		}
		mSliderDuration = duration;
		if (mAutoCycle) {
			startAutoCycle();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs before the event reaches the children, so the pause happens even when the pager
		// consumes the touch; after lifting, a full interval passes before the next turn.
		if (mAutoCycle) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// 手指按住时暂停
					mCycleHandler.removeCallbacks(mCycleTask);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mCycleHandler.removeCallbacks(mCycleTask);
					mCycleHandler.postDelayed(mCycleTask, mSliderDuration);
					break;
				default:
					break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAutoCycle) {
			// mAutoCycle survives detaching, so a view that comes back to a window resumes with a
			// fresh full interval.
			mCycleHandler.removeCallbacks(mCycleTask);
			mCycleHandler.postDelayed(mCycleTask, mSliderDuration);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// 离开窗口后不再翻页，避免持有页面；重新显示时继续
		mCycleHandler.removeCallbacks(mCycleTask);
		super.onDetachedFromWindow();
	}
}
