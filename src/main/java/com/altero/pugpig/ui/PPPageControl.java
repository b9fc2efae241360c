/*
 * A frame that stacks three children: a cover image, a horizontally scrolling row of numbered
 * thumbnails, and the full-page PagedDocControlEx, which is visible only in full-page mode and
 * covers the whole frame. Thumbnail highlight, scroll position and the inner page view all follow
 * one stored page number. setPageNumber and setFullPageMode update them together and wrap each
 * change in will- and did-change notices for observers.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.Observable;

/**
 * Shows the pages of a data source: a cover above a band of page thumbnails, and in full-page
 * mode the page itself. Observers are told of "pageNumber", "thumbPageNumber" and "fullPageMode".
 */
public class PPPageControl extends FrameLayout implements Observable {

	/**
	 * Light blue background for the selected thumbnail; all others are white.
	 */
	private static final int SELECTED_COLOR = Color.rgb(0xC6, 0xDB, 0xF5);

	private final ImageView coverView;
	private final HorizontalScrollView thumbnailScroller;
	private final LinearLayout thumbnails;
	private final PagedDocControlEx pagedDocControlEx;
	private final Observable.ObservationManager om = new Observable.ObservationManager(this);
	private DocumentDataSource dataSource;
	private Object imageStore;
	private Object paneManager;
	private EdgeInsets pageSeparation = new EdgeInsets(0, 0, 0, 0);
	/**
	 * With the defaults of 0 and 1, the cover gets no height and the thumbnail band fills the
	 * control.
	 */
	private float thumbnailTop = 0.0f;
	private float thumbnailBottom = 1.0f;
	private int pageNumber;
	private boolean fullPageMode;

