package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * Background job that refreshes the OPDS feed and then downloads one edition. It polls every 500
 * ms until the edition is downloaded or clearing, the download fails to start, or progress stalls.
 */
public class DownloadService extends JobIntentService {

	/**
	 * With a value of 1 a download is started at most once per job. If the document drops back to
	 * state 0 or 1 afterwards, the job stops.
	 */
	private static final int MAX_DOWNLOAD_ATTEMPTS = 1;
	/**
	 * Seconds that download progress may stay unchanged before the job gives up.
	 */
	private static final int NO_PROGRESS_TIMEOUT = 60;

	private boolean triggeredByPush = false;
	private Document document;
	private int downloadAttempts;
	private Date lastProgressUnchanged;
	private float lastProgress;
	private CountDownLatch jobFinished;

	public static void enqueueWork(Context context, Uri uri) {
		PPLog.Log("DownloadService: enqueueWork: %s", uri);
		// Job id 102 must stay the same for every enqueue of this class.
		enqueueWork(context, DownloadService.class, 102, new Intent(context, DownloadService.class).setData(uri));
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		PPLog.Log("DownloadService: onHandleWork: %s", intent);

		// The work item is complete when this returns, so wait until the job has finished (each end
		// counts down before stopSelf): the next item must not reset the fields while this one's
		// polling loop still reads them.
		jobFinished = new CountDownLatch(1);
		downloadDocument(intent.getData());
		try {
			jobFinished.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void downloadDocument(Uri uri) {
		// The fields persist on the service instance between work items, so each job resets them.
		// A lastProgress of -1 makes the first progress check always count as progress.
		document = null;
		downloadAttempts = 0;
		lastProgressUnchanged = null;
		lastProgress = -1.0f;

		// Retrieve the identifier of the document to load (otherwise the
		// most recent will be used).
		final String editionID = (uri != null) ? uri.getQueryParameter("editionID") : null;
		triggeredByPush = (uri != null) && uri.getBooleanQueryParameter("triggered_by_push", false);

		final AppDelegate appDelegate = (AppDelegate) Application.delegate();

		// Abort if we aren't allowed to download on the current network
		if (triggeredByPush) {
			PPLog.Log("DownloadService: Triggered by push: NetworkReachability:%s AllowMobile:%s AllowWifi:%s",
					NetworkReachability.networkReachabilityState(),
					appDelegate.allowMobileAutomaticDownloads() ? "Y" : "N",
					appDelegate.allowWifiAutomaticDownloads() ? "Y" : "N");
			// Allowed on any network when both settings are on, otherwise only on the network
			// whose setting is on. For example, mobile on, wifi off and on Wifi gives an abort.
			boolean canDownload = (appDelegate.allowMobileAutomaticDownloads() && appDelegate.allowWifiAutomaticDownloads())
					|| (appDelegate.allowMobileAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Mobile)
					|| (appDelegate.allowWifiAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Wifi);

			if (!canDownload) {
				PPLog.Log("DownloadService: Not allowed to use network, aborting");
				KGAnalyticsManager.sharedInstance().trackBackgroundDownloadDeferred();

				jobFinished.countDown();
				stopSelf();
				return;
			}
		}

		// Abort if no endpoint was found
		final URL url = URLUtils.URLWithString(appDelegate.activeEndpoint());
		if (url == null) {
			PPLog.Log("DownloadService: No endpoint found, aborting");
			if (triggeredByPush) {
				KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoEndpoint");
			}
			jobFinished.countDown();
			stopSelf();
			return;
		}

		// Refresh the OPDS
		PPLog.Log("DownloadService: Updating OPDS %s", url.toString());
		DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
			@Override
			public void apply(int newDocumentCount, Exception error) {
				PPLog.Log("DownloadService: OPDS updated");
				appDelegate.setOPDSUpdated(url, error);

				// Ensure that we haven't been paused since starting to update the
				// OPDS (and ensure that the document is valid and not already
				// downloaded)
				DocumentManager.sharedManager().resumeDownloads();

				// Are we downloading a particular document, or the latest?
				Document latestDocument = null;
				// With an editionID only that document is considered, and an unknown uuid gives
				// null ("NoDocument"). Without one, the most recent document is used if any exist.
				if (editionID != null) {
					latestDocument = DocumentManager.sharedManager().documentWithUuid(editionID);
				} else {
					if (DocumentManager.sharedManager().documents().size() > 0) {
						PPLog.Log("DownloadService: No edition ID specified, fetching latest document");
						latestDocument = DocumentManager.sharedManager().mostRecentDocument();
					}
				}

				if (PPDocumentUtils.canDownloadAutomatically(latestDocument)) {
					PPLog.Log("DownloadService: Automatically downloading edition '%s'", latestDocument.uuid());
					document = latestDocument;
					exitAfterDocumentDownload();
				} else {
					// These branches only classify why no automatic download happens, for logging
					// and push analytics.
					if (latestDocument == null) {
						PPLog.Log("DownloadService: Document '%s' %s", editionID
								!= null ? editionID : "(null)", "could not be found");
						if (triggeredByPush) {
							KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoDocument");
						}
					} else if (latestDocument.state() == Document.DOWNLOADED) {
						PPLog.Log("DownloadService: Document '%s' %s", latestDocument.uuid(), "is already downloaded");
						if (triggeredByPush) {
							KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoNewDocument");
						}
					} else if (latestDocument.requiresAuthorisation()) {
						PPLog.Log("DownloadService: Document '%s' %s (%s preview)",
								latestDocument.uuid(), "access denied",
								PPDocumentUtils.hasPreview(latestDocument) ? "has" : "no");
						if (triggeredByPush) {
							KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("FailedToAuth");
						}
					} else {
						PPLog.Log("DownloadService: Document '%s' %s", latestDocument.uuid(), "unknown error");
						if (triggeredByPush) {
							KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("Unknown");
						}
					}
					jobFinished.countDown();
					stopSelf();
				}
			}
		});
	}

