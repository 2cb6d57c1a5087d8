/*
 * Mutable data holder extending NativeAdBase with six properties: advertiser, body, call to
 * action, headline, icon and images. Each has a final getter and setter that store and return the
 * given reference unchanged, with no checks, so null is accepted.
 */
package app.ui;

import java.util.List;
import com.google.android.gms.ads.formats.NativeAd;

public class ContentAd extends NativeAdBase {
    private String advertiser;
    private String body;
    private String callToAction;
    private String headline;
    private NativeAd.Image icon;
    /**
     * Holds the caller's own list, shared with whoever set it; null until setImages is called.
     */
    private List<NativeAd.Image> images;

    public final String getAdvertiser() {
        return this.advertiser;
    }

    public final void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final String getCallToAction() {
        return this.callToAction;
    }

    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public final String getHeadline() {
        return this.headline;
    }

    public final void setHeadline(String headline) {
        this.headline = headline;
    }

    public final NativeAd.Image getIcon() {
        return this.icon;
    }

    public final void setIcon(NativeAd.Image icon) {
        this.icon = icon;
    }

    public final List<NativeAd.Image> getImages() {
        return this.images;
    }

    public final void setImages(List<NativeAd.Image> images) {
        this.images = images;
    }
}
