/*
 * Keeps saved pages as a JSON array that the constructor loads whole and removePageAtIndex writes
 * back whole. It serves them to page controls as a data source whose page number is the array
 * index. Properties are read from each page's object by namespace and returned as strings.
 */
package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The pages a reader saved, kept in the app's files as a JSON array of
 * {"url": page URL, "properties": {namespace: [values]}}.
 */
public class Scrapbook implements DocumentExtendedDataSource {

	private final File file;
	private JSONArray pages = new JSONArray();

	public Scrapbook(File file) {
		this.file = file;
		try {
			// A missing file gives an empty scrapbook. An unreadable or malformed file is logged
			// and also leaves it empty.
			if (file.exists()) {
				pages = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			PPLog.Log("Scrapbook: cannot read %s: %s", file, e);
		}
	}

	public DocumentDataSource dataSource() {
		return this;
	}

	/**
	 * The folder of the saved pages' images.
	 */
	public File imageStore() {
		return new File(file.getParentFile(), "scrapbook-images");
	}

	/**
	 * Makes a fresh instance of the given class through its no-argument constructor, for example
	 * SinglePanePartitioning.class. A class that cannot be made this way raises
	 * IllegalArgumentException.
	 */
	public Object paneManagerWithClass(Class paneManagerClass) {
		try {
			return paneManagerClass.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException(paneManagerClass + " is not a pane manager", e);
		}
	}

	public void removePageAtIndex(int index) {
		// Later pages shift down by one index, and the whole array is then written back to the
		// file.
		pages.remove(index);
		try {
			Files.write(file.toPath(), pages.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			PPLog.Log("Scrapbook: cannot save %s: %s", file, e);
		}
	}

	@Override
	public int numberOfPages() {
		return pages.length();
	}

	@Override
	public int pageNumberForURL(URL url) {
		for (int page = 0; page < pages.length(); page++) {
			// Compares the stored string exactly with url.toString(), so the same page written
			// differently, for example with an added slash, is not found. The first match wins.
			if (pages.optJSONObject(page).optString("url").equals(url.toString())) {
				return page;
			}
		}
		return -1;
	}

	@Override
	public URL urlForPageNumber(int pageNumber) {
		return URLUtils.URLWithString(pages.optJSONObject(pageNumber).optString("url"));
	}

	@Override
	public ArrayList propertiesForPageNumber(int pageNumber, String namespace) {
		JSONObject properties = pages.optJSONObject(pageNumber).optJSONObject("properties");
		// Values go through optString, so a number 3 comes back as "3". A page without properties,
		// or without that namespace, gives null rather than an empty list.
		JSONArray values = (properties != null) ? properties.optJSONArray(namespace) : null;
		if (values == null) {
			return null;
		}
		ArrayList<String> result = new ArrayList<>();
		for (int i = 0; i < values.length(); i++) {
			result.add(values.optString(i));
		}
		return result;
	}
}
