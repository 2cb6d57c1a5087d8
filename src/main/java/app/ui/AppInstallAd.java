/*
 * Mutable data holder extending NativeAdBase with eight properties: body, call to action,
 * headline, icon, images, price, star rating and store. Each has a final getter and setter with no
 * checks, so null is accepted; setters store the argument as given and getters return that same
 * reference, so a caller that later changes its images list changes this ad too.
 */
package app.ui;

import java.util.List;
import com.google.android.gms.ads.formats.NativeAd;

public class AppInstallAd extends NativeAdBase {
    private String body;
    private String callToAction;
    private String headline;
    private NativeAd.Image icon;
    private List<NativeAd.Image> images;
    private String price;
    /**
     * A primitive double, so an unset rating reads 0.0 rather than null.
     */
    private double starRating;
    private String store;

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

    public final String getPrice() {
        return this.price;
    }

    public final void setPrice(String price) {
        this.price = price;
    }

    public final double getStarRating() {
        return this.starRating;
    }

    public final void setStarRating(double starRating) {
        this.starRating = starRating;
    }

    public final String getStore() {
        return this.store;
    }

    public final void setStore(String store) {
        this.store = store;
    }
}
