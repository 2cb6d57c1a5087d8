/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (AdMob): the request manager that loads an ad response; there is no ad server here, so it loads nothing. */
package app.ui;

class AdRequestManager {
    final PendingRequest request = new PendingRequest();

    static final class PendingRequest {
        AdResponse response;
    }

    void load(AdResponse response) {
    }
}
