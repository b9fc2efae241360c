/*
 * Decides whether an edition may be downloaded and runs the download on its own thread. Data goes
 * to a .part file beside the target, which is renamed once complete, so the target file exists
 * only when the edition is whole. Callers learn the outcome from the document's state and progress
 * fields, which DocumentManager.resumeDownloads also reads.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.PPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class PPDocumentUtils {

	public enum RequestedBy { User, Push }

	public static boolean canDownloadAutomatically(Document document) {
		// Only a not-downloaded or interrupted edition qualifies, and never one marked for
		// purchase. A null document gives false.
		return document != null && (document.state == Document.NOT_DOWNLOADED || document.state == Document.INTERRUPTED)
				&& !document.requiresAuthorisation();
	}

	public static boolean hasPreview(Document document) {
		return document.previewURL != null;
	}

	/**
	 * Fetches the edition named by the document's acquisition link into the app's files, off the
	 * main thread. The document is left downloaded, or interrupted on failure.
	 */
	public static void download(final Document document, RequestedBy requestedBy) {
		// This check runs on the calling thread. A second call while a download runs therefore
		// throws, because the state is already DOWNLOADING.
		if (!canDownloadAutomatically(document) || document.acquisitionURL == null) {
			throw new IllegalStateException("Document " + document.uuid() + " cannot be downloaded");
		}
		PPLog.Log("PPDocumentUtils: Download of %s requested by %s", document.uuid(), requestedBy);
		document.downloadProgress = 0;
		document.state = Document.DOWNLOADING;
		new Thread(new Runnable() {
			@Override
			public void run() {
				File partial = new File(document.file.getPath() + ".part");
				try {
					URLConnection connection = document.acquisitionURL.openConnection();
					long length = connection.getContentLengthLong();
					document.file.getParentFile().mkdirs();
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
						byte[] buffer = new byte[8192];
						long done = 0;
						for (int n; (n = in.read(buffer)) != -1; ) {
							out.write(buffer, 0, n);
							done += n;
							// When the length is unknown (-1), progress stays 0 until the end. min
							// keeps it at 1 if the body is longer than announced.
							if (length > 0) {
								document.downloadProgress = Math.min(1.0f, (float) done / length);
							}
						}
					}
					// renameTo reports failure only by returning false, so the failure is turned
					// into an exception to reach the cleanup below.
					if (!partial.renameTo(document.file)) {
						throw new IOException("Cannot save " + document.file);
					}
					document.downloadProgress = 1.0f;
					document.state = Document.DOWNLOADED;
				} catch (Exception e) {
					PPLog.Log("PPDocumentUtils: Download of %s failed: %s", document.uuid(), e);
					partial.delete();
					document.state = Document.INTERRUPTED;
				}
			}
		}).start();
	}
}
