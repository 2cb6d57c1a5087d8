package app.ui;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * The user agent ad requests send: the device's default web user agent.
 */
public class UserAgentProvider {

    private final Context context;
    private String userAgent;

    public UserAgentProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized String getUserAgent() {
        if (userAgent == null) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        }
        return userAgent;
    }
}
