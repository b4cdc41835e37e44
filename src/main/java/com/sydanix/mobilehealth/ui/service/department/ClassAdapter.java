package com.sydanix.mobilehealth.ui.service.department;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;

/**
 * Left column of the two-column picker: one row per parent name, the selected row highlighted.
 * The callers hand over an array with empty (null) slots at its end; rows stop at the first
 * empty slot, so row i is always names[i].
 */
public class ClassAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private String[] mNames;
	private int mCount;
	/**
	 * -1 means no row is highlighted until setSelectedPosition is called.
	 */
	private int mSelectedPosition = -1;

	public ClassAdapter(Context context, String[] names) {
		mLayoutInflater = LayoutInflater.from(context);
		// A null array gives an empty column.
		mNames = names == null ? new String[0] : names;
		// Only the leading non-null names count. For {"A","B",null,"C"} there are 2 rows, and "C"
		// is never shown.
		while (mCount < mNames.length && mNames[mCount] != null) {
			mCount++;
		}
	}

	/**
	 * Marks the row drawn as selected; the caller refreshes the list afterwards.
	 */
	public void setSelectedPosition(int position) {
		mSelectedPosition = position;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public String getItem(int position) {
		return mNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_class_list, parent, false);
		}
		TextView nameTv = (TextView) convertView.findViewById(R.id.class_name_tv);
		nameTv.setText(getItem(position));
		boolean selected = position == mSelectedPosition;
		nameTv.setSelected(selected);
		// Both states are set because a recycled row keeps the look of the row it last showed.
		convertView.setBackgroundResource(selected ? R.color.class_item_selected_bg
				: R.color.class_item_normal_bg);
		return convertView;
	}
}
