package com.sydanix.mobilehealth.widget.flowLayout;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * 子视图从左到右排列，放不下时换到下一行；行高取该行最高的子视图。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowLayoutTest {

	@Test
	public void childThatDoesNotFitStartsNewLine() {
		FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++) {
			View child = new View(layout.getContext());
			layout.addView(child, new ViewGroup.MarginLayoutParams(40, i == 1 ? 30 : 20));
		}
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		layout.layout(0, 0, 100, layout.getMeasuredHeight());

		assertEquals(50, layout.getMeasuredHeight());
		assertEquals(0, layout.getChildAt(0).getLeft());
		assertEquals(40, layout.getChildAt(1).getLeft());
		assertEquals(0, layout.getChildAt(1).getTop());
		// 40 + 40 + 40 > 100: the third child goes to the second line, below the 30px tall one
		assertEquals(0, layout.getChildAt(2).getLeft());
		assertEquals(30, layout.getChildAt(2).getTop());
	}
}
