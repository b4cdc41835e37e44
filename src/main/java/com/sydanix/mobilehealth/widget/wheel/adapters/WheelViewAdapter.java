package com.sydanix.mobilehealth.widget.wheel.adapters;

/**
 * Items of a {@link com.sydanix.mobilehealth.widget.wheel.WheelView}: their number, their text and
 * how the text is drawn.
 */
public interface WheelViewAdapter {
	/**
	 * @return the number of items
	 */
	int getItemsCount();

	/**
	 * @return the text of the item at index (0 to getItemsCount() - 1)
	 */
	CharSequence getItemText(int index);

	/**
	 * @return the text size in pixels
	 */
	float getTextSize();

	/**
	 * @return the text colour
	 */
	int getTextColor();
}
