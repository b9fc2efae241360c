package com.altero.pugpig.ui;

import android.content.Context;

import com.altero.pugpig.datasource.DocumentDataSource;

import java.net.URL;

/**
 * The full page of a page control: the page of its data source at the page number.
 */
public class PagedDocControlEx extends PagedDocControl {

	private DocumentDataSource dataSource;
	private int pageNumber = -1;

	public PagedDocControlEx(Context context) {
		super(context);
	}

	public void setDataSource(DocumentDataSource dataSource) {
		this.dataSource = dataSource;
		pageNumber = -1;
	}

	public void setPageNumber(int pageNumber) {
		if (pageNumber != this.pageNumber && dataSource != null && pageNumber < dataSource.numberOfPages()) {
			this.pageNumber = pageNumber;
			webView.loadUrl(pageURL().toString());
		}
	}

	public int pageNumber() {
		return pageNumber;
	}

	public URL pageURL() {
		return (dataSource != null && pageNumber >= 0) ? dataSource.urlForPageNumber(pageNumber) : null;
	}

	/**
	 * Shows the whole of a page split into panes, rather than one pane at a time.
	 */
	public void setShowAllPanes(boolean showAllPanes) {
		webView.getSettings().setUseWideViewPort(showAllPanes);
		webView.getSettings().setLoadWithOverviewMode(showAllPanes);
	}
}
