package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Class containing utils concerning Android's network status
 */
public class NetworkUtils2 {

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
}
