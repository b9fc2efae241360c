package com.altero.pugpig.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens: creating one calls init().
 */
public class AppCompatViewController extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
	}

	public void dismissViewController() {
		finish();
	}
}
