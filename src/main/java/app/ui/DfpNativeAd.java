/*
 * Adapts a custom template ad from the Google Mobile Ads library to BaseNativeAd. create reads
 * named text fields of the template and falls back to image asset URIs for the icon and media.
 * Clicks and impressions from the base class are forwarded back to the template ad.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public class DfpNativeAd extends BaseNativeAd {
    private NativeCustomTemplateAd dfpAd;

    public static DfpNativeAd create(Context context, NativeCustomTemplateAd dfpAd) {
        // Falls back to the image asset's URI when no URL text is present.
        String iconUrl = "" + dfpAd.getText("adIconUrl");
        // String concatenation turns a null text into "null", so both that string and empty
        // trigger the fallback. If the image lookup throws, the URL keeps its text value, which
        // may be "null".
        if ("null".equals(iconUrl) || TextUtils.isEmpty(iconUrl)) {
            try {
                iconUrl = dfpAd.getImage("adIconUrl").getUri().toString();
            } catch (Exception ignored) {
            }
        }

        String imageUrl = "" + dfpAd.getText("adMediaUrl");
        if ("null".equals(imageUrl) || TextUtils.isEmpty(imageUrl)) {
            try {
                imageUrl = dfpAd.getImage("adMediaUrl").getUri().toString();
            } catch (Exception ignored) {
            }
        }

        // Title, body, call to action and destination use the same concatenation without a
        // fallback, so a missing field becomes the text "null".
        DfpNativeAd ad = new DfpNativeAd(
                context,
                dfpAd,
                "" + dfpAd.getText("adTitle"),
                "" + dfpAd.getText("adDescription"),
                "" + dfpAd.getText("adCta"),
                iconUrl,
                imageUrl,
                "" + dfpAd.getText("destinationUrl"));
        return ad;
    }

    private DfpNativeAd(Context context, NativeCustomTemplateAd dfpAd, String title, String body, String ctaText,
                               String iconUrl, String coverImageUrl, String destinationUrl) {
        super(context, title, body, ctaText, iconUrl, coverImageUrl, destinationUrl);
        this.dfpAd = dfpAd;
    }

    @Override
    protected void onViewClicked(View view) {
        Log.d("DFPNativeAd", "click logged for ad: DFP " + getAdTitle());
        if (dfpAd != null) {
            // Reported as a click on the adCta asset, whichever registered view was tapped.
            dfpAd.performClick("adCta");
        }
    }

    @Override
    public void onImpression() {
        Log.d("DFPNativeAd", "impression logged for DFP ad: " + getAdTitle());
        if (dfpAd != null) {
            // Reached only through BaseNativeAd's layout check, so it runs at most once per
            // object.
            dfpAd.recordImpression();
        }
    }
}
