package com.sydanix.mobilehealth.widget.xlistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * 下拉到头部高度以上松手触发 onRefresh，点击底部触发 onLoadMore；停止之前不会重复触发。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XListViewTest {

	private static class Recorder implements XListView.IXListViewListener {
		int refreshes;
		int loads;

		@Override
		public void onRefresh() {
			refreshes++;
		}

		@Override
		public void onLoadMore() {
			loads++;
		}
	}

	private XListView newList(Recorder recorder) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XListView list = new XListView(activity);
		String[] rows = new String[30];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = "row " + i;
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		list.setXListViewListener(recorder);
		list.setPullRefreshEnable(true);
		list.setPullLoadEnable(true);
		activity.setContentView(list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static void touch(XListView list, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
		list.onTouchEvent(event);
		event.recycle();
	}

	@Test
	public void pullDownRefreshesAndFooterClickLoadsMore() {
		Recorder recorder = new Recorder();
		XListView list = newList(recorder);

		touch(list, MotionEvent.ACTION_DOWN, 100);
		for (int y = 130; y <= 700; y += 30) {
			touch(list, MotionEvent.ACTION_MOVE, y);
		}
		touch(list, MotionEvent.ACTION_UP, 700);
		assertEquals(1, recorder.refreshes);
		assertTrue(list.isPullRefreshing());
		list.stopRefresh();
		assertFalse(list.isPullRefreshing());

		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		View footer = adapter.getView(adapter.getCount() - 1, null, list);
		footer.performClick();
		footer.performClick();
		assertEquals("a second click while loading does nothing", 1, recorder.loads);
		list.stopLoadMore();
		footer.performClick();
		assertEquals(2, recorder.loads);

		list.setPullLoadEnable(false);
		footer.performClick();
		assertEquals(2, recorder.loads);
	}
}