	public PPPageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		coverView = new ImageView(context);
		thumbnails = new LinearLayout(context);
		thumbnailScroller = new HorizontalScrollView(context);
		thumbnailScroller.addView(thumbnails);
		pagedDocControlEx = new PagedDocControlEx(context);
		// Starts hidden; only setFullPageMode shows it.
		pagedDocControlEx.setVisibility(GONE);
		addView(coverView);
		addView(thumbnailScroller);
		// Added last, so it draws above the cover and the thumbnails when visible.
		addView(pagedDocControlEx);
	}

	/**
	 * Gives the control its pages, with the images and the pane manager that go with them.
	 */
	public void setDataSource(DocumentDataSource dataSource, Object imageStore, Object paneManager) {
		this.dataSource = dataSource;
		this.imageStore = imageStore;
		this.paneManager = paneManager;
		// The inner view gets only the data source. The image store and pane manager are just kept
		// here, and paneManager() returns the pane manager.
		pagedDocControlEx.setDataSource(dataSource);
		reloadThumbnails();
	}

	private void reloadThumbnails() {
		thumbnails.removeAllViews();
		// Each thumbnail is 120 dp wide, which is 240 px on a screen of density 2.
		int width = (int) (120 * getResources().getDisplayMetrics().density);
		// A null data source leaves the row empty.
		for (int page = 0; dataSource != null && page < dataSource.numberOfPages(); page++) {
			// Copied into a final local so each click listener keeps its own page. A click selects
			// that page and enters full-page mode with animation.
			final int thumbPage = page;
			TextView thumbnail = new TextView(getContext());
			thumbnail.setText(String.valueOf(page + 1));
			thumbnail.setTextColor(Color.BLACK);
			thumbnail.setGravity(Gravity.CENTER);
			thumbnail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setPageNumber(thumbPage, true);
					setFullPageMode(true, true);
				}
			});
			// A negative inset leaves that much room beside the page
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
			// For example, a left inset of -8 gives an 8 px left margin, and a positive inset
			// makes neighbouring thumbnails overlap.
			params.setMargins(-pageSeparation.left, -pageSeparation.top, -pageSeparation.right, -pageSeparation.bottom);
			thumbnails.addView(thumbnail, params);
		}
		// The new views start without a background, so the highlight is applied again to keep the
		// current page marked.
		highlightThumbnail();
	}

	private void highlightThumbnail() {
		for (int page = 0; page < thumbnails.getChildCount(); page++) {
			thumbnails.getChildAt(page).setBackgroundColor(page == pageNumber ? SELECTED_COLOR : Color.WHITE);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left, height = bottom - top;
		// Fractions of the height are cut to whole pixels. With a height of 1000, top 0.2 and
		// bottom 0.9, the cover spans 0 to 200 and the band 200 to 900. The page view always takes
		// the full frame.
		layoutChild(coverView, 0, 0, width, (int) (height * thumbnailTop));
		layoutChild(thumbnailScroller, 0, (int) (height * thumbnailTop), width, (int) (height * thumbnailBottom));
		layoutChild(pagedDocControlEx, 0, 0, width, height);
	}

	private static void layoutChild(View child, int left, int top, int right, int bottom) {
		// Measuring to exactly the slot makes the child's content fit the size it is laid out at,
		// whatever it was measured to before.
		child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
		child.layout(left, top, right, bottom);
	}

	public Object paneManager() {
		return paneManager;
	}

	public void setPageSeparation(EdgeInsets pageSeparation) {
		this.pageSeparation = pageSeparation;
		// Every thumbnail is rebuilt, because margins are set only when a thumbnail is made.
		reloadThumbnails();
	}

	/**
	 * Places the thumbnail band between these fractions of the control's height.
	 */
	public void setThumbnailPositionWithTop(float top, float bottom) {
		thumbnailTop = top;
		thumbnailBottom = bottom;
		// The fractions take effect only on the next layout pass, and they are used exactly as
		// given.
		requestLayout();
	}

	public void setHidden(boolean hidden) {
		setVisibility(hidden ? GONE : VISIBLE);
	}

	public ImageView coverView() {
		return coverView;
	}

	public PagedDocControlEx innerPagedDocControlEx() {
		return pagedDocControlEx;
	}

	public void setShowAllPanes(boolean showAllPanes) {
		pagedDocControlEx.setShowAllPanes(showAllPanes);
	}

	public int pageNumber() {
		return pageNumber;
	}

	/**
	 * The page whose thumbnail is selected.
	 */
	public float thumbPageNumber() {
		// Returns the same value as pageNumber, widened to float. Both keys are announced on each
		// page change.
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		setPageNumber(pageNumber, false);
	}

	public void setPageNumber(int pageNumber, boolean animated) {
		// The notices open in the order pageNumber, thumbPageNumber and close in reverse, so each
		// will-change is matched by its did-change around the one assignment.
		willChangeValueForKey("pageNumber");
		willChangeValueForKey("thumbPageNumber");
		this.pageNumber = pageNumber;
		// Outside full-page mode the inner view is not moved; setFullPageMode moves it to this
		// page when that mode is entered.
		if (fullPageMode) {
			pagedDocControlEx.setPageNumber(pageNumber);
		}
		highlightThumbnail();
		// getChildAt returns null for a number outside the row, for example before a data source
		// is set. No scroll happens then, but the number is still stored.
		View thumbnail = thumbnails.getChildAt(pageNumber);
		if (thumbnail != null) {
			if (animated) {
				// Scrolls so the thumbnail's left edge lines up with the band's left edge.
				thumbnailScroller.smoothScrollTo(thumbnail.getLeft(), 0);
			} else {
				thumbnailScroller.scrollTo(thumbnail.getLeft(), 0);
			}
		}
		didChangeValueForKey("thumbPageNumber");
		didChangeValueForKey("pageNumber");
	}

	public boolean isFullPageMode() {
		return fullPageMode;
	}

	public void setFullPageMode(boolean fullPageMode) {
		setFullPageMode(fullPageMode, false);
	}

	public void setFullPageMode(boolean fullPageMode, boolean animated) {
		willChangeValueForKey("fullPageMode");
		this.fullPageMode = fullPageMode;
		if (fullPageMode) {
			// Moves the inner view to the current page before it becomes visible.
			pagedDocControlEx.setPageNumber(pageNumber);
		}
		pagedDocControlEx.setVisibility(fullPageMode ? VISIBLE : GONE);
		// Only entering full-page mode fades in, from transparent to opaque over the default
		// duration; leaving hides the page at once.
		if (fullPageMode && animated) {
			pagedDocControlEx.setAlpha(0.0f);
			pagedDocControlEx.animate().alpha(1.0f);
		}
		// Observers are told even when the mode did not change.
		didChangeValueForKey("fullPageMode");
	}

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
