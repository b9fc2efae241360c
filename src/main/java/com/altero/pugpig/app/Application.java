package com.altero.pugpig.app;

import android.content.Context;

import com.altero.pugpig.products.AppDelegate;

/**
 * The manifest's application class: keeps the app context and creates the app delegate at start.
 */
public class Application extends android.app.Application {

	private static Context context;
	private static Object delegate;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		delegate = new AppDelegate(this);
	}

	public static Context context() {
		return context;
	}

	public static Object delegate() {
		return delegate;
	}
}
