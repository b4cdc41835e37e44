package com.sydanix.mobilehealth.ui.org;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.sydanix.mobilehealth.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于 搜索过滤的排序弹窗（医院列表、医生列表共用）
 * 
 * The chosen code is sent as the list request's "sort" parameter: null keeps the default order
 * (nearest first once a position is known), "1" puts the highest grade first (hospitals: 三级甲等
 * first; doctors: 主任医师 first), "2" the most popular (hospitals: most doctors; doctors: most
 * consultations).
 */
public class ConSortPopupWindow extends PopupWindow {

	/**
	 * Each row is {label, code}; rows appear in array order.
	 */
	private static final String[][] SORTS = { { "默认排序", null },
			{ "等级最高", "1" }, { "人气最高", "2" } };

	private Context mContext;
	private ListView mSortLv;
	private View mOverlay;
	private OnConItemChooseListener mOnConItemChooseListener;

	public ConSortPopupWindow(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * Builds a full-screen popup: the sort list sits over an overlay that fills the rest of the
	 * screen.
	 */
	private void init() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.pop_win_con_sort, null);

		mSortLv = (ListView) view.findViewById(R.id.sort_lv);
		mSortLv.setAdapter(new SortItemAdapter(mContext, getSortItems()));

		// Tapping the dimmed area below the list closes the popup without a choice.
		mOverlay = view.findViewById(R.id.overlay);
		mOverlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Full-screen size puts the overlay under every tap outside the list, so only the overlay,
		// a row or the back key closes the popup.
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setOutsideTouchable(false);
		setFocusable(true);
		setTouchable(true);
		update();
		// A transparent background lets the back key close the popup.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setContentView(view);
	}

	/**
	 * One SortItem per SORTS row, in the same order, so list position i is SORTS[i]; the default
	 * row carries a null code.
	 */
	private List<SortItem> getSortItems() {
		List<SortItem> items = new ArrayList<SortItem>();
		for (String[] sort : SORTS) {
			SortItem item = new SortItem();
			item.name = sort[0];
			item.code = sort[1];
			items.add(item);
		}
		return items;
	}

	private class SortItemAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private List<SortItem> mItems;

		public SortItemAdapter(Context context, List<SortItem> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public SortItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_popwindow_con_item, parent, false);
			}
			// 复用的视图也要绑定当前位置
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The popup is dismissed before the listener runs; with no listener set, a tap
					// only closes it.
					dismiss();
					if (mOnConItemChooseListener != null) {
						mOnConItemChooseListener.onChoose(getItem(position));
					}
				}
			});
			// The row layout's root view must be a Button, or this cast throws.
			Button itemBtn = (Button) convertView;
			itemBtn.setText(getItem(position).name);
			return convertView;
		}
	}

	public void setOnConItemChooseListener(
			OnConItemChooseListener onConItemChooseListener) {
		mOnConItemChooseListener = onConItemChooseListener;
	}

	public interface OnConItemChooseListener {
		void onChoose(SortItem item);
	}

	/**
	 * Fields are set only inside this class; callers read them through the getters.
	 */
	public static class SortItem {
		private String name;
		private String code;

		public String getName() {
			return name;
		}

		public String getCode() {
			return code;
		}
	}
}
