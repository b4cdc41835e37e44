package com.sydanix.mobilehealth.widget.listviewforscrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that is as tall as all its visible groups and children, for use inside a
 * ScrollView: it never scrolls by itself and grows or shrinks as groups expand or collapse.
 */
public class MyExpendableListView extends ExpandableListView {

	public MyExpendableListView(Context context) {
		super(context);
	}

	public MyExpendableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyExpendableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest AT_MOST size makes the list measure every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
