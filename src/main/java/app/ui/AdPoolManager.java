/*
 * Pools ads from several networks per ad space so callers get a ready ad, or a cancel, without
 * waiting on the network themselves. Each request is keyed by network, format, ad unit id and
 * position into an AdCacheItem holding waiting listeners and cached ads. requestAd checks hourly
 * and daily caps, serves from cache or queues the listener, then starts a network load. Load
 * callbacks feed onAdLoaded or notifyFailure, which hand results to the oldest waiting listener. A
 * loader thread drains queued request maps, a one-second timer cancels listeners waiting over
 * three seconds, and start() must run before any load because it creates the main-thread Handler
 * every load posts to.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import com.flurry.android.ads.FlurryAdErrorType;
import com.google.android.gms.ads.AdSize;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.inmobi.ads.InMobiNative;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.google.android.gms.ads.formats.NativeAdOptions;

/**
 * Loads, caches and hands out ads from several ad networks.
 */
public class AdPoolManager {
  /**
   * Queue of request maps read by loaderThread using the keys network, bannerType, key,
   * adsPosition, height, adListener and ad; every access synchronizes on this list, and
   * enqueueRequest notifies the waiting loader.
   */
  private final ArrayList<HashMap> pendingRequests = new ArrayList<>();

  private static AdPoolManager instance;
  /**
   * Set by the loader thread itself on each loop pass; start() only starts the thread while this
   * is still false.
   */
  private static boolean started = false;
  /**
   * Non-null once start() has run, which makes later start() calls do nothing.
   */
  private Timer timer;
  private WeakReference<Context> appContext;
  /**
   * Created in start(); until then notifyListener silently does nothing and the load methods that
   * post to it cannot run.
   */
  private Handler mainHandler;
  /**
   * One AdCacheItem per buildCacheKey result, holding waiting listeners, cached ads, the noFill
   * and loading flags and the last request time.
   */
  private ConcurrentHashMap<String, AdCacheItem> cacheItems = new ConcurrentHashMap<>();
  /**
   * Spin lock taken only by addListener and removeListener around edits of a listeners list; the
   * timer and callbacks read the lists without it.
   */
  private AtomicBoolean listenerLock = new AtomicBoolean(false);

  /**
   * Gets a weak reference for every ad object passed to onAdLoaded.
   */
  private ArrayList<WeakReference<Object>> adRefs = new ArrayList<WeakReference<Object>>();
  /**
   * Keyed by ad unit id rather than cache key, so positions sharing a unit id share one set of
   * hourly and daily counts.
   */
  private ConcurrentHashMap<String, AdTimingStats> frequencyCaps = new ConcurrentHashMap<>();
  private ArrayList<NetworkOrderListener> callbacks = new ArrayList<NetworkOrderListener>();
  /**
   * Filled by the constructor with 2000 ms for ADMOB and INMOBI; shouldRequest never throttles a
   * network missing here.
   */
  private HashMap<AdNetwork, Long> minRequestIntervals = new HashMap<AdNetwork, Long>();
  private WeakReference<Activity> activityRef;
  private long nextRequestTime;
  /**
   * Time of the last request shouldRequest allowed per network; refused requests do not update it.
   */
  private HashMap<AdNetwork, Long> lastRequestTimes = new HashMap<AdNetwork, Long>();
  private HashMap<String, ArrayList<AdNetwork[]>> networkChains = new HashMap<String, ArrayList<AdNetwork[]>>();
  /**
   * Facebook placement id mapped to the time until which loadFacebookNative fails at once instead
   * of loading.
   */
  private HashMap<String, Long> noFillUntil = new HashMap<>();

  private int hourlyLimit = 120;
  /**
   * Computed once from the initial hourly value, 120 * 24 = 2880; changing hourlyLimit later
   * leaves this unchanged.
   */
  private int dailyLimit = hourlyLimit * 24;

