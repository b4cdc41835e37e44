/*
 * Callbacks for drawing onto a chart: one per entry added or moved, and one when a data set is
 * finished.
 */
package com.sydanix.mobilehealth.widget.charting.listener;

import com.sydanix.mobilehealth.widget.charting.data.DataSet;
import com.sydanix.mobilehealth.widget.charting.data.Entry;

public interface OnDrawListener {

	void onEntryAdded(Entry entry);
	void onEntryMoved(Entry entry);
    void onDrawFinished(DataSet<?> dataSet);
}
