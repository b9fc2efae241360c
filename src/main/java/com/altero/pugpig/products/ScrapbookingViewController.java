/*
 * Shows the pages saved in the app's scrapbook in the inherited content viewer, and adds a details
 * view, themed styling and page removal. openScrapbook is the central path. init calls it before
 * the details view exists, so that call only stores the scrapbook. viewDidLoad calls it again once
 * the view is built, and that call picks a pane manager from the pages' pane models, opens the
 * data source and restores the saved page URL. Removing a page re-opens the scrapbook, and
 * analytics follow the page control's key-value changes.
 */
package com.altero.pugpig.products;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.PPPaneModel;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/*
    Extends ContentViewController to show the pages saved in a scrapbook.
 */
public class ScrapbookingViewController extends ContentViewController {

	/**
	 * Set by openScrapbook even before the views are ready, so viewDidLoad can re-open the same
	 * scrapbook later.
	 */
	private Scrapbook _currentScrapbook;
	/**
	 * Created in viewDidLoad and destroyed in viewDidUnload. While it is null, openScrapbook only
	 * records the scrapbook.
	 */
	private PPScrapbookDetailsView _scrapbookDetailsView;

	public ScrapbookingViewController() {
		this(R.layout.scrapbook);
	}

	public ScrapbookingViewController(int layoutResID) {
		super(layoutResID);
	}

