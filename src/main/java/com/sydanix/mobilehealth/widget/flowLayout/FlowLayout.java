/*
 * Measures and places children in two passes that apply the same wrapping rule: onMeasure sums
 * line widths and heights to size the view, and onLayout walks the children again with a running x
 * and y to position them. Gone children are skipped in both passes, and the layout params
 * overrides make every child carry MarginLayoutParams, which both passes cast to.
 */
package com.sydanix.mobilehealth.widget.flowLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child would not fit
 * in the remaining width. Child margins are honoured; each line is as tall as its tallest child.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingH = getPaddingLeft() + getPaddingRight();
		// With no width limit everything goes on one line.
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - paddingH;

		int lineWidth = 0;
		int lineHeight = 0;
		int contentWidth = 0;
		int contentHeight = 0;

		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// Each child is measured against the whole parent spec with no width counted as used,
			// not against the space left on the current line.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// lineWidth > 0 keeps a child wider than the line on the current empty line instead of
			// opening an empty line first; with 300 px available, widths 120, 120 and 100 give a
			// first line of 240 and a second of 100.
			if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
				// 换行
				contentWidth = Math.max(contentWidth, lineWidth);
				contentHeight += lineHeight;
				lineWidth = childWidth;
				lineHeight = childHeight;
			} else {
				lineWidth += childWidth;
				lineHeight = Math.max(lineHeight, childHeight);
			}
		}
		contentWidth = Math.max(contentWidth, lineWidth);
		contentHeight += lineHeight;

		int width = widthMode == MeasureSpec.EXACTLY ? widthSize : contentWidth + paddingH;
		if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(width, widthSize);
		}
		int height = contentHeight + getPaddingTop() + getPaddingBottom();
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, heightSize);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int maxRight = r - l - getPaddingRight();
		int x = left;
		int y = getPaddingTop();
		int lineHeight = 0;

		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			int spaceWidth = childWidth + lp.leftMargin + lp.rightMargin;

			// Same test as onMeasure in another form: x starts at paddingLeft and maxRight is
			// width minus paddingRight, so x + spaceWidth > maxRight equals lineWidth + childWidth
			// > width minus both paddings; changing one pass needs the same change in the other.
			if (x > left && x + spaceWidth > maxRight) {
				// 换行
				x = left;
				y += lineHeight;
				lineHeight = 0;
			}
			int cl = x + lp.leftMargin;
			int ct = y + lp.topMargin;
			child.layout(cl, ct, cl + childWidth, ct + childHeight);
			x += spaceWidth;
			lineHeight = Math.max(lineHeight, childHeight + lp.topMargin + lp.bottomMargin);
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// Returning false for other params makes ViewGroup convert them through
		// generateLayoutParams(LayoutParams), so the casts in the measure and layout passes do not
		// fail.
		return p instanceof MarginLayoutParams;
	}
}
