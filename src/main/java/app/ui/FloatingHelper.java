/*
 * Drives a floating lyrics overlay window and its status notification from static state that every
 * caller shares. show is the entry point: it stores the incoming intent as lastIntent, then hides,
 * reopens, opens or updates the FloatingLyricsView, or posts a permission notification when
 * overlays cannot be drawn. After that, ForegroundNotifier posts or promotes a notification built
 * from that same lastIntent. The notification's tap action is lastIntent itself with toggle extras
 * added, so tapping it feeds it back into show and flips the window. UserPrefs keeps settings and
 * dismissal state in a SharedPreferences file, while FloatingMusicIdReceiver turns MusicIdService
 * broadcasts into toasts, minimized-window messages and a ScrobblerService start.
 */
package app.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMFingerprint;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.services.ScrobblerService;

import java.lang.ref.WeakReference;
import java.util.Map;

public class FloatingHelper {

    /**
     * Held weakly so the helper does not keep the service alive. show replaces it only when given
     * a non-null service, so calls that pass null, such as reopenMinimized, keep using the last
     * one.
     */
    public static WeakReference<Service> serviceRef;

    /**
     * The single overlay window. It is null after hide, and a non-null window may already be
     * dismissed, which is why isShowing checks both conditions.
     */
    public static FloatingLyricsView floatingWindow;

    /**
     * Set by openTrack when it launches the track activity. While it is true, show only reopens
     * the track and returns, until reopenMinimized clears it.
     */
    public static boolean openedFromNotification;

    /**
     * Recomputed by every show call from the intent's requestCode extra, where 999 is the value
     * requestFloatingStart sets. hide reads it to decide whether to call
     * UltronHelper.checkForUltron.
     */
    private static boolean startedFromRequest;

    /**
     * The intent from the latest show call. The notification builders write toggle extras into
     * this same object, and openTrack and updateTrack read their track from it.
     */
    private static Intent lastIntent;

    private static AdPayload stateListener;

    /**
     * True only while reopenMinimized is inside its show call. It makes show skip the toggle-hide
     * branch and open or update the window.
     */
    private static boolean reopening;

    /**
     * Created on first use by setMusicIdActive and kept afterwards, so the same instance is
     * registered and unregistered across identification sessions.
     */
    private static FloatingMusicIdReceiver receiver;

    /**
     * Owns the status notification: it builds it from lastIntent, switches it between foreground
     * and plain posting under one fixed id, and caches whether the window should be visible.
     */
    public static class ForegroundNotifier {
        private static boolean foregroundStarted;

        /**
         * Falls back to the weakly held service and returns null when none was stored or it has
         * been collected.
         */
        private static Service getService() {
            return serviceRef != null ? serviceRef.get() : null;
        }

        /**
         * Passing true also removes the foreground notification, so callers that want it to stay
         * must post it again.
         */
        public static synchronized void stopForegroundNotification(Service ctx) {
            if (ctx == null) ctx = getService();
            if (ctx != null) {
                ctx.stopForeground(true);
            }
        }

        /**
         * The notification priority used by both builders. It starts at MIN from Jelly Bean on and
         * LOW before that, then show and shouldShowFloating change it through setPriority before
         * the next build.
         */
        private static int priority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? Notification.PRIORITY_MIN : Notification.PRIORITY_LOW;

        public static boolean isForegroundSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        }

        /**
         * Posts the notification under id 2348900, as a foreground notification when show is true
         * and as a plain one otherwise. When no notification is passed, one is built from
         * lastIntent and the notification-dismissed preference is cleared. A supplied
         * notification, such as the permission or Ultron one, leaves that preference alone.
         */
        public static synchronized void updateForeground(Service ctx, Intent lastIntent, boolean show, Notification notification)
        {
            // Without an intent there is nothing to build the title or tap action from, so nothing
            // is posted.
            if (lastIntent == null) return;
            if (ctx == null)
                ctx = getService();
            if (ctx != null) {
                Notification n = notification == null ? buildFloatingNotification(ctx, lastIntent, show) : notification;
                if (notification == null)
                    UserPrefs.setNotificationDismissed(ctx, false);
                if (show)
                    ctx.startForeground(2348900, n);
                else {
                    // stopForeground(true) removes the posted notification, so it is posted again
                    // right after with the same id to stay visible while the service is no longer
                    // in the foreground.
                    stopForegroundNotification(ctx);
                    NotificationManagerCompat.from(ctx).notify(2348900, n);
                }
                foregroundStarted = true;
            }
        }

        /**
         * Reverses updateForeground: it leaves the foreground state, cancels id 2348900 and
         * records the notification as dismissed. Errors from the cancel or the preference write
         * are only logged.
         */
        public static void dismissNotification(Service ctx) {
            synchronized (ForegroundNotifier.class) {
                if (ctx == null) ctx = getService();
                if (ctx != null)
                    ctx.stopForeground(true);
                try {
                    NotificationManagerCompat.from(ctx).cancel(2348900);
                    UserPrefs.setNotificationDismissed(ctx, true);
                } catch (Exception e) {
                    AppLogger.errorWithThrowable("FloatingHelper", "Problem dismissing floating status notification", e);
                }
                foregroundStarted = false;
            }
        }

