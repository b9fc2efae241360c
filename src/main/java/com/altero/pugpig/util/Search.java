/*
 * Searches a document's pages for one term and then highlights the matches in a paged view.
 * nextSearchResult walks the data source one page at a time: it fetches each page's text by URL,
 * turns the matches into SearchResult objects with plain-text snippets, and keeps a cursor so that
 * each call hands out the next result. highlightResult binds the object to a control and registers
 * two event actions by method name; those callbacks add a highlight for every occurrence and then
 * recolour and bring into view the occurrence that belongs to the active result.
 * initWithSearchTerm must run first, because searching needs the term and the data source, and
 * observers are told about changes to isReady.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;

import java.net.URL;
import java.util.ArrayList;

public class Search implements Observable {
	protected String searchTerm = null;
	protected DocumentDataSource dataSource = null;
	protected String status = null;
	protected boolean isReady = false;
	protected int highlightColor = 0;
	protected int activeHighlightColor = 0;
	protected SearchResult activeResult = null;
	protected int activeHighlightNumber = 0;
	protected PagedDocControlEx activeControl = null;
	protected ArrayList<SearchResult> activePageResults = null;
	protected int nextPageNumber = 0;
	protected int nextIndexInPage = 0;
	public int maxResultsPerPage = 0; // zero means no limit
	/**
	 * Set while highlightResult runs, so that a nested call during that run does nothing and
	 * returns false.
	 */
	boolean highlightingInProgress = false;

	protected Object init() {
		return this;
	}

	/**
	 * Sets the default colours (light grey for every match, green for the active one) and the
	 * no-results status. It assigns isReady directly, so observers are not notified here.
	 */
	public Object initWithSearchTerm(String term, DocumentDataSource newDataSource) {
		setSearchTerm(term);
		setDataSource(newDataSource);
		setHighlightColor(Color.rgb(0xD8, 0xD8, 0xD8));
		setActiveHighlightColor(Color.rgb(0x51, 0xF2, 0x91));
		status = StringUtils.getLocalizedString("pugpig_label_search_noresults", "No search results found");
		isReady = true;
		return this;
	}

	void setSearchTerm(String newSearchTerm) {
		searchTerm = newSearchTerm;
	}

	public String searchTerm() {
		return searchTerm;
	}

	void setDataSource(DocumentDataSource newDataSource) {
		dataSource = newDataSource;
	}

	DocumentDataSource dataSource() {
		return dataSource;
	}

	public String status() {
		return status;
	}

	public boolean isReady() {
		return isReady;
	}

	/**
	 * Brackets the assignment with will/did notifications so that observers of "isReady" see the
	 * change.
	 */
	public void setIsReady(boolean newIsReady) {
		willChangeValueForKey("isReady");
		isReady = newIsReady;
		didChangeValueForKey("isReady");
	}

	void setActivePageResults(ArrayList newActivePageResults) {
		activePageResults = newActivePageResults;
	}

	ArrayList activePageResults() {
		return activePageResults;
	}

	void setActiveControl(PagedDocControlEx newActiveControl) {
		activeControl = newActiveControl;
	}

	PagedDocControlEx activeControl() {
		return activeControl;
	}

	void setActiveResult(SearchResult newActiveResult) {
		activeResult = newActiveResult;
	}

	SearchResult activeResult() {
		return activeResult;
	}

	void setActiveHighlightNumber(int newActiveHighlightNumber) {
		activeHighlightNumber = newActiveHighlightNumber;
	}

	int activeHighlightNumber() {
		return activeHighlightNumber;
	}

	void setNextPageNumber(int newNextPageNumber) {
		nextPageNumber = newNextPageNumber;
	}

	int nextPageNumber() {
		return nextPageNumber;
	}

	void setNextIndexInPage(int newNextIndexInPage) {
		nextIndexInPage = newNextIndexInPage;
	}

	int nextIndexInPage() {
		return nextIndexInPage;
	}

	public void setHighlightColor(int newHighlightColor) {
		highlightColor = newHighlightColor;
	}

	public int highlightColor() {
		return highlightColor;
	}

	public void setActiveHighlightColor(int newActiveHighlightColor) {
		activeHighlightColor = newActiveHighlightColor;
	}

	public int activeHighlightColor() {
		return activeHighlightColor;
	}

	/**
	 * Searches pages lazily, skipping pages with no matches, and returns null once every page is
	 * done; later calls keep returning null because nextPageNumber stays at the page count.
	 * Example: if page 0 has no matches and page 1 has two, the first call searches both pages and
	 * returns page 1's result 0, the second call returns result 1, and the third call moves on to
	 * page 2.
	 */
	public SearchResult nextSearchResult() {
		SearchResult result = null;

		while (true) {
			if (activePageResults == null) {
				nextIndexInPage = 0;

				while (nextPageNumber < dataSource.numberOfPages()) {
					setActivePageResults(searchResultsForPageNumber(nextPageNumber++));

					if (activePageResults.size() != 0) {
						break;
					}
				}

				// This is null only when the inner loop searched nothing. If the last page
				// searched was empty, the list is empty but not null, so it is cleared below and
				// the next pass ends here.
				if (activePageResults == null) {
					break;
				}
			}

			if (nextIndexInPage < activePageResults.size()) {
				result = activePageResults.get(nextIndexInPage++);
				break;
			}

			// The current page is used up, so dropping it makes the next pass search the following
			// page.
			setActivePageResults(null);
		}
		return result;
	}

	public SearchResult previousSearchResult() {
		return null;
	}

	/**
	 * Unregisters the callbacks and refreshes the current page so it is redrawn without
	 * highlights. It does nothing when no control is bound.
	 */
	public void clearHighlights() {
		if (activeControl != null) {
			removeHighlightEvents();
			activeControl.refreshPageNumber(activeControl.pageNumber(), 1);
			setActiveControl(null);
		}
	}

	/**
	 * Returns true only when the control changed, which moves the event registrations to the new
	 * control. An empty result still rebinds the control but focuses nothing.
	 */
	boolean highlightResult(SearchResult result, PagedDocControlEx control) {
		boolean firstTime = false;
		if (!highlightingInProgress) {
			highlightingInProgress = true;

			if (activeControl != control) {
				firstTime = true;
				removeHighlightEvents();
				setActiveControl(control);
				addHighlightEvents();
			}
			if (!result.isEmptyResult()) {
				setActiveResult(result);
				// Focuses right away, without waiting for the snapshot event. The cast requires
				// the current page view to be a WebView.
				focusSearchTermWhenSnapshotFinished((WebView) control.currentPageView());
			}
			highlightingInProgress = false;
		}
		return firstTime;
	}

	void addHighlightEvents() {
		// Actions are looked up by method name, so renaming either callback breaks them; keep
		// these strings in step with removeHighlightEvents.
		activeControl.addActionForControlEvents(this, "highlightSearchTermOnLoad", 0x100000);
		activeControl.addActionForControlEvents(this, "focusSearchTermWhenSnapshotFinished", 0x2000000); // SnapshotFinished
	}

	void removeHighlightEvents() {
		if (activeControl != null) {
			activeControl.removeActionForControlEvents(this, "highlightSearchTermOnLoad", 0x100000);
			activeControl.removeActionForControlEvents(this, "focusSearchTermWhenSnapshotFinished", 0x2000000); // SnapshotFinished
		}
	}

	void highlightSearchTermOnLoad(URL pageUrl) {
		// Keeps the highlight number the control returns, which the focus step combines with an
		// occurrence index to pick a single match.
		activeHighlightNumber = activeControl.addHighlightString(searchTerm, highlightColor);
	}

	void focusSearchTermWhenSnapshotFinished(WebView webView) {
		if (activeResult != null) {
			// only act when the shown page is the one holding the active result
			if (activeControl.pageNumber() == activeResult.pageNumber()) {
				// The result's position among its page's matches serves as the occurrence index
				// within the highlight.
				int occurrence = activeResult.indexInPage();
				if (activeControl.currentPageView() != null) {
					activeControl.setColor(activeHighlightColor, activeHighlightNumber, occurrence);
				}
				if (activeControl.currentPageView() != null) {
					activeControl.moveToPaneforHighlightNumber(activeHighlightNumber, occurrence, true);
				}
				// Scrolls only once per result: hasScrolled is set below, so later snapshot events
				// for the same page recolour and move the pane but do not scroll again.
				if (activeControl.currentPageView() != null && activeControl.isScrollEnabled() && !activeResult.hasScrolled()) {
					activeControl.scrollToHighlightNumber(activeHighlightNumber, occurrence);
				}
				if (activeControl.currentPageView() != null) {
					activeResult.setHasScrolled(true);
				}
			}
		}
	}

	// Fetches and returns the contents of the specified page
	String textDataForPageNumber(int pageNumber) {
		URL pageUrl = dataSource.urlForPageNumber(pageNumber);
		return StringUtils.stringWithContentsOfURL(pageUrl);
	}

	/**
	 * Never returns null; missing or empty page text gives an empty list. Results are numbered
	 * from 0 and capped when maxResultsPerPage is positive: a cap of 3 on a page with 5 matches
	 * keeps indices 0 to 2.
	 */
	ArrayList searchResultsForPageNumber(int pageNumber) {
		ArrayList searchResults = new ArrayList();
		String pageContent = textDataForPageNumber(pageNumber);

		if (pageContent != null && pageContent.length() > 0) {
			MarkupSearcher searcher = (MarkupSearcher) new MarkupSearcher().initWithNeedle(searchTerm, pageContent);
			int resultIdx = 0;

			while (true) {
				ArrayList match = searcher.nextMatch();
				if (match == null) {
					break;
				}

				SearchResult result = (SearchResult) new SearchResult().initWithSearch(this);
				result.setPageNumber(pageNumber);
				result.setIndexInPage(resultIdx++);
				result.setSnippet(snippetFromMarkupString(pageContent, match));
				// Ranges are computed on the stripped snippet text, not on the markup.
				result.snippetMatchRanges = snippetRangesFromString(result.snippet);
				searchResults.add(result);

				if (maxResultsPerPage > 0 && resultIdx >= maxResultsPerPage) {
					break;
				}
			}
		}

		return searchResults;
	}

	/**
	 * Builds a flat list of start and length pairs for case-insensitive, non-overlapping matches.
	 * Example: for the snippet "Pug pug" and the term "pug" it gives [0, 3, 4, 3].
	 */
	ArrayList<Integer> snippetRangesFromString(String snippet) {
		ArrayList<Integer> ranges;

		if (snippet != null) {
			String s = snippet.toLowerCase();
			String lcSearchTerm = searchTerm.toLowerCase();
			ranges = new ArrayList<Integer>();
			int termLength = lcSearchTerm.length();
			int start = 0;

			while (true) {
				int startMatch = s.indexOf(lcSearchTerm, start);

				if (startMatch == -1) {
					break;
				}

				ranges.add(startMatch);
				ranges.add(termLength);
				start = startMatch + termLength;
			}
		} else {
			ranges = null;
		}
		return ranges;
	}

	/**
	 * Takes the markup from the first range's first value to the last range's second value plus
	 * 500, clipped to the markup's length. It then strips the HTML and keeps at most 100
	 * characters. Example: a first range starting at 120, a last range's second value of 130 and
	 * markup 400 long give the substring from 120 to 400.
	 */
	String snippetFromMarkupString(String markup, ArrayList ranges) {
		String s;
		int[] firstRange = (int[]) ranges.get(0);
		int[] lastRange = ranges.size() != 0 ? (int[]) ranges.get(ranges.size() - 1) : firstRange;
		int[] fullRange = new int[] {
		                                    firstRange[0], Math.min(lastRange[1] + 500, markup.length())
		};
		try {
			String snippet = markup.substring(fullRange[0], fullRange[1]);
			s = StringUtils.stringByStrippingHTML(snippet);
			if (s.length() > 100) {
				s = s.substring(0, 100);
			}
		} catch (IndexOutOfBoundsException e) {
			// Any out-of-range index produces this fixed text instead of an exception.
			s = "FAILED";
		}
		return s;
	}

	/**
	 * The observer methods below forward to this manager, which keeps the registrations.
	 */
	private Observable.ObservationManager om = new Observable.ObservationManager(this);

	@Override
	public void addObserver(Object argObserver, String argKeyPath, int argOptions, Object argContext) {
		om.addObserver(argObserver, argKeyPath, argOptions, argContext);
	}

	@Override
	public void removeObserver(Object argObserver, String argKeyPath) {
		om.removeObserver(argObserver, argKeyPath);
	}

	@Override
	public void willChangeValueForKey(String argKeyPath) {
		om.willChangeValueForKey(argKeyPath);
	}

	@Override
	public void didChangeValueForKey(String argKeyPath) {
		om.didChangeValueForKey(argKeyPath);
	}
}
