/*
 * Presents ad content taken from another source as a NativeAd. Title, body, call to action and
 * image URLs are held as plain strings and served through the NativeAd getters. Registering views
 * sets this object as click listener on the clickable views and adds a global layout listener on
 * the container. On each layout pass the listener checks visibility and may fire the impression.
 * Subclasses supply what a click and an impression do. Views are held only by weak references.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import com.facebook.ads.NativeAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseNativeAd extends NativeAd implements View.OnClickListener {
    /**
     * Container from the latest registration, set to null by unregisterView. Once the view is
     * collected, get() returns null, and the impression and listener-removal checks quietly fail.
     */
    protected WeakReference<View> adView;
    /**
     * Clickable views that got this object as click listener. unregisterView clears their
     * listeners and then empties the list.
     */
    protected ArrayList<WeakReference<View>> registeredViews = new ArrayList<>();
    protected com.facebook.ads.iF adListener;
    /**
     * Refreshed from isShown on every layout pass of the container.
     */
    protected boolean isViewShown;
    /**
     * Once true, it blocks every later impression for this object, since no code sets it back to
     * false.
     */
    protected boolean isImpressionLogged;

    protected String adTitle;
    protected String adBody;
    protected String adCallToAction;
    protected String iconUrl;
    protected String coverImageUrl;
    protected String destinationUrl;

    /**
     * Held weakly; while it is registered, the ViewTreeObserver keeps the strong reference.
     */
    protected WeakReference<ViewTreeObserver.OnGlobalLayoutListener> layoutListenerRef;

    private String adTypeName;
    private Object extraData;
    private NativeAdFetcher.AdSource adSource;

    BaseNativeAd(Context context, String title, String body, String ctaText, String iconUrl,
                        String coverImageUrl, String destinationUrl) {
        // The application context is passed up instead of the caller's context, and a null context
        // stays null. The parent gets a fixed id string.
        super(context != null ? context.getApplicationContext() : null, "undefined");
        this.adTitle = title;
        this.adBody = body;
        this.adCallToAction = ctaText;
        this.iconUrl = iconUrl;
        this.coverImageUrl = coverImageUrl;
        this.destinationUrl = destinationUrl;
    }

    protected abstract void onViewClicked(View view);

    protected abstract void onImpression();

    /**
     * All conditions must hold: not yet logged, last layout saw the view shown, the view is still
     * referenced, and ViewUtils reports its context active. The listener is told first, then the
     * subclass records the impression, then the layout listener is removed so later layouts stop
     * checking.
     */
    private void maybeFireImpression() {
        boolean isValidImpressionRequest = !isImpressionLogged
                && isViewShown
                && adView != null
                && adView.get() != null
                && ViewUtils.isContextActive(adView.get().getContext());
        if (isValidImpressionRequest) {

            if (adListener != null) {
                adListener.onLoggingImpression(this);
            }

            onImpression();

            removeLayoutListener();
            isImpressionLogged = true;
        }
    }

    /**
     * Any exception while detaching is only printed, so callers such as unregisterView never see
     * it.
     */
    private void removeLayoutListener() {
        try {
            if (adView != null
                    && adView.get() != null
                    && layoutListenerRef != null
                    && layoutListenerRef.get() != null) {
                adView.get().getViewTreeObserver().removeGlobalOnLayoutListener(
                        layoutListenerRef.get());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclass click handling runs before the listener is told.
     */
    @Override
    public void onClick(View view) {
        onViewClicked(view);

        if (adListener != null) {
            adListener.onAdClicked(this);
        }
    }

    @Override
    public void setAdListener(com.facebook.ads.iF listener) {
        adListener = listener;
    }

    @Override
    public synchronized void registerViewForInteraction(View view) {
        ArrayList<View> viewList = new ArrayList<>();
        viewList.add(view);
        registerViewForInteraction(view, viewList);
    }

    @Override
    public synchronized void registerViewForInteraction(View containerView, List<View> clickableViews) {
        // Unregisters the old view, in case it has been re-bound.
        unregisterView();

        adView = new WeakReference<>(containerView);

        // Null entries in clickableViews are skipped. Every other view is tracked for later
        // removal.
        if (registeredViews != null) {
            for (View clickableView : clickableViews) {
                if (clickableView != null) {
                    registeredViews.add(new WeakReference<>(clickableView));
                    clickableView.setOnClickListener(this);
                }
            }
        }

        // Adds the on-screen listener.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Visibility is re-read on each layout pass, so a view that was hidden can still
                // fire the impression once it is shown.
                if (adView != null && adView.get() != null) {
                    isViewShown = adView.get().isShown();
                    maybeFireImpression();
                }
            }
        };
        layoutListenerRef = new WeakReference<>(layoutListener);
        // Removed again after the impression fires, or on unregisterView.
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public synchronized void unregisterView() {
        removeLayoutListener();

        adView = null;
        if (registeredViews != null) {
            for (WeakReference<View> viewBox : registeredViews) {
                if (viewBox != null && viewBox.get() != null) {
                    viewBox.get().setOnClickListener(null);
                }
            }
            registeredViews.clear();
        }
    }

    /**
     * Applies only to views from the latest registration that are still alive. Views registered
     * later do not get this listener.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        if (registeredViews != null) {
            for (WeakReference<View> viewBox : registeredViews) {
                if (viewBox != null && viewBox.get() != null) {
                    viewBox.get().setOnTouchListener(listener);
                }
            }
        }
    }

    /**
     * Reports not loaded whatever content fields are set.
     */
    @Override
    public boolean isAdLoaded() {
        return false;
    }

    @Override
    public NativeAd.Image getAdIcon() {
        // Width and height are given as 0, and a null URL yields no image.
        return iconUrl != null ? new NativeAd.Image(iconUrl, 0, 0) : null;
    }

    @Override
    public NativeAd.Image getAdChoicesIcon() {
        return null;
    }

    @Override
    public String getAdChoicesLinkUrl() {
        return null;
    }

    @Override
    public NativeAd.Image getAdCoverImage() {
        return coverImageUrl != null ? new NativeAd.Image(coverImageUrl, 0, 0) : null;
    }

    @Override
    public com.facebook.ads.NativeAdViewAttributes getAdViewAttributes() {
        return new com.facebook.ads.NativeAdViewAttributes();
    }

    @Override
    public String getAdTitle() {
        return adTitle;
    }

    @Override
    public String getAdSubtitle() {
        return null;
    }

    @Override
    public String getAdBody() {
        return adBody;
    }

    @Override
    public String getAdCallToAction() {
        return adCallToAction;
    }

    @Override
    public String getAdSocialContext() {
        return null;
    }

    @Override
    public NativeAd.Rating getAdStarRating() {
        return null;
    }

    @Override
    public String getId() {
        return super.getId();
    }

    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }

    public Object getExtraData() {
        return extraData;
    }

    /**
     * True only for a BaseNativeAd with extra data set. Any other NativeAd, or null, gives false.
     */
    public static boolean hasExtraData(NativeAd nativeAd) {
        Object ad = nativeAd instanceof BaseNativeAd ? ((BaseNativeAd)nativeAd).getExtraData() : null;
        return ad != null;
    }

    public NativeAdFetcher.AdSource getAdSource() {
        return adSource;
    }

    public void setAdSource(NativeAdFetcher.AdSource adSource) {
        this.adSource = adSource;
    }

    public void setAdTypeName(String adTypeName) {
        this.adTypeName = adTypeName;
    }

    public String getAdTypeName() {
        return adTypeName;
    }

    /**
     * Matches the stored type name against the text of AdNetwork.ADMOB; a null name gives false.
     */
    public boolean isAdMob() {
        return getAdTypeName() != null && getAdTypeName().equals(AdNetwork.ADMOB.toString());
    }
}
