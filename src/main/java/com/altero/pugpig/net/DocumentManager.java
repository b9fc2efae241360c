/*
 * Holds the app's editions in memory and fills the list from an Atom/OPDS feed.
 * addDocumentsFromOPDSFeedURL reads and parses the feed on a new background thread through
 * readFeed, which builds detached Document objects. It then switches to the main thread, where
 * addDocuments merges them by uuid into the shared list and the handler gets the count of new
 * ones. Lookups such as documentWithUuid and mostRecentDocument walk the list in order, and
 * resumeDownloads brings each state back in line with the files on disk.
 */
package com.altero.pugpig.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.altero.pugpig.app.Application;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app's editions, as its OPDS (Atom) feed lists them.
 */
public class DocumentManager {

	/**
	 * Called on the main thread. error is non-null when fetching or parsing failed, and the count
	 * is then 0.
	 */
	public interface OPDSResponseHandler {
		void apply(int newDocumentCount, Exception error);
	}

	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String ACQUISITION = "http://opds-spec.org/acquisition";
	private static DocumentManager shared;

	private final Context context;
	private final List<Document> documents = new ArrayList<>();

	private DocumentManager(Context context) {
		this.context = context;
	}

	/**
	 * The running app's manager.
	 */
	public static synchronized DocumentManager sharedManager() {
		// If the app context has changed since the last call, a new manager with an empty list
		// replaces the old one, and the documents it held are dropped.
		if (shared == null || shared.context != Application.context()) {
			shared = new DocumentManager(Application.context());
		}
		return shared;
	}

	/**
	 * Reads the feed off the main thread, then adds a document for each new entry (and updates the
	 * known ones when updateExisting is set) and calls the handler on the main thread.
	 */
	public void addDocumentsFromOPDSFeedURL(final URL url, final boolean updateExisting, final OPDSResponseHandler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Document> entries = null;
				Exception error = null;
				try {
					// Any failure, whether network, parse or a malformed link URL, is caught here
					// and handed to the handler instead of ending the thread.
					entries = readFeed(url);
				} catch (Exception e) {
					error = e;
				}
				final List<Document> feedDocuments = entries;
				final Exception feedError = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Merging runs here on the main thread, so the reader thread never changes
						// the list.
						int added = (feedDocuments != null) ? addDocuments(feedDocuments, updateExisting) : 0;
						handler.apply(added, feedError);
					}
				});
			}
		}).start();
	}

	private List<Document> readFeed(URL url) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, the getElementsByTagNameNS lookups below would not match
		// the Atom elements.
		factory.setNamespaceAware(true);
		org.w3c.dom.Document feed;
		try (InputStream in = url.openStream()) {
			feed = factory.newDocumentBuilder().parse(in);
		}
		// XXX accepts offsets such as +01:00 or Z. An entry whose date is missing or in another
		// form falls back to the epoch, so mostRecentDocument treats it as the oldest.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
		File editions = new File(context.getFilesDir(), "editions");
		List<Document> result = new ArrayList<>();
		NodeList entries = feed.getElementsByTagNameNS(ATOM, "entry");
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			String uuid = childText(entry, "id");
			// Every character other than a letter, digit, dot, underscore or hyphen becomes '_',
			// so urn:x/1 is stored as urn_x_1. The Document constructor checks this file to set
			// its first state.
			Document document = new Document(uuid, new File(editions, uuid.replaceAll("[^A-Za-z0-9._-]", "_")));
			try {
				document.updated = dateFormat.parse(childText(entry, "updated"));
			} catch (Exception e) {
				document.updated = new Date(0);
			}
			NodeList links = entry.getElementsByTagNameNS(ATOM, "link");
			for (int j = 0; j < links.getLength(); j++) {
				Element link = (Element) links.item(j);
				String rel = link.getAttribute("rel");
				// href is resolved against the feed URL, so relative links work. A malformed one
				// throws, and the whole read fails.
				URL href = new URL(url, link.getAttribute("href"));
				// Plain and open-access acquisition links give the download URL, and sample or
				// preview links give the preview. A buy link only marks the edition for purchase.
				// When several links of one kind appear, the last one wins.
				if (rel.equals(ACQUISITION) || rel.equals(ACQUISITION + "/open-access")) {
					document.acquisitionURL = href;
				} else if (rel.equals(ACQUISITION + "/buy")) {
					document.mustBuy = true;
				} else if (rel.equals(ACQUISITION + "/sample") || rel.equals("preview")) {
					document.previewURL = href;
				}
			}
			result.add(document);
		}
		return result;
	}

	private static String childText(Element entry, String name) {
		NodeList nodes = entry.getElementsByTagNameNS(ATOM, name);
		return (nodes.getLength() > 0) ? nodes.item(0).getTextContent().trim() : "";
	}

	/**
	 * Returns how many feed entries had no document with the same uuid. For example, a feed of A,
	 * B and C with A already known adds B and C and returns 2; a uuid repeated within one feed is
	 * added once. A known document keeps its own object, file and state, and gets the feed fields
	 * copied only when updateExisting is set.
	 */
	private int addDocuments(List<Document> feedDocuments, boolean updateExisting) {
		int added = 0;
		for (Document feedDocument : feedDocuments) {
			Document document = documentWithUuid(feedDocument.uuid());
			if (document == null) {
				documents.add(feedDocument);
				added++;
			} else if (updateExisting) {
				document.updated = feedDocument.updated;
				document.acquisitionURL = feedDocument.acquisitionURL;
				document.previewURL = feedDocument.previewURL;
				document.mustBuy = feedDocument.mustBuy;
			}
		}
		return added;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers change the manager.
	 */
	public List<Document> documents() {
		return documents;
	}

	public Document documentWithUuid(String uuid) {
		for (Document document : documents) {
			if (document.uuid().equals(uuid)) {
				return document;
			}
		}
		return null;
	}

	/**
	 * The newest edition by its entry's date, or null when there is none.
	 */
	public Document mostRecentDocument() {
		Document result = null;
		for (Document document : documents) {
			// after is strict, so when dates are equal the document earlier in the list is kept.
			if (result == null || document.updated.after(result.updated)) {
				result = document;
			}
		}
		return result;
	}

	/**
	 * Brings each document's state back in line with its file after the app was paused: an
	 * edition on disk is downloaded, one whose file has gone can be downloaded again. Downloads
	 * under way are left alone.
	 */
	public void resumeDownloads() {
		// During a download only the .part file exists, so a DOWNLOADING document falls into
		// neither branch. INTERRUPTED and CLEARING are likewise kept when no file is there.
		for (Document document : documents) {
			if (document.file.exists()) {
				document.state = Document.DOWNLOADED;
			} else if (document.state == Document.DOWNLOADED) {
				document.state = Document.NOT_DOWNLOADED;
			}
		}
	}
}
