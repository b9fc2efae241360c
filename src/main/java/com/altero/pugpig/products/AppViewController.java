package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;

public class AppViewController extends AppCompatViewController {

	/**
	 * Launch entry point. A deep link in the launching intent is tried first, and the splash
	 * screen is shown when there is none or it is not handled. The controller always dismisses
	 * itself afterwards.
	 */
	@Override
	public void init() {
		AppDelegate app = (AppDelegate)Application.delegate();

		// Check for deep link as app may be opened this way
		Uri deepLink = (getIntent() != null && getIntent().getData() != null) ? getIntent().getData() : null;
		if ((deepLink == null) || !app.handleDeepLink(deepLink)) {
			app.showSplashScreen();
		}

		// We're not needed anymore
		dismissViewController();
	}

}
