package com.sydanix.mobilehealth.ui.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.sydanix.mobilehealth.data.Message;

/**
 * System tip in the chat list (for example "consultation closed"): small white text centred on a
 * grey rounded label.
 */
public class TipView extends TextView {

	public TipView(Context context) {
		super(context);
		initView();
	}

	public TipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TipView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	/**
	 * All three constructors run this, so a tip inflated from XML looks the same; the text size,
	 * colour and padding set here override any given as attributes.
	 */
	private void initView() {
		float density = getResources().getDisplayMetrics().density;
		setGravity(Gravity.CENTER);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setTextColor(Color.WHITE);
		// Padding is in dp converted to pixels: at density 2.0 it is 16 px sideways and 8 px
		// vertically, with fractions truncated.
		int h = (int) (8 * density);
		int v = (int) (4 * density);
		setPadding(h, v, h, v);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#BDBDBD"));
		background.setCornerRadius(4 * density);
		setBackgroundDrawable(background);
	}

	/**
	 * Shows the tip's text; a tip without text shows nothing.
	 */
	public void setTipMsg(Message.TipMsg tipMsg) {
		setText(tipMsg == null || tipMsg.getContent() == null ? "" : tipMsg.getContent());
	}
}
