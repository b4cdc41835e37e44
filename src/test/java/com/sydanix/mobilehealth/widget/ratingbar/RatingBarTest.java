package com.sydanix.mobilehealth.widget.ratingbar;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * 点击第 n 颗星得到 n 分；设为不可点击后点击不再改变评分。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RatingBarTest {

	@Test
	public void clickingStarReportsItsScoreUnlessReadOnly() {
		RatingBar bar = new RatingBar(RuntimeEnvironment.getApplication());
		final List<Integer> ratings = new ArrayList<Integer>();
		bar.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
			@Override
			public void onRatingChange(int ratingCount) {
				ratings.add(ratingCount);
			}
		});

		assertEquals(5, bar.getChildCount());
		bar.getChildAt(2).performClick();
		bar.getChildAt(4).performClick();
		assertEquals(2, ratings.size());
		assertEquals(3, ratings.get(0).intValue());
		assertEquals(5, ratings.get(1).intValue());

		bar.setStar(4f);
		bar.setmClickable(false);
		bar.getChildAt(0).performClick();
		assertEquals(2, ratings.size());
	}
}
