/*
 * Declares four callbacks, each taking one View, for preparing and handling the current and next
 * slider items.
 */
package com.sydanix.mobilehealth.widget.imageslider.Animations;

import android.view.View;

public interface BaseAnimationInterface {
	public void onPrepareCurrentItemLeaveScreen(View current);

	public void onPrepareNextItemShowInScreen(View next);

	public void onCurrentItemDisappear(View view);

	public void onNextItemAppear(View view);
}
