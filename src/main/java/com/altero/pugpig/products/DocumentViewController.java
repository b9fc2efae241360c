package com.altero.pugpig.products;

/**
 * A screen showing an edition's pages. The app only asks whether one runs (the scrapbook returns
 * to it), so nothing more of it is here.
 */
public class DocumentViewController extends ContentViewController {

	public DocumentViewController(int layoutResID) {
		super(layoutResID);
	}
}
