/*
 * Receives a bound Custom Tabs client, and notice of its disconnection.
 */
package app.ui;

import android.support.customtabs.CustomTabsClient;

public interface ServiceConnectionListener {
    void onServiceConnected(CustomTabsClient customTabsClient);

    void onServiceDisconnected();
}
