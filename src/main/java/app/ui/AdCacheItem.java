package app.ui;

import java.util.ArrayList;

/**
 * The ad cache of one placement and network in AdPoolManager: the ads kept for later, the listeners
 * waiting for an ad and the state of the running request.
 */
public class AdCacheItem {
    public final ArrayList<AdEntry> cachedAds = new ArrayList<AdEntry>();
    public final ArrayList<AdEntry> cachedBanners = new ArrayList<AdEntry>();
    public final ArrayList<AdPoolListener> listeners = new ArrayList<AdPoolListener>();
    public boolean loading;
    public boolean noFill;
    /** How long a loaded ad may wait in the cache; 0 keeps none. */
    public long cacheMinutes;
    public long lastRequestTime;

    public AdCacheItem() {
    }
}
