/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style ads): AdUnit, an ad space's ad, as its event listener is told about it. */
package app.ui;

public class AdUnit {
    public AdUnit(String adSpace) {
    }

    /** No ad is ever fetched here, so none is available. */
    public boolean isAvailable() {
        return false;
    }
}
