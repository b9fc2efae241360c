package com.altero.pugpig.products;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;

/**
 * The splash screen that the launcher shows.
 */
public class SplashViewController extends AppCompatViewController {

	@Override
	public void init() {
		setContentView(R.layout.splash);
	}
}
