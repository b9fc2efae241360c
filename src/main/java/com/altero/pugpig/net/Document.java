package com.altero.pugpig.net;

import java.io.File;
import java.net.URL;
import java.util.Date;

/**
 * One edition of the OPDS feed and its download.
 */
public class Document {

	/** States: 0 not downloaded, 1 download interrupted (both can start one), 2 downloading,
	 * 5 downloaded, 6 clearing. */
	public static final int NOT_DOWNLOADED = 0, INTERRUPTED = 1, DOWNLOADING = 2, DOWNLOADED = 5, CLEARING = 6;

	private final String uuid;
	final File file;
	Date updated;
	URL acquisitionURL;
	URL previewURL;
	boolean mustBuy;
	volatile int state;
	volatile float downloadProgress;

	Document(String uuid, File file) {
		this.uuid = uuid;
		this.file = file;
		state = file.exists() ? DOWNLOADED : NOT_DOWNLOADED;
	}

	public String uuid() {
		return uuid;
	}

	public int state() {
		return state;
	}

	public float downloadProgress() {
		return downloadProgress;
	}

	/**
	 * An edition that must be bought requires authorisation.
	 */
	public boolean requiresAuthorisation() {
		return mustBuy;
	}
}
