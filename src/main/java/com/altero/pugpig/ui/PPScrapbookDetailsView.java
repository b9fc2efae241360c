/*
 * Shows a line such as "2 / 5  Title" for the current scrapbook page, below the thumbnail area.
 * Setting the scrapbook or the page number redraws at once from the titles already held.
 * updateDescriptionsAsync reads each page's HTML on a background thread, takes its title, and
 * posts the array back to the main thread, where it is kept only if the scrapbook is still the
 * same. onSizeChanged turns the reserved fraction into top padding.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.scrapbooking.Scrapbook;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the current scrapbook page's number and description (the page's title) in the area
 * below the thumbnails.
 */
public class PPScrapbookDetailsView extends TextView {

	/**
	 * Non-greedy with DOTALL, so the first title element matches even across lines; group 1 is its
	 * inner text.
	 */
	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private Scrapbook scrapbook;
	private int pageNumber;
	private float reservedThumbnailTop;
	/**
	 * Titles by zero-based page number; starts empty so showDetails can index it before any fetch
	 * returns.
	 */
	private String[] descriptions = new String[0];

	public PPScrapbookDetailsView(Context context) {
		super(context);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setTextColor(Color.BLACK);
	}

	public PPScrapbookDetailsView initWithFrame(Rect frame) {
		setLayoutParams(new ViewGroup.LayoutParams(frame.width, frame.height));
		return this;
	}

	/**
	 * The thumbnails take the control's height down to this fraction; the details go below.
	 */
	public void setReservedThumbnailAreaWithTop(float top) {
		reservedThumbnailTop = top;
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: a height of 400 with top 0.75 gives 300 px of top padding. The padding is set
		// only here, so a new fraction takes effect at the next size change.
		setPadding(0, (int) (h * reservedThumbnailTop), 0, 0);
	}

	public void setCurrentScrapbook(Scrapbook scrapbook) {
		this.scrapbook = scrapbook;
		showDetails();
	}

	public void setCurrentPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
		showDetails();
	}

	/**
	 * Reads the pages' titles off the main thread, then shows them.
	 */
	public void updateDescriptionsAsync() {
		// Captured so the posted callback can tell whether setCurrentScrapbook or destroy replaced
		// the scrapbook while titles were read.
		final Scrapbook readScrapbook = scrapbook;
		if (readScrapbook == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Pages are read one after another on this thread; a page that cannot be read gets
				// an empty title.
				final String[] titles = new String[readScrapbook.numberOfPages()];
				for (int page = 0; page < titles.length; page++) {
					titles[page] = titleOfPage(readScrapbook.urlForPageNumber(page));
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Compared by reference: titles for a replaced scrapbook are dropped.
						if (scrapbook == readScrapbook) {
							descriptions = titles;
							showDetails();
						}
					}
				});
			}
		}).start();
	}

	private static String titleOfPage(URL url) {
		try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole stream as one token; an empty stream
			// has no token, hence the empty fallback.
			Matcher title = TITLE.matcher(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
			return title.find() ? title.group(1).trim() : "";
		} catch (Exception e) {
			return "";
		}
	}

	private void showDetails() {
		int count = (scrapbook != null) ? scrapbook.numberOfPages() : 0;
		String description = (pageNumber < descriptions.length) ? descriptions[pageNumber] : "";
		// Example: page 1 of 5 titled "Cover" shows "2 / 5  Cover"; trim drops trailing spaces
		// when the title is empty. A page at or past the count, or no scrapbook, clears the text.
		setText((pageNumber < count) ? String.format("%d / %d  %s", pageNumber + 1, count, description).trim() : "");
	}

	public void destroy() {
		// With the scrapbook gone, any pending title callback also discards its results.
		scrapbook = null;
		descriptions = new String[0];
	}
}
