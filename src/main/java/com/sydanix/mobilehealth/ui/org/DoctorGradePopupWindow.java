/*
 * Shows a full-screen filter popup with three button grids and an overlay that closes it. The
 * grids are fed from fixed tables of display name and code: technical grade, teaching grade and
 * service type. Each grid's adapter carries a condition constant. Tapping an item closes the
 * popup, then reports that constant and the item to the listener if one is set.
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
 * 用于 搜索过滤的条件弹窗,获取职称条件
 * 
 * 
 */
public class DoctorGradePopupWindow extends PopupWindow {

	/**
	 * Reported with each pick: 0 for the technical-grade grid, 1 for teaching grade, 2 for service
	 * type.
	 */
	private static final int CON_ORG_GRADE = 0;
	private static final int CON_ORG_KIND = 1;
	private static final int CON_ORG_TYPE = 2;

	/**
	 * Rows are {display name, code}; the grid shows them in table order, not code order.
	 */
	private static final String[][] TECHNICAL_GRADES = {
            { "主治医师", "233" }, { "医师", "234" },
			{ "副主任医师", "232" }, { "主任医师", "231" } };// 技术职称
	private static final String[][] TEACH_GRADE = { { "助教", "0" }, { "讲师", "1" },
			{ "副教授", "2" }, { "教授", "3" } };// 带教职称
	private static final String[][] SERVICE_TYPE = { { "在线", "0" },
			{ "可签约", "1" }, { "可咨询", "2" } };// 提供服务

	private Context mContext;
	private GridView mOrgGradeGv;
	private GridView mOrgKindGv;
	private GridView mOrgTypeGv;
	private View mOverlay;

	public DoctorGradePopupWindow(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.pop_doctor_grade_category, null);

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
		// Sized to the screen because the layout was inflated with no root; the popup takes focus
		// and ignores outside touches, so it closes through the overlay or an item.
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
					// Set on every bind so a recycled view reports its current position; the popup
					// closes before the listener is called.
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
	 * Null until setOnConItemChooseListener is called; picks made before then only close the
	 * popup.
	 */
	private OnConItemChooseListener mOnConItemChooseListener;

	/**
	 * Builds a fresh list per call, one ConItem per technical-grade row; the teaching and service
	 * builders below do the same for their tables.
	 */
	private List<ConItem> getOrgGradeItems() {

		List<ConItem> items = new ArrayList<ConItem>();
		for (String[] item : TECHNICAL_GRADES) {
			ConItem ci = new ConItem();
			ci.name = item[0];
			ci.code = item[1];
			items.add(ci);
		}
		return items;
	}

	private List<ConItem> getOrgKindItems() {

		List<ConItem> items = new ArrayList<ConItem>();
		for (String[] item : TEACH_GRADE) {
			ConItem ci = new ConItem();
			ci.name = item[0];
			ci.code = item[1];
			items.add(ci);
		}
		return items;
	}

	private List<ConItem> getOrgTypeItems() {
		List<ConItem> items = new ArrayList<ConItem>();
		for (String[] item : SERVICE_TYPE) {
			ConItem ci = new ConItem();
			ci.name = item[0];
			ci.code = item[1];
			items.add(ci);
		}
		return items;
	}

	/**
	 * Non-static inner class; name and code are filled only by the builders in this popup and read
	 * by listeners through the getters.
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
