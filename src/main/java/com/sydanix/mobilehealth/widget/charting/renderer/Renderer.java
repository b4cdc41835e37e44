/*
 * Base for chart renderers, which hold the ViewPortHandler passed at construction in a protected
 * field that subclasses use while drawing.
 */
package com.sydanix.mobilehealth.widget.charting.renderer;

import com.sydanix.mobilehealth.widget.charting.utils.ViewPortHandler;

/**
 * Abstract baseclass of all Renderers.
 */
public abstract class Renderer {

    /** 图表的处理对象 */
    protected ViewPortHandler mViewPortHandler;

    public Renderer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }
}
