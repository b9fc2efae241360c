/*
 * Receives Firebase Cloud Messaging messages and first offers each one to the app's push provider,
 * if that provider implements KGFirebaseEvents. Any message the provider does not consume is
 * handled here. The data payload supplies deepLink, title and body values. A local notification is
 * built from them only when the message has no notification payload of its own, and any deep link
 * is passed on to the app service.
 */
package com.altero.pugpig.net.pushnotification;

import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;

import java.util.Map;

public class KGFirebaseMessagingService extends FirebaseMessagingService {
	
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

		PPLog.Log("KGFirebaseMessagingService: From: %s", remoteMessage.getFrom());

		// Let the push provider handle the message first
		boolean dataProcessed = false;
		KGPushProvider provider = ((AppDelegate)Application.delegate()).pushProvider;
		if (provider instanceof KGFirebaseEvents) {
			KGFirebaseEvents delegate = (KGFirebaseEvents) provider;
			// A true result means the provider consumed the message, so all of the default
			// handling below is skipped.
			dataProcessed = delegate.handleOnMessageReceived(remoteMessage);
		}

		if (!dataProcessed) {

			String deepLinkURL = null;
			String title = null;
			String body = null;
			
			if (remoteMessage.getData().size() > 0) {
				Map<String, String> data = remoteMessage.getData();
				PPLog.Log("KGFirebaseMessagingService: Message data payload: %s", data);
				deepLinkURL = data.get("deepLink");
				title = data.get("title");
				body = data.get("body");
			}
			
			// Check if message contains a notification payload
			RemoteMessage.Notification notification = remoteMessage.getNotification();
			if (notification != null) {
				PPLog.Log("KGFirebaseMessagingService: Message Notification Body: %s", notification.getBody());
			} else if (title != null && body != null) {
				// Create a notification from the incoming push data
				PPAppUtils.showNotification(101, title, body, null, 
						PPDeepLinkUtils.deepLinkClickedUri(deepLinkURL));
			}

			// This runs whether or not a notification was shown. deepLinkURL is still null here
			// when the data payload was empty or had no deepLink key.
			Uri deepLinkURI = PPDeepLinkUtils.deepLinkReceivedUri(deepLinkURL);
			if (deepLinkURI != null) {
				// Pass the deep link to the app service
				PPAppUtils.startAppService(deepLinkURI);
			}
		}
    }
}
