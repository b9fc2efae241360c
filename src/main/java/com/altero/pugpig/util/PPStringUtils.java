/*
 * Looks up a string resource through the application context.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

public class PPStringUtils {

	public static String get(int resId) {
		return Application.context().getString(resId);
	}
}
