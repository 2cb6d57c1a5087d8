package app.ui;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fires the tracking pixel of lyrics shown on the lockscreen. The lockscreen has no web view to
 * load it in, so the pixel URL is requested directly, off the main thread.
 */
public class LockscreenTracker {

    private LockscreenTracker() {
    }

    public static void trackPixel(Context context, final String pixelUrl, final String trackedId) {
        if (pixelUrl == null || pixelUrl.trim().isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(pixelUrl).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (in != null) in.close();
                    AppLogger.debug("LockscreenTracker", "Pixel " + trackedId + " answered " + code);
                } catch (Exception e) {
                    AppLogger.warn("LockscreenTracker", "Pixel " + trackedId + " failed: " + e);
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }, "LockscreenTracker").start();
    }
}
