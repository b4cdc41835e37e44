/*
 * Callback reporting an organisation login result as one of four states.
 */
package com.sydanix.mobilehealth.ui.main;

public interface OrgLoginNotify {
	int STATE_ERROR_NETWORK = 0;
	int STATE_OK = 1;
	int STATE_EMPTY = 2;
	int STATE_ERROR_SERVER = 3;

	void orgLoginFinishNotify(int state);
}
