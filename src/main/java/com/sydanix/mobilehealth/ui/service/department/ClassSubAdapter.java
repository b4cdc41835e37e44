package com.sydanix.mobilehealth.ui.service.department;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;

/**
 * Right column of the two-column picker: the children of one parent, row {@code position} of the
 * table the caller built. Each table row has a fixed width with empty (null) slots at its end;
 * rows stop at the first empty slot, so item i is always children[position][i].
 */
public class ClassSubAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private String[] mChildren;
	private int mCount;

	public ClassSubAdapter(Context context, String[][] children, int position) {
		mLayoutInflater = LayoutInflater.from(context);
		// A null table, a position out of range or a null row gives an empty column instead of an
		// exception.
		mChildren = (children == null || position < 0 || position >= children.length
				|| children[position] == null) ? new String[0] : children[position];
		// For example, a 30-slot row with 12 rooms followed by nulls gives 12 items.
		while (mCount < mChildren.length && mChildren[mCount] != null) {
			mCount++;
		}
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public String getItem(int position) {
		return mChildren[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_class_sub, parent, false);
		}
		TextView nameTv = (TextView) convertView.findViewById(R.id.class_name_tv);
		// There is no selection state here, so a recycled row needs only its text replaced.
		nameTv.setText(getItem(position));
		return convertView;
	}
}
