package app.ui;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/**
 * Connection to the browser's Custom Tabs service that reports to its listener (CustomTabsHelper),
 * held weakly so that the connection does not keep the helper alive.
 */
public class ConnectionHandler extends CustomTabsServiceConnection {

    private final WeakReference<ServiceConnectionListener> listenerRef;

    public ConnectionHandler(ServiceConnectionListener listener) {
        this.listenerRef = new WeakReference<ServiceConnectionListener>(listener);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        ServiceConnectionListener listener = listenerRef.get();
        if (listener != null) {
            listener.onServiceConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ServiceConnectionListener listener = listenerRef.get();
        if (listener != null) {
            listener.onServiceDisconnected();
        }
    }
}
