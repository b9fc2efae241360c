package com.altero.pugpig.util;

import java.util.Arrays;

public class PPPermissionUtils {

	/**
	 * The answer to a screen's permission request. No request of this app waits on one, so it
	 * is logged.
	 */
	public static void permissionResult(int requestCode, String[] permissions, int[] grantResults) {
		PPLog.Log("PPPermissionUtils: request %d: %s -> %s", requestCode, Arrays.toString(permissions),
				Arrays.toString(grantResults));
	}
}
