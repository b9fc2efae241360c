package com.altero.pugpig.util;

import android.net.Uri;
import android.text.TextUtils;

public class PPDeepLinkUtils {

	/**
	 * The deep link as the app service receives it from a push: marked as triggered by push.
	 */
	public static Uri deepLinkReceivedUri(String url) {
		Uri uri = deepLinkClickedUri(url);
		return (uri != null) ? uri.buildUpon().appendQueryParameter("triggered_by_push", "true").build() : null;
	}

	/**
	 * The deep link as a notification's tap opens it.
	 */
	public static Uri deepLinkClickedUri(String url) {
		return TextUtils.isEmpty(url) ? null : Uri.parse(url);
	}
}
