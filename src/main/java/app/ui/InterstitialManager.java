/*
 * Decides when an interstitial ad may appear and shows it, in one of two ways. It either renders a
 * native ad into its own full-screen card, or shows a classic interstitial taken from an in-memory
 * cache. The static entry points all route to one lazily created instance. Its showInterstitial
 * checks the screen and fragment, the grace period since the last show, a daily cap kept in
 * SharedPreferences and a session frequency, then picks a premium dialog, a native load or a
 * cached classic ad. A shown native card stays in pendingAds, keyed by its activity, until it is
 * dismissed; it can shrink into a host strip, driven by CountdownHandler timers. handleRestart
 * reads lastScreenClass, so onScreenOpen has to run for each screen first.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.google.android.gms.ads.MobileAds;
import android.support.v4.content.res.ResourcesCompat;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.landalor.android.model.service.MXMServiceAppAds;
import com.landalor.android.ui.fragment.AlbumDetailFragment;
import com.landalor.android.ui.fragment.mymusic.ArtistAlbumBrowserFragment;
import com.landalor.android.ui.fragment.mymusic.MyMusicFragment;
import com.landalor.android.ui.fragment.spotify.SpotifyChartsFragment;
import com.landalor.android.ui.fragment.spotify.SpotifyPlaylistsFragment;
import com.landalor.android.ui.fragment.spotify.SpotifySongsFragment;
import com.landalor.android.ui.fragment.spotify.SpotifyTabFragment;
import com.landalor.android.ui.fragment.spotify.SpotifyTranslationsFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class InterstitialManager
{
	
	/**
	 * Created on the first getInstance call; the Context given then opens the preferences, and any
	 * later Context is ignored.
	 */
	private static InterstitialManager instance = null;
	
	private static final String TAG = "InterstitialManager";
	
	private static final String SHARED_PREF = ".SHARED_PREF";
	
	/**
	 * Holds the epoch milliseconds of the most recent show; when the key is absent, reads fall
	 * back to 0.
	 */
	private static final String PREF_LAST_SHOW_TIMESTAMP = TAG + SHARED_PREF + ".PREF_LAST_SHOW_TIMESTAMP";
	
	/**
	 * Counts the shows of the current calendar day; resetDailyCountIfNewDay zeroes it when the
	 * stored timestamp falls on another day.
	 */
	private static final String PREF_DAILY_ADS_COUNTER = TAG + SHARED_PREF + ".PREF_DAILY_ADS_COUNTER";
	
	private SharedPreferences prefs;
	
	/**
	 * Maps each screen key from getKey to its visible native card. putAd skips a null view, so
	 * classic ads and the premium dialog are never recorded here.
	 */
	private HashMap<String, InterstitialView> pendingAds;
	
	/**
	 * Holds preloaded classic interstitials per type; native ads are cached by NativeAdFetcher
	 * instead.
	 */
	private InterstitialCache adCache;
    
    /**
     * The class of the last screen passed to handleScreenOpen, read by handleRestart and by the
     * next handleScreenOpen.
     */
    private Class<? extends MxmActivity> lastScreenClass;
	
	// Singleton ---------------------------------------------------------------------------------------------------------------------------------
	
	private static InterstitialManager getInstance(Context context)
	{
		// No locking here; whichever caller arrives first decides the Context used for the
		// preferences.
		if (instance == null)
			instance = new InterstitialManager(context);
		return instance;
	}
	
	
	
	// Public API --------------------------------------------------------------------------------------------------------------------------------
	
	public static void init(Context context)
	{
		// Creating the instance and preloading happen together, so ads can be ready before the
		// first show request.
		getInstance(context).preloadAds(context);
	}
	
	/**
	 * Attempts to show a new ad. Ad will be shown ONLY IF:
	 * <ul>
	 * <li>Ad is allowed for specified ad type (see {@link InterstitialType#isEnabled()})</li>
	 * <li>Time since last ad is greater than grace period (see {@link #isTimeToShow()})</li>
	 * <li>Daily limit is not already reached (see {@link #isDailyLimitReached()})</li>
	 * </ul>
	 * 
	 * @returns TRUE if the request was successful (i.e. ad is shown or will be shown), FALSE otherwise
	 */
	public static boolean show(MxmActivity activity, InterstitialType type, InterstitialCallback listener)
	{
		return getInstance(activity).showInterstitial(activity, type, listener);
	}
	
	/**
	 * Dismiss an ad that has been previously shown for the given screen, if found
	 * 
	 * @returns TRUE if a ad has been dismissed, FALSE otherwise
	 */
	public static boolean dismiss(MxmActivity activity)
	{
		// Passes false, so the card is removed at once without the fade-out.
		return getInstance(activity).dismissAd(activity, false);
	}
	
	/**
	 * Checks if an ad has been shown and not dismissed yet for the given screen
	 * 
	 * @returns TRUE if a ad has been shown for given screen, FALSE otherwise
	 */
	public static boolean hasPendingAd(MxmActivity activity)
	{
		return getInstance(activity).hasAd(activity);
	}
	
	/**
	 * Handle custom logic to handle messages onRestart()
	 */
	public static void onRestart(MxmActivity activity)
	{
		getInstance(activity).handleRestart(activity);
	}
	
	/**
	 * Handle custom logic to handle messages when resuming or creating a new screen
	 */
	public static void onScreenOpen(MxmActivity activity)
	{
		getInstance(activity).handleScreenOpen(activity);
	}
	
	/**
	 * Handles a pending ad for the given screen: a minimized ad is dismissed, a full screen ad is minimized or dismissed
	 * 
	 * @return TRUE if a pending full screen ad has been found
	 */
	public static boolean tryShow(MxmActivity activity)
	{
		// A full-screen card found here is minimized or dismissed; a minimized one is dropped.
		return getInstance(activity).showPendingAd(activity);
	}
	
	/**
	 * Handle a Fragment transition
	 */
	public static void onFragmentTransition(MxmActivity activity, Class<? extends Fragment> fromFragment, Class<? extends Fragment> toFragment)
	{
		getInstance(activity).handleFragmentTransition(activity, fromFragment, toFragment);
	}
	
	
	
	// Logic -------------------------------------------------------------------------------------------------------------------------------------
	
	private InterstitialManager(Context context)
	{
		this.pendingAds = new HashMap<String, InterstitialManager.InterstitialView>();
		this.adCache = new InterstitialCache();
		// The preferences file name is the same TAG + SHARED_PREF prefix that both keys start
		// with.
		this.prefs = context.getSharedPreferences(TAG + SHARED_PREF, PrefsMode.getMode());
	}
	
	private void preloadAds(Context context)
	{
		MXMServiceAppAds ads = ConfigManager.getService(ServiceType.APPADS).getAppAds();
		if (context == null || ads == null) return;
		// Preloading also needs the cache flag, on top of the daily cap and session frequency
		// checks that loadAd repeats for each type.
		if (!ads.isCacheEnabled() || isDailyLimitReached() || !shouldShowByFrequency(context)) return;
		// Walks BACK and OPEN; loadAd re-checks each type on its own and may skip it.
		for (InterstitialType type : InterstitialType.values()) loadAd(context, type);
	}
	
	private void loadAd(Context context, final InterstitialType type)
	{
		MXMServiceAppAds ads = ConfigManager.getService(ServiceType.APPADS).getAppAds();
		if (context == null || ads == null) return;
		boolean native_ads = ads.getInterstitialConfig().isNativeEnabled();
		// && binds before ||, so the first term is (native && cache disabled). Native loading
		// therefore needs the cache flag, while classic loading ignores it. Example: native on,
		// cache off gives an early return; native off, cache off goes on to load.
		if (native_ads && !ads.isCacheEnabled() || !type.isEnabled() || isDailyLimitReached() || !shouldShowByFrequency(context)) return;
		// Skips the load when an ad of this type is already cached, which keeps the cache from
		// filling with more than it needs.
		if (getAdCount(context, type) > 0) return;
		// Native path: asks the fetcher to cache one ad for the type's placement; showInterstitial
		// later loads through the same fetcher.
		if (native_ads) NativeAdFetcher.getInstance(context).cacheAds(1, type.getAppAdsPosition());
		else
		{
			// Classic path: the SDK is initialised and the ad built with the application context,
			// so the request does not hold the activity.
			MobileAds.initialize(context.getApplicationContext());
			InterstitialAd interstitial = new InterstitialAd(context.getApplicationContext());
			// Sets the SDK's app volume to 0 before the ad loads.
			MobileAds.setAppVolume(0f);
			interstitial.setAdUnitId(type.getClassicAdUnit());
			// The listener puts the ad into adCache only once it reports loaded; a failed load
			// just records an error event.
			interstitial.setAdListener(new AdMobInterstitialListener(this, type, interstitial));
			interstitial.loadAd(new AdRequest.Builder().build());
		}
	}
	
	private int getAdCount(Context context, InterstitialType type)
	{
		MXMServiceAppAds ads = ConfigManager.getService(ServiceType.APPADS).getAppAds();
		if (context == null || type == null ||ads == null) return 0;
		if (ads.getInterstitialConfig().isNativeEnabled())
		{
			try
			{
				// With direct deals off the first key stays null, and whatever the fetcher reports
				// for it is still added to the sum.
				String defTile = null;
				if (ads.isDirectDealEnabled()) defTile = type.getPlacementDFPAdUnit();
				int count1 = NativeAdFetcher.getInstance(context).getCachedAdCount(defTile);
				int count2 = NativeAdFetcher.getInstance(context).getCachedAdCount(type.getAppAdsPosition().getAdsPositionString());
				// The total covers ads cached under the ad-unit path and under the placement
				// string. Example: 1 + 0 gives 1, which is enough for loadAd to skip. Any
				// exception yields 0.
				return count1 + count2;
			} catch (Exception e) { e.printStackTrace(); return 0; }
		}
		else
		{
			// Classic mode counts only the in-memory cache.
			if (adCache == null) return 0;
			return adCache.countAds(type);
		}
	}
	
	private boolean showInterstitial(MxmActivity activity, InterstitialType type, InterstitialCallback listener)
	{
		AppLogger.info(TAG, "_showInterstitial");
		MXMServiceAppAds ads = ConfigManager.getService(ServiceType.APPADS).getAppAds();
		if (activity == null || ads == null) return false;
		// When the normal checks fail, matchesType is asked again without the enabled flag. A
		// screen that would host this type can then still get the premium dialog instead of an ad.
		if (!canShow(activity, type))
		{
			if (matchesType(activity, type, false))
			{
				if (!PremiumPrompt.shouldShowInterstitial(activity)) return false;
				return GetPremiumDialog.show(activity, GetPremiumDialog.ShowingMode.INTERSTITIAL);
			}
			else return false;
		}
		else
		{
			// The premium dialog takes precedence even when an ad is allowed. It is counted like
			// an ad: onAdShown stamps the time, bumps the daily counter, tracks and preloads, but
			// records no pending view because the view is null.
			if (PremiumPrompt.shouldShowInterstitial(activity) && GetPremiumDialog.show(activity, GetPremiumDialog.ShowingMode.INTERSTITIAL)) onAdShown(activity, null, type);
			else
			{
				if (ads.getInterstitialConfig().isNativeEnabled())
				{
					// Native path is asynchronous: true is returned before any ad arrives, and
					// NativeAdLoadCallback builds and attaches the card later.
					NativeAdLoadCallback cb = new NativeAdLoadCallback(this, activity, type, listener);
					NativeAdFetcher.getInstance(activity).loadAdsDefault(1, cb, type.getAppAdsPosition());
				}
				else
				{
					// Classic path shows only what was preloaded; the oldest cached ad is taken
					// and removed.
					InterstitialAd interstitial = adCache.pollAd(type);
					if (interstitial == null)
					{
						// With nothing cached, a load is started for a later request and this
						// request reports false.
						loadAd(activity, type);
						return false;
					}
					interstitial.show();
					// The null view means classic ads never enter pendingAds, so hasPendingAd and
					// dismiss do not see them.
					onAdShown(activity, null, type);
				}
			}
			return true;
		}
	}
	
	private boolean dismissAd(MxmActivity activity, boolean animate)
	{
		if (activity == null) return false;
		InterstitialView view = getAd(activity);
		if (view == null) return false;
		view.dismiss(animate);
		return true;
	}
	
	private boolean hasAd(MxmActivity activity)
	{
		return getAd(activity) != null;
	}
	
	/**
	 * lastScreenClass holds the previously opened screen, set by handleScreenOpen. A BACK ad is
	 * requested only when that screen is a PlblActivity and the restarted one is the default
	 * activity.
	 */
	private void handleRestart(MxmActivity activity)
	{
		AppLogger.info(TAG, "onRestart()");
		if (lastScreenClass == null || activity == null) return;
		// isAssignableFrom also accepts subclasses, so any PlblActivity subtype counts as the
		// previous screen.
		boolean isBack = PlblActivity.class.isAssignableFrom(lastScreenClass);
		boolean isDefault = MxmApplication.getDefaultActivityClass().isAssignableFrom(activity.getClass());
		if (isBack && isDefault)
		{
			// No ad when the current fragment is an album detail or an artist album browser
			Fragment current = activity.getFragment();
			// activity.showInterstitial is only asked for BACK when a fragment is present and it
			// is neither of the two excluded types.
			if (current != null && !(current instanceof AlbumDetailFragment) && !(current instanceof ArtistAlbumBrowserFragment)) activity.showInterstitial(InterstitialType.BACK);
		}
	}
	
	private void handleScreenOpen(MxmActivity activity)
	{
		if (activity == null) return;
		// Compares against the class recorded on the previous open, and so must run before
		// lastScreenClass is overwritten below. Example: coming from the default activity into a
		// screen that hosts interstitials requests OPEN.
		if (lastScreenClass != null && activity.hasInterstitial() && MxmApplication.getDefaultActivityClass().isAssignableFrom(lastScreenClass))
			activity.showInterstitial(InterstitialType.OPEN);
		lastScreenClass = activity.getClass();
	}
	
	private void handleFragmentTransition(MxmActivity activity, Class<? extends Fragment> fromFragment, Class<? extends Fragment> toFragment)
	{
		if (activity == null || fromFragment == null || toFragment == null) return;
		// Any card pending for this screen is removed without animation before the transition is
		// judged.
		dismiss(activity);
		if (MxmApplication.getDefaultActivityClass().isAssignableFrom(activity.getClass()))
		{
			boolean isMyMusicParent = MyMusicFragment.class.isAssignableFrom(fromFragment);
			boolean isMyMusicChild = AlbumDetailFragment.class.isAssignableFrom(toFragment) || ArtistAlbumBrowserFragment.class.isAssignableFrom(toFragment);
			boolean isSpotifyParent = SpotifyTabFragment.class.isAssignableFrom(fromFragment);
			boolean isSpotifyChild = 
					SpotifyChartsFragment.class.isAssignableFrom(toFragment) ||
					SpotifySongsFragment.class.isAssignableFrom(toFragment) ||
					SpotifyTranslationsFragment.class.isAssignableFrom(toFragment);
			// Only parent-to-child moves qualify. Example: MyMusicFragment to AlbumDetailFragment,
			// or SpotifyTabFragment to SpotifySongsFragment, requests OPEN; the reverse direction
			// or a move between other fragments does nothing.
			if ((isMyMusicParent && isMyMusicChild) || (isSpotifyParent && isSpotifyChild)) activity.showInterstitial(InterstitialType.OPEN);
		}
	}
	
	private boolean showPendingAd(MxmActivity activity)
	{
		InterstitialView view = getAd(activity);
		if (view == null) return false;
		// A minimized card is dropped at once and reported as false, since it is not full screen.
		if (!view.isFullscreen())
		{
			view.dismiss(false);
			return false;
		}
		// While the skip countdown runs, neither branch fires, yet true is still returned so the
		// caller knows a full-screen card is covering the screen.
		if (view.canDismiss() && isMinimizedModeEnabled()) view.minimize();
		else if (view.canDismiss()) view.dismiss(true);
		return true;
	}
	
	private void onAdDismissed(MxmActivity activity, InterstitialView view)
	{
		// Removing the entry lets canShow allow the next ad for this screen.
		removeAd(activity);
	}
	
	private void onAdShown(MxmActivity activity, InterstitialView view, InterstitialType type)
	{
		// The bookkeeping runs first; view.onShown then registers clicks and starts timers on a
		// card already recorded as pending.
		putAd(activity, view);
		saveLastShowTime();
		incrementDailyCount();
		trackShow(type);
		if (view != null) view.onShown();
		// Starts preloading a replacement right away; loadAd's own checks, such as the daily cap,
		// may skip it.
		if (type != null) loadAd(activity, type);
	}
	
	private boolean canShow(MxmActivity activity, InterstitialType type)
	{
		// getAd(activity) == null allows only one card per screen at a time. The cheap checks come
		// before the preference and session lookups.
		return activity != null &&
			getAd(activity) == null &&
			isEligible(activity, type)&&
			isTimeToShow() &&
			!isDailyLimitReached() &&
			shouldShowByFrequency(activity);
	}
	
	private boolean isEligible(MxmActivity activity, InterstitialType type)
	{
		return matchesType(activity, type, true);
	}
	
	/**
	 * checkEnabled lets showInterstitial test whether the screen fits the type even when the type
	 * itself is switched off in config.
	 */
	private boolean matchesType(MxmActivity activity, InterstitialType type, boolean checkEnabled)
	{
        if (activity == null || !activity.hasInterstitial()) return false;
        if (checkEnabled && !type.isEnabled()) return false;
        Fragment current = activity.getFragment();
        switch (type)
        {
        case BACK:
        	// If we are in Music - Library or Home, allow it
        	return (current instanceof MyMusicFragment || current instanceof SpotifyTabFragment);
        case OPEN:
        	// If we are in one of the two indexed main fragments of Music or Spotify, allow it
        	return MxmApplication.getDefaultActivityClass().isAssignableFrom(activity.getClass())
        			&& (current instanceof MyMusicFragment || current instanceof SpotifyTabFragment)
        		// If we are in an AlbumDetailActivity, allow it
        		|| AlbumDetailActivity.class.isAssignableFrom(activity.getClass()) && current instanceof AlbumDetailFragment
        		// If we are in a SpotifyplaylistsActivity, allow it
        		|| SpotifyPlaylistsActivity.class.isAssignableFrom(activity.getClass()) && current instanceof SpotifyPlaylistsFragment;
        default: return !(ViewUtils.isLandscape(activity) && !ViewUtils.isTablet720(activity)); // For other types, suppress only if in landscape smartphone mode
        }
    }
	
	private boolean isTimeToShow()
	{
		MXMServiceAppAds ads = ConfigManager.getService(ServiceType.APPADS).getAppAds();
		// A missing config reports "not yet", so no ad is shown.
		if (ads == null) return false;
		MXMServiceAppAds.INTERSTITIAL_CONFIG config = ads.getInterstitialConfig();
		if (config == null) return false;
		long last = getLastShowTime();
		// With no stored time the default 0 makes the gap huge, so the first show passes. Example:
		// grace 60000 ms and a show 45 s ago gives 45000 > 60000, which is false.
		return last < 0 || last == -1 ||System.currentTimeMillis() - last > config.getGracePeriodMillis();
	}
	
	private boolean isDailyLimitReached()
	{
		try
		{
			// The counter is zeroed on a new day before it is read, so yesterday's shows do not
			// count against today's cap.
			resetDailyCountIfNewDay();
			MXMServiceAppAds.INTERSTITIAL_CONFIG config = ConfigManager.getService(ServiceType.APPADS).getAppAds().getInterstitialConfig();
			// A cap of -1 means unlimited. Example: cap 3 with 3 shows today is reached. Any
			// exception, such as a missing config, reports the cap as not reached.
			return config.getFrequencyCap() != -1 && getDailyCount() >= config.getFrequencyCap();
		} catch (Exception e) { e.printStackTrace(); return false; }
	}
	
	private boolean shouldShowByFrequency(Context context)
	{
		MXMServiceAppAds.INTERSTITIAL_CONFIG config = ConfigManager.getService(ServiceType.APPADS).getAppAds().getInterstitialConfig();
		int delta = config.getDeltaSession();
		// A delta of 0 or less allows every session. Otherwise only sessions whose count is a
		// multiple of delta pass; with delta 3, counts 3 and 6 pass and 4 fails.
		return delta <= 0 || (SessionManager.getSessionCount(context) % delta == 0);
	}
    
    /**
     * Any missing config level means minimized mode is off.
     */
    public boolean isMinimizedModeEnabled() {
    	MXMServiceAppAds ads = ConfigManager.getService(ServiceType.APPADS).getAppAds();
    	if (ads == null) return false;
		MXMServiceAppAds.INTERSTITIAL_CONFIG config = ads.getInterstitialConfig();
    	if (config == null) return false;
		return config.isMinimizedEnabled();
    }
	
	
	
	// Shared prefs ------------------------------------------------------------------------------------------------------------------------------
	
	private long getLastShowTime()
	{
		// Without preferences this reports "just shown", which makes isTimeToShow fail unless the
		// grace period is negative.
		if (prefs == null) return System.currentTimeMillis();
		return prefs.getLong(PREF_LAST_SHOW_TIMESTAMP, 0);
	}
	
	private void saveLastShowTime()
	{
		if (prefs == null) return;
		// apply() writes in the background, while later reads through the same SharedPreferences
		// already see the new value.
		prefs.edit().putLong(PREF_LAST_SHOW_TIMESTAMP, System.currentTimeMillis()).apply();
	}
	
	private int getDailyCount()
	{
		if (prefs == null) return 0;
		try { return prefs.getInt(PREF_DAILY_ADS_COUNTER, 0); }
		catch (Exception e) { e.printStackTrace(); return 0; }
	}
	
	private void incrementDailyCount()
	{
		if (prefs == null) return;
		try
		{
			try
			{
				// Read-modify-write with no lock, run from onAdShown.
				int count = getDailyCount();
				prefs.edit().putInt(PREF_DAILY_ADS_COUNTER, count + 1).apply();
			} catch (Exception e) { e.printStackTrace(); }	
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	private void resetDailyCountIfNewDay()
	{		
		try
		{
			long last = getLastShowTime();
			// A stored 0 is not negative, so with no recorded show the date comparison below runs
			// against a past day and zeroes the counter.
			if (last < 0) return;
			Calendar lastCal = Calendar.getInstance();
			lastCal.setTimeInMillis(last);
			Calendar todayCal = Calendar.getInstance();
			todayCal.setTimeInMillis(System.currentTimeMillis());
			// Year is compared as well, so the same day-of-year in a different year still counts
			// as a new day.
			if (todayCal.get(Calendar.DAY_OF_YEAR) != lastCal.get(Calendar.DAY_OF_YEAR) ||
				todayCal.get(Calendar.YEAR) != lastCal.get(Calendar.YEAR))
					resetDailyCount();
		} catch (Exception e) { resetDailyCount(); }
	}
	
	private void resetDailyCount()
	{
		if (prefs == null) return;
		try { prefs.edit().putInt(PREF_DAILY_ADS_COUNTER, 0).apply(); }
		catch (Exception e) { e.printStackTrace(); }
	}
	
	
	
	// Pending ads -------------------------------------------------------------------------------------------------------------------------------
	
	private InterstitialView getAd(MxmActivity activity)
	{
		String key = getKey(activity);
		// A null activity gives a null key, which reads as "no pending card".
		if (TextUtils.isEmpty(key)) return null;
		return pendingAds.get(key);
	}
	
	private InterstitialView removeAd(MxmActivity activity)
	{
		String key = getKey(activity);
		if (TextUtils.isEmpty(key)) return null;
		return pendingAds.remove(key);
	}
	
	private void putAd(MxmActivity activity, InterstitialManager.InterstitialView view)
	{
		String key = getKey(activity);
		if (TextUtils.isEmpty(key) || view == null) return;
		pendingAds.put(key, view);
	}
	
	private String getKey(MxmActivity activity)
    {
		if (activity == null) return null;
        // The key joins the class text and hashCode, so two live instances of one activity class
        // are kept apart as long as their hash codes differ.
        return activity.getClass().toString() + activity.hashCode();
    }
	
	
	
	// Ad view -----------------------------------------------------------------------------------------------------------------------------------
	
	public static class InterstitialView implements View.OnClickListener
	{
		
		/**
		 * Read once at construction; later config changes do not reach a card that already exists.
		 */
		private MXMServiceAppAds.INTERSTITIAL_CONFIG config;
		
		/**
		 * True from the start of the minimize animation until the last minimized element has faded
		 * in; it blocks a second minimize.
		 */
		private boolean animating = false;
		
		/**
		 * Weak, so the timer handler and listeners that hold this card do not keep a finished
		 * activity reachable.
		 */
		private WeakReference<MxmActivity> screenRef;
		
		private NativeAd nativeAd;
		
		private InterstitialCallback listener;
		
		/**
		 * Decides whether the sponsored labels carry the AdChoices icon; set in setupAd from the
		 * ad's source.
		 */
		private boolean showAdChoices;
		
		// Full mode
		
		private ViewGroup hostRoot;
		
		/**
		 * Inflated with no parent; NativeAdLoadCallback adds it to the activity root. Registration
		 * may leave it wrapped in a NativeAdView, which is why removal and tagging check the
		 * parent.
		 */
		private ViewGroup fullContainer;
		
		private ViewGroup bodyView;
		
		/**
		 * The area passed to ad registration in full mode, together with the individual clickable
		 * views.
		 */
		private ViewGroup bodyToRegister;
		
		private TextView countdownView;
		
		private CornerRoundedLayout iconRound;
		
		private ImageView iconView;
		
		private CornerRoundedLayout imageRound;
		
		private MediaView imageView;
		
		private TextView titleView;
		
		private TextView descriptionView;
		
		private CornerRoundedLayout ctaRound;
		
		private TextView ctaView;
		
		private CornerRoundedLayout closeRound;
		
		private TextView closeButton;
		
		private ProgressBar progressBar;
		
		private TextView sponsoredLabel;
		
		// Minimized mode
		
		private ViewGroup minimizedContainer;
		
		/**
		 * Sized and registered separately from the full card; its first child is the minimized
		 * registration target.
		 */
		private ViewGroup minimizedBody;
		
		private CornerRoundedLayout minimizedIconRound;
		
		private ImageView minimizedIconView;
		
		private TextView minimizedTitleView;
		
		private TextView minimizedCtaView;
		
		private ImageView minimizedCloseButton;
		
		private TextView minimizedSponsoredView;
		
		private InterstitialType type;
		
		/**
		 * Drives the visible countdown, the skip timer and auto-dismiss for this card only.
		 */
		private CountdownHandler countdownHandler;
		
		/**
		 * Shared by full and minimized registration, so clicks and impressions from either mode
		 * are tracked the same way.
		 */
		private FacebookAdListener adListener;
		
		// Init --------------------------------------------------------------------------------------------------------------------------------
		
		public InterstitialView(MxmActivity activity, NativeAd ad, InterstitialType type, InterstitialCallback listener)
		{
			this.screenRef = new WeakReference<MxmActivity>(activity);
			this.nativeAd = ad;
			this.type = type;
			this.listener = listener;
			this.adListener = new FacebookAdListener(activity, type);
			this.config = ConfigManager.getService(ServiceType.APPADS).getAppAds().getInterstitialConfig();
			this.countdownHandler = new CountdownHandler(this);
			setupAd();
		}
		
		private void setupAd()
		{
			// The full view has to be built before the minimized one, because buildMinimizedView
			// takes its width from bodyView.
			MxmActivity activity = screenRef.get();
			if (nativeAd == null || activity == null) return;
			
			// Check ad type
			if (BaseNativeAd.hasExtraData(nativeAd))
			{
				// Wrapped ads show AdChoices only when their extra data is a Google native ad; the
				// other ads are checked by AdChoiceHelper.isFacebookAd.
				Object extraData = ((BaseNativeAd) nativeAd).getExtraData();
				showAdChoices = extraData != null && extraData instanceof com.google.android.gms.ads.formats.NativeAd;
			}
			else showAdChoices = AdChoiceHelper.isFacebookAd(nativeAd);
			
			// Build full view
			buildFullView();
			
			// Build minimized view
			buildMinimizedView();
		}
		
		private void buildFullView()
		{
			MxmActivity activity = screenRef.get();
			if (nativeAd == null || activity == null) return;
			fullContainer = (ViewGroup) LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.interstitial, null, false);
			fullContainer.setOnClickListener(this);
			// The background starts fully opaque; hideFullView and minimize fade its alpha to 0.
			fullContainer.getBackground().setAlpha(255);
			countdownView = (TextView) fullContainer.findViewById(R.id.interstitial_countdown);
			// The countdown label is used only when there is a positive duration and auto focus
			// back is on; otherwise it is hidden and never updated.
			if (config.getDuration() <= 0 || !config.isAutoFocusBack()) countdownView.setVisibility(View.GONE);
			else countdownView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(activity));
			
			// Body
			bodyView = (ViewGroup) fullContainer.findViewById(R.id.interstitial_body);
			bodyToRegister = (ViewGroup) fullContainer.findViewById(R.id.interstitial_body_to_register);
			ViewGroup.MarginLayoutParams pms = (ViewGroup.MarginLayoutParams) ((View) bodyView.getParent()).getLayoutParams();
			// The card width is the screen width less the parent's side margins, capped at 60% of
			// screen height. Example: a 1080x1920 screen with 32 px margins gives min(1152, 1016)
			// = 1016 wide and 1473 tall.
			int maxWidth = ViewUtils.getScreenWidth(activity) - pms.leftMargin - pms.rightMargin;
			maxWidth = (int) Math.min(ViewUtils.getScreenHeight(activity) * 0.6, maxWidth);
			bodyView.getLayoutParams().width = maxWidth;
			bodyView.getLayoutParams().height = (int) (maxWidth * 1.45);
			
			// Icon
			iconRound = (CornerRoundedLayout) fullContainer.findViewById(R.id.interstitial_icon_round);
			iconView = (ImageView) iconRound.findViewById(R.id.interstitial_icon);
			// The icon is downloaded only when it has a URL; otherwise its rounded frame is
			// hidden.
			if (nativeAd.getAdIcon() != null && !TextUtils.isEmpty(nativeAd.getAdIcon().getUrl()))
				NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), iconView);
			else iconRound.setVisibility(View.GONE);
			
			// Image
			imageRound = (CornerRoundedLayout) fullContainer.findViewById(R.id.interstitial_image_round);
			imageRound.setRounded(true, true, false, false);
			imageView = (MediaView) imageRound.findViewById(R.id.interstitial_image);
			imageView.setNativeAd(nativeAd);
			// The media area is half the card width, 508 px in the example above.
			imageView.getLayoutParams().height = (int) (maxWidth * 0.5);
			
			// Title
			titleView = (TextView) fullContainer.findViewById(R.id.interstitial_title);
			titleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(activity));
			titleView.setText(nativeAd.getAdTitle());
			
			// Description
			descriptionView = (TextView) fullContainer.findViewById(R.id.interstitial_description);
			descriptionView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(activity));
			descriptionView.setText(nativeAd.getAdBody());
			
			// CTA
			ctaRound = (CornerRoundedLayout) bodyView.findViewById(R.id.interstitial_cta_round);
			ctaRound.setRounded(true, true, true, true);
			ctaView = (TextView) ctaRound.findViewById(R.id.interstitial_cta);
			ctaView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(activity));
			ctaView.setText(nativeAd.getAdCallToAction());
			
			// Close
			closeRound = (CornerRoundedLayout) fullContainer.findViewById(R.id.interstitial_close_round);
			closeRound.setRounded(true, true, true, true);
			closeButton = (TextView) closeRound.findViewById(R.id.interstitial_close);
			closeButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(activity));
			// The dismiss label is upper-cased in the device locale, matching updateCountdown's
			// reset text.
			closeButton.setText(activity.getString(R.string.interstitial_dismiss).toUpperCase(Locale.getDefault()));
			closeButton.setOnClickListener(this);
			progressBar = (ProgressBar) closeRound.findViewById(R.id.interstitial_progress);
			// With no skip delay the progress bar is hidden and close is usable at once. Otherwise
			// close stays disabled until MSG_MINIMIZE reaches 0 and updateCountdown enables it.
			if (config.getSkipAfter() <= 0) progressBar.setVisibility(View.INVISIBLE);
			else closeButton.setEnabled(false);
			
			// Sponsored
			sponsoredLabel = (TextView) fullContainer.findViewById(R.id.interstitial_sponsored);
			if (showAdChoices)
			{
				// setCompoundDrawables draws nothing unless bounds are set, so the icon is given a
				// 12 dp square first.
				Drawable ad_choice_icon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.adchoice, activity.getTheme());
				int size = (int) ViewUtils.dpToPx(12f, activity);
				if (ad_choice_icon != null) ad_choice_icon.setBounds(0, 0, size, size);
				sponsoredLabel.setCompoundDrawables(ad_choice_icon, null, null, null);
			}
			else sponsoredLabel.setCompoundDrawables(null, null, null, null);
		}
		
		private void buildMinimizedView()
		{
			MxmActivity activity = screenRef.get();
			// Nothing is built unless minimized mode is on and the callback supplies a host;
			// without a host, minimize falls back to dismiss.
			if (nativeAd == null|| activity == null || !config.isMinimizedEnabled()) return;
			if (listener != null) hostRoot = listener.getMinimizedHost();
			if (hostRoot == null) return;
			// Inflated against hostRoot so it gets that parent's layout params, but it is not
			// attached until the minimize animation ends.
			minimizedContainer = (ViewGroup) LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.interstitial_minimized, hostRoot, false);
			
			// Body
			minimizedBody = (ViewGroup) minimizedContainer.findViewById(R.id.interstitial_minimized_body);
			// The strip is 16 dp wider than the full card body.
			minimizedBody.getLayoutParams().width = (int) (bodyView.getLayoutParams().width + ViewUtils.dpToPx(16f, activity));
			
			// Icon
			minimizedIconRound = (CornerRoundedLayout) minimizedBody.findViewById(R.id.interstitial_minimized_icon_round);
			minimizedIconView = (ImageView) minimizedIconRound.findViewById(R.id.interstitial_minimized_icon);
			if (nativeAd.getAdIcon() != null && !TextUtils.isEmpty(nativeAd.getAdIcon().getUrl()))
				NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), minimizedIconView);
			else minimizedIconRound.setVisibility(View.GONE);
			
			// Title
			minimizedTitleView = (TextView) minimizedBody.findViewById(R.id.interstitial_minimized_title);
			minimizedTitleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(activity));
			CharSequence title;
			// With a body the strip reads "title - body". index is the title length, so the " - "
			// separator falls inside the body span. Both spans currently share one font and
			// colour.
			if (TextUtils.isEmpty(nativeAd.getAdBody())) title = nativeAd.getAdTitle();
			else
			{
				SpannableStringBuilder sb = new SpannableStringBuilder();
				sb.append(nativeAd.getAdTitle());
				int index = sb.length();
				sb.append(" - ");
				sb.append(nativeAd.getAdBody());
				TypefaceSpan titleSpan = new TypefaceSpan(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(activity));
				TypefaceSpan bodySpan = new TypefaceSpan(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(activity));
				ForegroundColorSpan titleColor = new ForegroundColorSpan(ColorUtils.resolveColor(activity, R.color.mxm_text_sub));
				ForegroundColorSpan bodyColor = new ForegroundColorSpan(ColorUtils.resolveColor(activity, R.color.mxm_text_sub));
				sb.setSpan(titleSpan, 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(titleColor, 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(bodySpan, index, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(bodyColor, index, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				title = sb;
			}
			minimizedTitleView.setText(title);
			
			// CTA
			minimizedCtaView = (TextView) minimizedBody.findViewById(R.id.interstitial_minimized_cta);
			minimizedCtaView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(activity));
			minimizedCtaView.setText(nativeAd.getAdCallToAction());
			
			// Close button
			minimizedCloseButton = (ImageView) minimizedBody.findViewById(R.id.interstitial_minimized_close);
			minimizedCloseButton.setOnClickListener(this);
			// Widens and heightens the close button by margin_large. Adding the same amount as
			// right and bottom padding keeps the image area the same size, so only the touch area
			// grows.
			int increase = activity.getResources().getDimensionPixelSize(R.dimen.margin_large);
			minimizedCloseButton.getLayoutParams().width += increase;
			minimizedCloseButton.getLayoutParams().height += increase;
			minimizedCloseButton.setPadding(minimizedCloseButton.getPaddingLeft(), minimizedCloseButton.getPaddingTop(),
					minimizedCloseButton.getPaddingRight() + increase, minimizedCloseButton.getPaddingBottom() + increase);
			
			// Sponsored
			minimizedSponsoredView = (TextView) minimizedBody.findViewById(R.id.interstitial_minimized_sponsored);
			if (showAdChoices)
			{
				Drawable ad_choice_icon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.adchoice, activity.getTheme());
				int size = (int) ViewUtils.dpToPx(12f, activity);
				if (ad_choice_icon != null) ad_choice_icon.setBounds(0, 0, size, size);
				minimizedSponsoredView.setCompoundDrawables(ad_choice_icon, null, null, null);
			}
			else minimizedSponsoredView.setCompoundDrawables(null, null, null, null);
		}
		
		
		
		// Animations management ---------------------------------------------------------------------------------------------------------------------
		
		private void dismiss(boolean animate)
		{
			// Does nothing once the activity is gone or when there is no ad, so the pending entry
			// and timers then stay as they are.
			final MxmActivity activity = screenRef.get();
			if (nativeAd == null || activity == null) return;
			// Animation listener
			AnimatorListenerAdapter listener = new AnimatorListenerAdapter()
			{
				// Runs after the visible part is removed: it drops the pending entry, notifies the
				// callback and stops all timers.
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					try
					{
						InterstitialManager.getInstance(activity).onAdDismissed(activity, InterstitialView.this);
						if (InterstitialView.this.listener != null) InterstitialView.this.listener.onAdDismissed();
						countdownHandler.cancelAll();
					} catch (Exception e) { e.printStackTrace(); }
				}
			};
			try
			{
				// Only the visible part animates and carries the listener; the other part is
				// removed silently, so the listener fires at most once.
				if (!isMinimized())
				{
					hideFullView(animate, listener);
					hideMinimizedView(false, null);
				}
				else
				{
					hideFullView(false, null);
					hideMinimizedView(animate, listener);
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		private void hideFullView(boolean animate, final AnimatorListenerAdapter listener)
		{
			final MxmActivity activity = screenRef.get();
			if (nativeAd == null || activity == null) return;
			try
			{
				View target = fullContainer;
				// If ad registration wrapped the card in a NativeAdView, the wrapper is removed
				// instead, together with the card.
				if (fullContainer.getParent() != null && fullContainer.getParent() instanceof NativeAdView) target = (View) fullContainer.getParent();
				final View c = target;	
				if (animate)
				{
					// The background fade runs for the same 200 ms as the body fade and its slide
					// down by 15% of its height.
					ObjectAnimator backAnim = ObjectAnimator.ofInt(target.getBackground(), "alpha", new int[] { 255, 0 });
					backAnim.setDuration(200);
					backAnim.setInterpolator(new LinearInterpolator());
					backAnim.start();
					View body = bodyView;
					if (body.getParent() != null && body.getParent() instanceof NativeAdView) body = (View) body.getParent();
					if (countdownView != null) countdownView.animate().alpha(0f).start();
					body.animate().alpha(0f).setDuration(200).translationY(body.getHeight() * 0.15f).setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							super.onAnimationEnd(animation);
							try
							{
								ViewGroup root = activity.getRoot();
								// The view is removed, and the dismissal listener fired, only when
								// the target sits at an index above 0 in the root; a target that
								// is not attached (-1) skips both.
								if (root != null && root.indexOfChild(c) > 0)
								{
									root.removeView(c);
									if (listener != null) listener.onAnimationEnd(animation);
								}
							} catch (Exception e) { e.printStackTrace(); }
						}
					}).start();
				}
				else
				{
					ViewGroup root = activity.getRoot();
					if (root != null && root.indexOfChild(target) > 0)
					{
						root.removeView(target);
						if (listener != null) listener.onAnimationEnd(null);
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		private void hideMinimizedView(boolean animate, final AnimatorListenerAdapter listener)
		{
			final MxmActivity activity = screenRef.get();
			// A card that was never given a minimized view has nothing to hide here.
			if (nativeAd == null || activity == null || minimizedContainer == null) return;
			try
			{
				if (animate)
				{
					// Fades out while sliding down by half its height, then detaches from whatever
					// parent it has.
					minimizedContainer.animate().alpha(0f).translationY(minimizedContainer.getHeight() * 0.5f).setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							super.onAnimationEnd(animation);
							try
							{
								ViewGroup vp = (ViewGroup) minimizedContainer.getParent();
								if (vp != null) vp.removeView(minimizedContainer);
								// The dismissal listener gets null for the animation, as in the
								// non-animated path.
								if (listener != null) listener.onAnimationEnd(null);
							} catch (Exception e) { e.printStackTrace(); }
						}
					}).start();
				}
				else
				{
					ViewGroup vp = (ViewGroup) minimizedContainer.getParent();
					if (vp != null) vp.removeView(minimizedContainer);
					if (listener != null) listener.onAnimationEnd(null);
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		
		
		// View interactions -------------------------------------------------------------------------------------------------------------------
		
		private void onShown()
		{
			try
			{
				// Clicks are registered only after the card is attached, on the body area plus the
				// full-mode CTA.
				registerClickViews(bodyToRegister, ctaView);
				// The card object is stored as the tag, on the NativeAdView wrapper when present
				// and otherwise on the container.
				View target = (View) fullContainer.getParent();
				if (target != null && target instanceof NativeAdView)
				{
					target.setTag(this);
				}
				else fullContainer.setTag(this);
				
				// Init and start handler
				if (config.getDuration() > 0 && config.isAutoFocusBack()) countdownHandler.startCountdown();
				// The progress bar fills linearly over getSkipAfterMillis, alongside the
				// once-per-second MSG_MINIMIZE ticks that re-enable close.
				if (config.getSkipAfter() > 0)
				{
					// ObjectAnimator resolves "Progress" to ProgressBar.setProgress, moving the
					// bar from 0 to its max.
					ObjectAnimator progressAnimation = ObjectAnimator.ofInt ( progressBar, "Progress", 0, progressBar.getMax());
					progressAnimation.setDuration(config.getSkipAfterMillis());
					progressAnimation.setInterpolator(new LinearInterpolator());
					progressAnimation.start();
					countdownHandler.startMinimizeTimer();
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		private void registerClickViews(View target, View cta)
		{
			ArrayList<View> clickables = new ArrayList<View>();
			// Each clickable view is tagged with its role before the list goes to the ad SDK.
			cta.setTag("ad_cta"); clickables.add(cta);
			imageView.setTag("ad_image"); clickables.add(imageView);	
			iconView.setTag("ad_icon"); clickables.add(iconView);	
			titleView.setTag("ad_title"); clickables.add(titleView);	
			NativeAdFetcher fetcher = NativeAdFetcher.getInstance(screenRef.get());
			if (fetcher.isCachedAdValid(nativeAd, type.getAppAdsPosition())) descriptionView.setTag("ad_body"); clickables.add(descriptionView);	
			if (BaseNativeAd.hasExtraData(nativeAd))
			{
				// Wrapped ads are registered through UnifiedNativeAd with their extra object, the
				// placement string and adListener. Plain ads use the native ad's own
				// registerViewForInteraction instead.
				BaseNativeAd ad = (BaseNativeAd) nativeAd;
				Object extra = ad.getExtraData();
				if (extra != null)
				{
					adListener.setAdSource(ad.getAdSource());
					UnifiedNativeAd.registerView(extra, target, clickables, null, adListener, type.getAppAdsPosition().toString());
				}
			}
			else
			{
				nativeAd.setAdListener(adListener);
				nativeAd.registerViewForInteraction(target, clickables);
			}
			AdChoiceHelper.hideAdMobAdChoice(target);
		}
		
		private void attachMinimizedView()
		{
			try
			{
				if (!config.isMinimizedEnabled()) return;
				// The minimized strip registers its first child and its own CTA, so clicks on the
				// small view are attributed again.
				registerClickViews(minimizedBody.getChildAt(0), minimizedCtaView);
				View target = (View) minimizedBody.getParent();
				if (target != null && target instanceof NativeAdView)
				{
					((NativeAdView) target).setClipChildren(false);
					((NativeAdView) target).setClipToPadding(false);
				}
				// Tagged after registration, like the full container in onShown.
				minimizedContainer.setTag(this);
				
				// Start timer
				if (config.getMinimizedDuration() > 0) countdownHandler.startAutoDismiss();
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		
		
		// Getters -----------------------------------------------------------------------------------------------------------------------------
		
		public boolean isFullscreen()
		{
			return !isMinimized();
		}
		
		public boolean isMinimized()
		{
			// Counts as minimized only while the strip exists, is visible and is attached, so a
			// built but unattached strip still means full screen.
			return minimizedContainer != null && minimizedContainer.getVisibility() == View.VISIBLE && minimizedContainer.getParent() != null;
		}
		
		/**
		 * MSG_MINIMIZE stays queued while the skip countdown ticks. Example: skip 5 posts ticks at
		 * 0 to 5 s, and the tick that shows 0 posts nothing further, so dismissal opens only then.
		 */
		public boolean canDismiss()
		{
			// Dismissing is blocked while the skip countdown is running
			 return countdownHandler == null || !countdownHandler.hasMessages(countdownHandler.MSG_MINIMIZE);
		}
		
		public boolean minimize()
		{
			final MxmActivity activity = screenRef.get();
			if (activity == null) return false;
			// animating blocks a second call during the transition; an already minimized card is
			// left as it is.
			if (animating || isMinimized()) return false;
			if (!canDismiss()) return false;
			// Without the mode or a host to attach to, the card is dismissed with animation and
			// false is returned.
			if (config == null || !config.isMinimizedEnabled() || hostRoot == null)
			{
				dismiss(true);
				return false;
			}
			
			// Start animation
			try
			{
				animating = true;
				// Timers stop first, so the countdown cannot fire minimize again mid-animation and
				// the skip timer stops.
				countdownHandler.cancelAll();
				
				// Set up animation
				View body = this.bodyView;
				if (body != null && body.getParent() != null && body.getParent() instanceof NativeAdView) body = (View) body.getParent();
				// The distance from the body's bottom to the host's inner bottom edge, including
				// the host's translation. Example: host bottom 1800, padding 0, body bottom 1600
				// gives dy 200.
				int dy = ViewUtils.getBottomOnScreen(hostRoot) - hostRoot.getPaddingBottom() + (int)hostRoot.getTranslationY() - ViewUtils.getBottomOnScreen(body);
				// The squeezed body targets the strip height less 8 dp.
				int height = (int) (minimizedBody.getLayoutParams().height - ViewUtils.dpToPx(8f, activity));
				// Divides by body.getBottom(), the bottom edge within the parent. Example: height
				// 200 and bottom 1400 give a scale of about 0.143.
				float scale_y = ((float) height) / ((float) body.getBottom());
				
				// Move and scale body
				body.setPivotY(body.getHeight());
				ViewPropertyAnimator moveAndScaleAnimation = body.animate();
				moveAndScaleAnimation.setDuration(500);
				moveAndScaleAnimation.scaleY(scale_y);
				moveAndScaleAnimation.translationY(dy);
				moveAndScaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
				moveAndScaleAnimation.setListener(new AnimatorListenerAdapter()
				{
					// Makes the swap to the strip run once even if the end callback arrives more
					// than once.
					private boolean ended = false;
					
					@Override
					public void onAnimationEnd(Animator animation)
					{
						super.onAnimationEnd(animation);
						if (!ended)
						{
							ended = true;
							
							// Detach full view
							hideFullView(false, null);
							
							// Attach minimized view then
							hostRoot.addView(minimizedContainer);
							// attachMinimizedView runs after addView because startAutoDismiss
							// requires isMinimized to be true.
							attachMinimizedView();
							
							// Animate minimized components
							minimizedCloseButton.setAlpha(0f);
							minimizedCloseButton.animate().alpha(1f).setDuration(300).start();
							minimizedTitleView.setAlpha(0f);
							minimizedTitleView.setTranslationX(200f);
							minimizedTitleView.animate().alpha(1f).translationX(0f).setDuration(300).setInterpolator(new DecelerateInterpolator()).setDuration(300).start();
							minimizedCtaView.setAlpha(0f);
							minimizedCtaView.animate().alpha(1f).setStartDelay(100).setDuration(300).start();
							minimizedSponsoredView.setAlpha(0f);
							minimizedSponsoredView.animate().alpha(1f).setStartDelay(100).setDuration(300).setListener(new AnimatorListenerAdapter()
							{
								@Override
								public void onAnimationEnd(Animator animation)
								{
									super.onAnimationEnd(animation);
									// The flag is cleared only after the last strip element has
									// faded in; then the callback and tracking run.
									animating = false;
									if (listener != null) listener.onAdMinimized(InterstitialView.this);
									InterstitialManager.getInstance(activity);
									InterstitialManager.trackMinimized(type);
								}
							}).start();
						}
					}
				});
				
				// Animate icon as a shared-element  
				int sxi = ViewUtils.getLeftOnScreen(iconRound);
				// The icon's final x is the strip's left edge, centred on screen, plus 16 dp.
				// Example: screen 1080 and strip 1048 give 16 px + 16 dp.
				int sxf = (int) ((ViewUtils.getScreenWidth(activity) - minimizedBody.getLayoutParams().width) * 0.5 + ViewUtils.dpToPx(16f, activity));
				int syi = ViewUtils.getTopOnScreen(iconRound);
				// The final y is the top of the strip above the host's inner bottom, plus half the
				// leftover height, so the icon sits vertically centred in the strip.
				int syf = ViewUtils.getBottomOnScreen(hostRoot) - hostRoot.getPaddingBottom() + (int)hostRoot.getTranslationY() - height + (int)((height - iconView.getLayoutParams().height) * 0.5f);
				View placeholder = body.findViewById(R.id.placeholder_1);
				ViewGroup.MarginLayoutParams pms = (ViewGroup.MarginLayoutParams) placeholder.getLayoutParams();
				// The placeholder's bottom margin grows by the icon's height and margin, so the
				// card layout does not jump when the icon leaves it.
				pms.bottomMargin += iconRound.getHeight() + ((ViewGroup.MarginLayoutParams) iconRound.getLayoutParams()).bottomMargin;
				((ViewGroup) iconRound.getParent()).removeView(iconRound);
				// The icon is moved onto fullContainer and offset to its old screen position, so
				// it can fly independently of the shrinking body.
				fullContainer.addView(iconRound);
				iconRound.setTranslationX(sxi);
				iconRound.setTranslationY(syi);
				ViewPropertyAnimator moveIconAnimation = iconRound.animate();
				moveIconAnimation.setDuration(500);
				moveIconAnimation.translationY(syf);
				moveIconAnimation.translationX(sxf);
				moveIconAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
				
				// Animate bg alpha
				ObjectAnimator backAnim = ObjectAnimator.ofInt(fullContainer.getBackground(), "alpha", new int[] { 255, 0 });
				backAnim.setDuration(500);
				backAnim.setInterpolator(new LinearInterpolator());
				
				// Hide useless elements
				imageRound.animate().setDuration(250).alpha(0f).setInterpolator(new DecelerateInterpolator()).start();
				titleView.animate().setDuration(250).alpha(0f).setInterpolator(new DecelerateInterpolator()).start();
				countdownView.animate().setDuration(250).alpha(0f).setInterpolator(new DecelerateInterpolator()).start();
				descriptionView.animate().setDuration(250).alpha(0f).setInterpolator(new DecelerateInterpolator()).start();
				sponsoredLabel.animate().setDuration(250).alpha(0f).setInterpolator(new DecelerateInterpolator()).start();
				ctaRound.animate().setDuration(250).alpha(0f).setInterpolator(new DecelerateInterpolator()).start();
				closeRound.animate().setDuration(250).alpha(0f).setInterpolator(new DecelerateInterpolator()).start();
				
				// Launch animation
				moveAndScaleAnimation.start();
				moveIconAnimation.start();
				backAnim.start();
			} catch (Exception e) { e.printStackTrace(); }
			
			// Returns true once the animation path is entered, even if an exception stopped the
			// setup part way.
			return true;
		}
		
		public void updateCountdown(int countdown)
		{
			MxmActivity activity = screenRef.get();
			if (activity == null) return;
			try
			{
				// At 0 or below, close becomes usable again: the label is restored, the text
				// recoloured and the progress bar hidden.
				if (countdown <= 0)
				{
					closeButton.setText(activity.getString(R.string.interstitial_dismiss).toUpperCase(Locale.getDefault()));
					closeButton.setEnabled(true);
					closeButton.setTextColor(ColorUtils.resolveColor(activity, R.color.mxm_text_main));
					progressBar.setVisibility(View.INVISIBLE);
				}
				else
				{
					String open = "(";
					String close = ")";
					// Example: countdown 3 gives "(3)". Upper-casing does not change digits or
					// parentheses, so indexOf still finds the span range; if the resource lacks
					// the placeholder, the exception from setSpan is caught.
					String countdownStr = open + countdown + close;
					closeButton.setEnabled(false);
					closeButton.setTextColor(ColorUtils.resolveColor(activity, R.color.mxm_text_sub));
					String text = activity.getString(R.string.interstitial_dismiss_skipafter, countdownStr).toUpperCase(Locale.getDefault());
					int index = text.indexOf(countdownStr);
					SpannableStringBuilder sb = new SpannableStringBuilder(text);
					ForegroundColorSpan span = new ForegroundColorSpan(ColorUtils.resolveColor(activity, R.color.mxm_text_main));
					TypefaceSpan spanFont = new TypefaceSpan(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(activity));
					sb.setSpan(span, index, index + countdownStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					sb.setSpan(spanFont, index, index + countdownStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					closeButton.setText(sb);
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		@Override
		public void onClick(View view)
		{
			int id = view.getId();
			// The minimized close dismisses the card. The full-card close minimizes it when the
			// mode is on and dismisses it otherwise; both respect the skip timer.
			if (id == R.id.interstitial_minimized_close)
			{
				if (!canDismiss()) return;
				dismiss(true);
			}
			else if (id == R.id.interstitial_close)
			{
				if (!canDismiss()) return;
				if (config.isMinimizedEnabled()) minimize();
				else dismiss(true);
			}
		}
	}
	
	/**
	 * onAdCreated comes after the card is attached and recorded. getMinimizedHost is asked once,
	 * while the card is being built.
	 */
	public interface InterstitialCallback
	{
		public void onAdCreated(InterstitialView view);
		public void onAdMinimized(InterstitialView view);
		public void onAdDismissed();
		public ViewGroup getMinimizedHost();
	}
	

	
	// Ad cache ----------------------------------------------------------------------------------------------------------------------------------
	
	static class InterstitialCache
	{
		/**
		 * One list per type, in load order; all three methods are synchronized.
		 */
		private HashMap<InterstitialType, ArrayList<InterstitialAd>> adsByType;
		
		private InterstitialCache()
		{
			adsByType = new HashMap<InterstitialType, ArrayList<InterstitialAd>>();
		}
		
		public synchronized int countAds(InterstitialType type)
		{
			if (type == null) return 0;
			ArrayList<InterstitialAd> list = adsByType.get(type);
			if (list == null) return 0;
			return list.size();
		}
		
		public synchronized void addAd(InterstitialType type, InterstitialAd ad)
		{
			// Ads that are not loaded yet are refused, so pollAd only returns ads ready to show.
			if (adsByType == null || ad == null || !ad.isLoaded()) return;
			ArrayList<InterstitialAd> list = adsByType.get(type);
			if (list == null) list = new ArrayList<InterstitialAd>();
			list.add(ad);
			adsByType.put(type, list);
		}
		
		public synchronized InterstitialAd pollAd(InterstitialType type)
		{
			if (adsByType == null) return null;
			ArrayList<InterstitialAd> list = adsByType.get(type);
			InterstitialAd ad = null;
			// Takes the oldest ad first and removes it, so each cached ad is shown at most once.
			if (list != null && !list.isEmpty()) ad = list.get(0);
			if (ad == null) return null;
			list.remove(ad);
			adsByType.put(type, list);
			return ad;
		}
	}
	
	
	
	// Ad type -----------------------------------------------------------------------------------------------------------------------------------
	
	public enum InterstitialType
	{
		BACK, OPEN;
		
		protected boolean isEnabled()
		{
			// When ads are not allowed app-wide, every type counts as disabled, whatever the
			// config says.
			if (!MxmApplication.isAdsAllowed()) return false;
			MXMServiceAppAds ads = ConfigManager.getService(ServiceType.APPADS).getAppAds();
			switch (this)
			{
			case BACK:
				return ads.isInterstitialBackEnabled();
			case OPEN:
				return ads.isInterstitialOpenEnabled();
			default: return false;
			}
		}
		
		protected String getPlacementDFPAdUnit()
		{
			MXMServiceAppAds ads = ConfigManager.getService(ServiceType.APPADS).getAppAds();
			switch (this)
			{
			case BACK:
				// Read by getAdCount as one of the native cache keys, and only when direct deals
				// are enabled.
				return ads.getInterstitialBackPlacement().adUnitPath;
			case OPEN:
				return ads.getInterstitialOpenPlacement().adUnitPath;
			default: return null;
			}
		}
		
		protected AdPlacement getAppAdsPosition()
		{
			switch (this)
			{
			case BACK:
				return AdPlacement.INTERSTITIAL_BACK;
			case OPEN:
				return AdPlacement.INTERSTITIAL_OPEN;
			default: return null;
			}
		}
		
		protected String getClassicAdUnit()
		{
			MXMServiceAppAds ads = ConfigManager.getService(ServiceType.APPADS).getAppAds();
			// With no ads config, the classic ad unit is the empty string.
			if (ads == null) return "";
			switch (this)
			{
			case BACK:
				return ads.getInterstitialBackPlacement().classicInterstitialAdmobPlacementId;
			case OPEN:
				return ads.getInterstitialOpenPlacement().classicInterstitialAdmobPlacementId;
			default: return null;
			}
		}
		
		protected String getTracelabel()
		{
			switch (this)
			{
			case BACK:
				// Sent as the analytics label in trackEvent.
				return "player_back";
			case OPEN:
				return "launch";
			default: return null;
			}
		}
	}
	
	
	
	// Ad countdown manager ----------------------------------------------------------------------------------------------------------------------
	
	static class CountdownHandler extends WeakHandler
	{
		/**
		 * Message codes for the label countdown, the skip timer that gates closing, and the
		 * minimized auto-dismiss.
		 */
		private final int MSG_COUNTDOWN = 0;
		
		private final int MSG_MINIMIZE = 1;
		
		private final int MSG_AUTO_DISMISS = 2;
		
		/**
		 * -1 until a timer starts; handleMessage only acts on values of 0 or more.
		 */
		private int minimizeSeconds = -1;
		
		private int closeSeconds = -1;
		
		private WeakReference<InterstitialView> viewRef;
		
		CountdownHandler(InterstitialView view)
		{
			this.viewRef = new WeakReference<InterstitialManager.InterstitialView>(view);
		}
		
		void startCountdown()
		{
			// Clears a countdown already running, so calling this again restarts it instead of
			// doubling the ticks.
			removeMessages(MSG_COUNTDOWN);
			InterstitialView view = viewRef.get();
			if (view != null)
			{
				if (view.config.getDuration() <= 0) return;
				closeSeconds = view.config.getDuration();
			}
			// The first tick runs at once; each tick then posts the next one a second later.
			sendEmptyMessage(MSG_COUNTDOWN);
		}
		
		void startMinimizeTimer()
		{
			removeMessages(MSG_MINIMIZE);
			InterstitialView view = viewRef.get();
			if (view != null)
			{
				if (view.config.getSkipAfter() <= 0) return;
				minimizeSeconds = view.config.getSkipAfter();
			}
			sendEmptyMessage(MSG_MINIMIZE);
		}
		
		void startAutoDismiss()
		{
			InterstitialView view = viewRef.get();
			if (view != null)
			{
				if (view.config.getMinimizedDuration() <= 0) return;
				// Auto-dismiss applies only to an attached strip; a full-screen card is left
				// alone.
				if (!view.isMinimized()) return;
			}
			// Clears every pending tick before scheduling, so only the dismiss message remains.
			cancelAll();
			if (view != null) sendEmptyMessageDelayed(MSG_AUTO_DISMISS, view.config.getMinimizedDurationMillis());
		}
		
		void cancelAll()
		{
			removeMessages(MSG_COUNTDOWN);
			removeMessages(MSG_MINIMIZE);
			removeMessages(MSG_AUTO_DISMISS);
		}
		
		@Override
		public boolean handleMessage(Message msg)
		{
			InterstitialView view = viewRef.get();
			if (view == null) return super.handleMessage(msg);
			try
			{
				switch (msg.what)
				{
				case MSG_COUNTDOWN:
					// Example: duration 3 shows 3, 2, 1 at 0, 1 and 2 s; at 3 s closeSeconds is 0
					// and the card minimizes, or just fades its label when auto focus back is off.
					if (closeSeconds == 0)
					{
						if (view.config.isAutoFocusBack()) view.minimize();
						else view.countdownView.animate().alpha(0f).start();
					}
					else if (closeSeconds > 0)
					{
						view.countdownView.setText(view.screenRef.get().getString(R.string.interstitial_countdown, closeSeconds));
						closeSeconds--;
						sendEmptyMessageDelayed(MSG_COUNTDOWN, TimeUnit.SECONDS.toMillis(1));
					}
					break;
				case MSG_MINIMIZE:
					// The label is updated before the decrement. Example: skip 2 shows (2) at 0 s,
					// (1) at 1 s, and at 2 s the value 0 enables close with no further tick.
					view.updateCountdown(minimizeSeconds);
					if (minimizeSeconds > 0)
					{
						sendEmptyMessageDelayed(MSG_MINIMIZE, TimeUnit.SECONDS.toMillis(1));
						minimizeSeconds--;
					}
					break;
				case MSG_AUTO_DISMISS:
					// Dismisses with animation, which also cancels the remaining timers through
					// the dismissal listener.
					view.dismiss(true);
					break;
				}
			} catch (Exception e) { e.printStackTrace(); }
			return super.handleMessage(msg);
		}
	}
	
	
	
	// AdMob interstitial listener ---------------------------------------------------------------------------------------------------------------
	
	static class AdMobInterstitialListener extends AdListener
	{
		InterstitialType type;
		
		InterstitialAd interstitial;
		
		/**
		 * Weak, so an outstanding SDK load does not keep the manager reachable.
		 */
		WeakReference<InterstitialManager> managerRef;
		
		private AdMobInterstitialListener(InterstitialManager manager, InterstitialType type, InterstitialAd interstitial)
		{
			super();
			this.managerRef = new WeakReference<InterstitialManager>(manager);
			this.type = type;
			this.interstitial = interstitial;
		}
		
		@Override
		public void onAdLoaded()
		{
			super.onAdLoaded();
			AppLogger.info(TAG + ".AdMobInterstitial", "onAdLoaded");
			InterstitialManager manager = managerRef.get();
			if (type == null || interstitial == null || manager == null) return;
			// Cached only here, when loading succeeds; addAd also rejects ads that are not loaded.
			manager.adCache.addAd(type, interstitial);
		}
		
		@Override
		public void onAdImpression()
		{
			super.onAdImpression();
			AppLogger.info(TAG + ".AdMobInterstitial", "onAdImpression");
			if (type == null) return;
			InterstitialManager.trackImpression(type);
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode)
		{
			super.onAdFailedToLoad(errorCode);
			AppLogger.info(TAG + ".AdMobInterstitial", "onAdFailedToLoad");
			if (type == null) return;
			// A failed load leaves the cache empty, so the next showInterstitial for this type
			// starts another load.
			InterstitialManager.trackError(type);
		}
		
		@Override
		public void onAdClicked()
		{
			super.onAdClicked();
			AppLogger.info(TAG + ".AdMobInterstitial", "onAdClicked");
			if (type == null) return;
			InterstitialManager.trackClick(type);
		}
	}
	
	
	
	// Facebook ad listener ----------------------------------------------------------------------------------------------------------------------
	
	static class FacebookAdListener extends AdEventTracker implements com.facebook.ads.AdListener
	{
		private WeakReference<MxmActivity> screenRef;
		
		private InterstitialType type;
		
		FacebookAdListener(MxmActivity screen, InterstitialType type)
		{
			// Passes the type's placement to AdEventTracker with a null second argument.
			super(type.getAppAdsPosition(), null);
			this.screenRef = new WeakReference<MxmActivity>(screen);
			this.type = type;
		}
		
		public void onAdClicked()
		{
			AppLogger.info(TAG, "onAdClicked");
			// A click removes the card at once, without animation; the dismissal listener then
			// clears the pending entry and timers.
			InterstitialView view = getInstance(screenRef.get()).getAd(screenRef.get());
			if (view != null) view.dismiss(false);
			InterstitialManager.trackClick(type);
		}
		
		public void onAdError() 
		{
			AppLogger.info(TAG, "onError");
			InterstitialManager.getInstance(screenRef.get());
			InterstitialManager.trackError(type);
		}
		
		public void onLoggingImpression() 
		{
			AppLogger.info(TAG, "onLoggingImpression");
			InterstitialManager.getInstance(screenRef.get());
			InterstitialManager.trackImpression(type);
		}
		
		public void onAdLoaded()
		{
			AppLogger.info(TAG, "onAdLoaded");
		}
		
		@Override
		public void onAdLoaded(com.facebook.ads.Ad ad)
		{
			// The SDK callbacks that take an ad argument forward to the plain methods, so logging
			// and tracking happen in one place.
			onAdLoaded();
		}

		@Override
		public void onAdClicked(com.facebook.ads.Ad ad)
		{
			onAdClicked();
		}

		@Override
		public void onLoggingImpression(com.facebook.ads.Ad ad)
		{
			onLoggingImpression();
		}

		@Override
		public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error)
		{
			onAdError();
		}
		/**
		 * Clicks reported through AdEventTracker go through the same path as SDK clicks,
		 * dismissing the card and tracking.
		 */
		@Override
		protected void notifyClicked(Object ads, AdNetwork from)
		{
			onAdClicked();
		}
		@Override
		public void onAdClicked(Object ads, AdNetwork from)
		{
			super.onAdClicked(ads, from);
			onAdLoaded();
		}
		@Override
		public void onAdError(Object ads, AdNetwork from, Object extra, int errCode)
		{
			// Errors from either reporting path end in onAdError and are tracked.
			super.onAdError(ads, from, extra, errCode);
			onAdError();
		}
		@Override
		public void onAdImpression(Object ads, AdNetwork from)
		{
			super.onAdImpression(ads, from);
			onLoggingImpression();
		}
	}
	
	
	
	// Load callback -----------------------------------------------------------------------------------------------------------------------------
	
	static class NativeAdLoadCallback implements AdsLoadListener
	{
		
		private WeakReference<MxmActivity> screenRef;
		
		private WeakReference<InterstitialManager> managerRef;
		
		private InterstitialCallback listener;
		
		private InterstitialType type;
		
		NativeAdLoadCallback(InterstitialManager manager, MxmActivity screen, InterstitialType type, InterstitialCallback listener)
		{
			this.managerRef = new WeakReference<InterstitialManager>(manager);
			this.screenRef = new WeakReference<MxmActivity>(screen);
			this.type = type;
			this.listener = listener;
		}

		/**
		 * Retry and error notices are ignored; show() has already returned true, so a failed
		 * native load shows nothing.
		 */
		@Override
		public void onRetryAfter(long delay) {}

		@Override
		public void onAdsError(com.facebook.ads.AdError error) {}

		@Override
		public void onAdsLoaded(ArrayList<NativeAd> ads)
		{
			AppLogger.info(TAG, "onAdsReady");
			try
			{
				final InterstitialManager manager = managerRef.get();
				final MxmActivity activity = screenRef.get();
				if (manager == null || activity == null) return;
				if (activity.getRoot() != null)
				{
					// Only the first ad is used; an empty list throws and is caught, and nothing
					// is shown.
					InterstitialView view = new InterstitialView(activity, ads.get(0), type, listener);
					// Attaching comes before onAdShown, so the card is on screen when onShown
					// registers clicks and starts the timers.
					activity.getRoot().addView(view.fullContainer);
					manager.onAdShown(activity, view, type);
					// The callback hears about the card only after it is attached and recorded as
					// pending.
					if (listener != null) listener.onAdCreated(view);
				}
			} catch (Exception e) { e.printStackTrace(); }
		}

		@Override
		public void onAdsRetrieved(ArrayList<NativeAd> ads) {}
		
	}
	
	
	
	// Tracking ----------------------------------------------------------------------------------------------------------------------------------
	
	private static void trackShow(InterstitialType type)
	{
		trackEvent("show", type);
	}
	
	private static void trackImpression(InterstitialType type)
	{
		trackEvent("impression", type);
	}
	
	private static void trackMinimized(InterstitialType type)
	{
		trackEvent("minimized", type);
	}
	
	private static void trackClick(InterstitialType type)
	{
		trackEvent("click", type);
	}
	
	private static void trackError(InterstitialType type)
	{
		trackEvent("error", type);
	}
	
	/**
	 * Every event uses the "ads_interstitial" category, the action given, the type's trace label
	 * and a value of -1; failures are only logged.
	 */
	private static void trackEvent(String tag, InterstitialType type)
	{
		if (type == null) return;
		try { AnalyticsHelper.sendEvent("ads_interstitial", tag, type.getTracelabel(), -1l); }
		catch (Exception e) { e.printStackTrace(); }
	}
}
