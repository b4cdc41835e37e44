/*
 * Strategy for drawing the marker shape of a scatter data set: an implementation paints onto the
 * canvas with the given paint at the given shape size, and receives the buffer and viewport
 * handler with each call.
 */
package com.sydanix.mobilehealth.widget.charting.renderer.scatter;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.sydanix.mobilehealth.widget.charting.buffer.ScatterBuffer;
import com.sydanix.mobilehealth.widget.charting.interfaces.datasets.IScatterDataSet;
import com.sydanix.mobilehealth.widget.charting.utils.ViewPortHandler;

public interface ShapeRenderer {

    /**
     * 绘制点的形状
     */
    public void renderShape(Canvas c, IScatterDataSet dataSet, ViewPortHandler viewPortHandler,
                            ScatterBuffer buffer, Paint renderPaint, float shapeSize);
}
