package com.sydanix.mobilehealth.widget.wheel.adapters;

import android.content.Context;
import android.util.TypedValue;

/**
 * The simple Array wheel adapter: one item per array element, shown with its toString().
 * 
 * @param <T>
 *            the element type
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	/** Default text size, in sp */
	public static final int DEFAULT_TEXT_SIZE = 18;
	/** Default text colour */
	public static final int DEFAULT_TEXT_COLOR = 0xFF333333;

	// items
	private final T[] items;
	private final float textSize;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the current context, used to convert the text size
	 * @param items
	 *            the items
	 */
	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
		// Converted to pixels once, because WheelView treats getTextSize as pixels; for example,
		// 18 sp at scale 2.0 gives 36 px.
		this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE,
				context.getResources().getDisplayMetrics());
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			T item = items[index];
			if (item instanceof CharSequence) {
				return (CharSequence) item;
			}
			// Null elements show as empty text, which WheelView skips when drawing.
			return item == null ? "" : item.toString();
		}
		// Out-of-range indexes return null instead of throwing.
		return null;
	}

	@Override
	public float getTextSize() {
		return textSize;
	}

	@Override
	public int getTextColor() {
		return DEFAULT_TEXT_COLOR;
	}
}
