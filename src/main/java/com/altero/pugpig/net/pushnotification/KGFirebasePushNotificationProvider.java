/*
 * Initialises Firebase with the application context, logs the instance token and subscribes to the
 * 'contentpushes' and 'Android' topics. init ignores its launch options and returns the provider
 * itself.
 */
package com.altero.pugpig.net.pushnotification;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

public class KGFirebasePushNotificationProvider implements KGPushProvider {

	@Override
	public Object init(Dictionary launchOptions) {

		FirebaseApp.initializeApp(Application.context());
		String instanceToken = FirebaseInstanceId.getInstance().getToken();
		PPLog.Log("KGFirebasePushNotificationProvider: Token: %s", instanceToken);

		FirebaseMessaging.getInstance().subscribeToTopic("contentpushes");
		FirebaseMessaging.getInstance().subscribeToTopic("Android");

		return this;
	}
}
