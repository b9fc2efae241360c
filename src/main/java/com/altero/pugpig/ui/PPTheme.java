/*
 * Keeps the app's theme as a process-wide Properties set, loaded on first use from the raw theme
 * resource, and turns its entries into orientations, colours and drawable ids. The style helpers
 * build a key from a prefix and a fixed suffix, then go through colorForKey.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.selvelin.ppfm.R;

import java.io.InputStream;
import java.util.Properties;

/**
 * The app's theme, read from res/raw/theme.properties.
 */
public class PPTheme {

	/**
	 * Created once under the class lock by currentTheme; later calls get the same object.
	 */
	private static PPTheme currentTheme;
	private final Properties values = new Properties();

	public static synchronized PPTheme currentTheme() {
		if (currentTheme == null) {
			currentTheme = new PPTheme();
			// A read failure is rethrown as IllegalStateException.
			try (InputStream in = Application.context().getResources().openRawResource(R.raw.theme)) {
				currentTheme.values.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read the theme", e);
			}
		}
		return currentTheme;
	}

	public void setOrientation(Activity activity, String key) {
		// Any other value, including a missing key, leaves the activity's orientation unchanged.
		String orientation = values.getProperty(key, "");
		if (orientation.equals("portrait")) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation.equals("landscape")) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * The colour under that key, transparent when the theme has none.
	 */
	public int colorForKey(String key) {
		String color = values.getProperty(key, "");
		// Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and throws
		// IllegalArgumentException on others.
		return color.isEmpty() ? Color.TRANSPARENT : Color.parseColor(color);
	}

	/**
	 * The drawable named under that key, or 0 when the theme names none.
	 */
	public int imageForKey(String key) {
		String name = values.getProperty(key, "");
		Context context = Application.context();
		// getIdentifier gives 0 when no drawable has that name, the same as an empty entry.
		return name.isEmpty() ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public void styleSearchControl(PPSearchControl searchControl, String prefix) {
		// Example: prefix "Scrapbook" reads the key "Scrapbook.SearchControl.BackgroundColor".
		searchControl.setBackgroundColor(colorForKey(prefix + ".SearchControl.BackgroundColor"));
	}

	public void styleSoundPlayer(View soundPlayer, String prefix) {
		soundPlayer.setBackgroundColor(colorForKey(prefix + ".SoundPlayer.BackgroundColor"));
	}
}
