/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style ads): AdErrorCode, why an ad state event failed. */
package app.ui;

public enum AdErrorCode {
    kUnknown(0), kUnfilled(1), kMissingAdController(2);

    public final int code;

    AdErrorCode(int code) {
        this.code = code;
    }
}
