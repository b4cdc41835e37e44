/*
 * Feeds the share sheet's grid from the list PlatformPage builds: each cell is one TextView
 * showing a custom entry's label and icon or a platform's name, and a tap on it calls the owning
 * page's onItemClick with that entry. Subclasses only supply the column count, which the page
 * reads before attaching the adapter.
 */
package com.sydanix.mobilehealth.onekeyshare.themes.classic;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydanix.mobilehealth.onekeyshare.CustomerLogo;

import java.util.ArrayList;

import cn.sharesdk.framework.Platform;

/**
 * The grid of the share sheet: one cell per platform or custom entry (CustomerLogo), its icon
 * above its name. A tap goes to PlatformPage.onItemClick. Subclasses set the number of columns.
 */
public abstract class PlatformPageAdapter extends BaseAdapter {

	private final PlatformPage mPage;
	private final ArrayList<Object> mVisibleList;

	public PlatformPageAdapter(PlatformPage page, ArrayList<Object> visibleList) {
		mPage = page;
		// Keeps the list it is given rather than a copy, so the count and positions follow that
		// list.
		mVisibleList = visibleList;
	}

	/** Cells per row. */
	public abstract int getColumnCount();

	@Override
	public int getCount() {
		return mVisibleList.size();
	}

	@Override
	public Object getItem(int position) {
		return mVisibleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		// A recycled cell is reused only when it is a TextView; padding, gravity, colour, icon and
		// listener are all set again below, so a reused cell takes on its new entry's look.
		TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		cell.setPadding(pad, pad, pad, pad);
		cell.setGravity(Gravity.CENTER);
		cell.setTextColor(0xFF333333);

		final Object item = getItem(position);
		if (item instanceof CustomerLogo) {
			CustomerLogo logo = (CustomerLogo) item;
			cell.setText(logo.label);
			BitmapDrawable icon = logo.logo == null ? null : new BitmapDrawable(context.getResources(), logo.logo);
			cell.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		} else if (item instanceof Platform) {
			cell.setText(((Platform) item).getName());
			// Clears any icon left behind by a custom entry this cell showed before.
			cell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPage.onItemClick(item, v);
			}
		});
		return cell;
	}
}
