package com.dorsatro.qasidah.nasidaria;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for the store this build is made for.
 */
final class MarketLinks {
	static final String GOOGLE_PLAY = "google";
	static final String AMAZON = "amazon";
	static final String OTHER_STORE = "other";

	/** The store this build is for; a build for another store sets it. */
	static volatile String store = GOOGLE_PLAY;

	private static final String DETAILS = "details?id=";
	private static final String DEVELOPER = "developer?id=";
	private static final String SEARCH = "search?q=";

	private MarketLinks() {
	}

	static boolean isAmazon() {
		return AMAZON.equals(store);
	}

	static boolean isOtherStore() {
		return OTHER_STORE.equals(store);
	}

	/**
	 * Amazon's form of a Google Play sub link: an app's page, or a search for a developer or a
	 * query; "" for a link that has none.
	 */
	static String toAmazonLink(String sub) {
		if (sub.startsWith(DETAILS)) {
			return "android?p=" + sub.substring(DETAILS.length());
		}
		if (sub.startsWith(DEVELOPER)) {
			return "android?s=" + sub.substring(DEVELOPER.length());
		}
		if (sub.startsWith(SEARCH)) {
			return "android?s=" + sub.substring(SEARCH.length());
		}
		return "";
	}

	/** The other store's page of the app a Google Play sub link names, or null for any other link. */
	static String getOtherStoreLink(Context context, String sub) {
		if (!sub.startsWith(DETAILS)) {
			return null;
		}
		return context.getString(R.string.market_other_store_link, sub.substring(DETAILS.length()));
	}

	/** Views the store link, or the web link when no app handles the store link. */
	static void openLink(Context context, String link, String webLink) {
		try {
			context.startActivity(view(context, link));
		} catch (ActivityNotFoundException e) {
			context.startActivity(view(context, webLink));
		}
	}

	private static Intent view(Context context, String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
