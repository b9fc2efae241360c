/*
 * Robolectric tests of DownloadService's background work against a local stub OPDS feed. Each test
 * points the active endpoint setting at the stub, runs onHandleWork on its own thread while
 * pumping the main Looper, then checks document states, downloaded files and log lines. They cover
 * the newest edition by default, an edition picked by id, unknown and denied editions, a push on a
 * network the settings do not allow, and a missing endpoint.
 */
package com.altero.pugpig.products;

import static com.altero.pugpig.AppTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.altero.pugpig.net.DocumentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private SharedPreferences settings;

	@Before
	public void pointEndpointAtStubFeed() {
		settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
		// A file URI to stubs/opds.xml, resolved against the directory the tests run in.
		settings.edit().putString("activeEndpoint", new File("stubs/opds.xml").toURI().toString()).commit();
	}

	/**
	 * The host's part: the service's work on a worker thread, as the job runs it, and the main
	 * Looper until the work is done and the service has stopped itself.
	 */
	private void runWork(final String deepLink) throws InterruptedException {
		final DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				// A null deep link gives an intent with no data.
				service.onHandleWork(new Intent().setData(deepLink != null ? Uri.parse(deepLink) : null));
			}
		});
		worker.start();
		// Polls in 10 ms steps, advancing the main Looper 500 ms each round so posted work runs,
		// for at most 400 rounds, until the worker has ended and the service has stopped itself.
		for (int i = 0; i < 400 && (worker.isAlive() || !shadowOf(service).isStoppedBySelf()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		// Fails the test if the service never stopped itself within those rounds.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private int state(String uuid) {
		// Reads the state of the document the shared DocumentManager holds under that uuid.
		return DocumentManager.sharedManager().documentWithUuid(uuid).state();
	}

	@Test
	public void downloadsTheMostRecentEdition() throws Exception {
		runWork(null);
		// With no edition id, edition-2026-12 ends in state 5 while edition-2026-11 stays at 0,
		// and its file is written under files/editions.
		assertEquals(5, state("edition-2026-12"));
		assertEquals(0, state("edition-2026-11"));
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "editions/edition-2026-12").length() > 0);
		assertTrue(logged("Downloaded edition-2026-12, finished"));
	}

	@Test
	public void editionIdPicksThatEdition() throws Exception {
		runWork("ppfm://open?editionID=edition-2026-11");
		assertEquals(5, state("edition-2026-11"));
		assertEquals(0, state("edition-2026-12"));
	}

	@Test
	public void unknownOrBoughtEditionDownloadsNothingAndPushLogsWhy() throws Exception {
		// Mobile downloads are allowed, so both pushes get past the network check to the edition
		// lookup.
		settings.edit().putBoolean("allowMobileAutomaticDownloads", true).commit();
		runWork("ppfm://open?editionID=nothing-such&triggered_by_push=true");
		assertTrue(logged("BackgroundPushFailed [NoDocument]"));

		// Same settings as the first run; this edition is in the feed, but access is denied with a
		// preview offered.
		runWork("ppfm://open?editionID=edition-special&triggered_by_push=true");
		assertTrue(logged("BackgroundPushFailed [FailedToAuth]"));
		assertTrue(logged("access denied (has preview)"));
		assertEquals(0, state("edition-special"));
		assertEquals(0, state("edition-2026-12"));
	}

	@Test
	public void pushOnANetworkTheSettingsDoNotAllowIsDeferred() throws Exception {
		// The settings' defaults allow Wifi only; the device is on mobile data.
		runWork("ppfm://open?editionID=edition-2026-12&triggered_by_push=true");
		assertTrue(logged("BackgroundDownloadDeferred"));
		// A deferred push leaves the document manager with no documents.
		assertTrue(DocumentManager.sharedManager().documents().isEmpty());
	}

	@Test
	public void noEndpointAborts() throws Exception {
		// An empty endpoint with mobile downloads allowed, so the missing endpoint is the only
		// reason to stop.
		settings.edit().putString("activeEndpoint", "").putBoolean("allowMobileAutomaticDownloads", true).commit();
		runWork("ppfm://open?editionID=edition-2026-12&triggered_by_push=true");
		assertTrue(logged("BackgroundPushFailed [NoEndpoint]"));
		assertTrue(DocumentManager.sharedManager().documents().isEmpty());
	}
}
