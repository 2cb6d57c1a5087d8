/*
 * Event carrying a network state code and a connected flag, created under a fixed event name.
 */
package app.ui;

public final class NetworkStateEvent extends FlurryEvent {
    public int state;
    public boolean connected;

    public NetworkStateEvent() {
        super("com.flurry.android.sdk.NetworkStateEvent");
    }
}
