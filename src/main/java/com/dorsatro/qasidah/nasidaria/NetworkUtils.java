/*
 * Reports whether the device is online from the connectivity service, reached through the
 * application context that NasidariaApplication keeps.
 */
package com.dorsatro.qasidah.nasidaria;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
	private NetworkUtils() {
	}

	/** Whether the device is online. */
	static boolean getStatus() {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				NasidariaApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		// A null active network counts as offline.
		return network != null && network.isConnected();
	}
}
