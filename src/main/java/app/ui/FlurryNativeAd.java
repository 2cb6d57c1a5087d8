/*
 * Native ad space that becomes READY once a fetch event for it arrives and its ad controller is
 * present. onEvent logs unfilled fetch failures. On a successful fetch it prepares the ad, wraps
 * it and binds it before marking the ad ready. isReady also requires the ad unit to report itself
 * available.
 */
package app.ui;

import java.util.List;
import java.util.Map;

public class FlurryNativeAd extends NativeAdBase implements AdSpace {
    private static int counter = 0;
    private State state;
    private static final String TAG = FlurryNativeAd.class.getSimpleName();

    @Override
    protected final void onEvent(AdStateEvent event) {
        // Events addressed to any other ad space are ignored.
        if (event.adSpace != this) {
            return;
        }
        if (event.state != null) {
            switch (event.state) {
                case kOnFetchFailed:
                    if (event.result == AdErrorCode.kUnfilled) {
                        AnalyticsHelper.logEvent("nativeAdUnfilled");
                    }
                    // Values are read but not used further
                    AdRequestType requestType = AdRequestType.FETCH;
                    int errorCode = event.result.code;
                    return;
                case kOnFetched:
                    // Without a controller the error is reported and state is left unchanged, so
                    // isReady keeps returning false.
                    if (this.adController == null) {
                        AdErrorReporter.report(this, AdErrorCode.kMissingAdController);
                        return;
                    }
                    prepareNativeAd();
                    this.adWrapper = new NativeAdWrapper(this);
                    NativeAdBinder.bind(this);
                    // State is set under the instance lock only after wrapping and binding finish,
                    // so READY implies adWrapper is already assigned.
                    synchronized (this) {
                        this.state = State.READY;
                    }
                    AnalyticsHelper.logEvent("nativeAdReady");
                    return;
                case kOnAppExit:
                    onAppExit();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final boolean isReady() {
        // State starts as null rather than INIT, and READY.equals(null) is false, so an ad that
        // was never fetched is not ready.
        if (State.READY.equals(this.state)) {
            return adUnit.isAvailable();
        }
        return false;
    }

    protected FlurryNativeAd() {
        super(null, null, null);
    }

    enum State {
        INIT,
        READY
    }

    public String placementId;
    public Map<String, List<NativeAsset>> assetsByType;
    public String adId;
    public NativeAdWrapper adWrapper;
    public String title;
    public List<String> impressionUrls;
    public List<String> clickUrls;
    public List<Integer> ratings;
    public List<String> trackingUrls;
    public List<NativeImage> images;
    public String callToAction;
}
