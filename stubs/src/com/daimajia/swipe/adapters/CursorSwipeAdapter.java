/*
 * Stand-in for daimajia's AndroidSwipeLayout CursorSwipeAdapter (not served by a registry): a
 * CursorAdapter whose rows hold a SwipeLayout (found by getSwipeLayoutResourceId). It remembers
 * which positions are open, so a recycled row shows its own position's state; a new cursor
 * starts with every row closed.
 */
package com.daimajia.swipe.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Several rows can be open at once in this stub, and it has no mode setting. The library's adapter
 * starts in single mode, where opening a row closes the others.
 */
public abstract class CursorSwipeAdapter extends CursorAdapter {

	private final Set<Integer> mOpenPositions = new HashSet<Integer>();
	private final Map<SwipeLayout, PositionTracker> mTrackers = new WeakHashMap<SwipeLayout, PositionTracker>();

	protected CursorSwipeAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	/** Id of the SwipeLayout in the row at this position (the row's root may carry it). */
	public abstract int getSwipeLayoutResourceId(int position);

	/** Closes every open row. */
	public void closeAllItems() {
		mOpenPositions.clear();
		for (SwipeLayout layout : mTrackers.keySet()) {
			if (layout.isOpen()) {
				layout.close();
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		bindSwipeState(view, position);
		return view;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		mOpenPositions.clear();
		for (Map.Entry<SwipeLayout, PositionTracker> e : mTrackers.entrySet()) {
			e.getKey().close(false, false);
		}
		return super.swapCursor(newCursor);
	}

	private void bindSwipeState(View row, int position) {
		View found = row.findViewById(getSwipeLayoutResourceId(position));
		if (!(found instanceof SwipeLayout)) {
			return;
		}
		SwipeLayout layout = (SwipeLayout) found;
		PositionTracker tracker = mTrackers.get(layout);
		if (tracker == null) {
			tracker = new PositionTracker();
			mTrackers.put(layout, tracker);
			layout.addSwipeListener(tracker);
		}
		tracker.position = position;
		if (mOpenPositions.contains(position)) {
			layout.open(false, false);
		} else {
			layout.close(false, false);
		}
	}

	/** Keeps the open positions up to date as rows are opened and closed. */
	private class PositionTracker implements SwipeLayout.SwipeListener {
		int position;

		@Override
		public void onStartOpen(SwipeLayout layout) {
			mOpenPositions.add(position);
		}

		@Override
		public void onOpen(SwipeLayout layout) {
			mOpenPositions.add(position);
		}

		@Override
		public void onStartClose(SwipeLayout layout) {
			// Still open until fully closed.
		}

		@Override
		public void onClose(SwipeLayout layout) {
			mOpenPositions.remove(position);
		}

		@Override
		public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
			// Only the settled states matter here.
		}

		@Override
		public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
			// The layout settles itself; onOpen / onClose follow.
		}
	}
}
