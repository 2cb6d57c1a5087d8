package app.ui;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Ad helpers. openUrl fires an ad's tracking URL: a GET in the background whose answer is read
 * and dropped (nothing is shown to the user).
 */
public final class AdUtils {

    private static final int TIMEOUT_MS = 60000;

    private AdUtils() {
    }

    /** Pings url on a background thread, with userAgent when one is given (may be ""). */
    public static void openUrl(final Context context, final String userAgent, final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread("AdUtils ~ ping") {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setInstanceFollowRedirects(true);
                    if (!TextUtils.isEmpty(userAgent)) {
                        connection.setRequestProperty("User-Agent", userAgent);
                    }
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (in != null) {
                        byte[] buffer = new byte[1024];
                        while (in.read(buffer) != -1) {
                            // drain so the connection can be reused
                        }
                        in.close();
                    }
                    AdDebug.trace("ping " + code + " " + url);
                } catch (IOException | RuntimeException e) {
                    AdDebug.trace("ping failed " + url + ": " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }
}
