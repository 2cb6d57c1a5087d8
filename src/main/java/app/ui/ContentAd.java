package app.ui;

import java.util.List;

/**
 * Plain holder for content ad fields with no validation. Unset fields stay null.
 */
public class ContentAd extends NativeAdBase {
    private String advertiser;
    private String body;
    private String callToAction;
    private String headline;
    private NativeAdFormat.Image icon;
    private List<NativeAdFormat.Image> images;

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

    public final NativeAdFormat.Image getIcon() {
        return this.icon;
    }

    public final void setIcon(NativeAdFormat.Image icon) {
        this.icon = icon;
    }

    public final List<NativeAdFormat.Image> getImages() {
        return this.images;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public final void setImages(List<NativeAdFormat.Image> images) {
        this.images = images;
    }
}
