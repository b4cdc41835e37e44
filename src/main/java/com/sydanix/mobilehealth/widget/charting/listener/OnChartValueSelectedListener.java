package com.sydanix.mobilehealth.widget.charting.listener;

import com.sydanix.mobilehealth.widget.charting.data.Entry;
import com.sydanix.mobilehealth.widget.charting.highlight.Highlight;

/**
 * 接口 - 当图表点被选中时触发这些接口
 */
public interface OnChartValueSelectedListener {
	/**
	 * 当图表点下值时激活
	 * @param e The selected Entry.
	 * @param h The highlight of the selected value.
	 */
	
    public void onValueSelected(Entry e, Highlight h);
    /**
     * 当没有任何数值被选择的时候调用，比如点击空白部分就会调用这个方法
     * callback when nothing was selected / no value at touched position
     */
    public void onNothingSelected();
}
