package com.altero.pugpig.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class URLUtils {

	/**
	 * Lets URLs of the app's own schemes (commands in pages) be made; they open no connection.
	 */
	private static final URLStreamHandler COMMAND_HANDLER = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			throw new IOException("Not a fetchable URL: " + url);
		}
	};

	/**
	 * The URL, or null for a null or malformed string.
	 */
	public static URL URLWithString(String string) {
		if (string == null) {
			return null;
		}
		try {
			return new URL(string);
		} catch (MalformedURLException e) {
			try {
				return new URL(null, string, COMMAND_HANDLER);
			} catch (MalformedURLException e2) {
				return null;
			}
		}
	}
}
