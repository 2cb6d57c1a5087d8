/*
 * Turns native ads from AdMob, Facebook, Flurry and InMobi into one network-neutral model holding
 * a title, body, call-to-action, icon and images. It also wires each network's ad to an app view,
 * so clicks and impressions reach an AdInteractionListener. The static from* factories copy each
 * network's assets and keep the raw ad in nativeAd. registerView and bindListeners choose
 * per-network handling with detectNetwork, based on the raw ad's runtime type. For AdMob,
 * registerView wraps the app view in an inflated NativeAdView and stores the listener in a static
 * map keyed by ad id; notifyAdOpened later reads that map. When tracking is enabled in
 * MXMAdManager, the factories use the upper-cased network name as the call-to-action instead of
 * the ad's own text.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.inmobi.ads.InMobiNative;
import com.flurry.android.ads.FlurryAdErrorType;

public class UnifiedNativeAd {
    /**
     * Static, so it is shared by all instances and threads. wrapAdMobView puts an AdMob listener
     * under its ad id, replacing any earlier one for that id, and notifyAdOpened looks it up.
     * Entries are never removed in this class.
     */
    private static final ConcurrentHashMap<String, AdInteractionListener> callbacks = new ConcurrentHashMap<>();
    private AdImage icon;
    private List<AdImage> images;
    private String title;
    private String description;
    private String callToAction;
    private String landingUrl;
    private String placementId;
    /**
     * Raw network ad; its runtime type is what detectNetwork uses to choose per-network handling.
     */
    private Object nativeAd;
    private AdNetwork network;
    /**
     * Filled only by setCoverFromFacebookImage, which fromFacebook calls, so it stays null for ads
     * from the other factories.
     */
    private AdImage coverImage;

    /**
     * Receives interaction events from every network; the network argument tells which SDK
     * produced the ad object.
     */
    public interface AdInteractionListener {
        void onAdOpened(Object ad, AdNetwork network);

        /**
         * error is the network's own error object, and code is its numeric code, or -1 where the
         * network gives none, as on the Facebook path.
         */
        void onAdError(Object ad, AdNetwork network, Object error, int code);

        // Listeners take only the events they care about; the others do nothing.
        default void onAdLoaded(Object ad, AdNetwork network) {
        }

        default void onAdImpression(Object ad, AdNetwork network) {
        }

        default void onAdClicked(Object ad, AdNetwork network) {
        }
    }

    /**
     * An image comes in one of two forms: a url with pixel size (used for Facebook, Flurry and
     * InMobi) or a uri, drawable and scale (used for AdMob). The fields of the other form stay
     * unset.
     */
    public static class AdImage {
        private String url;
        private int width;
        private int height;
        private Uri uri;
        private Drawable drawable;
        private double scale;

        public AdImage(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public AdImage(Uri uri, Drawable drawable, double scale) {
            this.uri = uri;
            this.drawable = drawable;
            this.scale = scale;
        }

        /**
         * Prefers the url string, then the uri's text. An AdMob image built from a null source has
         * neither, so it yields null.
         */
        public String getUrl() {
            if (url != null) {
                return url;
            }
            if (uri != null) {
                return uri.toString();
            }
            return null;
        }

        /**
         * Returns null when json is null or has no "url" key. Missing sizes default to 0, so
         * {"url":"u"} gives an image "u" sized 0 by 0.
         */
        public static AdImage fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            String url = json.optString("url", null);
            if (url == null) {
                return null;
            }
            int width = json.optInt("width", 0);
            int height = json.optInt("height", 0);
            return new AdImage(url, width, height);
        }
    }

    public AdImage getIcon() {
        return icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getCallToAction() {
        return callToAction;
    }

    /**
     * Any AdMob ad that is not a content ad is cast and handled as an app install ad.
     */
    public static UnifiedNativeAd fromAdMob(com.google.android.gms.ads.formats.NativeAd ad) {
        if (ad instanceof NativeContentAd) {
            return fromAdMobContent((NativeContentAd) ad);
        } else {
            return fromAdMobInstall((NativeAppInstallAd) ad);
        }
    }

    public static UnifiedNativeAd fromAdMobContent(NativeContentAd ad) {
        UnifiedNativeAd unifiedNativeAd = new UnifiedNativeAd();
        // setImagesFromAdMob iterates the list directly, so ad.getImages() must be non-null here.
        unifiedNativeAd.setImagesFromAdMob(ad.getImages());
        unifiedNativeAd.setIconFromAdMob(ad.getLogo());
        // setIconFromAdMob never leaves icon null. A null logo gives an empty image whose getUrl
        // is null, so in that case the first content image becomes the icon, if there is one.
        if ((unifiedNativeAd.getIcon() == null || unifiedNativeAd.getIcon().getUrl() == null) && ad.getImages() != null && !ad.getImages().isEmpty()) {
            unifiedNativeAd.setIconFromAdMob(ad.getImages().get(0));
        }
        // The SDK getters return CharSequence; these casts expect String values.
        unifiedNativeAd.setTitle((String) ad.getHeadline());
        unifiedNativeAd.setDescription((String) ad.getBody());
        // With tracking enabled, the button shows the upper-cased name of the ADMOB constant
        // instead of the ad's own call-to-action.
        if (MXMAdManager.getInstance().isTrackingEnabled()) {
            unifiedNativeAd.setCallToAction(AdNetwork.ADMOB.toString().toUpperCase());
        } else {
            unifiedNativeAd.setCallToAction((String) ad.getCallToAction());
        }
        unifiedNativeAd.setNativeAd(ad);
        unifiedNativeAd.setNetwork(AdNetwork.ADMOB);
        return unifiedNativeAd;
    }

    /**
     * Same steps as fromAdMobContent, except the icon comes from getIcon instead of getLogo.
     */
    public static UnifiedNativeAd fromAdMobInstall(NativeAppInstallAd ad) {
        UnifiedNativeAd unifiedNativeAd = new UnifiedNativeAd();
        unifiedNativeAd.setImagesFromAdMob(ad.getImages());
        unifiedNativeAd.setIconFromAdMob(ad.getIcon());
        if ((unifiedNativeAd.getIcon() == null || unifiedNativeAd.getIcon().getUrl() == null) && ad.getImages() != null && !ad.getImages().isEmpty()) {
            unifiedNativeAd.setIconFromAdMob(ad.getImages().get(0));
        }
        unifiedNativeAd.setTitle((String) ad.getHeadline());
        unifiedNativeAd.setDescription((String) ad.getBody());
        if (MXMAdManager.getInstance().isTrackingEnabled()) {
            unifiedNativeAd.setCallToAction(AdNetwork.ADMOB.toString().toUpperCase());
        } else {
            unifiedNativeAd.setCallToAction((String) ad.getCallToAction());
        }
        unifiedNativeAd.setNativeAd(ad);
        unifiedNativeAd.setNetwork(AdNetwork.ADMOB);
        return unifiedNativeAd;
    }

    /**
     * Builds an empty image for a null source instead of leaving icon null; the factories' url
     * check relies on this to fall back to the first image.
     */
    public void setIconFromAdMob(com.google.android.gms.ads.formats.NativeAd.Image icon) {
        this.icon = icon != null ? new AdImage(icon.getUri(), icon.getDrawable(), icon.getScale()) : new AdImage((Uri) null, (Drawable) null, 0.0);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Replaces any earlier list; each AdMob image keeps its uri, drawable and scale.
     */
    public void setImagesFromAdMob(List<com.google.android.gms.ads.formats.NativeAd.Image> images) {
        this.images = new ArrayList<>();
        for (com.google.android.gms.ads.formats.NativeAd.Image image : images) {
            AdImage adImage = new AdImage(image.getUri(), image.getDrawable(), image.getScale());
            this.images.add(adImage);
        }
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    public List<AdImage> getImages() {
        return this.images;
    }

    public void setNativeAd(Object nativeAd) {
        this.nativeAd = nativeAd;
    }

    public Object getNativeAd() {
        return nativeAd;
    }

    public void setNetwork(AdNetwork network) {
        this.network = network;
    }

    public AdNetwork getNetwork() {
        return network;
    }

    /**
     * The Facebook cover image is used twice: as the only entry of the image list and as
     * coverImage. Unlike the AdMob path, nothing is substituted for a missing icon, so icon then
     * stays null.
     */
    public static UnifiedNativeAd fromFacebook(NativeAd ad) {
        UnifiedNativeAd unifiedNativeAd = new UnifiedNativeAd();

        unifiedNativeAd.setIconFromFacebook(ad.getAdIcon());
        unifiedNativeAd.setImagesFromFacebook(ad.getAdCoverImage());

        unifiedNativeAd.setTitle(ad.getAdTitle());
        unifiedNativeAd.setDescription(ad.getAdBody());
        unifiedNativeAd.setCoverFromFacebookImage(ad.getAdCoverImage());
        if (MXMAdManager.getInstance().isTrackingEnabled()) {
            unifiedNativeAd.setCallToAction(AdNetwork.FACEBOOK.toString().toUpperCase());
        } else {
            unifiedNativeAd.setCallToAction(ad.getAdCallToAction());
        }
        // Only this factory sets a placement id.
        unifiedNativeAd.setPlacementId(ad.getPlacementId());
        unifiedNativeAd.setNativeAd(ad);
        unifiedNativeAd.setNetwork(AdNetwork.FACEBOOK);

        return unifiedNativeAd;
    }

    /**
     * A null image leaves any earlier cover untouched.
     */
    public void setCoverFromFacebookImage(NativeAd.Image adCoverImage) {
        if (adCoverImage != null) {
            coverImage = new AdImage(adCoverImage.getUrl(), adCoverImage.getWidth(), adCoverImage.getHeight());
        }
    }

    public AdImage getCoverImage() {
        return coverImage;
    }

    /**
     * Always builds a one-element list from the cover image, replacing any earlier list.
     */
    private void setImagesFromFacebook(NativeAd.Image adImage) {
        images = new ArrayList<>();
        AdImage image = new AdImage(adImage.getUrl(), adImage.getWidth(), adImage.getHeight());
        images.add(image);
    }

    /**
     * A null icon leaves the field unchanged, which is null on a fresh ad.
     */
    public void setIconFromFacebook(NativeAd.Image adIcon) {
        if (adIcon != null) {
            icon = new AdImage(adIcon.getUrl(), adIcon.getWidth(), adIcon.getHeight());
        }
    }

    /**
     * The "secHqImage" asset fills the image list and "secImage" fills the icon. Absent text
     * assets leave the title, body or call-to-action null. A null adView still yields an ad with
     * network FLURRY and a null raw ad.
     */
    public static UnifiedNativeAd fromFlurry(FlurryAdNative adView, Context context) {
        UnifiedNativeAd unifiedNativeAd = new UnifiedNativeAd();
        if (adView != null) {
            unifiedNativeAd.setImagesFromFlurry(adView.getAsset("secHqImage"), context);
            unifiedNativeAd.setIconFromFlurry(adView.getAsset("secImage"), context);
            FlurryAdNativeAsset headLine = adView.getAsset("headline");
            if (headLine != null) {
                unifiedNativeAd.setTitle(headLine.getValue());
            }
            FlurryAdNativeAsset summary = adView.getAsset("summary");
            if (summary != null) {
                unifiedNativeAd.setDescription(summary.getValue());
            }
            if (MXMAdManager.getInstance().isTrackingEnabled()) {
                unifiedNativeAd.setCallToAction(AdNetwork.FLURRY.toString().toUpperCase());
            } else {
                FlurryAdNativeAsset callToAction = adView.getAsset("callToAction");
                if (callToAction != null) {
                    unifiedNativeAd.setCallToAction(callToAction.getValue());
                }
            }
        }
        unifiedNativeAd.setNativeAd(adView);
        unifiedNativeAd.setNetwork(AdNetwork.FLURRY);
        return unifiedNativeAd;
    }

    private void setIconFromFlurry(FlurryAdNativeAsset asset, Context context) {
        if (asset != null) {
            // The asset value is used as the url, and the size is taken from the view the asset
            // renders for the given context.
            this.icon = new AdImage(asset.getValue(), asset.getView(context).getWidth(), asset.getView(context).getHeight());
        }
    }

    private void setImagesFromFlurry(FlurryAdNativeAsset asset, Context context) {
        // The list is reset before the null check, so a missing asset leaves an empty list instead
        // of null.
        images = new ArrayList<>();
        if (asset != null) {
            AdImage image = new AdImage(asset.getValue(), asset.getView(context).getWidth(), asset.getView(context).getHeight());
            images.add(image);
        }
    }

    public static UnifiedNativeAd fromInMobi(InMobiNative ad) {
        UnifiedNativeAd unifiedNativeAd = new UnifiedNativeAd();
        // "icon", "screenshots", "title", "description" and "landingURL" are all read before any
        // setter runs, so if one of them is missing nothing is set. The JSONException is printed
        // and the empty ad is still returned.
        try {
            JSONObject json = new JSONObject((String) ad.getContent());
            JSONObject jsonIcon = json.getJSONObject("icon");
            JSONObject jsonImages = json.getJSONObject("screenshots");
            String title = json.getString("title");
            String description = json.getString("description");
            String landingUrl = json.getString("landingURL");

            unifiedNativeAd.setIconFromJson(jsonIcon);
            unifiedNativeAd.setImagesFromJson(jsonImages);
            unifiedNativeAd.setTitle(title);
            unifiedNativeAd.setDescription(description);
            unifiedNativeAd.setLandingUrl(landingUrl);
            // "cta" is read after the setters. If it is missing, the icon through the landing url
            // are already set, but the call-to-action, raw ad and network stay null.
            String cta = json.getString("cta");
            if (MXMAdManager.getInstance().isTrackingEnabled()) {
                unifiedNativeAd.setCallToAction(AdNetwork.INMOBI.toString().toUpperCase());
            } else {
                unifiedNativeAd.setCallToAction(cta);
            }
            unifiedNativeAd.setNativeAd(ad);
            unifiedNativeAd.setNetwork(AdNetwork.INMOBI);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return unifiedNativeAd;
    }

    private void setIconFromJson(JSONObject jsonIcon) {
        // Null when the "icon" object has no url.
        this.icon = AdImage.fromJson(jsonIcon);
    }

    /**
     * "screenshots" is read as one object and gives a list with at most one entry.
     */
    private void setImagesFromJson(JSONObject json) {
        // "screenshots" is one object, so the list ends up with zero or one image.
        images = new ArrayList<>();
        AdImage image = AdImage.fromJson(json);
        if (image != null) {
            images.add(image);
        }
    }

    /**
     * Returns the NativeAdView wrapper for AdMob ads; for every other network, or when mainView is
     * null, it returns null. Clearing mainView's click listener first drops any AdClickListener
     * left by an earlier registration. The AdMob and InMobi paths iterate clickViews, so it must
     * be non-null there.
     */
    public static View registerView(final Object ad, View mainView, List<View> clickViews, View.OnTouchListener onTouchListener, final AdInteractionListener listener, final String adId) {
        if (mainView == null) {
            return null;
        }
        mainView.setOnClickListener(null);

        AdLogger.logInfo("Register view interaction for " + detectNetwork(ad));
        // A view already wrapped in a NativeAdView is put back in place of its wrapper
        if (mainView != null && mainView.getParent() != null && mainView.getParent() instanceof NativeAdView) {
            // On reuse, mainView sits inside the wrapper from an earlier call. It is moved back
            // into the wrapper's slot in the grandparent, so a new registration does not nest
            // wrappers. For example, a wrapper at index 2 leaves mainView at index 2. If the
            // wrapper is detached, nothing is registered and null is returned.
            ViewGroup root = (ViewGroup) ((View) mainView.getParent()).getParent();
            if (root == null) {
                return null;
            }
            int index = root.indexOfChild((View) mainView.getParent());
            root.removeView((View) mainView.getParent());
            ((ViewGroup) mainView.getParent()).removeView(mainView);
            root.addView(mainView, index);
        }
        // An unknown type falls to the default case and registers nothing.
        switch (detectNetwork(ad)) {
            case FACEBOOK:
                NativeAd fbAd = (NativeAd) ad;
                registerFacebookView(fbAd, mainView, clickViews, onTouchListener, listener);
                break;
            case ADMOB:
                com.google.android.gms.ads.formats.NativeAd admobAd = (com.google.android.gms.ads.formats.NativeAd) ad;
                return wrapAdMobView(admobAd, mainView, clickViews, onTouchListener, listener, adId);
            case INMOBI:
                InMobiNative inMobiAd = (InMobiNative) ad;
                registerInMobiView(inMobiAd, mainView, clickViews, onTouchListener, listener);
                break;
            case FLURRY:
                FlurryAdNative flurryAd = (FlurryAdNative) ad;
                registerFlurryView(flurryAd, mainView, clickViews, onTouchListener, listener);
                break;
            default:
                break;
        }
        return null;
    }

    private static void registerInMobiView(InMobiNative ad, View mainView, List<View> clickViews, View.OnTouchListener onTouchListener, AdInteractionListener listener) {
        // prepareView runs before the touch and click listeners are set, and the SDK registration
        // comes last.
        InMobiNative.prepareView(mainView);
        setTouchListeners(mainView, clickViews, onTouchListener);
        if (listener != null) {
            setInMobiListener(ad, listener);
            attachDefaultClickListeners(ad, mainView, clickViews, listener);
        }
        InMobiNative.registerView(mainView, ad);
    }

    private static void setInMobiListener(Object ad, final AdInteractionListener listener) {
        // Only impressions are forwarded; an object that is not InMobi is ignored.
        if (ad instanceof InMobiNative) {
            ((InMobiNative) ad).setAdEventListener(new InMobiNative.ImpressionListener() {
                @Override
                public void onImpression(InMobiNative inMobiNativeAd) {
                    if (listener != null) {
                        listener.onAdImpression(inMobiNativeAd, AdNetwork.INMOBI);
                    }
                }
            });
        }
    }

    private static void registerFlurryView(FlurryAdNative flurryAd, View mainView, List<View> clickViews, View.OnTouchListener onTouchListener, AdInteractionListener listener) {
        setTouchListeners(mainView, clickViews, onTouchListener);
        if (listener != null) {
            setFlurryAdListener(flurryAd, listener);
        }
        // Unregistering first releases whatever view this ad was bound to before.
        flurryAd.unregisterView();
        flurryAd.registerView(mainView);
    }

    private static void registerFacebookView(NativeAd fbAd, View mainView, List<View> clickViews, View.OnTouchListener onTouchListener, AdInteractionListener listener) {
        // The listener is set before registering, so events from the new registration reach it.
        // The touch listener goes to the ad object, not to the views.
        fbAd.unregisterView();
        if (listener != null) {
            setFacebookAdListener(fbAd, listener);
        }
        fbAd.registerViewForInteraction(mainView, clickViews);
        fbAd.setOnTouchListener(onTouchListener);
    }

    private static View wrapAdMobView(final com.google.android.gms.ads.formats.NativeAd ad, final View mainView, List<View> clickViews, View.OnTouchListener onTouchListener, final AdInteractionListener listener, final String adId) {
        // The application context is used both for inflating the wrapper and for the hidden
        // call-to-action view, so neither holds on to the view's own context.
        Context context = mainView.getContext().getApplicationContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        NativeAdView adViewLayout = null;
        if (ad instanceof NativeContentAd) {
            adViewLayout = (NativeContentAdView) inflater.inflate(AdResources.AdLayouts.mxmad_native_admob_content, null);
        } else {
            adViewLayout = (NativeAppInstallAdView) inflater.inflate(AdResources.AdLayouts.mxmad_native_admob_app_install, null);
        }
        View title = null, description = null, cta = null, cover = null, icon = null;
        // Stays true only when no click view carries one of the five asset tags; null views,
        // untagged views and non-String tags are skipped. For example, views tagged "ad_title" and
        // "foo" set title and turn this false.
        boolean needClickListener = true;
        for (View clickView : clickViews) {
            if (clickView == null || clickView.getTag() == null || !(clickView.getTag() instanceof String)) {
                continue;
            }
            String tag = (String) clickView.getTag();
            if (tag.equals("ad_cta")) {
                needClickListener = false;
                cta = clickView;
            } else if (tag.equals("ad_title")) {
                needClickListener = false;
                title = clickView;
            } else if (tag.equals("ad_body")) {
                needClickListener = false;
                description = clickView;
            } else if (tag.equals("ad_image")) {
                needClickListener = false;
                cover = clickView;
            } else if (tag.equals("ad_icon")) {
                needClickListener = false;
                icon = clickView;
            }
        }
        if (needClickListener) {
            // No tagged asset: a hidden view serves as the call-to-action target
            cta = new View(context);
            cta.setVisibility(View.GONE);
            adViewLayout.addView(cta);
        } else if (description == null) {
            if (mainView.getTag() == null || !mainView.getTag().equals("ad_not_registrable_asset")) {
                description = mainView;
            }
        }
        // A content view takes the icon as its logo view and an install view takes it as its icon
        // view; the other asset assignments match.
        if (adViewLayout instanceof NativeContentAdView) {
            NativeContentAdView adView = (NativeContentAdView) adViewLayout;
            adView.setCallToActionView(cta);
            if (title != null) {
                adView.setHeadlineView(title);
            }
            if (description != null) {
                adView.setBodyView(description);
            }
            if (cover != null) {
                adView.setImageView(cover);
            }
            if (icon != null) {
                adView.setLogoView(icon);
            }
        } else {
            NativeAppInstallAdView adView = (NativeAppInstallAdView) adViewLayout;
            adView.setCallToActionView(cta);
            if (title != null) {
                adView.setHeadlineView(title);
            }
            if (description != null) {
                adView.setBodyView(description);
            }
            if (cover != null) {
                adView.setImageView(cover);
            }
            if (icon != null) {
                adView.setIconView(icon);
            }
        }
        // mainView must already be attached. Without a parent, null is returned before the wrapper
        // is placed or any listener is set.
        ViewGroup parent = (ViewGroup) mainView.getParent();
        if (parent == null) {
            return null;
        }
        // The index is read before removal so the wrapper takes mainView's exact slot, along with
        // its layout params and background, and mainView then becomes the wrapper's child.
        int mainViewIndex = parent.indexOfChild(mainView);
        parent.removeView(mainView);
        adViewLayout.setLayoutParams(mainView.getLayoutParams());
        parent.addView(adViewLayout, mainViewIndex);
        adViewLayout.addView(mainView);
        // setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            adViewLayout.setBackground(mainView.getBackground());
        } else {
            adViewLayout.setBackgroundDrawable(mainView.getBackground());
        }
        setTouchListeners(mainView, clickViews, onTouchListener);
        // Without a listener, no callback is stored and no impression is watched; only the touch
        // listeners and the ad binding apply.
        if (listener != null) {
            synchronized (callbacks) {
                ContextUtils.warnIfLeakProne(listener.getClass());
                callbacks.put(adId, listener);
                AdLogger.logInfo(UnifiedNativeAd.class.getSimpleName() + " - Registered click listener for ad " +
                        AdLogger.simpleName(ad) + " for the position " + adId);
            }
            // Click listeners are added only when the hidden call-to-action was created, so clicks
            // on mainView or any click view are forwarded to it.
            if (needClickListener) {
                attachClickListeners(ad, mainView, clickViews, listener, cta);
            }
            final View finalMainView = mainView;
            // Runs on each layout pass until reportImpressionIfVisible finds the view shown and
            // removes it, which gives one impression per registration.
            ViewTreeObserver.OnGlobalLayoutListener viewTreeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    reportImpressionIfVisible(finalMainView, ad, listener, this);
                }

            };
            mainView.getViewTreeObserver().addOnGlobalLayoutListener(viewTreeObserver);
        }
        // Binds the ad to the asset views assigned above, once the wrapper sits in the hierarchy.
        adViewLayout.setNativeAd(ad);
        return adViewLayout;
    }

    private static void attachClickListeners(Object ad, View rootView, List<View> clickViews, AdInteractionListener listener, View cta) {
        // One shared listener goes on the root and on each click view. cta is the view that AdMob
        // clicks are forwarded to; it is null for InMobi.
        AdClickListener onClickListener = new AdClickListener(ad, listener, cta);
        rootView.setOnClickListener(onClickListener);
        for (View view : clickViews) {
            view.setOnClickListener(onClickListener);
        }
    }

    private static void attachDefaultClickListeners(Object ad, View rootView, List<View> clickViews, AdInteractionListener listener) {
        attachClickListeners(ad, rootView, clickViews, listener, null);
    }

    private static void attachClickListener(View mainView, Object ad, AdInteractionListener listener) {
        // Sets a listener only on the given view and gives it no forwarding target, so an AdMob
        // click through it only logs.
        attachClickListenerTo(mainView, ad, listener, null);
    }

    /**
     * Handles clicks for AdMob and InMobi ads; for any other network a click does nothing.
     */
    static class AdClickListener implements View.OnClickListener {
        private final Object adObject;
        private final AdInteractionListener listener;
        private final View adView;

        public AdClickListener(Object adObject, AdInteractionListener listener, View adView) {
            this.adObject = adObject;
            this.listener = listener;
            this.adView = adView;
        }

        @Override
        public void onClick(View v) {
            AdNetwork network = detectNetwork(adObject);
            switch (network) {
                case ADMOB:
                    if (adView != null) {
                        // Forwards the click to the view registered as AdMob's call-to-action, so
                        // the SDK records it.
                        adView.performClick();
                    }
                    AdLogger.logInfo("Click on " + getAdClassName((com.google.android.gms.ads.formats.NativeAd) adObject) +
                            " " + AdLogger.simpleName(adObject));
                    break;
                // Clears the ad's own click listener, reports the open to the listener, then
                // prepares the clicked view again.
                case INMOBI:
                    ((InMobiNative) adObject).setClickListener(null);
                    if (listener != null) {
                        listener.onAdOpened(adObject, AdNetwork.INMOBI);
                    }
                    InMobiNative.prepareView(v);
                    break;
                default:
                    break;
            }
        }

        /**
         * Null for any AdMob ad type other than the two checked.
         */
        private String getAdClassName(com.google.android.gms.ads.formats.NativeAd ad) {
            if (ad instanceof NativeContentAd) {
                return NativeContentAd.class.getSimpleName();
            }
            if (ad instanceof NativeAppInstallAd) {
                return NativeAppInstallAd.class.getSimpleName();
            }
            return null;
        }
    }

    private static void setTouchListeners(View mainView, List<View> clickViews, View.OnTouchListener onTouchListener) {
        // Nothing is set without a touch listener; null click views are skipped.
        if (onTouchListener != null) {
            mainView.setOnTouchListener(onTouchListener);
            for (View child : clickViews) {
                if (child != null) {
                    child.setOnTouchListener(onTouchListener);
                }
            }
        }
    }

    private static void reportImpressionIfVisible(final View mainView, final Object ad, final AdInteractionListener listener, ViewTreeObserver.OnGlobalLayoutListener viewTreeObserver) {
        // Needs AdPoolManager's context. If the context is missing or the screen is off, the
        // method returns and the check runs again on the next layout pass.
        Context context = AdPoolManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20; isScreenOn covers older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (!pm.isInteractive()) {
                return;
            }
        } else if (!pm.isScreenOn()) {
            return;
        }
        if (mainView.isShown()) {
            if (listener != null) {
                // Only AdMob wrappers install this check, so the impression is always reported as
                // ADMOB.
                listener.onAdImpression(ad, AdNetwork.ADMOB);
            }
            // The listener is removed only after an impression, so later layouts report nothing
            // more. The method name changed at API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mainView.getViewTreeObserver().removeOnGlobalLayoutListener(viewTreeObserver);
            } else {
                mainView.getViewTreeObserver().removeGlobalOnLayoutListener(viewTreeObserver);
            }
        }
    }

    /**
     * For views set up elsewhere: AdMob gets a plain click listener, Facebook only the ad
     * listener, and InMobi and Flurry get both. Unknown types get nothing.
     */
    public static void bindListeners(View view, Object adObject, AdInteractionListener listener) {
        switch (detectNetwork(adObject)) {
            case ADMOB:
                attachClickListener(view, adObject, listener);
                break;
            case FACEBOOK:
                setFacebookAdListener(adObject, listener);
                break;
            case INMOBI:
                attachClickListener(view, adObject, listener);
                setInMobiListener(adObject, listener);
                break;
            case FLURRY:
                attachClickListener(view, adObject, listener);
                setFlurryAdListener(adObject, listener);
                break;
            default:
                break;
        }
    }

    private static void attachClickListenerTo(View view, Object adObject, AdInteractionListener listener, View adView) {
        AdClickListener clickListener = new AdClickListener(adObject, listener, adView);
        view.setOnClickListener(clickListener);
    }

    /**
     * AdMob is tested first; anything else, including null, maps to NO_NEWTORK.
     */
    private static AdNetwork detectNetwork(Object ad) {
        if (ad instanceof com.google.android.gms.ads.formats.NativeAd) {
            return AdNetwork.ADMOB;
        } else if (ad instanceof NativeAd) {
            return AdNetwork.FACEBOOK;
        } else if (ad instanceof FlurryAdNative) {
            return AdNetwork.FLURRY;
        } else if (ad instanceof InMobiNative) {
            return AdNetwork.INMOBI;
        } else {
            return AdNetwork.NO_NEWTORK;
        }
    }

    /**
     * Maps Facebook clicks to onAdOpened, errors to onAdError with code -1, and logged impressions
     * to onAdImpression. A non-Facebook object is ignored.
     */
    private static void setFacebookAdListener(Object ad, final AdInteractionListener listener) {
        if (ad instanceof NativeAd) {
            ((NativeAd) ad).setAdListener(new com.facebook.ads.iF() {
                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {
                    if (listener != null) {
                        listener.onAdOpened(ad, AdNetwork.FACEBOOK);
                    }
                }

                @Override
                public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                    if (listener != null) {
                        listener.onAdError(ad, AdNetwork.FACEBOOK, error, -1);
                    }
                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {
                    if (listener != null) {
                        listener.onAdImpression(ad, AdNetwork.FACEBOOK);
                    }
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    if (listener != null) {
                        listener.onAdClicked(ad, AdNetwork.FACEBOOK);
                    }
                }
            });
        }
    }

    private static void setFlurryAdListener(Object ad, final AdInteractionListener listener) {
        // Maps Flurry clicks to onAdOpened, expansion to onAdImpression and errors to onAdError
        // with Flurry's own code. The closed, failed, rendered, started and finished events are
        // ignored.
        if (ad instanceof FlurryAdNative) {
            ((FlurryAdNative) ad).setListener(new AdListener() {
                @Override
                public void onAdLoaded(FlurryAdNative bannerView) {
                    if (listener != null) {
                        listener.onAdClicked(bannerView, AdNetwork.FLURRY);
                    }
                }

                @Override
                public void onAdClosed(FlurryAdNative bannerView) {
                }

                @Override
                public void onAdFailed(FlurryAdNative bannerView) {
                }

                @Override
                public void onAdRendered(FlurryAdNative bannerView) {
                }

                @Override
                public void onAdClicked(FlurryAdNative bannerView) {
                    if (listener != null) {
                        listener.onAdOpened(bannerView, AdNetwork.FLURRY);
                    }
                    // After a click, the ad is detached from its view.
                    bannerView.unregisterView();
                }

                @Override
                public void onAdExpanded(FlurryAdNative bannerView) {
                    if (listener != null) {
                        listener.onAdImpression(bannerView, AdNetwork.FLURRY);
                    }
                }

                @Override
                public void onAdStarted(FlurryAdNative bannerView) {
                }

                @Override
                public void onAdFinished(FlurryAdNative bannerView) {
                }

                @Override
                public void onAdError(FlurryAdNative bannerView, FlurryAdErrorType adErrorType, int code) {
                    if (listener != null) {
                        listener.onAdError(bannerView, AdNetwork.FLURRY, adErrorType, code);
                    }
                }
            });
        }
    }

    public static void notifyAdOpened(Object ad, String adId) {
        // Looks up the listener stored by wrapAdMobView for adId and always reports the open as
        // ADMOB. A null ad or an id with no stored listener does nothing.
        if (ad != null) {
            synchronized (callbacks) {
                AdInteractionListener callback = callbacks.get(adId);
                if (callback != null) {
                    AdLogger.logInfo(UnifiedNativeAd.class.getSimpleName() + " - onAdOpened for ad " + AdLogger.simpleName(ad)
                            + " for the position " + adId);
                    callback.onAdOpened(ad, AdNetwork.ADMOB);
                }
            }
        }
    }
}
