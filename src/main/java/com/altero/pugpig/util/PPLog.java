package com.altero.pugpig.util;

import android.util.Log;

public class PPLog {

	private static final String TAG = "PPLog";

	/**
	 * Formats the message and writes it as one line of Android's log.
	 */
	public static void Log(String format, Object... args) {
		Log.i(TAG, String.format(format, args));
	}
}
