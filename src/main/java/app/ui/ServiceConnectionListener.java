package app.ui;

import app.ui.CoN;

/**
 * Receives connect and disconnect events for the custom tabs service.
 */
public interface ServiceConnectionListener {
    void onServiceConnected(CoN customTabsClient);

    void onServiceDisconnected();
}
