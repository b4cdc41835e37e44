package com.sydanix.mobilehealth.widget.wheel;

/**
 * Wheel changed listener interface.
 * <p>
 * The onChanged() method is called whenever the current wheel item is changed: by a call to
 * setCurrentItem or by the user scrolling the wheel.
 */
public interface OnWheelChangedListener {
	/**
	 * Callback method to be invoked when current item changed
	 * 
	 * @param wheel
	 *            the wheel view whose state has changed
	 * @param oldValue
	 *            the old value of current item
	 * @param newValue
	 *            the new value of current item
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
