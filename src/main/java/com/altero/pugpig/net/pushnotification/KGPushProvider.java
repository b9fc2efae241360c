package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

/**
 * A push service the app registers with at start.
 */
public interface KGPushProvider {

	Object init(Dictionary launchOptions);
}
