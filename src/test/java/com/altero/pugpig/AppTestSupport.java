package com.altero.pugpig;

import org.robolectric.shadows.ShadowLog;

public class AppTestSupport {

	/** Whether the app's log has a line holding that text. */
	public static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PPLog")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
