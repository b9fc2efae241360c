package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.products.AppViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, doing the host's part as Android's launcher would: it
 * starts the launcher (with the deep link given as -Ddeeplink=URL, if any), then the screen the
 * launcher started, and says where it ended. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String deepLink = System.getProperty("deeplink", "");
		if (!deepLink.isEmpty()) {
			launch.setData(Uri.parse(deepLink));
		}
		Activity launcher = Robolectric.buildActivity(AppViewController.class, launch).setup().get();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null) {
			Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		}
		System.out.println("Launcher " + (launcher.isFinishing() ? "closed" : "still open") + "; ended on: "
				+ (next != null ? next.getComponent().getClassName() : "no screen (the deep link went to the app service)"));
	}
}
