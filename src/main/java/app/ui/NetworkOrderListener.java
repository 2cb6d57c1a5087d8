/*
 * Callback that receives the ad networks once they have been sorted.
 */
package app.ui;

public interface NetworkOrderListener {
    void onNetworksSorted(AdNetwork[] networks);
}
