package com.dranelix.LaguWestlifeMP3Offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. AudioCacheService hands it the application context
 * when it is created.
 */
public final class NetworkChecker {

	static Context context;

	static boolean isAvailable() {
		ConnectivityManager connectivityManager = context != null
				? (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE ) : null;
		NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return networkInfo != null && networkInfo.isConnected();
	}
}
