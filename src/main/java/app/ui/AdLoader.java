/*
 * Base class that turns ad SDK callbacks into three abstract hooks for subclasses. Its
 * LoadListener records the network name and a weak reference to the loaded native ad before
 * calling onAdLoaded. Its AdEventListener reports failures to AdLogger and onAdFailed, and passes
 * the remembered ad to onAdShown. Both listeners are created once in the constructor and handed
 * out through their getters.
 */
package app.ui;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.AdListener;

public abstract class AdLoader
{
    private AdEventListener eventListener;
    private LoadListener loadListener;
    private String networkName;
    
    /**
     * Weak, so the loader does not keep the ad alive; onShown can therefore pass null if the ad
     * was collected or never loaded.
     */
    private WeakReference<NativeAd> loadedAd;
    
    
    public abstract void onAdLoaded(final NativeAd ad, final com.google.android.gms.ads.AdLoader adNetwork);
    
    public abstract void onAdFailed(final int errorCode);
    
    public abstract void onAdShown(final NativeAd ad);
    
    public AdEventListener getEventListener() {
        return this.eventListener;
    }
    
    public LoadListener getLoadListener() {
        return this.loadListener;
    }
    
    public AdLoader() {
        this.eventListener = new AdEventListener();
        this.loadListener = new LoadListener();
    }
    
    class AdEventListener extends AdListener
    {
        private AdEventListener() {
        }
        
        @Override
        public void onFailed(final int errorCode) {
            AdLogger.logAdError(AdNetwork.ADMOB, errorCode);
            AdLoader.this.onAdFailed(errorCode);
        }
        
        @Override
        public void onShown() {
            NativeAd ad = null;
            if (AdLoader.this.loadedAd != null) {
                ad = AdLoader.this.loadedAd.get();
            }
            AdLoader.this.onAdShown(ad);
        }
        
        @Override
        public void onLoaded() {
            super.onLoaded();
            // A load is treated as a show only when the last loaded network's lower-cased name
            // equals AdNetwork.FLURRY's string, so onAdShown fires right after load for that
            // network.
            if (!TextUtils.isEmpty(AdLoader.this.networkName) && AdLoader.this.networkName.toLowerCase().equals(AdNetwork.FLURRY.toString())) {
                this.onShown();
            }
        }
    }
    
    class LoadListener extends AdMobNativeListener
    {
        private LoadListener() {
        }
        
        @Override
        public void onAdLoaded(final NativeAd ad, final com.google.android.gms.ads.AdLoader network) {
            // Stored before delegating, so later onLoaded and onShown events see this ad's network
            // and instance.
            AdLoader.this.networkName = ContextUtils.getNetworkName(network);
            AdLoader.this.loadedAd = new WeakReference<NativeAd>(ad);
            AdLoader.this.onAdLoaded(ad, network);
        }
    }
}
