/*
 * Receives ad interaction callbacks for one placement and turns opens and impressions into
 * analytics events and log lines. Opens and impressions send an analytics event only when the ad
 * source is IN_HOUSE_MEDIATION, and are always logged. Opens are also passed to the subclass
 * through notifyClicked. Click and error callbacks do nothing.
 */
package app.ui;

/**
 * A base class to track the following things:
 * <li>Fire impression event.</li>
 * <li>Inform external party of click event.</li>
 *
 * It should be subclassed by the users.
 */
public abstract class AdEventTracker implements UnifiedNativeAd.AdInteractionListener {

    private AdPlacement placementId;
    private NativeAdFetcher.AdSource adSource;

    protected AdEventTracker(AdPlacement placementId, NativeAdFetcher.AdSource adSource) {
        this.placementId = placementId;
        this.adSource = adSource;
    }

    @Override
    public void onAdOpened(Object ad, AdNetwork network) {
        // A null source skips analytics but still logs. The event category is "mediation_" plus
        // the placement, and the label is the network's text.
        if (adSource != null) {
            switch (adSource) {
                case IN_HOUSE_MEDIATION:
                    AnalyticsHelper.trackEvent("mediation_" + placementId, "clicked", network.toString(), null);
                    break;
            }
        }

        logEvent("clicked", ad, network);
        notifyClicked(ad, network);
    }

    @Override
    public void onAdClicked(Object ad, AdNetwork network) {

    }

    @Override
    public void onAdError(Object ad, AdNetwork network, Object data, int errorCode) {

    }

    @Override
    public void onAdImpression(Object ad, AdNetwork network) {
        if (adSource != null) {
            switch (adSource) {
                case IN_HOUSE_MEDIATION:
                    AnalyticsHelper.trackEvent("mediation_" + placementId, "impression", network.toString(), null);
                    break;
            }
        }

        logEvent("impression", ad, network);
    }

    /**
     * Package-private, so the source can be set after construction. Later analytics checks and log
     * lines read the new value.
     */
    void setAdSource(NativeAdFetcher.AdSource adSource) {
        this.adSource = adSource;
    }

    protected abstract void notifyClicked(Object ad, AdNetwork network);

    private void logEvent(String event, Object ad, AdNetwork network) {
        AdLogger.logInfo(event + " " + network + " ad "
                + AdLogger.simpleName(ad) + " fetched by " + adSource + " on " + placementId);
    }
}
