/*
 * Reports whether the device has an active, connected network according to ConnectivityManager.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity.getActiveNetworkInfo() != null) {
			NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				try {
					// openConnection only creates the connection object without contacting the
					// server, so true rests on the connectivity check; any exception gives false.
					URL url = new URL("http://www.google.com");
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			} else
				return false;
		} else
			return false;
	}

}
