/*
 * Gives the app one shared, eagerly made instance. Each track method formats an event name and its
 * values into one log line. For example, setScreenScrapbookNavigator with a five-page scrapbook
 * logs "KGAnalyticsManager: ScreenScrapbookNavigator [5]".
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.util.PPLog;

import java.util.Arrays;

/**
 * Analytics events. No analytics service is connected: each event is one line of the app's log.
 */
public class KGAnalyticsManager {

	private static final KGAnalyticsManager sharedInstance = new KGAnalyticsManager();

	public static KGAnalyticsManager sharedInstance() {
		return sharedInstance;
	}

	public void trackBackgroundDownloadDeferred() {
		track("BackgroundDownloadDeferred");
	}

	public void trackBackgroundPushFailed(String reason) {
		track("BackgroundPushFailed", reason);
	}

	public void setScreenScrapbookNavigator(Scrapbook scrapbook) {
		track("ScreenScrapbookNavigator", pageCount(scrapbook));
	}

	public void setPageViewInPageControl(PagedDocControlEx control, Scrapbook scrapbook) {
		track("PageView", control.pageNumber(), control.pageURL(), pageCount(scrapbook));
	}

	public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
		track("RemoveFromScrapbook", pageCount(scrapbook));
	}

	public void trackExternalLinkOpened(String url) {
		track("ExternalLinkOpened", url);
	}

	/**
	 * A null scrapbook counts as zero pages, so callers may pass one that does not exist yet.
	 */
	private static int pageCount(Scrapbook scrapbook) {
		return (scrapbook != null) ? scrapbook.numberOfPages() : 0;
	}

	/**
	 * Arrays.toString prints null values as null and an empty value list as [], so
	 * trackBackgroundDownloadDeferred logs its name followed by [].
	 */
	private void track(String event, Object... values) {
		PPLog.Log("KGAnalyticsManager: %s %s", event, Arrays.toString(values));
	}
}
