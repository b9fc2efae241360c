/*
 * Made by Application.onCreate and held in a static field, it ties the app-wide pieces together.
 * Lifecycle callbacks keep a list of live activities that runningActivityOfType searches. One
 * private preferences file backs the download and endpoint settings, with resource defaults. The
 * scrapbook is loaded on first request, and deep links that name an edition go to the download
 * service through PPAppUtils.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.pushnotification.KGFirebasePushNotificationProvider;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.selvelin.ppfm.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's delegate, made when the app starts: its settings, its running screens, its
 * scrapbook, push registration and deep links.
 */
public class AppDelegate {

	/**
	 * Set at the end of the constructor from the push provider's init result. If that result is
	 * not a KGPushProvider, the cast throws.
	 */
	public KGPushProvider pushProvider;

	private final Context context;
	private final SharedPreferences settings;
	private final List<Activity> runningActivities = new ArrayList<>();
	private Scrapbook scrapbook;

	public AppDelegate(android.app.Application application) {
		context = application;
		// Every setting below lives in this one preferences file. A key that was never written
		// falls back to its resource default.
		settings = application.getSharedPreferences("settings", Context.MODE_PRIVATE);
		application.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// Activities are added in creation order, so runningActivityOfType returns the
				// oldest live one of a class. The destroyed callback removes each activity again,
				// so no finished screens stay in the list.
				runningActivities.add(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				runningActivities.remove(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
		pushProvider = (KGPushProvider) new KGFirebasePushNotificationProvider().init(new Dictionary());
	}

	/**
	 * A link naming an edition goes to the app service; any other link is not handled.
	 */
	public boolean handleDeepLink(Uri uri) {
		// Only the presence of editionID is checked here; its value is left to the service.
		if (uri.getQueryParameter("editionID") == null) {
			return false;
		}
		PPAppUtils.startAppService(uri);
		return true;
	}

	public void showSplashScreen() {
		// NEW_TASK is required because this starts an activity from the application context rather
		// than from an activity.
		context.startActivity(new Intent(context, SplashViewController.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public boolean allowMobileAutomaticDownloads() {
		return settings.getBoolean("allowMobileAutomaticDownloads",
				context.getResources().getBoolean(R.bool.default_allow_mobile_automatic_downloads));
	}

	public boolean allowWifiAutomaticDownloads() {
		return settings.getBoolean("allowWifiAutomaticDownloads",
				context.getResources().getBoolean(R.bool.default_allow_wifi_automatic_downloads));
	}

	/**
	 * The OPDS feed URL of the active endpoint.
	 */
	public String activeEndpoint() {
		return settings.getString("activeEndpoint", context.getString(R.string.default_endpoint));
	}

	/**
	 * Records when the feed was last updated without error.
	 */
	public void setOPDSUpdated(URL url, Exception error) {
		if (error != null) {
			PPLog.Log("AppDelegate: OPDS %s not updated: %s", url, error);
		} else {
			// The key includes the feed URL, so each feed keeps its own time, in milliseconds
			// since the epoch. A failed update leaves the previous time in place.
			settings.edit().putLong("opdsUpdated:" + url, System.currentTimeMillis()).apply();
		}
	}

	public Scrapbook scrapbook() {
		// The scrapbook is loaded from scrapbook.json on first use and then reused, so every
		// caller shares one instance and its pages in memory.
		if (scrapbook == null) {
			scrapbook = new Scrapbook(new File(context.getFilesDir(), "scrapbook.json"));
		}
		return scrapbook;
	}

	/**
	 * The app's running screen of that class, or null.
	 */
	public Activity runningActivityOfType(Class type) {
		for (Activity activity : runningActivities) {
			if (type.isInstance(activity)) {
				return activity;
			}
		}
		return null;
	}
}
