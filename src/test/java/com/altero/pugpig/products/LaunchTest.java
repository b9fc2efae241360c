/*
 * Robolectric tests of the launcher screen's routing. launch starts AppViewController with a
 * launcher intent and an optional deep link, requires it to finish itself, and returns the next
 * screen it started. The tests then check whether that screen is the splash screen, or whether the
 * link went to the download service instead.
 */
package com.altero.pugpig.products;

import static com.altero.pugpig.AppTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Starts the launcher as Android's launcher does; gives the screen it started next. */
	private Intent launch(String deepLink) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (deepLink != null) {
			intent.setData(Uri.parse(deepLink));
		}
		AppViewController launcher = Robolectric.buildActivity(AppViewController.class, intent).setup().get();
		assertTrue(launcher.isFinishing());
		// Null when the launcher started no screen.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void launchShowsSplashScreenAndCloses() {
		Intent next = launch(null);
		assertEquals(SplashViewController.class.getName(), next.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(SplashViewController.class, next).setup().get().isFinishing());
		// A plain launch must not reach the download service.
		assertFalse(logged("DownloadService: enqueueWork"));
	}

	@Test
	public void editionLinkGoesToTheDownloadService() {
		// A link with an editionID starts no screen; it is enqueued for the download service.
		assertNull(launch("ppfm://open?editionID=edition-2026-12"));
		assertTrue(logged("DownloadService: enqueueWork"));
	}

	@Test
	public void linkWithoutEditionShowsSplashScreen() {
		// A link without an editionID is handled like a plain launch.
		assertEquals(SplashViewController.class.getName(), launch("ppfm://open?page=3").getComponent().getClassName());
		assertFalse(logged("DownloadService: enqueueWork"));
	}
}
