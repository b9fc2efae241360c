/*
 * Robolectric tests of push messaging: registration at app start, and messages handed straight to
 * KGFirebaseMessagingService.onMessageReceived. Each message test checks what was posted under
 * notification id 101 and, through the log lines read by logged, whether the deep link reached the
 * download service.
 */
package com.altero.pugpig.net.pushnotification;

import static com.altero.pugpig.AppTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppViewController;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Deep link carried in the payloads; the download service is expected to receive it with
	 * triggered_by_push=true appended.
	 */
	private static final String LINK = "ppfm://open?editionID=edition-2026-12";

	private void deliver(RemoteMessage message) {
		// Builds and creates the service as Android would, then calls its receive callback
		// directly on the test thread.
		Robolectric.buildService(KGFirebaseMessagingService.class).create().get().onMessageReceived(message);
	}

	private Notification posted() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing was posted under id 101, which the tests treat as no notification.
		return shadowOf(manager).getNotification(101);
	}

	@Test
	public void registrationRunsAtStart() {
		// Checks the state left by application start: the delegate's provider, the default
		// Firebase app and the token log line.
		assertTrue(((AppDelegate) Application.delegate()).pushProvider instanceof KGFirebasePushNotificationProvider);
		assertNotNull(FirebaseApp.getInstance());
		assertTrue(logged("KGFirebasePushNotificationProvider: Token:"));
	}

	@Test
	public void dataMessageShowsNotificationAndPassesDeepLinkOn() {
		deliver(new RemoteMessage.Builder("sender@fcm").addData("title", "New edition")
				.addData("body", "December is out").addData("deepLink", LINK).build());

		Notification notification = posted();
		assertEquals("New edition", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("December is out", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping should reopen the launcher screen with the deep link unchanged.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppViewController.class.getName(), tap.getComponent().getClassName());
		assertEquals(LINK, tap.getDataString());
		assertTrue(logged("DownloadService: enqueueWork"));
		// The copy given to the service carries the push marker appended after the existing query.
		assertTrue(logged("enqueueWork: " + LINK + "&triggered_by_push=true"));
	}

	@Test
	public void notificationPayloadPostsNothingButPassesDeepLinkOn() {
		Bundle bundle = new Bundle();
		// The gcm.n keys make this a notification message: the app is expected to post nothing
		// itself yet still pass the link on.
		bundle.putString("gcm.n.e", "1");
		bundle.putString("gcm.n.title", "New edition");
		bundle.putString("gcm.n.body", "December is out");
		bundle.putString("title", "New edition");
		bundle.putString("body", "December is out");
		bundle.putString("deepLink", LINK);
		deliver(new RemoteMessage(bundle));

		assertNull(posted());
		assertTrue(logged("DownloadService: enqueueWork"));
	}

	@Test
	public void incompleteDataMessagePostsNothingAndNoLinkEnqueuesNothing() {
		// A title with no body and no deep link: nothing posted and nothing enqueued.
		deliver(new RemoteMessage.Builder("sender@fcm").addData("title", "New edition").build());

		assertNull(posted());
		assertFalse(logged("DownloadService: enqueueWork"));
	}
}
