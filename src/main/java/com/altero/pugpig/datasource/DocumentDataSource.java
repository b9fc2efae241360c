package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * The pages of something that a page control shows.
 */
public interface DocumentDataSource {

	int numberOfPages();

	/**
	 * The page showing that URL, or -1 when no page does.
	 */
	int pageNumberForURL(URL url);

	URL urlForPageNumber(int pageNumber);
}
