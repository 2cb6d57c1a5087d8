/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style ads): AdErrorReporter, which reports an ad space's error; here to the Android log only. */
package app.ui;

import android.util.Log;

public final class AdErrorReporter {
    private static final String TAG = "AdErrorReporter";

    private AdErrorReporter() {
    }

    public static void report(AdSpace adSpace, AdErrorCode error) {
        Log.w(TAG, "ad error " + error + " (" + (error == null ? -1 : error.code) + ") for " + adSpace);
    }
}
