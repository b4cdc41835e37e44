/*
 * A ViewPortHandler subtype that adds nothing and inherits all its behaviour.
 */
package com.sydanix.mobilehealth.widget.charting.utils;

public class HorizontalViewPortHandler extends ViewPortHandler {
}