	@Override
	public void init() {
		super.init();

		// Set the default prefix and orientation
		themePrefix = "Scrapbook";
		PPTheme.currentTheme().setOrientation(this, "Scrapbook.LockOrientation");
		// The details view does not exist yet, so this call only stores the scrapbook for
		// viewDidLoad.
		openScrapbook(((AppDelegate) Application.delegate()).scrapbook());
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

		// Scrapbook views must not render the document actions view
		if (documentActionsView() != null) {
			documentActionsView().setVisibility(View.GONE);
		}

		setAppDelegate((AppDelegate) Application.delegate());

		// Apply the themed background
		final PPTheme theme = PPTheme.currentTheme();
		containerView().setBackgroundColor(theme.colorForKey("Scrapbook.BackgroundColor"));
		final int backgroundImageId = theme.imageForKey("Scrapbook.BackgroundImage");
		// A zero id is treated as no themed image, and the background image is left untouched.
		if (backgroundImageId != 0)
			backgroundImage().setImageResource(backgroundImageId);

		// Create the scrapbook details view
		final Rect bounds = PPViewUtils.getViewFrame((View) containerView().getParent());
		_scrapbookDetailsView = new PPScrapbookDetailsView(getContext());
		_scrapbookDetailsView.initWithFrame(bounds);
		// The details view fills the container and resizes with it through the flexible width and
		// height masks.
		PPViewUtils.addSubview(containerView(), scrapbookDetailsView(),
				new Rect(0, 0, containerView().getWidth(), containerView()
						.getHeight()), PPViewUtils.FLEXIBLE_WIDTH | PPViewUtils.FLEXIBLE_HEIGHT, 0);

		pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10)); // share between thumb L/R

		// The details view is given 0.725, the second fraction passed to the page control, so both
		// use the same boundary.
		pageControl().setThumbnailPositionWithTop(0.275f, 0.725f);
		scrapbookDetailsView().setReservedThumbnailAreaWithTop(0.725f);

		// Allow scrapbook to be searched
		if (_searchControl != null) {
			theme.styleSearchControl(_searchControl, "Scrapbook");
		}

		// Style the sound player if needed
		if (_audioControl != null) {
			theme.styleSoundPlayer(_audioControl, "Scrapbook");
		}

		// Show the current scrapbook
		openScrapbook(currentScrapbook());
	}

	@Override
	protected void becomeScreen() {
		// Reports the navigator screen for the scrapbook shown, which is null if none has been
		// opened yet.
		KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
	}

	@Override
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		super.observeValueForKeyPath(keyPath, object, change, context);

		// Only changes coming from the page control are acted on here; the superclass has already
		// been told of every change.
		if (object == pageControl()) {
			switch (keyPath) {
				case "thumbPageNumber":
					scrapbookDetailsView()
							.setCurrentPageNumber((int) pageControl().thumbPageNumber());
					break;
				case "pageNumber":
					// Page views are tracked only in full-page mode; in thumbnail mode the
					// navigator screen stands for the scrapbook.
					if (pageControl().isFullPageMode()) {
						KGAnalyticsManager.sharedInstance().setPageViewInPageControl(
								pageControl().innerPagedDocControlEx(), currentScrapbook());
					}
					break;
				case "fullPageMode":
					// Entering full-page mode reports the current page, and leaving it reports the
					// navigator screen again.
					if (pageControl().isFullPageMode()) {
						KGAnalyticsManager.sharedInstance().setPageViewInPageControl(
								pageControl().innerPagedDocControlEx(), currentScrapbook());
					} else {
						KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
					}
					break;
			}
		}
	}

	/**
	 * Always stores the scrapbook, but refreshes the display only once the details view exists.
	 * The data source, pane manager and page are reset only when the page control exists and the
	 * scrapbook is non-null. Toolbar icons and descriptions are refreshed whenever the details
	 * view exists.
	 */
	public void openScrapbook(Scrapbook scrapbook) {
		_currentScrapbook = scrapbook;
		if (scrapbookDetailsView() != null) {
			scrapbookDetailsView().setCurrentScrapbook(currentScrapbook());
			if (pageControl() != null) {
				// The default cover is applied only when the cover view has no drawable yet, so an
				// existing cover is kept.
				if (pageControl().coverView() != null && pageControl().coverView().getDrawable() == null) {
					pageControl().coverView().setImageResource(R.drawable.scrapbookcover);
				}
				if (scrapbook != null) {
					scrapbookDetailsView().setCurrentScrapbook(scrapbook);
					setTableOfContentsForDocument(null);

					// Show "all panes" view only if the scrapbook is of pane model Horizontal
					pageControl().setShowAllPanes(showAllPanesForScrapbook(scrapbook));

					// Set pane manager
					Class paneClass = paneManagerForScrapbook(scrapbook);

					DocumentDataSource dataSource = scrapbook.dataSource();
					// Starts from the cover before the new data source is opened; the saved page
					// URL, if there is one, moves it afterwards.
					pageControl().setPageNumber(0);
					openDataSource(dataSource, scrapbook.imageStore(), scrapbook.paneManagerWithClass(paneClass));

					// Jump to the page of the current page URL, if there is one
					searchControl().setDataSource(dataSource);
					int pageNumber = 0;
					if (currentPageURL() != null && dataSource != null) {
						// pageNumberForURL returns -1 for a URL not in the scrapbook, which falls
						// back to page 0.
						pageNumber = dataSource.pageNumberForURL(currentPageURL());
						pageNumber = (pageNumber == -1) ? 0 : pageNumber;
					}

					// Only set the page number if it is valid
					if (dataSource != null && pageNumber >= 0 && dataSource.numberOfPages() > pageNumber) {
						pageControl().setPageNumber(pageNumber);
					}
					// The saved URL is consumed, so a later re-open starts from the cover.
					setCurrentPageURL(null);

					// Every open ends in thumbnail mode, whichever page was selected.
					pageControl().setFullPageMode(false);
				}
			}
			refreshToolbarIcons();
			_scrapbookDetailsView.updateDescriptionsAsync();
		}
	}

	@Override
	boolean scrapbookPage(boolean allowOpen) {
		// With allowOpen the user confirms through a one-item action sheet. Otherwise the removal
		// handler runs directly, as if its first button were tapped. The result is true in both
		// cases.
		if (allowOpen) {
			createActionSheet(new CharSequence[]{PPStringUtils.get(R.string.pugpig_scrapbooking_remove)}).show();
		} else {
			actionSheetClickedButtonAtIndex(null, 0);
		}
		return true;
	}

	@Override
	public void actionSheetClickedButtonAtIndex(CharSequence[] actionSheetItems,
											  int buttonIndex) {
		if (buttonIndex == 0) {
			// Leave full page mode before removing the page
			pageControl().setFullPageMode(false, true);

			// The index is read after leaving full-page mode. The page is removed from the app
			// delegate's scrapbook, which is then re-opened so the data source shows the removal.
			int page = pageControl().pageNumber();
			appDelegate().scrapbook().removePageAtIndex(page);
			if (canZoomPages) {
				pageControl().setFullPageMode(false, true);
			} else if (thumbnailControl() != null) {
				thumbnailControl().setHidden(true);
			}
			openScrapbook(currentScrapbook());
			// The removal is tracked after re-opening, against the scrapbook now shown.
			KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(currentScrapbook());
		}
	}

	// Private helper methods

	private boolean showAllPanesForScrapbook(Scrapbook scrapbook) {
		// True only when the pages' overall pane model works out as Horizontal.
		PPPaneModel paneModel = paneModelForDataSource(scrapbook.dataSource());
		return paneModel == PPPaneModel.Horizontal;
	}

	private Class paneManagerForScrapbook(Scrapbook scrapbook) {
		PPPaneModel paneModel = paneModelForDataSource(scrapbook.dataSource());
		Class result;
		// Horizontal maps to variable partitioning and Vertical to its vertical variant.
		// Scrolling, the remaining case, uses single-pane partitioning.
		if (paneModel == PPPaneModel.Horizontal)
			result = VariablePanePartitioning.class;
		else if (paneModel == PPPaneModel.Vertical)
			result = VerticalVariablePanePartitioning.class;
		else
			result = SinglePanePartitioning.class;
		return result;
	}

	private PPPaneModel paneModelForDataSource(DocumentDataSource dataSource) {
		// Tallies the pane model of every page. Vertical wins only with a strict majority over
		// horizontal pages; otherwise any horizontal page gives Horizontal, and Scrolling is used
		// when neither appears. For example, 2 horizontal and 2 vertical pages give Horizontal,
		// and an empty data source gives Scrolling. The data source is cast to
		// DocumentExtendedDataSource for each page.
		int horizontalPane = 0; int verticalPane = 0;
		for (int page=0; page < dataSource.numberOfPages(); page++) {
			PPPaneModel paneModel = paneModelForPage(page, (DocumentExtendedDataSource) dataSource);
			if (paneModel == PPPaneModel.Horizontal) ++horizontalPane;
			else if (paneModel == PPPaneModel.Vertical) ++verticalPane;
		}
		PPPaneModel result;
		if (verticalPane > horizontalPane) result = PPPaneModel.Vertical;
		else if (horizontalPane > 0) result = PPPaneModel.Horizontal;
		else result = PPPaneModel.Scrolling;
		return result;
	}

	private PPPaneModel paneModelForPage(int pageNumber, DocumentExtendedDataSource dataSource) {
		// Get the pane_model (HORIZONTAL, VERTICAL or anything else)
		final String ns = "http://schema.pugpig.com/pane_model";
		// Only the first value of the page's pane_model property is used; a missing or empty list
		// means Scrolling.
		final ArrayList pageAttribute = dataSource.propertiesForPageNumber(pageNumber, ns);
		final String paneModelString = (pageAttribute != null && pageAttribute.size() != 0) ? (String) pageAttribute.get(0) : null;

		// If null, we expect a scrolling pane model
		PPPaneModel paneModel = PPPaneModel.Scrolling;
		if (paneModelString != null) {
			// The comparison ignores case and uses the root locale, so the device language does
			// not affect it. Any other value stays Scrolling.
			if (paneModelString.toUpperCase(Locale.ROOT).equals("HORIZONTAL")) {
				paneModel = PPPaneModel.Horizontal;
			} else if (paneModelString.toUpperCase(Locale.ROOT).equals("VERTICAL")) {
				paneModel = PPPaneModel.Vertical;
			}
		}
		return paneModel;
	}

	@Override
	public boolean documentDidClickLink(PagedDocControl doc, URL url) {
		// Every link is tracked as an opened external link, and the method then returns false.
		KGAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
		return false;
	}

	@Override
	public void documentDidExecuteCommand(PagedDocControl doc, URL command) {
		// browseProductList commands are dropped here; every other command goes to the superclass.
		if (!command.getHost().equals("browseProductList")) {
			super.documentDidExecuteCommand(doc, command);
		}
	}

	@Override
	void closeViewController() {
		// Enlarged single page -> view scrapbook cover
		if (canZoomPages == false && pageControl() != null && pageControl().pageNumber() > 0) {
			pageControl().setPageNumber(0, true);
		}
		// Enlarged single page -> view scrapbook page
		else if (canZoomPages && pageControl() != null && pageControl().isFullPageMode()) {
			returnToThumbnailView();
		}
		// Scrapbook page or scrapbook cover -> return to document
		else if (appDelegate().runningActivityOfType(DocumentViewController.class) != null) {
			finish();
		} else {
			super.closeViewController();
		}
	}

	private Scrapbook currentScrapbook() {
		return _currentScrapbook;
	}

	private PPScrapbookDetailsView scrapbookDetailsView() {
		return _scrapbookDetailsView;
	}


	@Override
	public void viewDidUnload() {
		// Destroyed before the superclass unloads, and set to null so openScrapbook stops updating
		// it.
		if (_scrapbookDetailsView != null) {
			_scrapbookDetailsView.destroy();
			_scrapbookDetailsView = null;
		}
		super.viewDidUnload();
	}

	public boolean showScrapbookIcon() {
		// True only for an opened scrapbook whose data source holds at least one page.
		return currentScrapbook() != null && currentScrapbook().dataSource() != null
				&& currentScrapbook().dataSource().numberOfPages() > 0 ;
	}

	// Permission result methods

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go straight to PPPermissionUtils; the superclass is not called.
		PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
	}

}
