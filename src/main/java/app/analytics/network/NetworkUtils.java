/*
 * Reports device connectivity through the Android ConnectivityManager. Both public methods look up
 * the active network, and treat a missing service, no active network, or a network that is not
 * connected as offline.
 */
package app.analytics.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
	/**
	 * Wi-Fi and Ethernet both map to "Wifi"; every other connected type, such as mobile data, maps
	 * to "WWAN".
	 */
	public static String getNetworkType(Context context) {
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		if (!isNetworkAvailable(networkInfo)) {
			return "none";
		}

		int type = networkInfo.getType();
		switch (type) {
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_ETHERNET:
			return "Wifi";
		default:
			return "WWAN";
		}
	}

	private static boolean isNetworkAvailable(NetworkInfo networkInfo) {
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		return isNetworkAvailable(networkInfo);
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			return connectivityManager.getActiveNetworkInfo();
		}
		return null;
	}
}
