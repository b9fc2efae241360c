/*
 * Posts notifications and hands work to the download service, both through the context kept by
 * Application, so neither may be called before Application.onCreate has run. showNotification
 * builds an intent for AppViewController and a pending intent keyed by the notification id, then
 * posts under one fixed channel. startAppService passes its URI straight to
 * DownloadService.enqueueWork.
 */
package com.altero.pugpig.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DownloadService;
import com.selvelin.ppfm.R;

public class PPAppUtils {

	private static final String CHANNEL_ID = "editions";

	/**
	 * Posts a notification under the given id. A tap opens the launcher with clickUri as its data.
	 */
	public static void showNotification(int id, String title, String body, Bitmap largeIcon, Uri clickUri) {
		Context context = Application.context();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. Creating a channel whose id already exists just updates
		// its name, so calling this before every notification does no harm.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent intent = new Intent(context, AppViewController.class).setData(clickUri)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification id is also the pending intent's request code, so different
		// notifications keep their own click URI. With UPDATE_CURRENT, a second notification under
		// the same id replaces the earlier URI.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(title)
				.setContentText(body)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		// Posting under an id that is already shown replaces that notification instead of adding
		// another.
		manager.notify(id, builder.build());
	}

	/**
	 * The app service is the download service.
	 */
	public static void startAppService(Uri uri) {
		DownloadService.enqueueWork(Application.context(), uri);
	}
}
