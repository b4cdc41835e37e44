/*
 * Interface with a single no-argument method, refreshLog, for callers to trigger on implementers.
 */
package com.sydanix.mobilehealth.ui.base;

public interface UserLogFragment {

    public void refreshLog();
}
