/*
 * Action strings for the app's internal broadcasts, grouped by status, data and UI. The receivers
 * in this package compare intent.getAction() against these constants to decide whether to act.
 */
package com.sydanix.mobilehealth.broadcast;

public interface Broadcast {

	interface Status {
		String XMPP_CONNECTION_STATUS = "A.BROADCAST.STATUS.XMPP_CONNECTION_STATUS";
	}

	interface Data {
		interface Message {
			String SEND_MSG = "A.BROADCAST.DATA.MESSAGE.SEND_MSG";
			String RECEIVE_MSG = "A.BROADCAST.DATA.MESSAGE.RECEIVE_MSG";
			String FILE_TRANSFER = "A.BROADCAST.DATA.MESSAGE.FILE_TRANSFER";
		}

		interface Conversation {
			String REFRESH = "A.BROADCAST.DATA.CONVERSATION.REFRESH";
		}

		interface User {
			String LOG = "A.BROADCAST.DATA.USER.LOG";
		}
	}

	interface UI {
		String ORG_FOCUS = "A.BROADCAST.UI.ORG_FOCUS";
	}

}
