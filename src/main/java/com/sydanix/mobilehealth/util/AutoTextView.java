package com.sydanix.mobilehealth.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * 上下滚动的单行文字（公告栏）。
 * A TextSwitcher that makes its own single-line TextViews. Until next() is called, setText
 * replaces the text without animation; after it, each setText scrolls the old line up and out and
 * the new one up and in.
 */
public class AutoTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {

	private static final long DURATION = 500;

	private Animation mInUp;
	private Animation mOutUp;

	public AutoTextView(Context context) {
		this(context, null);
	}

	public AutoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must come before any setText. The factory supplies the two children that setText
		// alternates between.
		setFactory(this);
		// Offsets are in the view's own height: the new line rises from one height below, and the
		// old one leaves to one height above, fading in and out.
		mInUp = createAnimation(1.0f, 0.0f, true);
		mOutUp = createAnimation(0.0f, -1.0f, false);
	}

	private Animation createAnimation(float fromY, float toY, boolean in) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY));
		set.addAnimation(in ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f));
		set.setDuration(DURATION);
		return set;
	}

	@Override
	public View makeView() {
		TextView textView = new TextView(getContext());
		textView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		return textView;
	}

	/**
	 * Same as TextSwitcher.setText, but picks the hidden child through getDisplayedChild(), so the
	 * text lands on the view that showNext() brings in even where the displayed index is tracked
	 * outside ViewAnimator's own field (Robolectric's ViewAnimator shadow).
	 */
	@Override
	public void setText(CharSequence text) {
		// Only children 0 and 1 exist; the text goes to the one not displayed, which showNext()
		// then brings in.
		TextView next = (TextView) getChildAt(getDisplayedChild() == 0 ? 1 : 0);
		next.setText(text);
		showNext();
	}

	/**
	 * 下一条：之后的 setText 自下向上滚入。
	 */
	public void next() {
		// The animations are set only here, so every setText before the first next() swaps without
		// animation.
		setInAnimation(mInUp);
		setOutAnimation(mOutUp);
	}

}
