/*
 * Robolectric tests of ScrapbookingViewController. saveScrapbook writes a JSON array of page
 * entries into the app's files directory, each pointing at a stub edition HTML file and optionally
 * carrying a pane_model property. The screen loads scrapbook.json when it starts, or is handed a
 * Scrapbook through openScrapbook. The tests cover showing and removing pages, choosing the pane
 * manager and overview mode from the pages' pane models, opening at the page of the current URL,
 * the back key, and which page commands are handed on.
 */
package com.altero.pugpig.products;

import static com.altero.pugpig.AppTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPPageControl;
import com.altero.pugpig.util.URLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScrapbookTest {

	private static String page(String edition) {
		// Example: "2026-12" gives the file URI of stubs/editions/edition-2026-12.html.
		return new File("stubs/editions/edition-" + edition + ".html").toURI().toString();
	}

	/** Saves a scrapbook whose pages have these pane models (null: none) and gives its file. */
	private static File saveScrapbook(String name, String... paneModels) throws Exception {
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < paneModels.length; i++) {
			// A null pane model writes an empty properties object, a page with no pane model.
			String properties = (paneModels[i] != null)
					? "{\"http://schema.pugpig.com/pane_model\": [\"" + paneModels[i] + "\"]}" : "{}";
			// Page i points at edition "2026-1" + i, so pages 0, 1 and 2 point at 2026-10, 2026-11
			// and 2026-12.
			json.append(i > 0 ? "," : "").append("{\"url\": \"").append(page("2026-1" + i)).append("\", \"properties\": ").append(properties).append("}");
		}
		// Under the name scrapbook.json, this is the file the screen shows when it starts.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(file.toPath(), json.append("]").toString().getBytes("UTF-8"));
		return file;
	}

	private static ScrapbookingViewController startScreen() {
		return Robolectric.buildActivity(ScrapbookingViewController.class).setup().get();
	}

	private static int shownPages(PPPageControl pageControl) {
		// Counts the children of the first child of the page control's second child, which these
		// tests take to hold one view per saved page; it depends on the control's view nesting.
		return ((ViewGroup) ((ViewGroup) pageControl.getChildAt(1)).getChildAt(0)).getChildCount();
	}

	@Test
	public void showsSavedPagesAndRemovesOne() throws Exception {
		File saved = saveScrapbook("scrapbook.json", "horizontal", null, "vertical");
		ScrapbookingViewController screen = startScreen();
		PPPageControl pageControl = screen.pageControl();
		assertEquals(3, shownPages(pageControl));
		assertEquals(0, pageControl.pageNumber());
		// The cover is expected to be built from the scrapbookcover drawable.
		assertEquals(R.drawable.scrapbookcover, shadowOf(pageControl.coverView().getDrawable()).getCreatedFromResId());

		// The scrapbook button opens an action sheet whose first item removes the current page.
		screen.findViewById(R.id.scrapbook_button).performClick();
		AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove", shadowOf(sheet).getItems()[0]);
		shadowOf(sheet).clickOnItem(0);

		assertEquals(2, shownPages(pageControl));
		// Reading the saved file again shows the removal was written back, not only shown.
		assertEquals(2, new Scrapbook(saved).numberOfPages());
	}

	@Test
	public void paneModelIsChosenByMajority() throws Exception {
		ScrapbookingViewController screen = startScreen();
		PPPageControl pageControl = screen.pageControl();
		WebView page = (WebView) pageControl.innerPagedDocControlEx().getChildAt(0);

		// One vertical and one horizontal page in letter cases unlike the other scrapbooks; the
		// tie is expected to give VariablePanePartitioning with overview mode on.
		screen.openScrapbook(new Scrapbook(saveScrapbook("tie.json", "VERTICAL", "Horizontal")));
		assertTrue(pageControl.paneManager() instanceof VariablePanePartitioning);
		assertTrue(page.getSettings().getLoadWithOverviewMode());

		// Two vertical pages against one horizontal: vertical partitioning, overview mode off.
		screen.openScrapbook(new Scrapbook(saveScrapbook("vertical.json", "vertical", "vertical", "horizontal")));
		assertTrue(pageControl.paneManager() instanceof VerticalVariablePanePartitioning);
		assertFalse(page.getSettings().getLoadWithOverviewMode());

		// A page with no pane model and a scrolling page: single-pane partitioning, overview mode
		// off.
		screen.openScrapbook(new Scrapbook(saveScrapbook("none.json", null, "scrolling")));
		assertTrue(pageControl.paneManager() instanceof SinglePanePartitioning);
		assertFalse(page.getSettings().getLoadWithOverviewMode());
	}

	@Test
	public void currentPageUrlOpensAtItsPage() throws Exception {
		Scrapbook scrapbook = new Scrapbook(saveScrapbook("three.json", null, null, null));
		ScrapbookingViewController screen = startScreen();

		// The current URL matches the third page, so the scrapbook opens at index 2.
		screen.setCurrentPageURL(URLUtils.URLWithString(page("2026-12")));
		screen.openScrapbook(scrapbook);
		assertEquals(2, screen.pageControl().pageNumber());

		// A URL matching no page falls back to the first page.
		screen.setCurrentPageURL(URLUtils.URLWithString(page("elsewhere")));
		screen.openScrapbook(scrapbook);
		assertEquals(0, screen.pageControl().pageNumber());
	}

	@Test
	public void backLeavesFullPageThenClosesTheScreen() throws Exception {
		saveScrapbook("scrapbook.json", null, null);
		ScrapbookingViewController screen = startScreen();
		// Back first leaves full-page mode and keeps the screen; a second back finishes it.
		screen.pageControl().setFullPageMode(true);

		screen.onBackPressed();
		assertFalse(screen.pageControl().isFullPageMode());
		assertFalse(screen.isFinishing());

		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void commandsOtherThanBrowseProductListAreHandedOn() throws Exception {
		// Cast so the varargs array holds one null page rather than being null itself.
		saveScrapbook("scrapbook.json", (String) null);
		// The first child of the page control is the WebView that PagedDocControl adds in its
		// constructor.
		WebView page = (WebView) startScreen().pageControl().innerPagedDocControlEx().getChildAt(0);

		// browseProductList is consumed (true) but enqueues nothing.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ppfm://browseProductList?editionID=edition-2026-12"));
		assertFalse(logged("DownloadService: enqueueWork"));

		// Other commands, such as open with an editionID, are handed on and reach the download
		// service.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ppfm://open?editionID=edition-2026-12"));
		assertTrue(logged("DownloadService: enqueueWork"));
	}
}
