package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Class containing utils concerning Android's network status
 */
public class NetworkUtils {

    /**
     * A null context reports connected, so callers go ahead. A missing service or no active
     * network reports not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        // skip there is no valid context
        if (context == null)
            return true;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null)
            activeNetwork = cm.getActiveNetworkInfo();

        return (activeNetwork == null) ? false : activeNetwork.isConnected();
    }

    /** The active network as the Spotify player knows it: offline, mobile or wireless. */
    public static com.spotify.sdk.android.player.Connectivity getConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected())
            return com.spotify.sdk.android.player.Connectivity.OFFLINE;
        return activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
                ? com.spotify.sdk.android.player.Connectivity.MOBILE
                : com.spotify.sdk.android.player.Connectivity.WIRELESS;
    }

    /** The query parameters of url, each name with its values in order (empty for none). */
    public static java.util.Map<String, java.util.List<String>> getQueryParameters(String url) {
        java.util.Map<String, java.util.List<String>> params = new java.util.LinkedHashMap<>();
        android.net.Uri uri = android.net.Uri.parse(url != null ? url : "");
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameters(name));
        }
        return params;
    }
}