        /**
         * Rebuilds the notification after a track change, with the foreground state following
         * whether the window is showing. The stored service takes precedence over ctx while it is
         * still alive.
         */
        public static synchronized void updateTrack(Service ctx, MXMCoreTrack track) {
            if (FloatingHelper.serviceRef != null && FloatingHelper.serviceRef.get() != null)
                ctx = FloatingHelper.serviceRef.get();

            if (ctx == null || lastIntent == null) {
                AppLogger.error("FloatingHelper", "Problem updating notification. Something is null (ctx or lastIntent).");
                return;
            }

            // The track is replaced only when lastIntent already carries one, so an intent without
            // a track keeps its unknown-name title.
            if (track != null)
                if (lastIntent.getParcelableExtra("MXMCoreTrack.PARAM_NAME_OBJECT") != null)
                    lastIntent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track);
            // isShowing decides the foreground state: a visible window keeps the service in the
            // foreground, and a hidden one gets a plain notification.
            updateForeground(ctx, lastIntent, isShowing(), null);
        }

        /**
         * Builds the notification posted when overlays may not be drawn. The title is "track -
         * artist" with unknown-name fallbacks, and tapping it opens FloatingPermissionActivity
         * from the notification entry point.
         */
        public static Notification buildMissingLyricsNotification(Service ctx, Intent lastIntent) {
            NotificationHelper.LargeIconBuilder builder = new NotificationHelper.LargeIconBuilder(ctx);

            MXMCoreTrack track = null;
            String trackName = null;
            String artistName = null;

            Bundle e = lastIntent.getExtras();
            Parcelable p = e.getParcelable("MXMCoreTrack.PARAM_NAME_OBJECT");
            if (p != null && p instanceof MXMCoreTrack) {
                track = (MXMCoreTrack)p;
            }
            // Missing-lyrics intents carry the names as plain extras, while other intents take
            // them from the parcelled track.
            if ("ACTION_MISSING_LYRICS".equals(lastIntent.getAction())) {
                trackName = lastIntent.getStringExtra("trackName");
                artistName = lastIntent.getStringExtra("artistName");
            }
            else if (track != null) {
                trackName = track.getTrackName();
                artistName = track.getArtistName();
            }

            builder.setContentTitle((TextUtils.isEmpty(trackName) ? ctx.getString(R.string.unknown_track_name) : trackName) +
                    " - " + (TextUtils.isEmpty(artistName) ? ctx.getString(R.string.unknown_artist_name) : artistName));

            String lyricsText = ctx.getString(R.string.floating_info_page_permission_title);

            builder.setContentText(lyricsText);
            builder.setPriority(ForegroundNotifier.priority);

            builder.setSmallIcon(R.drawable.notification_icon);
            Intent intent = FloatingPermissionActivity.createIntent(ctx, FloatingPermissionService.Entrypoint.NOTIFICATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent of the
            // same kind, so only the latest one fires.
            builder.setContentIntent(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setLocalOnly(true);
            builder.setShowWhen(false);
            builder.setHideRightIcon(true);

            return builder.build();
        }

        /**
         * Builds the toggle notification. Its text says tap to hide while the window shows and tap
         * to show otherwise, and a tap delivers lastIntent back to a service, which calls show.
         */
        private static Notification buildFloatingNotification(Service ctx, Intent lastIntent, boolean show) {
            NotificationHelper.LargeIconBuilder builder = new NotificationHelper.LargeIconBuilder(ctx);

            MXMCoreTrack track = null;
            String trackName = null;
            String artistName = null;
            // Read before the extras below are written, so it tells whether an earlier build
            // already marked this intent.
            boolean fromForeground = lastIntent.getBooleanExtra("fromForeground", false);

            Bundle e = lastIntent.getExtras();
            Parcelable p = e.getParcelable("MXMCoreTrack.PARAM_NAME_OBJECT");
            if (p != null && p instanceof MXMCoreTrack) {
                track = (MXMCoreTrack)p;
            }
            if ("ACTION_MISSING_LYRICS".equals(lastIntent.getAction())) {
                trackName = lastIntent.getStringExtra("trackName");
                artistName = lastIntent.getStringExtra("artistName");
            }
            else if (track != null) {
                trackName = track.getTrackName();
                artistName = track.getArtistName();
                track.getTrackId();
                track.getCoverArt(ctx, 1);
                track.isStarred();
            }

            String title = TextUtils.isEmpty(trackName) ? ctx.getString(R.string.unknown_track_name) : trackName;
            String artist = TextUtils.isEmpty(artistName) ? ctx.getString(R.string.unknown_artist_name) : artistName;
            String trackAppHandle = title + " - " + artist;
            boolean active = show;
            Intent toService = lastIntent;
            // toService is the lastIntent object itself, so these extras stay on the stored
            // intent. The next show call that receives it will see fromForeground as true.
            toService.putExtra("fromForeground", true);
            // fromForeground_hide mirrors show. A tap while the window is visible therefore makes
            // show take its hide branch, and a tap while it is hidden makes show reopen the window
            // through the fromForeground check.
            if (show)
                toService.putExtra("fromForeground_hide", true);
            else
                toService.putExtra("fromForeground_hide", false);
            String text = show ? ctx.getString(R.string.tap_to_hide_lyrics) : ctx
                    .getString(R.string.tap_to_show_lyrics);
            builder.setContentTitle(trackAppHandle);
            builder.setContentText(text);

            // set icon
            builder.setSmallIcon(active && !isForegroundSupported() && !ViewUtils.isFakeIconBlocked() ? R.drawable.fake_icon
                        : R.drawable.notification_icon);

            // Missing-lyrics intents are created with only an action, so the service class is set
            // here to give the pending intent a target, and requestCode 666 is added.
            if ("ACTION_MISSING_LYRICS".equals(lastIntent.getAction())) {
                toService.setClass(ctx.getBaseContext(), ScrobblerService.class);
                toService.putExtra("requestCode", 666);
            }
            builder.setContentIntent(PendingIntent.getService(ctx, 0, toService,
                    PendingIntent.FLAG_CANCEL_CURRENT));
            // Swiping the notification away broadcasts ScrobblerService.dismissNotificationAction.
            builder.setDeleteIntent(PendingIntent.getBroadcast(ctx, 0, new Intent(
                    ScrobblerService.dismissNotificationAction), PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setLocalOnly(true);
            builder.setShowWhen(false);
            builder.setPriority(ForegroundNotifier.priority);
            // The right icon is hidden only when the window is not showing and no earlier build
            // had marked the intent. Once fromForeground is set, later builds show it.
            builder.setHideRightIcon(!show && !fromForeground);
            return builder.build();
        }

        public static void setPriority(int priority) {
            ForegroundNotifier.priority = priority;
        }

        private static boolean floatingVisible;

        /**
         * A negative configured timeout disables keep-alive. Zero enables it, but an elapsed time
         * of zero or more never passes the check below.
         */
        public static boolean isKeepAliveEnabled() {
            return ConfigManager.getFloatingSessionTimeout() >= 0;
        }

        public static long getKeepAliveTimeout() {
            return ConfigManager.getFloatingSessionTimeout();
        }

        /**
         * Returns the cached visibility. It first refreshes that value from the stored
         * floating_dismissed flag when the last dismissal is recent enough: within 2505600000 ms
         * (29 days) with remember-state on, or within the keep-alive timeout. A changed value also
         * sets the priority to LOW from Jelly Bean on. For example, with a keep-alive of 60000 and
         * a dismissal 30000 ms ago, the stored flag is read; at 90000 ms the cached value is
         * returned unchanged.
         */
        public static boolean shouldShowFloating(Context context) {
            if (UserPrefs.isRememberState(context) || isKeepAliveEnabled()) {
                // With no stored timestamp the default of 0 makes this the full current epoch
                // time, which neither window covers unless the timeout is that large.
                long m = System.currentTimeMillis() - UserPrefs.getDismissedTimestamp(context);
                if ((UserPrefs.isRememberState(context) && m < 2505600000L)
                    || (isKeepAliveEnabled() && m < getKeepAliveTimeout())) {
                    boolean dismissedState = UserPrefs.isDismissed(context);
                    if (dismissedState != floatingVisible) {
                        if (isForegroundSupported())
                            setPriority(Notification.PRIORITY_LOW);
                        floatingVisible = dismissedState;
                    }
                }
            }
            return floatingVisible;
        }

        /**
         * The visible value is written to the floating_dismissed preference, which
         * shouldShowFloating reads back. The same write also stamps the dismissal time.
         */
        public static void setFloatingVisible(Context context, boolean visible) {
            floatingVisible = visible;
            UserPrefs.setDismissed(context, visible);
        }
    }

    /**
     * Persists floating settings in the FloatingHelper_USER_PREFS file. Each getter supplies its
     * own default when its key is absent.
     */
    public static class UserPrefs {

        /**
         * Only Boolean, Long and String values are written. A null or any other type commits with
         * no change, so the old value remains. Each write is committed synchronously and then
         * refreshes a showing window.
         */
        private static void putPreference(Context context, String pref, Object value) {
            SharedPreferences.Editor editor = context.getSharedPreferences("FloatingHelper_USER_PREFS", ConfigManager.getPrefsMode()).edit();
            if (value != null) {
                if (value instanceof Boolean) {
                    editor.putBoolean(pref, (Boolean) value);
                }
                else if (value instanceof Long) {
                    editor.putLong(pref, (Long) value);
                }
                else if (value instanceof String) {
                    editor.putString(pref, (String) value);
                }
            }
            editor.commit();
            refreshFloating();
        }

        /**
         * Reads through getAll so an absent key shows up as null. Callers cast the result and
         * supply their own default.
         */
        private static Object getPreference(Context context, String pref) {
            SharedPreferences prefs = context.getSharedPreferences("FloatingHelper_USER_PREFS", ConfigManager.getPrefsMode());
            Map<String, ?> map = prefs.getAll();
            return map.get(pref);
        }

        private static void refreshFloating() {
            if (isShowing()) {
                floatingWindow.refresh();
            }
        }

        public static void setSmartMinimize(Context context, boolean enabled) {
            putPreference(context, "smart_minimize", enabled);
        }

        public static boolean isSmartMinimize(Context context) {
            if (getPreference(context, "smart_minimize") == null)
                return false;
            return (Boolean)getPreference(context, "smart_minimize");
        }

        public static void setKeepScreen(Context context, boolean enabled) {
            putPreference(context, "keep_screen", enabled);
        }

        public static boolean isKeepScreen(Context context) {
            // An absent value means keep-screen is on, unlike the boolean getters that default to
            // false.
            if (getPreference(context, "keep_screen") == null)
                return true;
            return (Boolean)getPreference(context, "keep_screen");
        }

        public static boolean canShowFloating(Context c) {
            return true;
        }

        public static void setCurrentTheme(Context context, String theme) {
            putPreference(context, "current_theme", theme);
        }

        /**
         * A null theme passes null on, which putPreference ignores, so the stored theme is kept.
         */
        public static void setTheme(Context context, FloatingTheme theme) {
            setCurrentTheme(context, theme != null ? theme.getThemeName() : null);
        }

        /**
         * An absent or empty name gives the default theme. Any exception while resolving, such as
         * a non-String stored value, also falls back to it.
         */
        public static FloatingTheme getTheme(Context context) {
            try {
                Object currentTheme = getPreference(context, "current_theme");
                if (currentTheme == null || currentTheme.equals(""))
                    return FloatingThemes.defaultTheme;
                return FloatingThemes.getThemeByName((String) currentTheme);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return FloatingThemes.defaultTheme;
        }

        public static boolean isAlwaysHidden(Context ctx) {
            return false;
        }

        private static void setDismissedKeepAlive(Context context, boolean dismissed) {
            putPreference(context, "floating_dismissed_but_keep_alive", dismissed);
        }

        public static boolean isDismissedKeepAlive(Context context) {
            if (getPreference(context, "floating_dismissed_but_keep_alive") == null)
                return false;
            return (Boolean) getPreference(context, "floating_dismissed_but_keep_alive");
        }

        /**
         * Writes two keys, each through putPreference, so a showing window is refreshed twice. The
         * timestamp feeds the time windows in shouldShowFloating.
         */
        private static void setDismissed(Context context, boolean dismissed) {
            putPreference(context, "floating_dismissed", dismissed);
            putPreference(context, "floating_dismissed_timestamp", System.currentTimeMillis());
        }

        private static boolean isDismissed(Context context) {
            if (getPreference(context, "floating_dismissed") == null)
                return false;
            return (Boolean) getPreference(context, "floating_dismissed");
        }

        private static long getDismissedTimestamp(Context context) {
            if (getPreference(context, "floating_dismissed_timestamp") == null)
                return 0;
            return (Long) getPreference(context, "floating_dismissed_timestamp");
        }

        public static void setNotificationDismissed(Context context, boolean dismissed) {
            putPreference(context, "floating_notification_dismissed", dismissed);
        }

        public static boolean isNotificationDismissed(Context context) {
            // An absent value means the notification counts as dismissed.
            if (getPreference(context, "floating_notification_dismissed") == null)
                return true;
            return (Boolean) getPreference(context, "floating_notification_dismissed");
        }

        public static void setRememberState(Context context, boolean remember) {
            putPreference(context, "remember_state_enabled", remember);
        }

        public static boolean isRememberState(Context context) {
            if (getPreference(context, "remember_state_enabled") == null)
                return false;
            return (Boolean) getPreference(context, "remember_state_enabled");
        }

        public static void setImmersiveMode(Context context, boolean enable) {
            putPreference(context, "immersive_mode", enable);
        }

        public static boolean isImmersiveMode(Context context) {
            if (getPreference(context, "immersive_mode") == null)
                return false;
            return (Boolean) getPreference(context, "immersive_mode");
        }

        public static void setHintShowed(Context context, boolean showed) {
            putPreference(context, "floating_hint_showed", showed);
        }

        public static void setMusicIdHintShowed(Context context, boolean showed) {
            putPreference(context, "floating_hint_musicid_showed", showed);
        }
    }

    /**
     * Entry point for every show request. With overlay permission, the intent either toggles the
     * window off, reopens the track, or opens or updates the window. The status notification then
     * follows the window's visibility, and the Ultron service or its foreground notification is
     * stopped. Without permission, a permission notification is posted instead. Exceptions are
     * logged and swallowed.
     */
    public static synchronized void show(Context ctx, Intent lastIntent, Service service) {
        try {
            if (service != null) serviceRef = new WeakReference<>(service);
            FloatingHelper.lastIntent = lastIntent;
            // Recomputed on each call, so a later intent without requestCode 999 clears it before
            // hide reads it.
            startedFromRequest = lastIntent.getIntExtra("requestCode", 0) == 999;
            if (PermissionsHelper.canDrawOverlay(ctx)) {
                boolean requestedStart = false;
                // Handles a notification tap made while the window was visible. reopening is
                // excluded so that reopenMinimized opens the window even when the stored intent
                // still carries the hide extra.
                if (lastIntent.getBooleanExtra("fromForeground_hide", false) && !reopening) {
                    hide(ctx);
                    // When MiuiDetector.isMiui returns true, a warning activity is started after
                    // hiding.
                    if (MiuiDetector.isMiui(ctx, true)) {
                        AppLogger.error("FloatingHelper", "MIUI DETECTED! Showing warning dialog!");
                        ViewUtils.startActivitySafely(ctx, new Intent(ctx, MiuiWarningActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
                else if (openedFromNotification) {
                    // This flag is set by an earlier openTrack. The track is opened again, and the
                    // notification and Ultron steps below are skipped.
                    openTrack(ctx);
                    return;
                } else {
                    // The window is opened or updated when reopening, on a notification tap, when
                    // shouldShowFloating returns false, or for an explicit request. Otherwise the
                    // window is left as it is, but the notification update below still runs.
                    if (reopening
                            || lastIntent.getBooleanExtra("fromForeground", false)
                            || !ForegroundNotifier.shouldShowFloating(ctx)
                            || startedFromRequest)
                    {
                        if (floatingWindow != null && !floatingWindow.isDismissed()) {
                            // An explicit request against a window in Ultron mode acts as a
                            // toggle: it closes the window and skips the notification update.
                            if (startedFromRequest && floatingWindow.isUltron()) {
                                floatingWindow.dismiss(true);
                                return;
                            }
                            // A running music identification is stopped before new intent data
                            // replaces the window's content.
                            if (floatingWindow.isPlaying())
                                stopMusicId(ctx);
                            floatingWindow.updateFromIntent(lastIntent);
                        } else {
                            // hide first clears any dismissed window and the old notification
                            // before a new window is attached.
                            hide(ctx);
                            floatingWindow = new FloatingLyricsView(ctx, lastIntent);
                            floatingWindow.attachToWindow();
                            requestedStart = true;
                            // Resets the cached visibility and stamps a new dismissal time.
                            ForegroundNotifier.setFloatingVisible(ctx, false);
                        }
                        // Any earlier dismissed-but-kept-alive mark is cleared, and the priority
                        // drops to MIN for the next build.
                        UserPrefs.setDismissedKeepAlive(ctx, false);
                        if (ForegroundNotifier.isForegroundSupported())
                            ForegroundNotifier.setPriority(Notification.PRIORITY_MIN);
                    }
                }
                // Notification work needs a live service, so it is skipped once the service has
                // been collected.
                if (!(serviceRef == null || serviceRef.get() == null)) {
                    boolean floatingLyricsVisible = floatingWindow != null && !floatingWindow.isDismissed();
                    // Equivalent to "visible, or not explicitly requested": an explicit request
                    // whose window ends up not visible posts nothing.
                    boolean showStatusNcUfNotification =  floatingLyricsVisible || (!floatingLyricsVisible && !startedFromRequest);
                    Notification n = null;
                    if (showStatusNcUfNotification) {
                        // A visible window from an explicit request gets the Ultron notification.
                        // In all other cases updateForeground builds one from lastIntent.
                        if (floatingLyricsVisible && startedFromRequest)
                                n = UltronHelper.buildNotification(ctx, floatingLyricsVisible, UltronHelper.getEnabled());
                         ForegroundNotifier.updateForeground(serviceRef.get(), lastIntent, floatingLyricsVisible, n);
                    }
                }
                if (UltronHelper.FeatureCheck.isUltronEnabled(ctx))
                    UltronHelper.stopUltronService(ctx, true);
                else if (!startedFromRequest || requestedStart) {
                    // The Ultron foreground notification is removed unless this call was an
                    // explicit request that only updated an existing window.
                    UltronHelper.stopForegroundNotification(ctx);
                }
                MXMAdManager.getInstance().startFlurrySession(ctx);
            } else {
                // Without overlay permission the priority is set to LOW, and the permission
                // notification is posted as a plain, non-foreground notification.
                if (ForegroundNotifier.isForegroundSupported())
                    ForegroundNotifier.setPriority(Notification.PRIORITY_LOW);
                ForegroundNotifier.updateForeground(serviceRef.get(), lastIntent, false,
                        ForegroundNotifier.buildMissingLyricsNotification(serviceRef.get(), lastIntent));
            }
        }
        catch (Exception me) {
            AppLogger.errorWithThrowable("FloatingHelper", "Failed to show floating", me);
        }
    }

    /**
     * Dismisses and drops the window and removes the status notification. For explicitly requested
     * sessions it then lets UltronHelper check its own state.
     */
    public static synchronized void hide(Context ctx) {
        if (floatingWindow != null) {
            if (!floatingWindow.isDismissed())
                floatingWindow.dismiss(true);
            floatingWindow = null;
        }
        ForegroundNotifier.dismissNotification(null);
        if (startedFromRequest)
            UltronHelper.checkForUltron(ctx);
    }

    public static synchronized boolean isShowing() {
        return floatingWindow != null && !floatingWindow.isDismissed();
    }

    /**
     * Clears the FloatingLyricsView_SHARED_PREFS file, which is separate from the UserPrefs file.
     * It then resets both hint flags in UserPrefs so the hints are shown again.
     */
    public static void clearPreferences(Context context) {
        synchronized (FloatingHelper.class) {
            SharedPreferences.Editor editor = context.getSharedPreferences("FloatingLyricsView_SHARED_PREFS", ConfigManager.getPrefsMode()).edit();
            editor.clear();
            editor.commit();
            UserPrefs.setHintShowed(context, false);
            UserPrefs.setMusicIdHintShowed(context, false);
        }
    }

    /**
     * Builds a missing-lyrics intent from the names and track and passes it to show, with the
     * service serving both as the context source and as the service. Nothing is shown when the
     * track is null or its id is zero or negative.
     */
    public static void notifyMissingLyrics(MXMCoreTrack track, String trackName, String artistName, Service ctx) {
        if (ctx != null) {
            AppLogger.info("FloatingHelper", "MISSING LYRICS");
            Intent notificationIntent = new Intent("ACTION_MISSING_LYRICS");
            notificationIntent.putExtra("trackName", trackName);
            notificationIntent.putExtra("artistName", artistName);
            notificationIntent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable)track);
            if (track == null || track.getTrackId() <= 0) return;
            show(ctx.getBaseContext(), notificationIntent, ctx);
        }
    }

    /**
     * Marks the window as dismissed while keeping the session alive. show and reopenMinimized
     * clear the flag again.
     */
    public static synchronized void dismissButKeepAlive(Context context) {
        UserPrefs.setDismissedKeepAlive(context, true);
        reopening = false;
    }

    public static synchronized void reopen(Context context) {
        reopenMinimized(context, false);
    }

    /**
     * reopening is true only for the duration of this show call. If no intent has been stored
     * yet, show logs a failure and shows nothing.
     */
    public static synchronized void reopenMinimized(Context context, boolean minimized) {
        UserPrefs.setDismissedKeepAlive(context, false);
        // Cleared so that show does not route to openTrack.
        openedFromNotification = false;
        reopening = true;
        // This flag rides on the stored intent, so it persists into later show calls as well.
        if (lastIntent != null)
            lastIntent.putExtra("reopenMinimized", minimized);
        FloatingHelper.show(context, lastIntent, null);
        reopening = false;
    }

    public static Intent getLastIntent() {
        return lastIntent;
    }

    public static void setLastIntent(Intent intent) {
        lastIntent = intent;
    }

    public static void setStateListener(AdPayload listener) {
        stateListener = listener;
    }

    public static AdPayload getStateListener() {
        return stateListener;
    }

    /**
     * Opens the stored track. When AppLauncher.isLyrifyActive() is true, it starts
     * ExternalNotificationActivity with the track, its ids and the source package. Otherwise it
     * starts a VIEW intent for a lyrics URI built from the track id. It returns without acting
     * when the context or intent is missing, when there is no track parcel or the parcel is not a
     * track, or when LyricsValidator rejects the track.
     */
    synchronized static void openTrack(Context context) {
        if (context != null && lastIntent != null) {
            Parcelable p = lastIntent.getExtras().getParcelable("MXMCoreTrack.PARAM_NAME_OBJECT");
            if (p != null) {
                if (!(p instanceof MXMCoreTrack))
                    return;
                MXMCoreTrack track = (MXMCoreTrack) p;
                MXMCoreLyrics artist = (MXMCoreLyrics) lastIntent.getExtras().getParcelable("MXMSDKLyrics.PARAM_NAME_OBJECT");
                if (AppLauncher.isLyrifyActive()) {
                    Intent toActivity = new Intent(context, ExternalNotificationActivity.class);
                    String packageName = lastIntent.getStringExtra("app_package");
                    toActivity.putExtra("FROM_NOTIFICATION", true);
                    if (!LyricsValidator.hasValidTrack(track)) {
                        return;
                    }
                    toActivity.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track);
                    toActivity.putExtra("ModelTrackMXMIdParam", track.getTrackId());
                    toActivity.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", track.getArtistId());
                    if (packageName != null) {
                        toActivity.putExtra("app_package", packageName);
                    }
                    // Set before launching so that the next show call reopens this track instead
                    // of opening the window.
                    openedFromNotification = true;
                    launchActivity(context, toActivity);
                } else {
                    Intent externalLyricsPage = new Intent("android.intent.action.VIEW").setData(Uri.parse("mxm://" + "lyrics/"
                            + track.getTrackId()));
                    launchActivity(context, externalLyricsPage);
                }
            }
            return;
        }
    }

    /**
     * Registers the receiver and then asks MusicIdService to start or cancel identification. The
     * receiver is registered on every call, and a failed registration is only logged. Without a
     * context the stored service is used, and without either the call does nothing.
     */
    public static void setMusicIdActive(Context context, boolean cancel) {
        synchronized (FloatingHelper.class) {
            if (context == null) {
                if (serviceRef == null || serviceRef.get() == null) return;
                context = serviceRef.get();
            }
            if (receiver == null)
                receiver = new FloatingMusicIdReceiver();
            try { context.registerReceiver(receiver,
                    MusicIdService.buildActionFilter());
                AppLogger.info("FloatingHelper", "FloaringMusicID broadcastreceiver registered");
            } catch (Exception e) {
                AppLogger.error("FloatingHelper", "Exception while registering floating musicIDreceiver (maybe it's already registered)");
            }

            AppLogger.info("FloatingHelper", "MusicID floating -> " + (cancel ? "canceled" : "started"));
            Intent i = new Intent(context, MusicIdService.class);
            i.setAction(cancel ? MusicIdService.ACTION_ID_NOW_CANCEL :
                    MusicIdService.ACTION_ID_NOW_START);
            // Marks the request as coming from the floating window.
            i.putExtra("com.landalor.android.lyrify.ui.fragment.from_floating", true);
            context.startService(i);
        }
    }

    /**
     * Unregisters the receiver, logging a failure if it was not registered, and ends the window's
     * identification session when the window is showing. The receiver object is kept for the next
     * setMusicIdActive.
     */
    public static void stopMusicId(Context context) {
        synchronized (FloatingHelper.class) {
            if (receiver != null) {
                try {
                    context.unregisterReceiver(receiver);
                }
                catch (Exception e) {
                    AppLogger.error("FloatingHelper", "Exception while registering floating musicIDreceiver (maybe it's already registered)");
                }
            }

            if (isShowing())
                floatingWindow.stopMusicIdSession();
        }
    }

    /**
     * Errors from the window are logged, so a broadcast handler that calls this is not
     * interrupted.
     */
    public static void updateMinimizedMessage(String msg) {
        if (isShowing()) {
            try {
                floatingWindow.setMinimizedMessage(msg);
            } catch (Exception e) {
                AppLogger.errorWithThrowable("FloatingHelper", "Exception while updating floating mimized message!", e);
            }
        }
    }

    /**
     * Starts ScrobblerService with requestCode 999, which show reads as an explicit request.
     */
    public static void requestFloatingStart(Context ctx) {
        if (ctx == null) return;
        Intent i = new Intent(ctx, ScrobblerService.class);
        // request code marking a start requested explicitly
        i.putExtra("requestCode", 999);
        ctx.startService(i);
    }

    /**
     * Builds an overlay layout anchored at the top left. The navigation bar height is added to the
     * requested height, so a height of 800 with a 48 pixel bar gives 848. From Android O the
     * overlay window type is used, and before that the system alert type.
     */
    public static WindowManager.LayoutParams createLayoutParams(Context context, int width, int height) {
        if (ViewUtils.hasNavigationBar(context)) {
            height += ViewUtils.getNavigationBarHeight(context);
        }
        final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                width,
                height,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSPARENT);
        mParams.gravity = Gravity.TOP | Gravity.LEFT;
        mParams.x = 0;
        // A negative y together with FLAG_LAYOUT_NO_LIMITS lets the window start one status bar
        // height above the screen top.
        mParams.y = -ViewUtils.getStatusBarHeight(context);
        return mParams;
    }

    /**
     * When AppLauncher reports active, the window is dismissed but kept alive for a later reopen;
     * otherwise it is collapsed. The activity then starts in a new, cleared task that is excluded
     * from recents and marked fromFloating.
     */
    public static void launchActivity(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (AppLauncher.isLyrifyActive()) {
                floatingWindow.dismissView(true, true);
                FloatingHelper.dismissButKeepAlive(context);
            } else {
                floatingWindow.collapse();
            }
            // setFlags replaces any flags the caller set, so the flags added next make up the full
            // set.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromFloating", true);
            context.startActivity(intent);
        }
    }

    /**
     * Receives MusicIdService broadcasts while identification runs from the window. Each terminal
     * action shows a toast where needed and calls stopMusicId, which also unregisters this
     * receiver.
     */
    static class FloatingMusicIdReceiver extends BroadcastReceiver {
        private FloatingMusicIdReceiver() {
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            AppLogger.debug("FloatingHelper", "FloatMusicIDReceiver: " + action);
            // This action is answered with the no-microphone message, and the session ends.
            if (action.equals(MusicIdService.ACTION_ID_PRERECORDING_START)) {
                Resources r = context.getResources();
                String microphoneNotFound = r.getString(R.string.error_no_microphone);
                Toast.makeText(context, microphoneNotFound, Toast.LENGTH_LONG).show();
                stopMusicId(context);
            }
            else if (action.equals(MusicIdService.NO_CONNECTION)) {
                String conFailed = ConfigManager.getRandomStringItem(context, R.array.mxm_error_noconnection);
                Toast.makeText(context, conFailed, Toast.LENGTH_LONG).show();
                stopMusicId(context);
            }
            else if (action.equals(MusicIdService.NO_GN_CONFIG)) {
                Resources r = context.getResources();
                String configError = r.getString(R.string.fingerprint_config_err);
                Toast.makeText(context, configError, Toast.LENGTH_LONG).show();
                stopMusicId(context);
            }
            else if (action.equals(MusicIdService.GN_REQUEST_PROGRESS)) {
                intent.getIntExtra(MusicIdService.EXTRA_STATUS_CODE,
                        RecognizerStatus.IGNORE_ME.ordinal());
            }
            else if (action.equals(MusicIdService.GN_REQUEST_START)) {
                // The listening and matching steps only update the minimized window's message.
                updateMinimizedMessage(context.getString(R.string.appwidget_musicid_listening));
            }
            else if (action.equals(MusicIdService.GN_SEARCH_LYRICS)) {
                updateMinimizedMessage(context.getString(R.string.appwidget_musicid_matching));
            }
            else if (action.equals(MusicIdService.GN_REQUEST_RESULT_WIDGET)) {
                // widget results are not handled here
            }
            else if (action.equals(MusicIdService.GN_REQUEST_RESULT)) {
                MXMFingerprint fingerprint = intent
                        .getParcelableExtra("MXMFingerprintParamObject");
                fingerprint.getTrackName();
                fingerprint.getArtistName();
                ModelTrack result = intent
                        .getParcelableExtra("ModelTrackParam");
                if (result != null && result.getTrack() != null) {
                    result.getTrack().getCoverArt(context, -1);
                }
                MXMCoreTrack track = result != null ? result.getTrack() : null;
                MXMCoreLyrics lyrics = result != null ? result.getLyrics() : null;
                // A result whose track is unrestricted and whose lyrics body is empty gets a retry
                // toast. Otherwise the track, lyrics and translation go to ScrobblerService as
                // currently playing. Both paths, and a result without a track or lyrics, end with
                // stopMusicId.
                if (track != null && lyrics != null) {
                    if (!track.isRestricted() && TextUtils.isEmpty(lyrics.getBody())) {
                        String failedToFindTrack = context.getResources().getString(R.string.appwidget_musicid_retry);
                        Toast.makeText(context, failedToFindTrack, Toast.LENGTH_LONG).show();
                    } else {
                        // Hand the recognized track to the scrobbler service
                        long now = System.currentTimeMillis();
                        // The position is the time since the fingerprint date plus the song
                        // position it was heard at. For example, with a date of 10000, now at 13000
                        // and a song position of 2000, the position is 5000.
                        long diff = now - fingerprint.getDate();
                        long position = diff + Long.parseLong(fingerprint.getSongPosition());
                        Intent scrobbler = new Intent(context, ScrobblerService.class);
                        scrobbler.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track);
                        scrobbler.putExtra("MXMSDKLyrics.PARAM_NAME_OBJECT", (Parcelable) lyrics);
                        scrobbler.putExtra("com.landalor.android.lyrify.ui.fragment.from_floating", true);
                        scrobbler.putExtra("external_scrobbler_event_is_playing", true);
                        scrobbler.putExtra("ModelTrackParamTranslation", (Parcelable) result.getTranslation());
                        // The package extra records whether the window was showing in Ultron mode
                        // at the moment the result arrived.
                        String mxmPackageName = FloatingHelper.isShowing() ? FloatingHelper.floatingWindow.isUltron()
                                     ? "com.mxm.ultron" : "com.mxm.floating" : "com.mxm.floating";
                        scrobbler.putExtra("app_package", mxmPackageName);
                        scrobbler.putExtra("external_scrobbler_event_position", position);
                        scrobbler.putExtra("external_scrobbler_event_timestamp", now);
                        context.startService(scrobbler);
                    }
                }
                stopMusicId(context);
            }
            else if (action.equals(MusicIdService.ACTION_ID_STOPPED)) {
                stopMusicId(context);
            }
            else if (action.equals(MusicIdService.ACTION_ID_PRERECORDING_STOP)) {
                Resources r = context.getResources();
                String trackNotFound = r.getString(R.string.appwidget_musicid_retry);
                // When the feedback view is visible, a headset hint is appended after the retry
                // message.
                if (floatingWindow != null && floatingWindow.getFeedbackView() != null && floatingWindow.getFeedbackView().isVisible()) {
                    trackNotFound += ".\n\n";
                    trackNotFound += r.getString(R.string.identify_lyrics_remove_headset);
                }
                Toast.makeText(context, trackNotFound, Toast.LENGTH_LONG).show();
                stopMusicId(context);
            }
            else if (action.equals(MusicIdService.RECORD_INTERRUPTED)) {
                intent.getLongExtra(MusicIdService.EXTRA_ERROR_CODE, -1);
                Resources r = context.getResources();
                String recognitionFailed2 = r.getString(R.string.fingerprint_server_err);
                Toast.makeText(context, recognitionFailed2, Toast.LENGTH_LONG).show();
                stopMusicId(context);
            }
        }
    }
}