  /**
   * Single worker that walks pendingRequests by index, then clears the list and waits once every
   * entry has been handled, so entries run in the order they were queued.
   */
  private Thread loaderThread = new Thread(new Runnable() {
    @Override
    public void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
      int i = 0;
      while (true) {
        try {
          started = true;
          // The unsynchronized size check is repeated under the lock, so a request added in
          // between is processed instead of being cleared unseen.
          if (i >= pendingSize()) {
            synchronized (pendingRequests) {
              if (i >= pendingRequests.size()) {
                i = 0;
                pendingRequests.clear();
                // Releases the monitor until enqueueRequest calls notifyAll; i was already reset
                // to 0 to match the cleared list.
                pendingRequests.wait();
              }
            }
          } else {
            // Entries are never removed one by one; the index moves past them and the whole list
            // is cleared later.
            HashMap request = pendingAt(i);
            AdNetwork network = (AdNetwork) request.get("network");
            AdFormat bannerType = (AdFormat) request.get("bannerType");
            String adsPosition = (String) request.get("adsPosition");
            // Unboxes the stored Integer; a map without height throws here and the catch below
            // skips the entry.
            int height = (int) request.get("height");
            // Either the live listeners list of an AdCacheItem, put there by loadBanner, or null
            // for maps queued by the Flurry loaders.
            ArrayList listeners = (ArrayList) request.get("adListener");
            switch (network) {
              case FACEBOOK:
                if (bannerType.equals(AdFormat.BANNER))
                  ((AdView) request.get("ad")).loadAd();
                break;
              case ADMOB:
                if (bannerType.equals(AdFormat.NATIVE))
                  loadAdMobNative(network, adsPosition, height, listeners);
                break;
              // Flurry ad objects are built on the main thread and queued with the ad key; only
              // the fetch happens on this thread.
              case FLURRY:
                if (bannerType.equals(AdFormat.BANNER))
                  ((FlurryAdBanner) request.get("ad")).fetchAd();
                else if (bannerType.equals(AdFormat.NATIVE))
                  ((FlurryAdNative) request.get("ad")).fetchAd();
                break;
              case INMOBI:
                if (bannerType.equals(AdFormat.NATIVE))
                  loadInMobiNative(network, adsPosition, height, listeners);
                break;
            }
            i++;
          }
        } catch (Exception e) {
          // A failing entry is skipped rather than retried, so one bad map cannot stall the rest
          // of the queue.
          i++;
          e.printStackTrace();
        }
      }
    }
  }, "Thread - " + this.getClass().getName());

  /**
   * The two intervals keep ADMOB and INMOBI requests at least two seconds apart.
   */
  private AdPoolManager() {
    minRequestIntervals.put(AdNetwork.ADMOB, 2000l);
    minRequestIntervals.put(AdNetwork.INMOBI, 2000l);
  }

  public static AdPoolManager getInstance() {
    // Creates the single instance lazily on first call, with no locking.
    if (instance == null) instance = new AdPoolManager();
    return instance;
  }

  /**
   * Used to determine which networks should be loaded and in what order. Weighted configurations
   * are used, skipping any configured network chains.
   *
   * @param adsPosition The ad space for which we are sorting networks
   * @return the selected networks in order, or null if none could be selected
   */
  public AdNetwork[] selectNetworks(String adsPosition) {
    // Clones the configured weights for this position so removing chained bundles below leaves the
    // shared config untouched; a position missing from the config throws here.
    HashMap<String[], Integer> map = (HashMap<String[], Integer>) getNetworkWeights().get(adsPosition).clone();
    //make sure that any chained networks are not in the list
    ArrayList<AdNetwork[]> networkChains = getNetworkChains(adsPosition);
    if (networkChains != null) {
      for (int i = 0; i < networkChains.size(); i++) {
        String[] chainNetworks = new String[networkChains.get(i).length];
        for (int j = 0; j < chainNetworks.length; j++)
          chainNetworks[j] = networkChains.get(i)[j].toString();
        // String[] keys hash and compare by identity, so matching bundles must be found with
        // Arrays.equals rather than by map.remove(chainNetworks).
        Collection<String[]> keys = map.keySet();
        ArrayList<String[]> keysToRemove = new ArrayList<String[]>();
        for (String[] key : keys) {
          if (Arrays.equals(key, chainNetworks)) {
            keysToRemove.add(key);
          }
        }
        for (String[] key : keysToRemove) {
          map.remove(key);
        }
      }
    }
    Collection<String[]> keys = map.keySet();
    Collection<Integer> values = map.values();
    double index = -1;
    int total = 0;
    // Weighted pick: sum the weights, draw a number in [0, total) and subtract weights in order
    // until it reaches zero. With weights 3 and 1 the total is 4; a draw of 2.5 ends at index 0, a
    // draw of 3.5 goes 0.5 then -0.5 and ends at index 1.
    for (Integer i : values) total += i;
    double i = Math.random() * total;
    Integer[] arr = values.toArray(new Integer[values.size()]);
    for (int j = 0; j < arr.length; j++) {
      i -= arr[j];
      if (i <= 0) {
        index = j;
        break;
      }
    }
    // An empty map gives total 0, the draw is 0 and the loop never runs, so index stays -1.
    if (index == -1) return null; //no networks to choose from
    // Uses the same index on keys and on arr, both taken from the same map with no change in
    // between.
    String[] selectedBundle = (String[]) keys.toArray()[(int) index];
    ArrayList<AdNetwork> adNetworks = new ArrayList<AdNetwork>();
    String cacheTag = adsPosition + "_";
    for (int z = 0; z < selectedBundle.length; z++) {
      AdNetwork selectedNetwork = null;
      try {
        // Names are upper-cased before lookup; an unknown name is logged and left out of the
        // result while the rest of the bundle is kept.
        selectedNetwork = AdNetwork.valueOf(selectedBundle[z].toUpperCase());
      } catch (IllegalArgumentException e) {
        AdLogger.logError("############### " + selectedBundle[z] + " NOT FOUND ###############");
      }
      if (selectedNetwork != null) {
        //build a tag describing the selected network order
        adNetworks.add(selectedNetwork);
        cacheTag += selectedNetwork + "_";
      }
    }
    // The tag ends with the bundle weight, e.g. position home, networks ADMOB then FACEBOOK and
    // weight 3 give home_ADMOB_FACEBOOK_3 when the constants print their names.
    cacheTag += arr[(int) index];
    AdNetwork[] selectedNetworks = new AdNetwork[adNetworks.size()];
    for (int z = 0; z < adNetworks.size(); z++) selectedNetworks[z] = adNetworks.get(z);
    if (selectedNetworks.length == 0) return null; //no known networks in the bundle
    // Only the first network of the result carries the tag.
    selectedNetworks[0].setTag(cacheTag);
    return selectedNetworks;
  }

  private void loadAdMobNative(final AdNetwork network, final String adsPosition, final int height, final ArrayList<AdPoolListener> listeners) {
    // Placement option is 2 when the requested height is 250 and 0 for every other height.
    final NativeAdOptions adVideoOptions = new NativeAdOptions.Builder().setEnabled(true).setPlacement(height == 250 ? 2 : 0).build();
    final Context context = getContext();
    // Runs on the loader thread; success goes to the pool's onAdLoaded, and a true result starts
    // one more load with the same listeners to pre-fill the cache.
    AdLoader adLoader = new AdLoader() {
      @Override
      public void onAdLoaded(com.google.android.gms.ads.formats.NativeAd nativeAd, com.google.android.gms.ads.AdLoader adapter) {
        if (AdPoolManager.this.onAdLoaded(network, adsPosition, listeners, nativeAd))
          AdPoolManager.this.loadAdMobNative(network, adsPosition, height, listeners);

      }

      @Override
      public void onAdFailed(int errorCode) {
        AdLogger.logAdErrorWithCode(AdNetwork.ADMOB, errorCode, errorCode);
        // Marks the cache item as no fill and cancels its oldest waiting listener.
        AdPoolManager.this.notifyFailure(network, listeners);
      }

      @Override
      public void onAdShown(com.google.android.gms.ads.formats.NativeAd ad) {
        UnifiedNativeAd.notifyAdOpened(ad, adsPosition);
      }
    };
    // Install and content ads both go to the same load listener, so either kind refills the same
    // cache entry.
    new com.google.android.gms.ads.AdLoader.Builder(context, getAdUnitId(network, adsPosition))
        .forInstallAds(adLoader.getLoadListener())
        .forContentAds(adLoader.getLoadListener())
        .withAdListener(adLoader.getEventListener())
        .withOptions(adVideoOptions)
        .build().load(AdTestDeviceHelper.buildAdRequestParams(context).build());
  }

  /**
   * Starts any threads and timers needed for the class to operate
   */
  public void start() {
    // Guarded by the timer, so repeated calls, including the one at the start of every requestAd,
    // start the loader and timer once.
    if (timer == null) {
      if (!started) loaderThread.start();
      mainHandler = new Handler(Looper.getMainLooper());
      timer = new Timer("Timer - " + this.getClass().getName() + " ~ start");
      // Every second after a one-second delay, cancels any listener created more than 3000 ms ago;
      // a listener made at t=0 is cancelled at the first tick after 3000, somewhere between 3000
      // and 4000 ms.
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
          try {
            for (Iterator<Map.Entry<String, AdCacheItem>> iter = cacheItems.entrySet().iterator(); iter.hasNext(); ) {
              Map.Entry<String, AdCacheItem> entry = iter.next();
              AdCacheItem adManagerItem = entry.getValue();
              // Walks backwards so removing index i does not shift the entries still to be
              // visited.
              for (int i = adManagerItem.listeners.size() - 1; i >= 0; i--) {
                AdPoolListener listener = adManagerItem.listeners.get(i);
                long createdAt = listener.createdAt;
                if (System.currentTimeMillis() > 3000 + createdAt) {
                  //the listener has waited more than 3 seconds
                  adManagerItem.noFill = true;
                  listener = adManagerItem.listeners.get(i);
                  notifyListener(listener);
                  removeListener(adManagerItem, i);
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }, 1000, 1000);
    }
  }

  /**
   * Removes by index under the spin lock; an index that no longer exists is only printed, and
   * finally always releases the lock.
   */
  private void removeListener(AdCacheItem adManagerItem, int i) {
    while (!listenerLock.compareAndSet(false, true)) Thread.yield();
    try {
      adManagerItem.listeners.remove(i);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      listenerLock.set(false);
    }
  }

  private void notifyListener(final AdPoolListener listener) {
    // cancel() is posted to the main thread; before start() has created mainHandler nothing is
    // posted and the listener is never told.
    if (mainHandler != null) mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.cancel();
        }
      }
    });
  }

  /**
   * All of the information from the ad network config is stored in a map so that our ads can be
   * loaded and configured dynamically
   *
   * @return map of the ad network configuration
   */
  public Map<String, HashMap<String, String>> getNetworkIds() {
    return MXMAdManager.getInstance().getConfig().getKeyValues();
  }


  public String getAdUnitId(AdNetwork adNetwork, String spaceId) {
    // A network missing from the config throws; a position missing under a known network yields
    // null.
    return getNetworkIds().get(adNetwork.toString()).get(spaceId);
  }

  /**
   * All of the information from the ad network config is stored in a map so that our ads can be
   * loaded and configured dynamically
   *
   * @return map of the ad network configuration
   */
  public Map<String, HashMap<String[], Integer>> getNetworkWeights() {
    return MXMAdManager.getInstance().getConfig().getPlacementWeights();
  }

  /**
   * Entry point for getting an ad: serves from cache, queues the listener, or cancels it at once,
   * then starts a load when the cache is empty.
   */
  public void requestAd(final AdNetwork network, final String adsPosition, final int preferredHeight, AdPoolListener listener) {
    // Ensures mainHandler and the timer exist before anything below posts to them.
    start();
    final String key = buildCacheKey(network, adsPosition);
    final AdCacheItem adManagerItem;
    if (cacheItems.containsKey(key)) adManagerItem = cacheItems.get(key);
    else {
      adManagerItem = new AdCacheItem();
      cacheItems.put(key, adManagerItem);
    }
    // Three or more waiting listeners already means the new one is cancelled instead of queued.
    if (adManagerItem.listeners.size() > 2) {
      AdLogger.logInfo(AdPoolManager.class.getSimpleName() + " Too many listeners for " + key);
      notifyListener(listener);
    } else {
      final String tag = getInstance().getAdUnitId(network, adsPosition);
      if (hourlyLimit > 0 || dailyLimit > 0) {
        AdTimingStats stats;
        if (frequencyCaps.containsKey(tag)) stats = frequencyCaps.get(tag);
        else {
          stats = new AdTimingStats();
          frequencyCaps.put(tag, stats);
        }
        if (hourlyLimit > 0) {
          // failCount holds the hourly limit and clickCount counts deliveries since lastShownTime,
          // which deliverCachedAd sets as the start of the hour window. With 120 deliveries in a
          // window that began 20 minutes ago, the next request is cancelled until the window is an
          // hour old.
          stats.failCount = hourlyLimit;
          if (stats.lastShownTime > System.currentTimeMillis() - 1000 * 60 * 60) {
            //we are in the same hour as our last request
            if (stats.clickCount >= stats.failCount) {
              notifyListener(listener);
              return;
            }
          }
        }
        if (dailyLimit > 0) {
          // loadCount holds the daily limit and requestCount counts deliveries since lastLoadTime,
          // the start of the current 24-hour window kept by deliverCachedAd.
          stats.loadCount = dailyLimit;
          if (stats.lastLoadTime > System.currentTimeMillis() - 1000 * 60 * 60 * 24) {
            //we are in the same day as our last request
            if (stats.requestCount >= stats.loadCount) {
              notifyListener(listener);
              return;
            }
          }
        }
      }
      // 2000 minutes gives cached ads an expiry of 120,000,000 ms, about 33 hours, in onAdLoaded.
      adManagerItem.cacheMinutes = 2000;
      if (adManagerItem.cacheMinutes > 0) {
        if (adManagerItem.cachedAds.size() > 0) {
          AdEntry adEntry = adManagerItem.cachedAds.get(0);
          if (adEntry.getArgs() != null) {
            // An expired head entry is dropped and the call repeats, so older entries are
            // discarded one by one until a fresh one or an empty cache is found.
            if (adEntry.expiresAt <= System.currentTimeMillis()) {
              //it's expired
              AdLogger.logInfo(AdPoolManager.class.getSimpleName() + " Cache expired getNextAd " + key);
              adManagerItem.cachedAds.remove(0);
              requestAd(network, adsPosition, preferredHeight, listener);
              return;
            } else {
              AdLogger.logInfo(AdPoolManager.class.getSimpleName() + " Returned to listener from cache " + key);
              // deliverCachedAd removes this head entry; if more remain no load is needed,
              // otherwise control falls through to load a refill.
              deliverCachedAd(key, tag, listener, adEntry, true);
              if (adManagerItem.cachedAds.size() > 0) return;
            }
          } else {
            if (adManagerItem.noFill) {
              // no fill: notify the listener and retry in the background
              AdLogger.logInfo(AdPoolManager.class.getSimpleName() + " No fill " + key);
              notifyListener(listener);
              // Background retries start at most once per 5000 ms per key, measured from the
              // lastRequestTime set in loadBanner.
              if (System.currentTimeMillis() - adManagerItem.lastRequestTime < 5000) return;
              if (adManagerItem.loading) return;
              // The loading flag keeps a second retry from being posted while one waits in the
              // queue; it is cleared right after loadBanner returns, which only starts
              // asynchronous work.
              adManagerItem.loading = true;
              final AdCacheItem cacheRef = adManagerItem;
              mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  loadBanner(cacheRef, key, network, adsPosition, preferredHeight);
                  cacheRef.loading = false;
                }
              }, getLoadDelay());
              return;
            } else {
              AdLogger.logInfo(AdPoolManager.class.getSimpleName() + " Listener added " + key);
              addListener(adManagerItem, listener);
            }
          }
        } else {
          if (adManagerItem.noFill) {
            // no fill: notify the listener and retry in the background
            AdLogger.logInfo(AdPoolManager.class.getSimpleName() + " No fill " + key);
            notifyListener(listener);
            if (System.currentTimeMillis() - adManagerItem.lastRequestTime < 5000) return;
            if (adManagerItem.loading) return;
            adManagerItem.loading = true;
            final AdCacheItem cacheRef = adManagerItem;
            mainHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                loadBanner(cacheRef, key, network, adsPosition, preferredHeight);
                cacheRef.loading = false;
              }
            }, getLoadDelay());
            return;
          } else {
            AdLogger.logInfo(AdPoolManager.class.getSimpleName() + " Listener added " + key);
            addListener(adManagerItem, listener);
          }
        }
        // A remaining cache entry means no new load is started here.
        if (adManagerItem.cachedAds.size() > 0) return;
      } else {
        AdLogger.logInfo(AdPoolManager.class.getSimpleName() + " Don't cache, listener added " + key);
        addListener(adManagerItem, listener);
      }
      // Reached with the listener already queued, or after the last cached ad was delivered, so
      // the load result has a place to go.
      loadBanner(adManagerItem, key, network, adsPosition, preferredHeight);
    }
  }

  private String buildCacheKey(AdNetwork network, String adsPosition) {
    AdFormat bannerType = AdPoolManager.getInstance().getBannerType(adsPosition);
    // Joins network, format, ad unit id and position with underscores; requestAd and onAdLoaded
    // both rebuild it, so they agree on the entry.
    return network + "_" + bannerType + "_" + getAdUnitId(network, adsPosition) + "_" + adsPosition;
  }

  private void addListener(AdCacheItem adManagerItem, AdPoolListener listener) {
    while (!listenerLock.compareAndSet(false, true)) Thread.yield();
    try {
      adManagerItem.listeners.add(listener);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      listenerLock.set(false);
    }
  }

  private long getLoadDelay() {
    // Zero delay means background reloads are posted to the front of normal main-thread work
    // rather than waiting.
    return 0;
  }

  private void deliverCachedAd(final String key, String tag, final AdPoolListener listener, final AdEntry adEntry, boolean fromCache) {
    AdTimingStats stats = frequencyCaps.get(tag);
    if (stats != null) {
      if (stats.failCount > 0) {
        // The hour window restarts when it began over an hour ago: a window that started 61
        // minutes ago is reset to now with clickCount 0, and this delivery makes it 1.
        if (stats.lastShownTime < System.currentTimeMillis() - 1000 * 60 * 60) {
          stats.lastShownTime = System.currentTimeMillis();
          stats.clickCount = 0;
        }
        stats.clickCount++;
      }
      // Counting only happens once requestAd has stored limits in stats; before that both limit
      // fields are left at their initial values.
      if (stats.loadCount > 0) {
        if (stats.lastLoadTime < System.currentTimeMillis() - 1000 * 60 * 60 * 24) {
          stats.lastLoadTime = System.currentTimeMillis();
          stats.requestCount = 0;
        }
        stats.requestCount++;
      }
      if (stats.failCount <= 0) {
        int limit = stats.loadCount;
      }
    }
    // fromCache is true only for an ad taken from cachedAds.get(0), so this drops that same entry.
    if (fromCache && cacheItems.get(key).cachedAds.size() > 0) {
      cacheItems.get(key).cachedAds.remove(0);
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // && binds tighter than ||: a null listener always puts the ad back at the end of the
        // cache, and a listener that returns false from handleRequest does so only while caching
        // is on.
        if (listener == null ||
            !listener.handleRequest(adEntry.getNetwork(), adEntry) &&
                cacheItems.get(key).cacheMinutes > 0) {
          AdLogger.logInfo(AdPoolManager.class.getSimpleName() + key + " cached because MXMAdView destroyed.");
          cacheItems.get(key).cachedAds.add(adEntry);
        }
      }
    });
  }

  private void loadBanner(final AdCacheItem adManagerItem, final String key, final AdNetwork network, final String adsPosition,
                          final int preferredHeight) {
    final AdFormat bannerType = AdPoolManager.getInstance().getBannerType(adsPosition);
    // The live list of the cache item, not a copy, so callbacks later find the item through
    // findCacheItem by identity.
    final ArrayList<AdPoolListener> listener = adManagerItem.listeners;
    AdLogger.logInfo(AdPoolManager.class.getSimpleName() + " getBanner Started " + key);
    HashMap request = new HashMap();
    request.put("network", network);
    request.put("bannerType", bannerType);
    request.put("key", key);
    request.put("adsPosition", adsPosition);
    request.put("height", preferredHeight);
    request.put("adListener", listener);
    // Read by requestAd to space no-fill retries at least 5000 ms apart.
    adManagerItem.lastRequestTime = System.currentTimeMillis();
    switch (network) {
      case FACEBOOK:
        if (bannerType.equals(AdFormat.BANNER))
          loadFacebookBanner(network, adsPosition, preferredHeight, listener);
        else if (bannerType.equals(AdFormat.NATIVE))
          loadFacebookNative(network, adsPosition, listener);
        break;
      case ADMOB:
        if (bannerType.equals(AdFormat.BANNER)) {
          loadAdMobBanner(network, adsPosition, preferredHeight, listener);
        } else if (bannerType.equals(AdFormat.NATIVE_INSTALL) || bannerType.equals(AdFormat.NATIVE)) {
          // AdMob native loads are queued for the loader thread instead of starting here.
          enqueueRequest(request);
        }
        break;
      case FLURRY:
        if (isNetworkReady(AdNetwork.FLURRY)) {
          if (bannerType.equals(AdFormat.BANNER))
            loadFlurryBanner(network, adsPosition, preferredHeight, listener);
          else if (bannerType.equals(AdFormat.NATIVE))
            loadFlurryNative(network, adsPosition, preferredHeight, listener);
        } else {
          Log.e(MXMAdManager.class.getSimpleName(), getNotInitializedMessage(AdNetwork.FLURRY));
          // Marks the item no fill and cancels its oldest waiting listener right away.
          notifyFailure(AdNetwork.FLURRY, listener);
        }
        break;
      case INMOBI:
        if (isInitialized(AdNetwork.INMOBI)) {
          if (bannerType.equals(AdFormat.NATIVE))
            loadInMobiNative(network, adsPosition, preferredHeight, listener);
        } else {
          Log.e(MXMAdManager.class.getSimpleName(), getNotInitializedMessage(AdNetwork.INMOBI));
          notifyFailure(AdNetwork.INMOBI, listener);
        }
        break;
    }
  }

  private void loadInMobiNative(final AdNetwork adNetwork, final String adsPosition, final int preferredHeight, final ArrayList listeners) {
    // Checked again here because the loader thread calls this directly, bypassing the check in
    // loadBanner.
    if (!isInitialized(AdNetwork.INMOBI)) {
      notifyFailure(adNetwork, listeners);
    } else {
      // Posted through throttleDelay, so the InMobi object is created and loaded on the main
      // thread at least 200 ms after the previous scheduled load.
      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            InMobiNative.Listener adMobListener = new InMobiNative.Listener() {

              @Override
              public void onAdDismissed(InMobiNative ad) {
              }

              @Override
              public void onAdDisplayed(InMobiNative ad) {
              }

              @Override
              public void onAdLoadFailed(InMobiNative ad, InMobiAdRequestStatus error) {
                AdLogger.logAdError(AdNetwork.INMOBI, error);
                notifyFailure(AdNetwork.INMOBI, listeners);
              }

              @Override
              public void onUserLeftApplication(InMobiNative ad) {
              }

              @Override
              public void onAdLoadSucceeded(InMobiNative ad) {
                // A true result means the cache is still empty with nobody waiting, so one more
                // native ad is loaded.
                if (onAdLoaded(adNetwork, adsPosition, listeners, ad))
                  loadInMobiNative(adNetwork, adsPosition, preferredHeight, listeners);
              }
            };
            // A non-numeric placement id is only logged below; no failure is reported, so a
            // waiting listener is cancelled by the timer after three seconds.
            long placementId = Long.valueOf(getInstance().getAdUnitId(adNetwork, adsPosition));
            // Uses the activity when one is still alive, otherwise the constructor without an
            // activity.
            InMobiNative adMobNative = (activityRef != null &&
                activityRef.get() != null) ?
                new InMobiNative(activityRef.get(), placementId, adMobListener) :
                new InMobiNative(placementId, adMobListener);
            adMobNative.load();
          } catch (NumberFormatException e) {
            Log.e(MXMAdManager.class.getSimpleName(), "InMobi AdSpace format invalid. Check it to be the correct one.");
          }
        }
      }, throttleDelay());
    }
  }

  private String getNotInitializedMessage(AdNetwork network) {
    return network.toString().toUpperCase() + " not initialized! Failed to load ads! Check your configuration. Do you have a correct api key?";
  }

  private boolean isInitialized(AdNetwork network) {
    // A network with no recorded state counts as not initialized.
    return MXMAdManager.getInstance().getConfig().getInitStates().containsKey(network) ?
        MXMAdManager.getInstance().getConfig().getInitStates().get(network) : false;
  }

  private boolean isNetworkReady(AdNetwork network) {
    switch (network) {
      case FLURRY:
        // Flurry needs both an initialized config entry and an active Flurry session.
        return isInitialized(AdNetwork.FLURRY) && FlurryAgent.isSessionActive();

    }
    return isInitialized(network);
  }

  private void loadFlurryNative(final AdNetwork network, final String adsPosition, final int height, final ArrayList listeners) {
    if (!isNetworkReady(AdNetwork.FLURRY)) {
      notifyFailure(network, listeners);
    } else {
      // The ad object is built on the main thread after the throttle delay, then queued so the
      // loader thread calls fetchAd.
      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          FlurryAdNative bannerView = new FlurryAdNative(getContext(), getAdUnitId(network, adsPosition));
          bannerView.setTargeting(AdTestDeviceHelper.createTestModeConfig());
          bannerView.setListener(new AdListener() {
            @Override
            public void onAdRendered(FlurryAdNative bannerView) {

            }

            @Override
            public void onAdStarted(FlurryAdNative bannerView) {

            }

            @Override
            public void onAdClicked(FlurryAdNative bannerView) {

            }

            @Override
            public void onAdClosed(FlurryAdNative bannerView) {

            }

            @Override
            public void onAdExpanded(FlurryAdNative bannerView) {

            }

            @Override
            public void onAdFinished(FlurryAdNative bannerView) {

            }

            @Override
            public void onAdFailed(FlurryAdNative bannerView) {

            }

            @Override
            public void onAdLoaded(FlurryAdNative ad) {
              if (AdPoolManager.this.onAdLoaded(network, adsPosition, listeners, ad))
                loadFlurryNative(network, adsPosition, height, listeners);
            }

            @Override
            public void onAdError(FlurryAdNative ad, FlurryAdErrorType errorType, int errorCode) {
              // The failed ad is destroyed before the item is marked no fill and its oldest
              // listener cancelled.
              ad.destroy();
              AdLogger.logAdErrorWithCode(AdNetwork.FLURRY, errorType, errorCode);
              notifyFailure(network, listeners);
            }
          });
          HashMap request = new HashMap();
          request.put("network", network);
          request.put("bannerType", getInstance().getBannerType(adsPosition));
          request.put("key", buildCacheKey(network, adsPosition));
          request.put("adsPosition", adsPosition);
          request.put("height", height);
          // The loader thread never reads the listeners of Flurry requests, so none are stored
          // here.
          request.put("adListener", null);
          request.put("ad", bannerView);
          enqueueRequest(request);
        }
      }, throttleDelay());
    }
  }

  private void loadFlurryBanner(final AdNetwork network, final String adsPosition, final int height, final ArrayList listeners) {
    if (!isNetworkReady(network)) {
      notifyFailure(network, listeners);
    } else {
      mainHandler.postDelayed(new Runnable() {
        // The context is read when the runnable is created, not when it runs; a null context makes
        // the runnable do nothing and leaves waiting listeners to the timer.
        Context context = getContext();

        @Override
        public void run() {
          if (context != null) {
            final LinearLayout adLayout = new LinearLayout(context);
            // The banner is hosted in a full-width layout whose height is the requested dp value
            // converted to pixels.
            adLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MXMAdManager.dpToPx(height)));
            adLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            final FlurryAdBanner flurryAdHolder = new FlurryAdBanner(context, adLayout, getAdUnitId(network, adsPosition));
            flurryAdHolder.setListener(new FlurryAdBannerListener() {
              @Override
              public void onAppExit(FlurryAdBanner holder) {

              }

              @Override
              public void onClose(FlurryAdBanner holder) {

              }

              @Override
              public void onFetched(FlurryAdBanner holder) {
                Object[] adObjects = new Object[]{adLayout, flurryAdHolder};
                // Passing an Object[] to the varargs parameter makes it the ads array itself, so
                // the entry holds one element: the pair of layout and banner.
                if (onAdLoaded(network, adsPosition, listeners, new Object[]{adObjects}))
                  loadFlurryBanner(network, adsPosition, height, listeners);
              }

              @Override
              public void onShowFullscreen(FlurryAdBanner holder) {

              }

              @Override
              public void onError(FlurryAdBanner holder, FlurryAdErrorType adErrorType, int i) {
                AdLogger.logAdErrorWithCode(AdNetwork.FLURRY, adErrorType, i);
                notifyFailure(network, listeners);
              }

              @Override
              public void onCloseFullscreen(FlurryAdBanner holder) {

              }

              @Override
              public void onRendered(FlurryAdBanner holder) {

              }

              @Override
              public void onClicked(FlurryAdBanner holder) {

              }
            });
            flurryAdHolder.setTargeting(AdTestDeviceHelper.createTestModeConfig());
            HashMap request = new HashMap();
            request.put("network", network);
            request.put("bannerType", getInstance().getBannerType(adsPosition));
            request.put("key", buildCacheKey(network, adsPosition));
            request.put("adsPosition", adsPosition);
            request.put("height", height);
            request.put("adListener", null);
            request.put("ad", flurryAdHolder);
            enqueueRequest(request);
          }
        }
      }, throttleDelay());
    }
  }

  private void loadFacebookNative(final AdNetwork network, final String adsPosition, final ArrayList<AdPoolListener> listeners) {
    final String key = getAdUnitId(network, adsPosition);
    // While a backoff from an earlier error is still running, failure is reported at once without
    // a request; an elapsed backoff is removed and loading goes ahead.
    if (noFillUntil.containsKey(key)) {
      if (noFillUntil.get(key) > System.currentTimeMillis()) {
        notifyFailure(network, listeners);
        return;
      } else noFillUntil.remove(key);
    }
    mainHandler.postDelayed(new Runnable() {
      final Context context = getContext();

      @Override
      public void run() {
        final NativeAd nativeAd = new NativeAd(context, key);
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
          @Override
          public void onLoggingImpression(com.facebook.ads.Ad ad) {

          }

          @Override
          public void onAdLoaded(com.facebook.ads.Ad ad) {
            // Only a callback for the ad created here counts as success; any other ad object is
            // treated as a failure.
            if (ad == nativeAd) {
              if (AdPoolManager.this.onAdLoaded(network, adsPosition, listeners, nativeAd))
                loadFacebookNative(network, adsPosition, listeners);
            } else {
              notifyFailure(network, listeners);
            }
          }

          @Override
          public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
            AdLogger.logAdError(AdNetwork.FACEBOOK, adError);
            if (adError != null) {
              long waitFor = 0;
              // Error code 1002 blocks this placement for 30 minutes and codes 1000, 2000 and 2001
              // for 30 seconds; any other code sets no backoff.
              switch (adError.getErrorCode()) {
                case 1002:
                  waitFor = 1800000; //30 mins
                  break;
                case 2000:
                case 2001:
                case 1000:
                  waitFor = 30000; //30 seconds
                  break;
              }
              if (waitFor > 0) noFillUntil.put(key, System.currentTimeMillis() + waitFor);
            }
            notifyFailure(network, listeners);
          }

          @Override
          public void onAdClicked(com.facebook.ads.Ad ad) {

          }
        });
        if (MXMAdManager.getInstance().isAdsEnabled()) AdTestDeviceHelper.addTestDevice(context);
        // Only the icon is pre-cached with the native ad.
        nativeAd.loadAd(EnumSet.of(NativeAd.MediaCacheFlag.ICON));
      }
    }, throttleDelay());
  }

  private long throttleDelay() {
    // Spaces scheduled loads at least 200 ms apart. Starting with nextRequestTime 0, a call at t=0
    // returns 200 and sets it to 200; a call at t=50 returns 200-50+200 = 350 and sets 400; a call
    // at t=60 returns 540 and sets 600, so they run at 200, 400 and 600.
    long delay = nextRequestTime - System.currentTimeMillis() + 200;
    if (delay <= 200) delay = 200;
    nextRequestTime = System.currentTimeMillis() + delay;
    return delay;
  }

  private void loadFacebookBanner(final AdNetwork network, final String adsPosition, final int height, final ArrayList<AdPoolListener> listeners) {
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Context context = getContext();
        com.facebook.ads.AdSize adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50; //going with the included sizes
        // Height 90 and 250 map to the matching sizes; any other height gets the 50-high banner.
        if (height == 90) adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
        else if (height == 250) adSize = com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250;
        AdView adView = new AdView(context, getAdUnitId(network, adsPosition), adSize);
        adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MXMAdManager.dpToPx(height)));
        // Software rendering is forced only on API levels above KITKAT_WATCH and below M, i.e. 21
        // and 22.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M))
          adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        adView.setAdListener(new com.facebook.ads.AdListener() {
          @Override
          public void onLoggingImpression(com.facebook.ads.Ad ad) {

          }

          @Override
          public void onAdLoaded(com.facebook.ads.Ad ad) {
            if (AdPoolManager.this.onAdLoaded(network, adsPosition, listeners, ad))
              loadFacebookBanner(network, adsPosition, height, listeners);
          }

          @Override
          public void onAdClicked(com.facebook.ads.Ad ad) {

          }

          @Override
          public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
            AdLogger.logAdError(AdNetwork.FACEBOOK, error);
            notifyFailure(network, listeners);
          }
        });
        // Auto refresh is turned off so the view loads only when loadAd is called.
        adView.disableAutoRefresh();
        if (MXMAdManager.getInstance().isAdsEnabled()) AdTestDeviceHelper.addTestDevice(context);
        adView.loadAd();
      }
    }, throttleDelay());
  }

  /**
   * With ADMOB at 2000 ms, a request at t=0 is allowed, one at t=1500 is refused and reported as a
   * failure, and one at t=2100 is allowed because the refused one did not move the timestamp.
   */
  private boolean shouldRequest(AdNetwork adMob, ArrayList<AdPoolListener> listener) {
    if (!minRequestIntervals.containsKey(adMob)) {
      return true;
    } else {
      if (lastRequestTimes.containsKey(adMob)) {
        if (System.currentTimeMillis() - lastRequestTimes.get(adMob) < minRequestIntervals.get(adMob)) {
          notifyFailure(adMob, listener);
          return false;
        }
      }
      lastRequestTimes.put(adMob, System.currentTimeMillis());
    }
    return true;
  }

  private void loadAdMobBanner(final AdNetwork network, final String adsPosition, final int preferredHeight, final ArrayList<AdPoolListener> listeners) {
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Context context = getContext();
        if (shouldRequest(AdNetwork.ADMOB, listeners)) {
          AdSize adSize = AdSize.STANDARD; //going with the included sizes
          if (preferredHeight == 90) {
            adSize = AdSize.HEIGHT_90; //going with the included sizes
            // Height 90 switches to the wide size when the screen is more than 727 pixels across.
            if (context.getResources().getDisplayMetrics().widthPixels > 727)
              adSize = AdSize.WIDE_HEIGHT_90; //going with the included sizes
          } else if (preferredHeight == 250) adSize = AdSize.HEIGHT_250; //going with the included sizes
          final com.google.android.gms.ads.AdView view = new com.google.android.gms.ads.AdView(context);
          view.setAdSize(adSize);
          view.setAdUnitId(getAdUnitId(network, adsPosition));
          view.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
              AdLogger.logAdError(AdNetwork.ADMOB, i);
              notifyFailure(network, listeners);
            }

            @Override
            public void onAdLoaded() {
              // Replacing the listener after the first load means later events from this view no
              // longer reach the pool's failure or load handling.
              view.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                  super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {

                }
              });
              if (AdPoolManager.this.onAdLoaded(network, adsPosition, listeners, view))
                loadAdMobBanner(network, adsPosition, preferredHeight, listeners);
            }
          });
          // Ends inside shouldRequest's check, so a throttled request only reports failure.
          view.loadAd(AdTestDeviceHelper.buildAdRequestSettings(context).build());
        }
      }
    }, throttleDelay());
  }

  private void notifyFailure(AdNetwork adNetwork, ArrayList<AdPoolListener> listener) {
    AdLogger.logInfo(AdPoolManager.class.getSimpleName() + " Failed " + adNetwork);
    // Finds the owning item by list identity; a list not held by any item makes this a no-op.
    AdCacheItem adManagerItem = findCacheItem(listener);
    if (adManagerItem != null) {
      adManagerItem.noFill = true;
      if (listener.size() > 0) {
        try {
          // Only the oldest waiting listener is cancelled; others wait for a later result or for
          // the timer.
          notifyListener(listener.get(0));
          removeListener(adManagerItem, 0);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Handles a loaded ad: it is handed to the first waiting listener or, if none waits, cached.
   *
   * @param adNetwork         The ad network we are receiving an ad from
   * @param adsPosition       The configuration name that identifies the ad space to which this ad will be shown
   * @param listeners         The {@link ArrayList} of waiting {@link AdPoolListener}s
   * @param ads               The loaded ad objects
   * @return whether another ad should be loaded right away
   */
  private boolean onAdLoaded(AdNetwork adNetwork, String adsPosition, ArrayList<AdPoolListener> listeners,
                             final Object... ads) {
    //keep weak references to the loaded ads
    for (int i = 0; i < ads.length; i++) adRefs.add(new WeakReference<Object>(ads[i]));

    // Rebuilt from network and position, giving the same key requestAd used, so the result lands
    // in that entry.
    String key = buildCacheKey(adNetwork, adsPosition);
    AdCacheItem adCacheItem = cacheItems.get(key);
    adCacheItem.noFill = false;
    AdEntry adEntry = new AdEntry(adNetwork, ads);
    // cacheMinutes 2000 gives 2000 * 60 * 1000 = 120,000,000 ms, which still fits in an int.
    adEntry.expiresAt = System.currentTimeMillis() + adCacheItem.cacheMinutes * 60 * 1000;
    if (listeners.size() > 0) {
      try {
        // fromCache is false, so nothing is removed from cachedAds; if the listener declines the
        // ad, deliverCachedAd caches it later on the main thread.
        deliverCachedAd(key, getInstance().getAdUnitId(adNetwork, adsPosition), listeners.get(0), adEntry, false);
        removeListener(adCacheItem, 0);
        AdLogger.logInfo(AdPoolManager.class.getSimpleName() + " Success! Returned to waiting Listener  listener.size() : "
            + listeners.size() + " adManagerItem.cachedBanners.size() : " + adCacheItem.cachedAds.size());
        // True only when caching is on and, after delivery, no listener waits and the cache is
        // empty, telling the caller to load one more ad in advance.
        if (adCacheItem.cacheMinutes > 0 && listeners.size() == 0 && adCacheItem.cachedAds.size() == 0)
          return true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (adCacheItem.cacheMinutes > 0) {
      AdLogger.logInfo(AdPoolManager.class.getSimpleName() + " Success! Cached ");
      // With nobody waiting, the ad goes to the end of the cache and no further load is requested.
      adCacheItem.cachedAds.add(adEntry);
    }
    return false;
  }

  private void enqueueRequest(HashMap request) {
    synchronized (pendingRequests) {
      // notifyAll wakes the loader thread from its wait in the empty-queue branch.
      pendingRequests.add(request);
      pendingRequests.notifyAll();
    }
  }

  private int pendingSize() {
    synchronized (pendingRequests) {
      return pendingRequests.size();
    }
  }

  private HashMap pendingAt(int i) {
    synchronized (pendingRequests) {
      return pendingRequests.get(i);
    }
  }

  private AdCacheItem findCacheItem(ArrayList<AdPoolListener> listeners) {
    for (AdCacheItem item : cacheItems.values()) {
      // Compares with == because callbacks hold the same list object that loadBanner took from the
      // item.
      if (item.listeners == listeners) return item;
    }
    return null;
  }

  /**
   * Returns the ad format used for an ad space; currently always native.
   *
   * @param adsPosition The ad space we are checking
   * @return the ad format of the ad space
   */
  /** Banner heights (dp) a mediation controller may ask for. */
  public static final int BANNER_320x50 = 50;
  public static final int BANNER_320x90 = 90;
  public static final int BANNER_320x250 = 250;

  public AdFormat getBannerType(String adsPosition) {
    // Every caller gets the same format, so cache keys and the branches of loadBanner and the
    // loader thread always follow the native path.
    return AdFormat.NATIVE;
  }

  /**
   * Our interface for requesting information about which Ad Networks should be loaded
   *
   * @param adsPosition The ad space for which we need to determine which ad networks to load
   * @param callback    the NetworkOrderListener to be notified once a set of networks is chosen
   */
  public void requestNetworks(String adsPosition, NetworkOrderListener callback) {
    addCallback(callback);
    // Selection runs synchronously; when it returns null the callback is never invoked.
    final AdNetwork[] networks = selectNetworks(adsPosition);
    if (networks != null) callback.onNetworksSorted(networks);
    // The callback is registered only for the length of this call.
    callbacks.remove(callback);
  }

  /**
   * Adds a NetworkOrderListener as a callback
   *
   * @param callback the NetworkOrderListener to add
   */
  private void addCallback(NetworkOrderListener callback) {
    // A null callback or one already present is not added again.
    if (callback != null && !callbacks.contains(callback))
      callbacks.add(callback);
  }

  public void setActivity(Activity activity) {
    this.activityRef = new WeakReference<Activity>(activity);
    // Config initialization is triggered only when a config already exists.
    if (MXMAdManager.getInstance().getConfig() != null)
      MXMAdManager.getInstance().getConfig().initIfNeeded();
  }

  public void setContext(Context context) {
    // Keeps the first context that is still alive; storing the application context avoids holding
    // on to an activity, and a null argument stores an empty reference that a later call can
    // replace.
    if ((appContext == null || appContext.get() == null)) {
      appContext = new WeakReference<Context>(context != null ? context.getApplicationContext() : null);
    }
  }

  public ArrayList<AdNetwork[]> getNetworkChains(String adsPosition) {
    // Null when no chain is registered for the position, which selectNetworks treats as nothing to
    // exclude.
    return networkChains.get(adsPosition);
  }

  public void removeNetworkChains(String adsPosition) {
    networkChains.remove(adsPosition);
  }

  public Context getContext() {
    // Null before setContext or once the stored context has been collected; load methods pass this
    // straight to the ad SDKs.
    return appContext != null ? appContext.get() : null;
  }
}
