/*
 * Decides whether a native ad may appear in the floating lyrics bubble and keeps the bookkeeping
 * those decisions read back. The ad callbacks write show and click times, the scrobble total at
 * the last show and a daily show counter into a SharedPreferences file named by getPrefsName().
 * shouldShowAd then reads them, either through the plain cooldown path or, when any lyrics mode is
 * on, through evaluateSyncRules, which also sets the ready and fallback flags that tell the caller
 * where the ad goes. Subclasses supply the timing and scrobble thresholds, while the blacklist,
 * frequency cap, click scale factor and daily free allowance come from the bubble service.
 */
package app.ui;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.landalor.android.model.service.MXMServiceFloatingBubbles;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public abstract class AbstractAdsManager {

    /**
     * Held weakly; each helper except resetCapIfNewDay checks that it still resolves, and once it
     * is gone reads return 0, -1 or false and writes are skipped.
     */
    protected WeakReference<Context> contextRef;
    protected MXMServiceFloatingBubbles bubbleService;
    protected LyricsController timing;
    /**
     * Read only by the unsynced fallback branch of evaluateSyncRules, so pause() blocks that
     * branch until resume().
     */
    protected boolean paused;
    protected boolean enabled;
    /**
     * ready marks an ad placed inside synced lyrics before the first line, and fallback marks an
     * unsynced ad after the current line has ended; every assignment sets at most one of them
     * true, and both are cleared when the ordinary rules pass.
     */
    protected boolean ready;
    protected boolean fallback;

    public AbstractAdsManager(Context context, MXMServiceFloatingBubbles bubbleService,
               LyricsController timing) {
        this.contextRef = new WeakReference<>(context);
        this.bubbleService = bubbleService;
        this.timing = timing;
    }

    public interface AdListener {
        void onAdLoaded(Object ad);

        void onAdClicked(Object ad);

        void onAdError(Object error, Object ad);

        void onAdClosed();
    }

    public void onAdReady(Object adObject) {
        NativeAd ad = null;
        if (adObject != null && adObject instanceof NativeAd) {
            ad = (NativeAd) adObject;
        }
        AppLogger.debug(getTag(), "[READY]: " + (ad == null ? "error fetching ad info" : ad.getAdTitle()));
    }

    /**
     * Records in this order: the show time for the cooldowns, the current scrobble total as the
     * baseline for the scrobble gap, then the daily counter and generic show time through
     * recordShow.
     */
    public void onAdShowed(Object adObject) {
        saveTimestamp(getShowedKey());
        if (contextRef != null && contextRef.get() != null) {
            setLastScrobbledCount(ScrobblerCounter.getInstance(contextRef.get()).getTotalCount());
        }
        recordShow();
        NativeAd ad = null;
        if (adObject != null && adObject instanceof NativeAd) {
            ad = (NativeAd) adObject;
        }
        AppLogger.debug(getTag(), "[SHOWED]: " + (ad == null ? "error fetching ad info" : ad.getAdTitle()));
    }

    public void onAdClickedEvent(Object adObject) {
        // The click time later stretches the cooldown in isOutsideGracePeriods by the service's
        // click scale factor.
        saveTimestamp(getClickedKey());
        NativeAd ad = null;
        if (adObject != null && adObject instanceof NativeAd) {
            ad = (NativeAd) adObject;
        }
        AppLogger.debug(getTag(), "[CLICKED]: " + (ad == null ? "error fetching ad info" : ad.getAdTitle()));
    }

    public void onAdDismissed(Object adObject) {
        NativeAd ad = null;
        if (adObject != null && adObject instanceof NativeAd) {
            ad = (NativeAd) adObject;
        }
        AppLogger.debug(getTag(), "[DISMISSED]: " + (ad == null ? "error fetching ad info" : ad.getAdTitle()));
    }

    public boolean shouldShowAd(boolean fromUser, boolean synced, long currentTime,
                                String packageName) {
        // With no synced, unsynced or filtered mode enabled, only the plain cooldown and scrobble
        // rules apply; fromUser is passed on as hasCapRestrictions.
        if (isAnyModeActive()) {
            return evaluateSyncRules(fromUser, synced, currentTime, packageName);
        } else {
            return isOutsideGracePeriods(fromUser, packageName);
        }
    }

    protected boolean isNotBlocked(String targetPackage) {
        // A null package or a null blacklist counts as not blocked.
        return targetPackage == null || bubbleService.getPackageBlacklist() == null ||
                !bubbleService.getPackageBlacklist().contains(targetPackage);
    }

    protected boolean canShowAd(boolean hasCapRestrictions, String targetPackage) {
        if (contextRef != null && contextRef.get() != null) {
            // Needs bubble ads on, a package not on the blacklist, the daily cap not reached and
            // today's scrobbles above the free allowance. isFrequencyCapReached may also reset the
            // stored counter as a side effect.
            return isBubbleAdsEnabled() && isNotBlocked(targetPackage)
                    && !isFrequencyCapReached() && !isBelowSessionLimit();
        }
        return false;
    }

    protected boolean isOutsideGracePeriods(boolean hasCapRestrictions, String targetPackage) {
        if (contextRef != null && contextRef.get() != null) {
            // All three must hold, with strict comparisons. Example: last baseline 10 and
            // getMinScrobbles() 3 means the total must reach 14; a show timestamp that was never
            // stored reads as 0, so the elapsed time is the current time and passes.
            boolean enoughScrobblesBetweenShowedAds = canShowAd(hasCapRestrictions, targetPackage)
                    && getElapsedSince(getShowedKey()) > getShowCooldownMillis() && (ScrobblerCounter.getInstance(contextRef.get()).getTotalCount()
                    - getLastScrobbledCount() > getMinScrobbles());
            boolean enoughTimeElapsedSinceLastClick =
                    getElapsedSince(getClickedKey()) > (bubbleService.getClickedAdsScaleFactor() * getShowCooldownMillis());
            if (enoughScrobblesBetweenShowedAds && !enoughTimeElapsedSinceLastClick) {
                AppLogger.debug(getTag(), " (extras BubbleManager) Ads could be shown, but we're still in 'ads clicked' extra grace period");
            }
            if (enoughScrobblesBetweenShowedAds && enoughTimeElapsedSinceLastClick) {
                // Both flags are cleared so the caller treats this as an ordinary ad, not one tied
                // to the lyrics.
                ready = fallback = false;
            }
            return enoughScrobblesBetweenShowedAds && enoughTimeElapsedSinceLastClick;
        }
        return false;
    }

    protected boolean evaluateSyncRules(boolean hasCapRestrictions, boolean synced, long currentTime,
                                        String targetPackage) {
        if (contextRef != null && contextRef.get() != null) {
            boolean capRules = canShowAd(hasCapRestrictions, targetPackage);
            boolean checkGracePeriods = false;
            // With filtering on, NOT_SYNCED_ONLY allows only unsynced tracks and SYNCED_ONLY only
            // synced ones; any other mode leaves the result unchanged.
            if (capRules && isFilteredAdsEnabled()) {
                if (getSyncMode() == MXMServiceFloatingBubbles.LyricsRestriction.NOT_SYNCED_ONLY) {
                    capRules = !synced;
                } else if (getSyncMode() == MXMServiceFloatingBubbles.LyricsRestriction.SYNCED_ONLY) {
                    capRules = synced;
                }
            }
            if (capRules) {
                ready = fallback = false;

                // With neither the synced nor the unsynced mode on, the decision passes to the
                // cooldown rules at the end.
                if (!isSyncedAdsEnabled() && !isUnsyncedAdsEnabled()) {
                    checkGracePeriods = true;
                } else if (synced) { // Is user in a synced track?
                    long firstLineTime = timing.getFirstLineTime();

                    boolean enoughTimeForAnimation = firstLineTime >= getSyncWaitMillis();

                    // Example: a sync wait of 5000, first line at 8000 and current time 2000 leave
                    // room to show the ad before the lyrics start, provided the sync cooldown and
                    // scrobble gap are also met.
                    capRules = isSyncedAdsEnabled() && enoughTimeForAnimation
                            && currentTime < firstLineTime
                            && getElapsedSince(getShowedKey()) > getSyncShowCooldown()
                            && (ScrobblerCounter.getInstance(contextRef.get()).getTotalCount()
                            - getLastScrobbledCount() > getSyncMinScrobbles());

                    // Show inside lyrics?
                    if (capRules) {
                        ready = true;
                        fallback = false;
                    } else {
                        // Otherwise try an unsynced ad once the current line has ended
                        long lineStartTime = timing.getCurrentLineStartTime();
                        long lineEndTime = timing.getCurrentLineEndTime();

                        // Example: a sync cooldown of 10000 with a line from 12000 to 15000 and
                        // current time 15200 counts as enough lyrics watched; at 14000 it does
                        // not.
                        boolean enoughLyricsWatched = lineStartTime >= getSyncCooldownMillis() && currentTime >= lineEndTime;
                        // This branch measures time since the last show against
                        // getClickCooldownMillis() and the scrobble gap against
                        // getClickScrobbleMin().
                        capRules = ((isUnsyncedAdsEnabled() && !paused) && enoughLyricsWatched
                                && getElapsedSince(getShowedKey()) > getClickCooldownMillis()
                                && (ScrobblerCounter.getInstance(contextRef.get()).getTotalCount()
                                - getLastScrobbledCount() > getClickScrobbleMin()));
                        if (capRules) {
                            ready = false;
                            fallback = true;
                        }
                    }
                } else if (getSyncMode() != MXMServiceFloatingBubbles.LyricsRestriction.SYNCED_ONLY) {
                    // Unsynced track: the grace periods decide
                    checkGracePeriods = true;
                }
            }
            // The cooldown check runs only when a branch asked for it; otherwise the result
            // decided above is returned as is.
            return capRules && checkGracePeriods ? isOutsideGracePeriods(hasCapRestrictions, targetPackage) : capRules;
        }
        return false;
    }

    public abstract MXMServiceFloatingBubbles.LyricsRestriction getSyncMode();

    /**
     * Smallest start time of the first lyric line that still leaves room for an ad inside synced
     * lyrics.
     */
    public abstract long getSyncWaitMillis();

    /**
     * Smallest start time of the current line before the unsynced fallback may be used.
     */
    public abstract long getSyncCooldownMillis();

    public abstract long getClickGraceMillis();

    public abstract int getSyncMinScrobbles();

    public abstract long getSyncShowCooldown();

    public abstract int getMinScrobbles();

    /**
     * Used by the unsynced fallback as its time-since-last-show threshold.
     */
    public abstract long getClickCooldownMillis();

    public abstract int getClickScrobbleMin();

    /**
     * Also multiplied by the click scale factor to form the grace period after a click.
     */
    public abstract long getShowCooldownMillis();

    public abstract long getRetryDelayMillis();

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isFallback() {
        return fallback;
    }

    public final boolean isBelowSessionLimit() {
        if (contextRef != null && contextRef.get() != null) {
            // Example: with an allowance of 5, a daily count of 5 returns true and blocks ads in
            // canShowAd, while 6 returns false.
            return ScrobblerCounter.getInstance(contextRef.get()).getDailyCount() <= bubbleService.getDailyAdsFreeScrobbledSongs();
        }
        return false;
    }

    public final boolean isFrequencyCapReached() {
        // Reset first so that a count left over from an earlier day cannot block today's ads.
        resetCapIfNewDay();

        // A cap of 0 or less turns the check off. Example: cap 3 with 3 shows recorded today is
        // reached.
        if (bubbleService.getFrequencyCap() > 0) {
            AppLogger.debug(getTag(), "Checking if frequency cap is reached (current CAP is " + bubbleService.getFrequencyCap() + ")...");
            if (getFrequencyCapCount() >= bubbleService.getFrequencyCap()) {
                AppLogger.debug(getTag(), "FREQUENCY CAP REACHED!");
                return true;
            } else {
                AppLogger.debug(getTag(), "Frequency cap NOT reached! " + getFrequencyCapCount() +
                        "/" + bubbleService.getFrequencyCap());
            }
        }
        return false;
    }

    public final int getFrequencyCapCount() {
        if (contextRef != null && contextRef.get() != null) {
            // The key is the same for every manager, but it lives in the file named by
            // getPrefsName(), so each manager keeps its own count.
            return contextRef.get().getSharedPreferences(getPrefsName(), ConfigManager.getPrefsMode())
                    .getInt("AbstractAdsManager_pref_ads_showed_counter_freq_cap", 0);
        } else {
            return 0;
        }
    }

    protected final void recordShow() {
        if (contextRef != null && contextRef.get() != null) {
            // Increments by reading the stored value and writing value + 1.
            contextRef.get().getSharedPreferences(getPrefsName(), ConfigManager.getPrefsMode())
                    .edit().putInt("AbstractAdsManager_pref_ads_showed_counter_freq_cap",
                    getFrequencyCapCount() + 1).apply();

            // The show time is stored per getPrefsName() too, so each manager resets its own count.
            contextRef.get().getSharedPreferences(getPrefsName(), ConfigManager.getPrefsMode()).edit()
                    .putLong("AbstractAdsManager_pref_generic_ad_showed", System.currentTimeMillis()).apply();
        }
    }

    protected final void resetFrequencyCap() {
        if (contextRef != null && contextRef.get() != null) {
            contextRef.get().getSharedPreferences(getPrefsName(), ConfigManager.getPrefsMode())
                    .edit().putInt("AbstractAdsManager_pref_ads_showed_counter_freq_cap", 0).apply();
            AppLogger.debug(getTag(), "FrequencyCap counter reset!");
        }
    }

    /**
     * Compares the calendar day of the last recorded show with today's in the default time zone.
     * It reads the context without a null check, so a cleared reference ends in the catch block,
     * where resetFrequencyCap then does nothing because it checks the context itself.
     */
    private final void resetCapIfNewDay() {
        try {
            Calendar adShowed = Calendar.getInstance();
            adShowed.setTimeInMillis(
                    contextRef.get().getSharedPreferences(getPrefsName(),
                            ConfigManager.getPrefsMode())
                            .getLong("AbstractAdsManager_pref_generic_ad_showed", 0)
            );

            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(System.currentTimeMillis());

            // A show time that was never stored reads as 0, a day in 1970, so it resets. The
            // stored show time is not updated here, so checks on a later day keep resetting until
            // recordShow stores a new time; the count is already 0 by then.
            if ((today.get(Calendar.DAY_OF_YEAR) != adShowed.get(Calendar.DAY_OF_YEAR)) ||
                    (today.get(Calendar.YEAR) != adShowed.get(Calendar.YEAR))) {
                resetFrequencyCap();
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTag(), "Error checking daily ads showed counter! resetting counter..", e);
            resetFrequencyCap();
        }
    }

    public abstract String getPrefsName();

    /**
     * The argument is the preference key under which the current time is stored.
     */
    protected final void saveTimestamp(String captain) {
        if (contextRef != null && contextRef.get() != null) {
            contextRef.get().getSharedPreferences(getPrefsName(), ConfigManager.getPrefsMode())
                    .edit().putLong(captain, System.currentTimeMillis()).apply();
        }
    }

    protected final long getTimestamp(String captain) {
        if (contextRef != null && contextRef.get() != null) {
            return contextRef.get().getSharedPreferences(getPrefsName(), ConfigManager.getPrefsMode())
                    .getLong(captain, 0);
        } else {
            // Without a context this returns -1, which makes getElapsedSince report the current
            // time plus 1 ms.
            return -1;
        }
    }

    protected final int getLastScrobbledCount() {
        if (contextRef != null && contextRef.get() != null) {
            return contextRef.get().getSharedPreferences(getPrefsName(), ConfigManager.getPrefsMode())
                    .getInt(getScrobbledCountKey(), 0);
        } else {
            return -1;
        }
    }

    protected final void setLastScrobbledCount(int count) {
        if (contextRef != null && contextRef.get() != null) {
            contextRef.get().getSharedPreferences(getPrefsName(), ConfigManager.getPrefsMode())
                    .edit().putInt(getScrobbledCountKey(), count).apply();
        }
    }

    protected final long getElapsedSince(String captain) {
        long t = System.currentTimeMillis() - getTimestamp(captain);
        // A timestamp in the future counts as if no ad was ever recorded
        return t < 0 ? System.currentTimeMillis() : t;
    }

    protected final String getScrobbledCountKey() {
        // Each key is prefixed with getPrefsName(), so managers with different names never share
        // timestamps or baselines.
        return getPrefsName() + "_last_scrobbled_count";
    }

    protected final String getShowedKey() {
        return getPrefsName() + "_last_showed";
    }

    protected final String getClickedKey() {
        return getPrefsName() + "_last_clicked";
    }

    protected final boolean isAnyModeActive() {
        // Decides which path shouldShowAd takes.
        return isSyncedAdsEnabled() || isUnsyncedAdsEnabled() || isFilteredAdsEnabled();
    }

    public abstract boolean isSyncedAdsEnabled();

    public abstract boolean isBubbleAdsEnabled();

    public abstract boolean isUnsyncedAdsEnabled();

    public abstract boolean isFilteredAdsEnabled();

    public abstract String getTag();
}
