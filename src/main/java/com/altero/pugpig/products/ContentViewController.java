/*
 * onCreate looks up the shared views by id, subscribes to three page-control keys and takes the
 * inner page view's delegate role, all before viewDidLoad; viewDidUnload removes the subscriptions
 * again. Subclasses fill the empty hooks (becomeScreen, observeValueForKeyPath, showScrapbookIcon,
 * scrapbookPage, actionSheetClickedButtonAtIndex) to add behaviour. Commands run from a page reach
 * the app delegate as deep links.
 */
package com.altero.pugpig.products;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPPageControl;
import com.altero.pugpig.ui.PPSearchControl;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;

import java.net.URL;

/**
 * Base of the screens that show pages in a page control. init() runs when the screen is made,
 * viewDidLoad() once its layout is set, viewDidUnload() when it goes, becomeScreen() each time
 * it shows. It observes the page control and is the delegate of its full page.
 */
public class ContentViewController extends AppCompatViewController implements Observable.Observer, PagedDocControl.Delegate {

	/**
	 * onCreate and viewDidUnload both loop over this one array, so every key subscribed is also
	 * removed.
	 */
	private static final String[] OBSERVED_KEYS = {"thumbPageNumber", "pageNumber", "fullPageMode"};

	protected String themePrefix;
	protected boolean canZoomPages = true;
	protected PPSearchControl _searchControl;
	protected View _audioControl;

	private final int layoutResID;
	private ViewGroup _containerView;
	private ImageView _backgroundImage;
	private PPPageControl _pageControl;
	private PPPageControl _thumbnailControl;
	private View _documentActionsView;
	private View _scrapbookButton;
	private AppDelegate _appDelegate;
	private URL _currentPageURL;
	private Document _tableOfContentsDocument;

	/**
	 * The subclass's layout must hold the scrapbook button and the page control, because onCreate
	 * calls methods on both. The other views may be absent and are then null.
	 */
	public ContentViewController(int layoutResID) {
		this.layoutResID = layoutResID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate has already run init(), before any view exists, so init must not touch
		// the views found below.
		setContentView(layoutResID);
		_containerView = findViewById(R.id.container_view);
		_backgroundImage = findViewById(R.id.background_image);
		_pageControl = findViewById(R.id.page_control);
		_thumbnailControl = findViewById(R.id.thumbnail_control);
		_documentActionsView = findViewById(R.id.document_actions);
		_searchControl = findViewById(R.id.search_control);
		_audioControl = findViewById(R.id.audio_control);
		_scrapbookButton = findViewById(R.id.scrapbook_button);
		_scrapbookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrapbookPage(true);
			}
		});
		for (String key : OBSERVED_KEYS) {
			_pageControl.addObserver(this, key, 0, null);
		}
		// The delegate is set on the inner page view, so tapped links and page commands reach
		// documentDidClickLink and documentDidExecuteCommand here.
		_pageControl.innerPagedDocControlEx().setDelegate(this);
		// Runs last, so subclasses see every view and find the observers already in place.
		viewDidLoad();
	}

	public void viewDidLoad() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// becomeScreen runs on each resume: the first time right after onCreate, and again
		// whenever the screen comes back to the front.
		becomeScreen();
	}

	protected void becomeScreen() {
	}

	@Override
	protected void onDestroy() {
		// Observers are removed before super.onDestroy, so the page control no longer calls into a
		// screen that is being torn down.
		viewDidUnload();
		super.onDestroy();
	}

	public void viewDidUnload() {
		for (String key : OBSERVED_KEYS) {
			_pageControl.removeObserver(this, key);
		}
	}

	/**
	 * The page control tells of its changes here; screens handle those they need.
	 */
	@Override
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
	}

	public Context getContext() {
		return this;
	}

	public ViewGroup containerView() {
		return _containerView;
	}

	public ImageView backgroundImage() {
		return _backgroundImage;
	}

	public PPPageControl pageControl() {
		return _pageControl;
	}

	public PPPageControl thumbnailControl() {
		return _thumbnailControl;
	}

	public View documentActionsView() {
		return _documentActionsView;
	}

	public PPSearchControl searchControl() {
		return _searchControl;
	}

	public void setAppDelegate(AppDelegate appDelegate) {
		_appDelegate = appDelegate;
	}

	public AppDelegate appDelegate() {
		return _appDelegate;
	}

	/**
	 * imageStore and paneManager are passed on untyped; the page control only stores them.
	 */
	public void openDataSource(DocumentDataSource dataSource, Object imageStore, Object paneManager) {
		pageControl().setDataSource(dataSource, imageStore, paneManager);
	}

	public void setTableOfContentsForDocument(Document document) {
		_tableOfContentsDocument = document;
	}

	public URL currentPageURL() {
		return _currentPageURL;
	}

	public void setCurrentPageURL(URL currentPageURL) {
		_currentPageURL = currentPageURL;
	}

	/**
	 * The toolbar's scrapbook button shows only when showScrapbookIcon() says so.
	 */
	public void refreshToolbarIcons() {
		// GONE, unlike INVISIBLE, takes the button out of the layout, so no gap is left for it.
		_scrapbookButton.setVisibility(showScrapbookIcon() ? View.VISIBLE : View.GONE);
	}

	public boolean showScrapbookIcon() {
		return false;
	}

	/**
	 * The scrapbook button calls this with true. This base class returns false.
	 */
	boolean scrapbookPage(boolean allowOpen) {
		return false;
	}

	/**
	 * A dialog listing the items; choosing one calls actionSheetClickedButtonAtIndex.
	 */
	public AlertDialog createActionSheet(final CharSequence[] items) {
		return new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the chosen entry in items, so an override can read its
				// label.
				actionSheetClickedButtonAtIndex(items, which);
			}
		}).create();
	}

	public void actionSheetClickedButtonAtIndex(CharSequence[] actionSheetItems, int buttonIndex) {
	}

	public void returnToThumbnailView() {
		// The page control fades only when entering full-page mode, so this hides the page at once
		// even though animation is requested. The page number is kept.
		pageControl().setFullPageMode(false, true);
	}

	@Override
	public void onBackPressed() {
		// Back always goes through closeViewController, which ends the activity via finish; the
		// platform's default back handling is not called.
		closeViewController();
	}

	void closeViewController() {
		dismissViewController();
	}

	/**
	 * A tapped link: false lets the page open it itself.
	 */
	@Override
	public boolean documentDidClickLink(PagedDocControl doc, URL url) {
		return false;
	}

	/**
	 * An app command in a page is handled as a deep link.
	 */
	@Override
	public void documentDidExecuteCommand(PagedDocControl doc, URL command) {
		// The command URL is parsed again as a Uri. Commands without an editionID query parameter
		// are ignored, because handleDeepLink returns false for them. setAppDelegate must have
		// been called first.
		appDelegate().handleDeepLink(Uri.parse(command.toString()));
	}
}
