package app.ui;

import android.content.Context;

/**
 * Stands for the user agent ad requests send (none is read: no ad request leaves the device).
 */
public class UserAgentProvider {

    public UserAgentProvider(Context context) {
    }
}
