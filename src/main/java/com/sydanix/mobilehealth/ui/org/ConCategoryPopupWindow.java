/*
 * Builds a full-screen filter popup with three button grids and an "all" button over an overlay.
 * Each grid is filled from a fixed table of display-name and code pairs. The constructor inflates
 * and wires everything at once, and each grid gets its own adapter tagged with a condition
 * constant. Tapping an item or the "all" button closes the popup, then passes the constant and the
 * chosen item to the listener if one is registered; tapping the overlay only closes it.
 */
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
import android.widget.GridView;
import android.widget.PopupWindow;

import com.sydanix.mobilehealth.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于 搜索过滤的条件弹窗
 * 
 */
public class ConCategoryPopupWindow extends PopupWindow {

	/**
	 * Passed to the listener to tell which grid a choice came from; the "all" button also reports
	 * 0.
	 */
	private static final int CON_ORG_GRADE = 0;
	private static final int CON_ORG_KIND = 1;
	private static final int CON_ORG_TYPE = 2;

	/**
	 * Each row is {display name, code}; the code is what ConItem.getCode returns for that choice.
	 */
	private static final String[][] ORG_GRADES = { { "三级甲", "2" }, { "三级乙", "3" },
			{ "三级丙", "4" }, { "二级甲", "5" }, { "二级乙", "6" }, { "其他等级", "999" } };
	private static final String[][] ORG_KINDS = { { "公立", "0" }, { "民营", "1" },
			{ "中外合资", "2" } };
	private static final String[][] ORG_TYPE = { { "综合", "0" }, { "专科", "1" } };
	private Context mContext;
	private GridView mOrgGradeGv;
	private GridView mOrgKindGv;
	private GridView mOrgTypeGv;
	private Button mAllBtn;
	private View mOverlay;

	public ConCategoryPopupWindow(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.pop_win_con_org_category, null);

		mAllBtn = (Button) view.findViewById(R.id.all_btn);
		mAllBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (mOnConItemChooseListener != null) {
					ConItem ci = new ConItem();
					ci.name = "全部分类";
					ci.code = null;
					// The "all" choice has a null code and is reported under constant 0, so a
					// listener sees it as a grade choice with no code.
					mOnConItemChooseListener.onChoose(CON_ORG_GRADE, ci);
				}
			}
		});

		mOrgGradeGv = (GridView) view.findViewById(R.id.org_grade_gv);
		List<ConItem> orgGradeItems = getOrgGradeItems();
		mOrgGradeGv.setAdapter(new ConItemAdapter(mContext, CON_ORG_GRADE,
				orgGradeItems));

		mOrgKindGv = (GridView) view.findViewById(R.id.org_kind_gv);
		List<ConItem> orgKindItems = getOrgKindItems();
		mOrgKindGv.setAdapter(new ConItemAdapter(mContext, CON_ORG_KIND,
				orgKindItems));

		mOrgTypeGv = (GridView) view.findViewById(R.id.org_type_gv);
		List<ConItem> orgTypeItems = getOrgTypeItems();
		mOrgTypeGv.setAdapter(new ConItemAdapter(mContext, CON_ORG_TYPE,
				orgTypeItems));

		mOverlay = view.findViewById(R.id.overlay);
		mOverlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The layout was inflated with a null root, so its own root size is ignored and the popup
		// is sized to the screen here. It takes focus and ignores outside touches, so it closes
		// only through the overlay, the "all" button or an item.
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setOutsideTouchable(false);
		setFocusable(true);
		setTouchable(true);
		update();
		// Color 0 gives a fully transparent drawable, so only the inflated content is seen.
		ColorDrawable dw = new ColorDrawable(0x0000000);
		setBackgroundDrawable(dw);
		setContentView(view);
	}

	/**
	 * Adapter for one grid; mCon is the condition constant it reports with every pick.
	 */
	private class ConItemAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private int mCon;
		private List<ConItem> mItems;

		public ConItemAdapter(Context context, int con, List<ConItem> items) {
			mCon = con;
			mItems = items;
			mLayoutInflater = LayoutInflater.from(context);
		}

		public int getCon() {
			return mCon;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public ConItem getItem(int position) {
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
					// The listener is set on every bind, not just on inflation, so a recycled view
					// reports its new position; the popup closes before the listener runs.
					dismiss();
					if (mOnConItemChooseListener != null) {
						mOnConItemChooseListener
								.onChoose(mCon, getItem(position));
					}
				}
			});
			// The item layout's root must be a Button, or this cast fails.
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
		void onChoose(int con, ConItem item);
	}

	/**
	 * Null until setOnConItemChooseListener is called; every click path checks it, so choices made
	 * before then only close the popup.
	 */
	private OnConItemChooseListener mOnConItemChooseListener;

	/**
	 * Builds a fresh list on each call, one ConItem per table row in table order; the kind and
	 * type builders below do the same for their tables.
	 */
	private List<ConItem> getOrgGradeItems() {

		List<ConItem> items = new ArrayList<ConItem>();
		for (String[] item : ORG_GRADES) {
			ConItem ci = new ConItem();
			ci.name = item[0];
			ci.code = item[1];
			items.add(ci);
		}
		return items;
	}

	private List<ConItem> getOrgKindItems() {

		List<ConItem> items = new ArrayList<ConItem>();
		for (String[] item : ORG_KINDS) {
			ConItem ci = new ConItem();
			ci.name = item[0];
			ci.code = item[1];
			items.add(ci);
		}
		return items;
	}

	private List<ConItem> getOrgTypeItems() {

		List<ConItem> items = new ArrayList<ConItem>();
		for (String[] item : ORG_TYPE) {
			ConItem ci = new ConItem();
			ci.name = item[0];
			ci.code = item[1];
			items.add(ci);
		}
		return items;
	}

	/**
	 * Non-static inner class, so only this popup creates instances; name and code are set by the
	 * outer class and exposed read-only to listeners.
	 */
	public class ConItem {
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
