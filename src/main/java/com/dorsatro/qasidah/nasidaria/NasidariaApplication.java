package com.dorsatro.qasidah.nasidaria;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for the code that has none of its own
 * (NetworkUtils, and the cache maps that the cache service makes in its constructor).
 */
public class NasidariaApplication extends Application {
	private static Context context;

	static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
}
