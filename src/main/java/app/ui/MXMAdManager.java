package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Process-wide holder of the ad configuration and of contexts waiting for a Flurry session.
 */
public class MXMAdManager {

    private static volatile MXMAdManager instance;
    
    private AdNetworkConfig config;
    
    private ArrayList<WeakReference<Context>> contexts = new ArrayList<WeakReference<Context>>();

    static Class lock = MXMAdManager.class;

    protected MXMAdManager() { }

    /**
     * Internal accessor to the current ad configuration.
     */
    public AdNetworkConfig getConfig() {
        return config;
    }

    /**
     * Accessor to get initialized instance with concurrent access check.
     *
     * @return the instance to the ad manager
     */
    public static MXMAdManager getInstance() {
        // Created lazily. The class object is the lock, so only one instance is built.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MXMAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes the library and ad management logic.
     *
     * @param config a configuration specifying ads identifications
     * @param adStart true if ad update should start automatically after init
     */
    public synchronized void initialize(final AdNetworkConfig config, final boolean adStart) {

        // Check if Android version is high enough for MXMad, must be gingerbread and up
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            // The version is checked before the null-config check.
            throw new IllegalArgumentException("MXMAd requires Android 2.3 (Gingerbread - API Version 9) or later");
        }

        // Force configuration
        if (config == null) {
            throw new IllegalArgumentException("MXMAd configuration can not be initialized with null");
        }

        // Reload configuration
        if (this.config == null) {
            AdLogger.logInfo(String.format("Initialize MXMAd v%s with configuration", ""));
        } else {
            AdLogger.logInfo("Configuration refreshed");
        }
        // Every call replaces the configuration. With adStart false, AdPoolManager is fetched but not
        // started.
        this.config = config;

        // Start ad launch process
        final AdPoolManager adManager = AdPoolManager.getInstance();
        if (adStart) adManager.start();
    }

    /**
     * Verifies if a class is available in package or not
     *
     * @param className
     * @return true if class is available in package, else false
     */
    public static boolean isClassAvailable(String className) {
        try {
            // Only Exceptions count as absent. Errors such as linkage failures propagate.
            Class.forName(className);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Converts dp to pixels using the system display density.
     */
    public static int dpToPx(int dp) {
        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Uses system display metrics. At density 2.625, 10dp becomes 26.25 and rounds to 26.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Public access to the debug state of the current configuration.
     *
     * @return true if a configuration is set and it has debugging enabled
     */
    public boolean isAdsEnabled() {
        // Returns the config's debug flag; AdLogger uses it to gate ad error logs.
        return getConfig() != null && getConfig().isDebug();
    }

    /**
     * Isolate the implementation to facilitate retrieval in a consistence and centralized way.
     *
     * @return the current location from the configuration
     */
    public Location getLocation() {
        if (getConfig() != null) {
            return getConfig().getLocation();
        }
        return null;
    }

    public boolean isTrackingEnabled() {
        return getConfig() != null && getConfig().isLoggingEnabled();
    }

    /**
     * Start the Flurry session
     */
    public void startFlurrySession(Context context) {
    	try {
			// When Flurry is not enabled, the context is kept weakly instead, so the list does not
			// hold activities alive. The list is exposed through getContexts.
			if (isNetworkEnabled(AdNetwork.FLURRY)) {
				FlurryAgent.onStartSession(context);
			} else {
				contexts.add(new WeakReference<Context>(context));
			}
		} catch (Exception e) {
			AdLogger.logError(e.toString());
		}    	
    }

    /**
     * Determine if a network is enabled or not.
     */
    private boolean isNetworkEnabled(AdNetwork adNetwork) {
    	if (config != null && config.getInitStates() != null 
    			&& config.getInitStates().containsKey(adNetwork)) {				
			// The stored Boolean is unboxed. A null value throws, which the callers' try blocks
			// catch.
			return config.getInitStates().get(adNetwork);				
		}
		return false;
	}

	/**
     * Stop the Flurry session
     */
    public void endFlurrySession(Context context) {
    	try {			
			if (isNetworkEnabled(AdNetwork.FLURRY)) {
				FlurryAgent.onEndSession(context);
			} else {
				// The iterator's remove avoids ConcurrentModificationException. Every entry for
				// this context goes; cleared references stay in the list.
				for (Iterator<WeakReference<Context>> iterator = contexts.iterator(); iterator.hasNext();) {
					WeakReference<Context> elt = iterator.next();
					Context ref = elt.get();
					if (ref != null && ref.equals(context)) {
						iterator.remove();
					}
				}			
			}	    	    	    		
    	} catch (Exception e) {
    		AdLogger.logError(e.toString());
    	}       	
    }

	/** Gets the contexts */
	public ArrayList<WeakReference<Context>> getContexts() {
		return contexts;
	}

}