	/**
	 * Polling loop. The Handler is bound to the current thread's Looper, so each re-run happens on
	 * that thread. The start check precedes the progress check, so the first pass starts the
	 * download and later passes watch it.
	 */
	private void exitAfterDocumentDownload() {

		// No document, so nothing to download
		if (document == null) {
			PPLog.Log("DownloadService: No document, aborting");
			if (triggeredByPush) {
				KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("DownloadAborted");
			}
			jobFinished.countDown();
			stopSelf();
		}
		// Document already downloaded (state 5)
		else if (document.state() == Document.DOWNLOADED) {
			PPLog.Log("DownloadService: Downloaded %s, finished", document.uuid());
			jobFinished.countDown();
			stopSelf();
		}
		// Document is in the process of clearing (state 6)
		else if (document.state() == Document.CLEARING) {
			PPLog.Log("DownloadService: Document %s is clearing, aborting", document.uuid());
			jobFinished.countDown();
			stopSelf();
		}
		// Couldn't start downloading the document
		else if (!startedDownloadingDocument()) {
			PPLog.Log("DownloadService: Unable start downloading document %s, aborting", document.uuid());
			jobFinished.countDown();
			stopSelf();
		}
		// No progress before timeout
		else if (!makingProgress()) {
			PPLog.Log("DownloadService: Failed to make any download progress before timeout (%s), aborting",
					document.uuid());
			jobFinished.countDown();
			stopSelf();
		}
		// Create timer to trigger repeat of method until finished downloading
		else {
			PPLog.Log("DownloadService: Downloading %s, state: %d, progress: %f", document.uuid(), document.state(), document.downloadProgress());

			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					exitAfterDocumentDownload();
				}
			};
			handler.postDelayed(runnable,500); // 500 msec
		}
	}

	/* Returns false if the download could not be started or the maximum
	   number of attempts was reached */
	private boolean startedDownloadingDocument() {
		// Stays true when the state is neither 0 nor 1 (download already under way), so polling
		// continues. An exception from the download counts as failure.
		boolean result = true;
		// Only start a download when the document is in state 0 or 1
		try {
			if (document.state() == Document.NOT_DOWNLOADED ||
					document.state() == Document.INTERRUPTED) {
				if (downloadAttempts < MAX_DOWNLOAD_ATTEMPTS) {
					downloadAttempts += 1;
					PPLog.Log("DownloadService: Downloading %s", document.uuid());
					if (triggeredByPush) {
						PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.Push);
					} else {
						PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
					}
				}
				// Too many retries
				else {
					PPLog.Log("DownloadService: Reached max download attempts (%d) for %s ", downloadAttempts, document.uuid());
					result = false;
				}
			}
		}
		catch (Exception ex) {
			PPLog.Log("DownloadService: Download error: %s ", ex.getLocalizedMessage());
			result = false;
		}
		return result;
	}

	/**
	 * Stall detection. The first unchanged poll stamps the time, and the check fails once 60 s or
	 * more have passed with no change.
	 */
	private boolean makingProgress() {
		// If we're making progress, reset the date
		boolean result = true;
		if (lastProgress != document.downloadProgress()) {
			lastProgressUnchanged = null;
			lastProgress = document.downloadProgress();
		} else {
			if (lastProgressUnchanged == null) {
				lastProgressUnchanged = new Date(); // Save date if first time progress unchanged
			} else {
				// Integer division truncates. For example, 59 999 ms gives 59, which is not yet a
				// timeout.
				final long secondsElapsedSinceUnchanged = (new Date().getTime() - lastProgressUnchanged.getTime()) / 1000;
				if (secondsElapsedSinceUnchanged >= NO_PROGRESS_TIMEOUT) {
					result = false;
					PPLog.Log("DownloadService: Reached no progress download timeout (%d seconds) for %s ",
							secondsElapsedSinceUnchanged, document.uuid());
				}
			}
		}
		return result;
	}

}
