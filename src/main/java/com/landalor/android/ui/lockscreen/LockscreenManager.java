/*
 * Runs a full-screen overlay lockscreen that shows a clock, status icons, posted notifications
 * with an optional native ad row, media controls and time-synced lyrics, and keeps its on/off
 * choice in shared preferences. Static methods decide whether the lockscreen is supported, enabled
 * and permitted; init creates the single instance, which inflates the views and registers a
 * permanent receiver for notification-listener, alarm and volume broadcasts. Package-level entry
 * points such as onScreenOn, onScreenOff, onMediaControllerAction and onLyricsScrobbled then add
 * or remove the root view in the WindowManager and refresh its content. While the overlay is shown
 * with the screen on, a temporary receiver and a phone-state listener keep clock, wifi, mobile,
 * battery and call state current until the screen turns off. Unlocking happens by dragging the
 * RevealLayout or the notification list upward past a fraction of the screen, or by pulling a
 * growing circle out of a corner action button.
 */
package com.landalor.android.ui.lockscreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreModelTrack;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.model.service.MXMServiceAppAds;
import com.landalor.android.scrobbler.notifications.MXMNotificationListenerService;
import com.landalor.android.scrobbler.notifications.MXMNotificationListenerService.NotificationMessage;
import com.landalor.android.services.ScrobblerService;
import com.landalor.android.ui.fragment.permissions.LockscreenPermissionFragment;
import com.landalor.android.util.lyrics.parser.LyricsLine;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.ui.AnalyticsHelper;
import app.ui.AppLauncher;
import app.ui.CellSignal;
import app.ui.ConfigManager;
import app.ui.CrowdMenuHelper;
import app.ui.AppLogger;
import app.ui.ExternalNotificationActivity;
import app.ui.LockscreenAdsManager;
import app.ui.LockscreenPreloadActivity;
import app.ui.LockscreenSettings;
import app.ui.LyricsController;
import app.ui.LyricsLineListener;
import app.ui.MXMAdManager;
import app.ui.MxmActivity;
import app.ui.MxmApplication;
import app.ui.NotificationListenerHelper;
import app.ui.PermissionSettingsDialog;
import app.ui.PermissionsHelper;
import app.ui.PlaybackTimer;
import app.ui.R;
import app.ui.RecentTracks;
import app.ui.MusicIdActivity;
import app.ui.ServiceType;
import app.ui.ShareUtils;
import app.ui.TrackInfo;
import app.ui.TypefaceHelper;
import app.ui.TypefaceSpan;
import app.ui.ViewUtils;
import app.ui.WeakHandler;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Target;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SimpleItemAnimator;

/**
 * Static members hold preference keys, the cached enabled state and the screen-time counters
 * shared by the whole process; instance members belong to the one live overlay kept in sInstance.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LockscreenManager {

    /**
     * The single live overlay. It is set only by init when canInitLockscreen passes and is cleared
     * by destroy, so getInstance can still return null when the lockscreen is not allowed.
     */
    @SuppressLint("StaticFieldLeak")
    private static LockscreenManager sInstance;

    /**
     * Wifi icons indexed by signal level; the array length (3) is also passed to
     * calculateSignalLevel, so every computed level lands on an index from 0 to 2.
     */
    private static final int[] WIFI_ICONS = {
            R.drawable.lockscreen_wifi_0, R.drawable.lockscreen_wifi_1, R.drawable.lockscreen_wifi_2
    };

    /**
     * Share of the screen's short side (or of the view height in the touch code) an upward drag
     * must cover to reach full reveal progress; with a short side of 1080 px, 324 px already gives
     * progress 1.
     */
    private static double DRAG_RATIO = 0.3d;

    /**
     * All four formats are built once at class load with the default locale, so a later locale
     * change is not reflected until the class is loaded again.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
    /**
     * 24-hour clock text, e.g. 14:05 in the afternoon.
     */
    private static SimpleDateFormat HOUR_24_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * 12-hour clock with a leading zero, e.g. 02:05; updateClock appends the marker from
     * AM_PM_FORMAT in a smaller span.
     */
    private static SimpleDateFormat HOUR_12_FORMAT = new SimpleDateFormat("hh:mm", Locale.getDefault());
    private static SimpleDateFormat AM_PM_FORMAT = new SimpleDateFormat("a", Locale.getDefault());


    /**
     * Broadcast actions sent by clock apps when an alarm rings; the constructor registers them and
     * PermanentReceiver hides the overlay on any of them.
     */
    private static final ArrayList<String> ALARM_ACTIONS = new ArrayList<>();
    /**
     * Prefixes matched against notification keys on API 20 and later; each one carries the same
     * package and id pair that the older branch of isAlarmNotification compares field by field.
     */
    private static final ArrayList<String> ALARM_APP_KEYS = new ArrayList<>();

    /**
     * Derived from a fixed string's hash, so the id is the same on every run and
     * cancelNotification can remove the notification posted under it.
     */
    private static final int NOTIFICATION_ID = "LockscreenManager".hashCode();

    /**
     * File name for all lockscreen preferences below; every read and write uses
     * ConfigManager.getPrefsMode as the mode.
     */
    private static final String SHARED_PREFERENCES = "LockscreenManager.LockscreenManager";
    /**
     * LOCKSCREEN_ENABLED is the user's on/off choice; NEW_LOCKSCREEN_WAS_ENABLED must also be true
     * (or AppLauncher report an active lockscreen) before canInitLockscreen lets the overlay
     * start.
     */
    private static final String LOCKSCREEN_ENABLED = "LockscreenManager.LockscreenManager.LOCKSCREEN_ENABLED";
    private static final String NEW_LOCKSCREEN_WAS_ENABLED = "LockscreenManager.LockscreenManager.NEW_LOCKSCREEN_WAS_ENABLED";
    private static final String SHARED_PREF_TIP_DONT_SHOW_AGAIN = "LockscreenManager.LockscreenManager.SHARED_PREF_TIP_DONT_SHOW_AGAIN";
    private static final String SHARED_PREF_NOTIFICATION_DONT_SHOW_AGAIN = "LockscreenManager.LockscreenManager.SHARED_PREF_NOTIFICATION_DONT_SHOW_AGAIN";
    /**
     * Request code for the phone-state permission; onRequestPermissionsResult only acts when this
     * code comes back.
     */
    private static final int REQUEST_PHONE_STATE_PERMISSION_LOCKSCREEN = 456;

    // -1 = not loaded yet, 0 = disabled, 1 = enabled
    private static int lockscreenEnabledState = -1;

    static {
        // Filled once at class load; both lists are read-only afterwards.
        ALARM_ACTIONS.add("com.android.deskclock.ALARM_ALERT");
        ALARM_ACTIONS.add("com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT");
        ALARM_ACTIONS.add("com.htc.worldclock.ALARM_ALERT");
        ALARM_ACTIONS.add("com.htc.android.worldclock.ALARM_ALERT");
        ALARM_ACTIONS.add("com.sonyericsson.alarm.ALARM_ALERT");
        ALARM_ACTIONS.add("zte.com.cn.alarmclock.ALARM_ALERT");
        ALARM_ACTIONS.add("com.lge.alarm.alarmclocknew");
        ALARM_ACTIONS.add("com.lge.clock.alarmclock");
        ALARM_ACTIONS.add("com.htc.android.ALARM_ALERT");
        ALARM_ACTIONS.add("com.urbandroid.sleep.alarmclock.ALARM_ALERT");
        ALARM_ACTIONS.add("com.splunchy.android.alarmclock.ALARM_ALERT");

        ALARM_APP_KEYS.add("0|ch.bitspin.timely|3|null|");
        ALARM_APP_KEYS.add("0|droom.sleepIfUCan|1|null|");
        ALARM_APP_KEYS.add("0|com.alarmclock.xtreme.free|4|null|");
        ALARM_APP_KEYS.add("0|com.jiubang.darlingclock|8755|null|");
        ALARM_APP_KEYS.add("0|com.kog.alarmclock|1|null|");
        ALARM_APP_KEYS.add("0|com.amdroidalarmclock.amdroid|5012|null|");
        ALARM_APP_KEYS.add("0|com.malangstudio.alarmmon|1|null|");
        ALARM_APP_KEYS.add("0|com.apalon.myclockfree|103|null|");
    }

    /**
     * Enabling on a supported device only proceeds for an Activity or for a context that already
     * holds every permission canShowLockscreen checks. A non-Activity without permissions leaves
     * the preferences untouched and returns the stored state; an Activity without permissions
     * starts the phone-state request and also returns the stored state, and
     * onRequestPermissionsResult calls back here after a grant. Otherwise both flags are written,
     * the cache is updated and LockscreenService is told, and the requested value is returned.
     */
    @SuppressLint("ApplySharedPref")
    public static boolean setLockscreenEnabled(Context appCtx, boolean enabled) {
        // Without a context nothing is saved, yet the requested value is returned as if it had
        // been.
        if (appCtx == null) {
            return enabled;
        }
        if (enabled) {
            if (isLockscreenSupported(appCtx)) {

                // The then-branch is empty on purpose of flow: only an Activity or an
                // already-permitted context gets past this check.
                if (appCtx instanceof Activity || canShowLockscreenSafe(appCtx)) {
                }
                else {
                    return isLockscreenEnabled(appCtx);
                }

                // An Activity that still lacks a permission gets the system request instead of a
                // saved change; the stored value is returned unchanged.
                if (appCtx instanceof Activity && isLockscreenSupported(appCtx) && !canShowLockscreenSafe(appCtx)) {
                    PermissionsHelper.requestPhoneStatePermission((Activity) appCtx, REQUEST_PHONE_STATE_PERMISSION_LOCKSCREEN);
                    return isLockscreenEnabled(appCtx);
                }
            }
        }

        // commit writes synchronously, so the flags are on disk before
        // LockscreenService.notifyLockscreenEnabled runs below.
        SharedPreferences settings = appCtx.getSharedPreferences(SHARED_PREFERENCES, ConfigManager.getPrefsMode());
        if (enabled) settings.edit().putBoolean(NEW_LOCKSCREEN_WAS_ENABLED, true).commit();

        // Updating the cache keeps isLockscreenEnabled from rereading preferences after this
        // change.
        lockscreenEnabledState = enabled ? 1 : 0;
        settings.edit().putBoolean(LOCKSCREEN_ENABLED, enabled).commit();
        LockscreenService.notifyLockscreenEnabled(appCtx, enabled);

        // Turning off also clears the new-lockscreen flag, so canInitLockscreen stays false until
        // a later enable writes it again.
        if (!enabled) {
            settings.edit().putBoolean(NEW_LOCKSCREEN_WAS_ENABLED, false).commit();
        }

        return enabled;
    }

    /** True when the lyrics lockscreen runs: supported, enabled and switched to the new lockscreen. */
    public static boolean isLockscreenActive(Context appCtx) {
        // Same three checks as canInitLockscreen; no instance needs to exist for this to answer.
        return canInitLockscreen(appCtx);
    }

    /** Starts the lockscreen in the lockscreen process. */
    public static void startLockscreen(Context appCtx) {
        // Creates the instance only if none exists and the lockscreen is allowed; repeated calls
        // do nothing.
        init(appCtx);
    }

    /** Releases a lockscreen of this process (other processes leave it to the lockscreen one). */
    public static void stopLockscreen(Context appCtx) {
        // The context is not used; destroy works on the static instance alone.
        destroy();
    }

    /**
     * Reads the stored on/off flag (false when absent) into the cached tri-state; init calls it
     * first so a value written since the last read is picked up.
     */
    public static void loadLockscreenEnabledState(Context appCtx) {
        if (appCtx == null) {
            return;
        }
        SharedPreferences settings = appCtx.getSharedPreferences(SHARED_PREFERENCES, ConfigManager.getPrefsMode());
        boolean enabled = settings.getBoolean(LOCKSCREEN_ENABLED, false);
        lockscreenEnabledState = enabled ? 1 : 0;
    }

    /**
     * The stored value is read lazily, once, while the cache still holds -1; later calls answer
     * from the cache.
     */
    public static boolean isLockscreenEnabled(Context appCtx) {
        if (appCtx == null) {
            return false;
        }

        if (lockscreenEnabledState < 0) {
            loadLockscreenEnabledState(appCtx);
        }

        return lockscreenEnabledState == 1;
    }

    /**
     * Migrates older settings. When both keys exist nothing changes; when only LOCKSCREEN_ENABLED
     * exists on a supported device its value is copied into the new flag. Otherwise the legacy
     * preference file decides: on an unsupported device with no other active lockscreen, an unset
     * or type-1 legacy value enables the lockscreen; on a supported device it is enabled with the
     * new flag false.
     */
    public static void restoreFromOldSettings(Context appCtx) {
        SharedPreferences settings = appCtx.getSharedPreferences(SHARED_PREFERENCES, ConfigManager.getPrefsMode());
        if (settings == null) {
            return;
        }

        //return if new values exist
        boolean containsLockscreenEnabled = settings.contains(LOCKSCREEN_ENABLED);
        boolean containsNewEnabled = settings.contains(NEW_LOCKSCREEN_WAS_ENABLED);
        if (containsLockscreenEnabled && containsNewEnabled) {
            //no need to restore anything
            return;
        }

        // Example: a stored LOCKSCREEN_ENABLED of true with no new flag becomes
        // NEW_LOCKSCREEN_WAS_ENABLED true, so canInitLockscreen can pass on the next start.
        if (isLockscreenSupported(appCtx) && containsLockscreenEnabled && !containsNewEnabled) {
            //migrate the old value
            boolean oldValue = settings.getBoolean(LOCKSCREEN_ENABLED, false);
            settings.edit().putBoolean(NEW_LOCKSCREEN_WAS_ENABLED, oldValue).apply();
            return;
        }

        //use old prefs manager here
        AppLogger.debug("LockscreenManager", "restoreFromOldSetting");
        SharedPreferences oldPrefs = appCtx.getSharedPreferences("com.landalor.android.settings.sharedpreferences", ConfigManager.getPrefsMode());
        int oldLockscreenType = oldPrefs.getInt("com.landalor.android.settings.lockscreen_type", -1);
        // A legacy type of -1 (never stored) or 1 counts as enabled here; other values leave the
        // preferences untouched on unsupported devices.
        if (!isLockscreenSupported(appCtx) && !AppLauncher.isLockscreenActive() && (oldLockscreenType == -1 || oldLockscreenType == 1)) {
            //use old value
            settings.edit().putBoolean(LOCKSCREEN_ENABLED, true).apply();
        }
        else if (isLockscreenSupported(appCtx)) {
            //set the new flag
            settings.edit().putBoolean(NEW_LOCKSCREEN_WAS_ENABLED, false).apply();
            // On supported devices the lockscreen ends up enabled with the new flag false, so
            // canInitLockscreen stays false and shouldShowLockscreenView can still return true.
            settings.edit().putBoolean(LOCKSCREEN_ENABLED, true).apply();
        }
    }

    /**
     * Acts only when READ_PHONE_STATE was among the requested permissions and the request code
     * matches. The outcome is read from index 0, so the phone-state permission is expected first
     * in the request. A grant enables the lockscreen only while LockscreenPermissionFragment is
     * the current fragment and then refreshes it; a denial with no rationale to show opens the
     * settings dialog for that permission.
     */
    public static void onRequestPermissionsResult(MxmActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        // An empty or missing result array is ignored.
        if (grantResults == null || grantResults.length <= 0) {
            return;
        }

        boolean hasPhoneStatePermission = false;
        for (String permission : permissions) {
            if (TextUtils.equals(permission, "android.permission.READ_PHONE_STATE")) {
                hasPhoneStatePermission = true;
                break;
            }
        }
        if (!hasPhoneStatePermission) {
            return;
        }

        if (requestCode == REQUEST_PHONE_STATE_PERMISSION_LOCKSCREEN) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Fragment fragment = activity.getFragment();
                if (fragment != null && fragment instanceof LockscreenPermissionFragment) {
                    setLockscreenEnabled(activity, true);
                    ((LockscreenPermissionFragment) fragment).refreshViews();
                }
            }
            else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                // No rationale after a denial means the system will not prompt again, so the user
                // is sent to the permission settings dialog instead.
                PermissionSettingsDialog.showForPermission(activity.getSupportFragmentManager(), "android.permission.READ_PHONE_STATE");
            }
        }
    }

    /**
     * All three must hold: phone-state permission, overlay permission on Marshmallow and later,
     * and notification-listener access where the listener is supported; the helpers may throw,
     * which canShowLockscreenSafe maps to false.
     */
    private static boolean canShowLockscreen(Context appCtx) throws Exception {
        return (
                PermissionsHelper.hasPhoneStatePermission(appCtx) &&
                (!PermissionsHelper.isMarshmallowOrLater() || PermissionsHelper.canDrawOverlay(appCtx)) &&
                (!NotificationListenerHelper.isNotificationListenerSupported() || NotificationListenerHelper.isNotificationListenerEnabled(appCtx))
        );
    }

    /**
     * Any exception while checking counts as not permitted.
     */
    public static boolean canShowLockscreenSafe(Context appCtx) {
        try {
            return canShowLockscreen(appCtx);
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when it has just switched the lockscreen off because a permission is
     * missing; showLockscreen stops on true. It calls checkLockscreenSupported with applyConfig
     * false, so the remote config flag does not keep it from running.
     */
    public static boolean disableLockscreenIfUnsafe(Context appCtx) {
        if (appCtx == null) {
            return false;
        }

        if (!checkLockscreenSupported(appCtx, false)) {
            return false;
        }

        if (!isLockscreenEnabled(appCtx)) {
            return false;
        }

        try {
            if (isLockscreenEnabled(appCtx) && !canShowLockscreen(appCtx)) {
                setLockscreenEnabled(appCtx, false);
                return true;
            }
            else {
                return false;
            }
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * True when the older in-app lockscreen view should be used: the lockscreen is enabled and
     * either the device is unsupported or the new lockscreen is off and the config value
     * lockscreen_use_external_app is false.
     */
    public static boolean shouldShowLockscreenView(Context appCtx) {
        return (
                isLockscreenEnabled(appCtx) &&
                (
                        !isLockscreenSupported(appCtx) ||
                        (
                                !isNewLockscreenEnabled(appCtx) && !((Boolean) ConfigManager.getValue("lockscreen_use_external_app"))
                        )
                )
        );
    }

    /**
     * All three are needed: supported (API and config), enabled by the user, and the new
     * lockscreen switched on.
     */
    public static boolean canInitLockscreen(Context appCtx) {
        return  isLockscreenSupported(appCtx) &&
                isLockscreenEnabled(appCtx) &&
                isNewLockscreenEnabled(appCtx);
    }

    /**
     * Either the stored flag or AppLauncher.isLockscreenActive makes this true.
     */
    public static boolean isNewLockscreenEnabled(Context appCtx) {
        SharedPreferences settings = appCtx.getSharedPreferences(SHARED_PREFERENCES, ConfigManager.getPrefsMode());
        return settings.getBoolean(NEW_LOCKSCREEN_WAS_ENABLED, false) || AppLauncher.isLockscreenActive();
    }

    /**
     * Applies the remote config switch on top of the API check.
     */
    public static boolean isLockscreenSupported(Context appCtx) {
        return checkLockscreenSupported(appCtx, true);
    }

    /**
     * Needs API 21 or later; with applyConfig it also reads lockscreen_enabled from the config
     * preferences, defaulting to true. Any Exception or Error while reading leaves support at
     * true.
     */
    private static boolean checkLockscreenSupported(Context appCtx, boolean applyConfig) {
        if (appCtx == null) {
            return false;
        }

        if (!ViewUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return false;
        }

        boolean isLockscreenSupported = true;

        try {
            if (applyConfig) {
                SharedPreferences settings = appCtx.getSharedPreferences("MXMConfig.MXM_CONFIG_SHARED_PREFERENCES", ConfigManager.getPrefsMode());
                isLockscreenSupported = settings.getBoolean("lockscreen_enabled", true);
            }
        } catch (Exception | Error error) {
            error.printStackTrace();
        }

        return isLockscreenSupported;
    }

    /**
     * Both this and setTipDismissed set the same key, so either one hides the tip for good.
     */
    public static void setTipHidden(Context appCtx) {
        if (appCtx == null) {
            return;
        }
        SharedPreferences shared = appCtx.getSharedPreferences(SHARED_PREFERENCES, ConfigManager.getPrefsMode());
        shared.edit().putBoolean(LockscreenManager.SHARED_PREF_TIP_DONT_SHOW_AGAIN, true).apply();
    }

    public static void setTipDismissed(Context appCtx) {
        if (appCtx == null) {
            return;
        }
        SharedPreferences shared = appCtx.getSharedPreferences(SHARED_PREFERENCES, ConfigManager.getPrefsMode());
        shared.edit().putBoolean(LockscreenManager.SHARED_PREF_TIP_DONT_SHOW_AGAIN, true).apply();
    }

    public static void onAppStart(Context appCtx) {
    }

    /**
     * Removes the notification posted under NOTIFICATION_ID.
     */
    static void cancelNotification(Context appCtx) {
        if (appCtx == null) {
            return;
        }
        final NotificationManager notificationManager = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Stores that the user dismissed the notification so it is not shown again.
     */
    static void setNotificationDismissed(Context appCtx) {
        if (appCtx == null) {
            return;
        }
        SharedPreferences settings = appCtx.getSharedPreferences(SHARED_PREFERENCES, ConfigManager.getPrefsMode());
        settings.edit().putBoolean(SHARED_PREF_NOTIFICATION_DONT_SHOW_AGAIN, true).apply();
    }

    /**
     * On API 21 and later the flags lay the window out over the whole screen, dismiss a non-secure
     * keyguard, request hardware acceleration and a translucent navigation bar; the other branch
     * keeps the screen on and uses fullscreen instead.
     */
    private static int getWindowFlags() {
        if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        return WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
    }

    /**
     * Width is the short side and height the long side, so the window always has portrait
     * dimensions: a 1920x1080 landscape reading still gives 1080x1920. Android O and later need
     * the application-overlay type; older releases use TYPE_SYSTEM_ERROR. PixelFormat.TRANSLUCENT
     * lets transparent parts of the layout show what lies beneath.
     */
    private static WindowManager.LayoutParams createLayoutParams(Context appCtx) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                getScreenMinSize(appCtx),
                getScreenMaxSize(appCtx),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                getWindowFlags(),
                PixelFormat.TRANSLUCENT
        );
        // Pinned to the top edge and locked to portrait, matching the portrait-sized window.
        params.gravity = Gravity.TOP;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Hides the system status and navigation bars in immersive mode; the layout draws its own
        // status bar instead.
        params.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE;
        return params;
    }

    /**
     * False below Jelly Bean or when the keyguard service is unavailable; canShowAd and
     * isVisibleNotification read it.
     */
    static boolean isKeyguardSecure(Context appCtx) {
        boolean isKeyguardSecure = false;
        if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            KeyguardManager km = (KeyguardManager) appCtx.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) {
                isKeyguardSecure = km.isKeyguardSecure();
            }
        }
        return isKeyguardSecure;
    }

    /**
     * Assumes the device is locked when it cannot ask, i.e. below API 22 or without a keyguard
     * service.
     */
    static boolean isDeviceLocked(Context appCtx) {
        boolean isDeviceLocked = true;
        if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            KeyguardManager km = (KeyguardManager) appCtx.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) {
                isDeviceLocked = km.isDeviceLocked();
            }
        }
        return isDeviceLocked;
    }

    /**
     * Reloads the stored state first, then builds the instance and starts LockscreenService. Once
     * an instance exists further calls do nothing, even after the lockscreen is disabled; destroy
     * must run first.
     */
    public static void init(Context appCtx) {
        loadLockscreenEnabledState(appCtx);
        if (sInstance == null && canInitLockscreen(appCtx)) {
            AppLogger.debug("LockscreenManager", "LockscreenManager.init()");
            sInstance = new LockscreenManager(appCtx);
            LockscreenService.startLockscreen(appCtx);
        }
    }

    /**
     * Order matters: hideLockscreen still needs windowManager and rootLayout, which release then
     * clears; dropping the reference lets the next init build fresh views.
     */
    public static void destroy() {
        if (sInstance != null) {
            sInstance.hideLockscreen();
            sInstance.release();
            sInstance = null;
        }
    }

    /**
     * May create the instance through init; returns null when the lockscreen is not allowed, which
     * every caller in the nested views checks.
     */
    public static LockscreenManager getInstance(Context appCtx) {
        if (sInstance == null) {
            init(appCtx);
        }
        return sInstance;
    }

    /**
     * Short side of the screen regardless of orientation; used as the window and notification-row
     * width.
     */
    public static int getScreenMinSize(Context ctx) {
        return Math.min(ViewUtils.getScreenWidth(ctx), ViewUtils.getScreenHeight(ctx));
    }

    private static int getScreenMaxSize(Context ctx) {
        return Math.max(ViewUtils.getScreenWidth(ctx), ViewUtils.getScreenHeight(ctx));
    }

    /**
     * Milliseconds the screen was on while the overlay was showing; screenOnStartTime is -1
     * whenever no interval is open.
     */
    private static long screenOnTime = 0;
    private static long screenOnStartTime = -1;

    /**
     * Starts a fresh count each time the overlay is added to the window.
     */
    private static void traceLockscreenAdd() {
        AppLogger.debug("LockscreenManager.trace", "traceLockscreenAdd");
        screenOnTime = 0;
        screenOnStartTime = -1;
    }

    /**
     * Opens an interval and starts recent-track tracking; onScreenOn calls it only while the
     * overlay is showing.
     */
    private static void traceScreenOn() {
        AppLogger.debug("LockscreenManager.trace", "traceScreenOn");
        screenOnStartTime = System.currentTimeMillis();

        RecentTracks.getInstance(MxmApplication.getAppContext()).startTracking();
    }

    /**
     * Closes the open interval, if any: screen on at 10000 ms and off at 25000 ms adds 15000 ms.
     */
    private static void traceScreenOff() {
        if (screenOnStartTime < 0) {
            return;
        }
        try {
            screenOnTime += (System.currentTimeMillis() - screenOnStartTime);
            screenOnStartTime = -1;
            AppLogger.debug("LockscreenManager.trace", "traceScreenOff - screenOnTime: " + TimeUnit.MILLISECONDS.toSeconds(screenOnTime));
        } catch (Exception error) {
            error.printStackTrace();
        }

        RecentTracks.getInstance(MxmApplication.getAppContext()).stopTracking();
    }

    /**
     * Closes any open interval, then reports the total in whole seconds as eyeball_time: 15000 ms
     * plus an open 5000 ms interval sends 20. The total is not reset here; traceLockscreenAdd
     * resets it on the next show.
     */
    private static void traceLockscreenUnlock(Context appCtx) {
        if (appCtx == null) {
            return;
        }

        try {
            if (screenOnStartTime >= 0) {
                screenOnTime += (System.currentTimeMillis() - screenOnStartTime);
            }

            if (screenOnTime > 0) {
                Bundle params = new Bundle();
                params.putString("eyeball_time", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(screenOnTime)));
                AnalyticsHelper.sendEvent("lockscreen_unlock", params);

                AppLogger.debug("LockscreenManager.trace", "traceLockscreenUnlock  - screenOnTime: " + TimeUnit.MILLISECONDS.toSeconds(screenOnTime));
            }

            RecentTracks.getInstance(MxmApplication.getAppContext()).stopTracking();

            screenOnStartTime = -1;
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Last tag for which a lyrics-shown event was sent, so the same track is reported once.
     */
    private static String lastShownTitle = null;
    /**
     * Both callers pass currentTrackTag as title and mediaPackage as artist, so the events carry
     * the media app's package name, as the package parameter shows. Nothing is sent while the
     * lockscreen is disabled.
     */
    private static void traceLyricsShow(Context appCtx, String title, String artist, MXMCoreModelTrack track) {
        if (appCtx == null || !isLockscreenEnabled(appCtx)) {
            return;
        }

        // getInstance can create the instance here if it does not exist yet.
        LockscreenManager manager = getInstance(appCtx);
        if (manager == null) {
            return;
        }

        try {
            // Reported only when both values are present, the overlay is attached, the screen is
            // on and the tag differs from the last one reported.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(artist) && manager.isShowing() && ShareUtils.isScreenOn(appCtx) && !TextUtils.equals(lastShownTitle, title)) {
                lastShownTitle = title;

                AnalyticsHelper.logEvent(appCtx, "i:lockscreen.lyrics.showed");
                AnalyticsHelper.logEvent(appCtx, "i:lockscreen.lyrics.showed.v1");
                AnalyticsHelper.logEvent(appCtx, "i:lockscreen.lyrics.showed.v1." + artist);

                Bundle params = new Bundle();
                params.putString("package", artist);
                params.putString("version", "1");
                AnalyticsHelper.sendEvent("lockscreen_lyrics_showed", params);

                RecentTracks.getInstance(MxmApplication.getAppContext()).addTrack(track, "t:lyrics.lockscreen");

                AppLogger.debug("LockscreenManager.trace", "traceLyricsShow [" + title + ", " + artist +"]");
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Logs one click event for any of the three player buttons while the lockscreen is enabled.
     */
    private static void tracePlayerButtonClick(Context appCtx) {
        if (appCtx == null || !isLockscreenEnabled(appCtx)) {
            return;
        }
        try {
            AnalyticsHelper.logEvent(appCtx, "i:lockscreen.click");
            AppLogger.debug("LockscreenManager.trace", "tracePlayerButtonClick");
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Weak reference to the application context; almost every instance method returns early once
     * it has been cleared.
     */
    private WeakReference<Context> contextRef;
    /**
     * Root view added to the WindowManager; isShowing checks whether it currently has a parent.
     */
    private RevealLayout rootLayout;
    private ImageView backgroundImage;
    private VolumeDialog volumeDialog;

    private ViewGroup darkLayer;

    private LinearLayout statusBar;
    private ImageView airplaneIcon;
    private ImageView wifiIcon;
    private ImageView mobileIcon;
    private ImageView batteryIcon;
    private TextView batteryText;

    private ViewGroup clockLayout;
    private TextView timeText;
    private TextView dayText;

    /**
     * The list widget is bound to notifications through notificationAdapter; list indices are
     * adapter positions, so each change to the list is followed by the matching notify call.
     */
    private RecyclerView notificationList;
    private NotificationAdapter notificationAdapter;
    /**
     * Mixed list of NotificationItem and AdItem entries; type tells them apart.
     */
    private ArrayList<ListItem> notifications = new ArrayList<>();

    private ViewGroup lyricsRoot;
    private ViewGroup lyricsContainer;
    private TextView lyricsCurrent;
    private TextView lyricsNext;
    private TextView noLyricsMessage;

    private ViewGroup buttonsLayout;
    private ImageView leftActionButton;
    private View rightActionButton;
    private ImageView ctaButton;

    private ViewGroup playerControls;
    private ImageView prevButton;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private TextView trackText;
    /**
     * Posts the track-label and CTA animations and the delayed lyrics clearing.
     */
    private AnimationHandler animationHandler = new AnimationHandler();

    /**
     * Non-null only while the bounce hint runs; the touch handlers check it to take over from the
     * hint.
     */
    private ObjectAnimator hintAnimator;
    /**
     * Last hint offset in pixels, or -1 after the hint ends; ACTION_DOWN uses it to continue a
     * drag from where the hint left the views.
     */
    private float hintProgress = 0;
    private SwipeTouchHelper swipeHelper;

    /**
     * Playback clock that the lyrics controller follows to pick the current line.
     */
    private PlaybackTimer positionTracker;
    private LyricsController lyricsPresenter;
    private LyricsSubscriber lyricsSubscriber;

    /**
     * Stream reported by the last volume broadcast; while it stays at Integer.MIN_VALUE
     * updateVolume shows nothing.
     */
    private int volumeStreamType = Integer.MIN_VALUE;

    /**
     * Title and artist joined, used to tell whether a media event belongs to a new track.
     */
    private String currentTrackTag = null;
    private String mediaPackage;
    /**
     * Set by updatePlayPauseIcon and cleared by hideMediaController; onScreenOn and onScreenOff
     * decide from it whether to keep the overlay.
     */
    private boolean mediaPlaying = false;
    /**
     * Artwork currently used as background; null means the wallpaper is shown and the next artwork
     * load is not skipped.
     */
    private Uri artworkUri;
    private MXMCoreModelTrack currentTrack = null;
    private ClickHandler controlClickListener;
    private WifiManager wifiManager;
    private WindowManager windowManager;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private BatteryManager batteryManager;
    private PermanentReceiver permanentReceiver;
    private TemporaryReceiver temporaryReceiver;
    /**
     * Picasso keeps its targets weakly, so the target lives in this field until a callback clears
     * it; otherwise it could be collected before the image arrives.
     */
    private Target picassoTarget;

    /**
     * System services and the receivers and click handler are created before initViews, which
     * attaches controlClickListener to the views. The permanent receiver is registered twice, once
     * for the internal notification-listener actions guarded by a permission and once for the
     * system alarm and volume actions, then the listener service is asked for its current status.
     */
    private LockscreenManager(Context appCtx) {
        if (!isLockscreenSupported(appCtx) && !isLockscreenEnabled(appCtx)) {
            return;
        }

        // From here on only the application context is stored, so the views and receivers are not
        // tied to the caller's component.
        appCtx = appCtx.getApplicationContext();

        contextRef = new WeakReference<>(appCtx);
        wifiManager = (WifiManager) appCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        windowManager = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
        telephonyManager = (TelephonyManager) appCtx.getSystemService(Context.TELEPHONY_SERVICE);
        if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            batteryManager = (BatteryManager) appCtx.getSystemService(Context.BATTERY_SERVICE);
        }
        permanentReceiver = new PermanentReceiver();
        temporaryReceiver = new TemporaryReceiver();
        controlClickListener = new ClickHandler();
        phoneStateListener = new PhoneStateHandler();

        // Ads are set up before the views exist; preloading only happens when ads are allowed for
        // this lockscreen.
        LockscreenAdsManager.init(appCtx);
        if (canShowAds()) {
            LockscreenAdsManager.preload(appCtx);
        }

        initViews();

        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction("MXMNotificationListener.ACTION_SEND_MXM_NOTIFICATION_LISTENER_STATUS");
        notificationFilter.addAction("MXMNotificationListener.ACTION_ON_NOTIFICATION_POSTED");
        notificationFilter.addAction("MXMNotificationListener.ACTION_ON_NOTIFICATION_REMOVED");
        // Only senders holding the given permission can deliver these notification-listener
        // actions.
        appCtx.registerReceiver(permanentReceiver, notificationFilter, "com.landalor.android.lyrify.permission.INTERNAL_BROADCAST", null);
        // alarm and volume actions come from the system and other apps
        notificationFilter = new IntentFilter();
        for (String action : ALARM_ACTIONS) {
            notificationFilter.addAction(action);
        }
        notificationFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // The same receiver object gets a second registration; a single unregisterReceiver in
        // release removes both.
        appCtx.registerReceiver(permanentReceiver, notificationFilter);

        // The answer arrives as the listener-status broadcast, which fills the notification list
        // and may carry the current media state.
        MXMNotificationListenerService.sendStatusRequest(appCtx);
    }

    /**
     * Unregisters only the permanent receiver; the temporary receiver is dropped by
     * hideLockscreen, which destroy calls first. Nulling rootLayout and windowManager makes later
     * hideLockscreen calls return early.
     */
    private void release() {
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        try {
            if (permanentReceiver != null) {
                appCtx.unregisterReceiver(permanentReceiver);
                permanentReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        artworkUri = null;
        windowManager = null;
        rootLayout = null;
    }

    /**
     * A status broadcast replaces the whole list rather than merging into it.
     */
    private void setNotifications(NotificationMessage[] notesWrapper) {
        replaceNotifications(notesWrapper);
    }

    private void addNotification(NotificationMessage note) {
        if (note == null) {
            return;
        }

        insertNotification(note);
    }

    private void onNotificationRemoved(NotificationMessage note) {
        if (note == null) {
            return;
        }
        removeNotification(note);
    }

    /**
     * Inflates the overlay once; a second call returns at the guard. Status-bar icons are sized
     * from the status-bar height minus 12dp, the clock uses a typeface from the assets, and the
     * lyrics pipeline is wired so the subscriber receives lines on the main looper.
     */
    @SuppressLint("InflateParams")
    private void initViews() {
        if (rootLayout != null) {
            return;
        }

        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(appCtx);
        // No parent is passed because the root view is added straight to the WindowManager in
        // showLockscreen.
        rootLayout = (RevealLayout) inflater.inflate(R.layout.lockscreen_layout, null, false);

        backgroundImage = (ImageView) rootLayout.findViewById(R.id.lockscreen_background);
        updateWallpaper(appCtx);

        darkLayer = (ViewGroup) rootLayout.findViewById(R.id.lockscreen_dark_layer_layout);
        darkLayer.setBackgroundResource(R.color.black_20a);

        int statusBarHeight = ViewUtils.getStatusBarHeight(appCtx);
        // Icons fill the status-bar height less 12dp of vertical room.
        int iconSize = (int) (statusBarHeight - ViewUtils.dpToPx(12, appCtx));

        statusBar = (LinearLayout) rootLayout.findViewById(R.id.lockscreen_statusbar);
        statusBar.getLayoutParams().height = statusBarHeight;
        airplaneIcon = (ImageView) statusBar.findViewById(R.id.lockscreen_statusbar_airplane);
        airplaneIcon.getLayoutParams().height = iconSize;
        wifiIcon = (ImageView) statusBar.findViewById(R.id.lockscreen_statusbar_wifi);
        wifiIcon.getLayoutParams().height = iconSize;
        mobileIcon = (ImageView) statusBar.findViewById(R.id.lockscreen_statusbar_mobile);
        mobileIcon.getLayoutParams().height = iconSize;
        // Hidden until updateMobileSignal learns the SIM state or a signal level.
        mobileIcon.setVisibility(View.GONE);
        batteryIcon = (ImageView) statusBar.findViewById(R.id.lockscreen_statusbar_battery);
        batteryIcon.getLayoutParams().height = iconSize;
        batteryText = (TextView) statusBar.findViewById(R.id.lockscreen_statusbar_battery_text);
        batteryText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(appCtx));

        clockLayout = (ViewGroup) rootLayout.findViewById(R.id.lockscreen_clock);
        Typeface androidClockTypeface = Typeface.createFromAsset(appCtx.getAssets(), "AndroidClockMono-Thin.ttf");
        timeText = (TextView) clockLayout.findViewById(R.id.lockscreen_time);
        timeText.setTypeface(androidClockTypeface);
        timeText.setOnClickListener(controlClickListener);
        dayText = (TextView) clockLayout.findViewById(R.id.lockscreen_day);
        dayText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(appCtx));

        notificationList = (RecyclerView) rootLayout.findViewById(R.id.lockscreen_notification_list);
        // Change animations are turned off so notifyItemChanged swaps a row's content in place
        // without a crossfade.
        notificationList.setHasFixedSize(true);
        ((SimpleItemAnimator) notificationList.getItemAnimator()).setSupportsChangeAnimations(false);
        LinearLayoutManager notificationLayoutManager = new LinearLayoutManager(appCtx, LinearLayoutManager.VERTICAL, false);
        notificationList.setLayoutManager(notificationLayoutManager);
        notificationAdapter = new NotificationAdapter();
        notificationList.setAdapter(notificationAdapter);

        // Lets notification and ad rows be swiped sideways to dismiss them; SwipeCallback sets the
        // rules.
        swipeHelper = new SwipeTouchHelper();
        swipeHelper.attachToRecyclerView(notificationList);

        lyricsRoot = (ViewGroup) rootLayout.findViewById(R.id.lockscreen_lyrics_root);
        // The lyric lines container is taken to be the first child of the lyrics root.
        lyricsContainer = (ViewGroup) lyricsRoot.getChildAt(0);
        lyricsCurrent = (TextView) rootLayout.findViewById(R.id.lockscreen_lyrics_current);
        lyricsCurrent.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(appCtx));
        lyricsNext = (TextView) rootLayout.findViewById(R.id.lockscreen_lyrics_next);
        lyricsNext.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(appCtx));
        // Both stay hidden until the subscriber delivers the first line.
        lyricsNext.setVisibility(View.GONE);
        lyricsRoot.setVisibility(View.GONE);

        // The controller reads positions from positionTracker; the subscriber, bound to the main
        // looper, turns line changes into view updates.
        positionTracker = new PlaybackTimer();
        lyricsPresenter = new LyricsController();
        lyricsPresenter.initialize();
        lyricsPresenter.setPlayer(positionTracker);
        lyricsSubscriber = new LyricsSubscriber(Looper.getMainLooper());
        lyricsPresenter.addListener(lyricsSubscriber, true);

        noLyricsMessage = (TextView) rootLayout.findViewById(R.id.lockscreen_no_lyrics_msg);
        // The no-lyrics message is drawn slightly faded compared to the lyric lines.
        noLyricsMessage.setAlpha(0.7f);

        playerControls = (ViewGroup) rootLayout.findViewById(R.id.lockscreen_player_controller);
        prevButton = (ImageView) rootLayout.findViewById(R.id.lockscreen_prev);
        prevButton.setOnClickListener(controlClickListener);
        playPauseButton = (ImageView) rootLayout.findViewById(R.id.lockscreen_playpause);
        playPauseButton.setOnClickListener(controlClickListener);
        nextButton = (ImageView) rootLayout.findViewById(R.id.lockscreen_next);
        nextButton.setOnClickListener(controlClickListener);
        trackText = (TextView) rootLayout.findViewById(R.id.lockscreen_track);
        // Selecting the label lets a marquee ellipsize setting scroll long track names.
        trackText.setSelected(true);

        buttonsLayout = (ViewGroup) rootLayout.findViewById(R.id.lockscreen_buttons_layout);
        leftActionButton = (ImageView) rootLayout.findViewById(R.id.lockscreen_left_action);
        rightActionButton = rootLayout.findViewById(R.id.lockscreen_right_action);
        // In this mode the left button shows a phone icon, and ClickHandler opens the dialer
        // instead of the music ID screen.
        if (AppLauncher.isLockscreenActive()) {
            leftActionButton.setImageResource(R.drawable.lockscreen_phone);
        }
        ctaButton = (ImageView) rootLayout.findViewById(R.id.lockscreen_cta);
    }

    /**
     * Removes the overlay when nothing plays and the setting forbids showing it for paused music.
     * Otherwise, if the overlay is attached, it preloads the helper activity, refreshes clock and
     * status icons, registers the temporary receivers that stay until the next screen-off, and
     * starts the screen-on count.
     */
    void onScreenOn() {
        Context appCtx = contextRef == null ? null : contextRef.get();
        if (appCtx == null) {
            return;
        }

        try {
            if (!mediaPlaying && !LockscreenSettings.isShowWhenMusicIsPaused(appCtx)) {
                AppLogger.debug("LockscreenManager", "onScreenOn - HIDELOCKSCREEN - isMediaControllerPlaying: " + mediaPlaying);
                hideLockscreen();
                return;
            }

            if (isShowing()) {
                LockscreenPreloadActivity.preload(appCtx);

                updateClockAndStatus();
                registerReceivers();

                traceScreenOn();
                traceLyricsShow(appCtx, currentTrackTag, mediaPackage, currentTrack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides while the screen is off whether the overlay will be there when it wakes: always when
     * the paused-music setting allows it, otherwise only while media plays.
     */
    void onScreenOff() {
        Context appCtx = contextRef == null ? null : contextRef.get();
        if (appCtx == null) {
            return;
        }

        if (!LockscreenSettings.isShowWhenMusicIsPaused(appCtx)) {
            if (mediaPlaying) {
                LockscreenManager.getInstance(appCtx).showLockscreen();
            }
            else {
                LockscreenManager.getInstance(appCtx).hideLockscreen();
            }
        }
        else {
            LockscreenManager.getInstance(appCtx).showLockscreen();
        }
    }

    /**
     * Bails out when a permission was revoked (the lockscreen gets disabled) or a call is active.
     * The view is added only if not attached yet, refreshing the wallpaper unless artwork is the
     * background, and the screen-time count restarts; the ad slot is refreshed on every call.
     */
    @SuppressWarnings("ResourceType")
    void showLockscreen() {
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        if (disableLockscreenIfUnsafe(appCtx)) {
            return;
        }

        //don't show the LS on phone call
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            AppLogger.debug("LockscreenManager", "showLockscreen - PHONE CALL ONGOING");
            return;
        }

        // Adding an already-attached view to the WindowManager would throw, so only a detached
        // root is added.
        if (!isShowing()) {
            MXMAdManager.getInstance().startFlurrySession(appCtx);
            LockscreenPreloadActivity.preload(appCtx);

            // Artwork already in use stays; otherwise the wallpaper is reloaded in case it changed
            // while hidden.
            if (artworkUri == null || !LockscreenSettings.isArtworkBackground(appCtx)) {
                updateWallpaper(appCtx);
            }
            windowManager.addView(rootLayout, createLayoutParams(appCtx));

            traceLockscreenAdd();
        }
        refreshAds();
    }

    /**
     * Can run when the overlay is not attached: removeView only happens with a parent, while
     * receivers are still unregistered (errors caught), the helper activity dismissed and the
     * unlock traced.
     */
    void hideLockscreen() {
        if (rootLayout == null || windowManager == null) {
            return;
        }
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        if (rootLayout.getParent() != null) {
            windowManager.removeView(rootLayout);
        }
        unregisterReceivers();
        LockscreenPreloadActivity.dismiss(appCtx);

        traceLockscreenUnlock(appCtx);
    }

    /**
     * Showing means the root view is currently attached to the window manager.
     */
    public boolean isShowing() {
        return rootLayout.getParent() != null;
    }

    /**
     * Reacts to lockscreen setting changes only when AppLauncher reports the floating mode active.
     */
    public void onEvent(LockscreenSettings.LockscreenSetting eventType) {
        Context appCtx = (contextRef == null) ? null : contextRef.get();
        if (appCtx == null || eventType == null) {
            return;
        }

        if (!AppLauncher.isFloatingActive()) {
            return;
        }

        switch (eventType) {
            // insertNotification filters by this setting, so the full list is requested again and
            // rebuilt.
            case SHOW_PERSISTENT_NOTIFICATIONS:
                MXMNotificationListenerService.sendStatusRequest(appCtx);
                break;

            // Rebinds every row so the sensitive-content setting applies to already listed
            // notifications.
            case HIDE_SENSIBLE_CONTENT:
                notificationAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    /**
     * Registered on screen-on while the overlay shows; the filter includes SCREEN_OFF, on which
     * TemporaryReceiver unregisters everything again. Time ticks are only delivered to receivers
     * registered from code, which is why they are not in a manifest.
     */
    private void registerReceivers() {
        if (temporaryReceiver == null) {
            return;
        }

        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }
        try {
            IntentFilter temporaryFilter = new IntentFilter();
            temporaryFilter.addAction(Intent.ACTION_TIME_TICK);
            temporaryFilter.addAction(Intent.ACTION_TIME_CHANGED);
            temporaryFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            temporaryFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            temporaryFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            temporaryFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            temporaryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            temporaryFilter.addAction(Intent.ACTION_BATTERY_LOW);
            temporaryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
            temporaryFilter.addAction(Intent.ACTION_SCREEN_OFF);
            appCtx.registerReceiver(temporaryReceiver, temporaryFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Signal strength feeds the mobile icon and call state hides the overlay when a call
            // starts.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both hideLockscreen and the screen-off broadcast call this, so unregistering a receiver that
     * is not registered is expected and its exception is caught.
     */
    private void unregisterReceivers() {
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }
        try {
            appCtx.unregisterReceiver(temporaryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the media state bundle; an intent without it is ignored. A supported-actions value of
     * -1 means unknown and leaves all three buttons enabled; otherwise each button follows its
     * bit, e.g. a mask with only play/pause and skip-to-next disables previous.
     */
    void onMediaControllerAction(Intent intent) {
        if (intent == null) {
            return;
        }

        AppLogger.debug("LockscreenManager", "MediaController -********************************************");
        AppLogger.debug("LockscreenManager", "MediaController - onMediaControllerAction");

        String sourcePackage;
        boolean isPlaying;
        long lastPosition;
        long lastPositionTimestamp;
        String title;
        String artist;
        String artworkUrl;
        Uri artworkUri = null;
        long actions;

        final String EXTRA_MEDIA_CONTROLLER_STATUS = "com.landalor.android.ui.lockscreen.LockscreenService.EXTRA_MEDIA_CONTROLLER_STATUS";
        boolean hasMediaControllerStatus = intent.hasExtra(EXTRA_MEDIA_CONTROLLER_STATUS);
        if (!hasMediaControllerStatus) {
            return;
        }
        Bundle bundle = intent.getBundleExtra(EXTRA_MEDIA_CONTROLLER_STATUS);
        sourcePackage = bundle.getString("app_package");
        isPlaying = bundle.getBoolean("playing", false);
        lastPosition = bundle.getLong("last_position", -1l);
        lastPositionTimestamp = bundle.getLong("last_position_timestamp", -1l);
        title = bundle.getString("track");
        artist = bundle.getString("artist");
        artworkUrl =  bundle.getString("artwork_uri");
        // If parsing throws, the artwork stays null and the wallpaper is used.
        try {
            artworkUri = Uri.parse(artworkUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        actions = bundle.getLong("ScrobbledSong.EXTRA_SUPPORTED_ACTIONS", -1);
        boolean supportsSkipToPrevious = true;
        boolean supportsPlayPause = true;
        boolean supportsSkipToNext = true;

        if (actions >= 0) {
            supportsSkipToPrevious = (PlaybackState.ACTION_SKIP_TO_PREVIOUS & actions) == PlaybackState.ACTION_SKIP_TO_PREVIOUS;
            supportsPlayPause = (PlaybackState.ACTION_PLAY_PAUSE & actions) == PlaybackState.ACTION_PLAY_PAUSE;
            supportsSkipToNext = (PlaybackState.ACTION_SKIP_TO_NEXT & actions) == PlaybackState.ACTION_SKIP_TO_NEXT;
        }

        onMediaEvent(
                title, artist, artworkUri,
                lastPosition, lastPositionTimestamp,
                isPlaying, sourcePackage,
                supportsSkipToPrevious, supportsPlayPause, supportsSkipToNext
        );
    }

    /**
     * Ignores paused events until some media package is known. A playing event with the screen off
     * and no overlay adds the overlay; with the screen on nothing is added. The tracker is
     * resynced to the reported position, a changed title or artist hides the old lyrics and
     * redraws the track row with the app's icon, and finally the package and buttons are updated.
     */
    private void onMediaEvent(String title, String artist, Uri artworkUri,
                              long lastPosition, long lastPositionTimestamp,
                              boolean isPlaying, String eventPackage,
                              boolean supportsSkipToPrevious, boolean supportsPlayPause, boolean supportsSkipToNext
    ) {

        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        if (!hasMediaPackage() && !isPlaying) {
            return;
        }

        boolean isScreenOn = ShareUtils.isScreenOn(appCtx);
        if (isPlaying && !isShowing() && !isScreenOn) {
            showLockscreen();
        }

        if (isPlaying) {
            // Only while playing is the reported position handed to
            // ExternalNotificationActivity.adjustPosition together with its timestamp.
            lastPosition = ExternalNotificationActivity.adjustPosition(lastPosition, lastPositionTimestamp);
        }

        // -1 means no position; otherwise the tracker restarts only when it disagrees, e.g. a
        // report of 62000 ms against a tracker at 61950 ms resets it to 62000 and starts it.
        if (lastPosition != -1 && (positionTracker.getElapsedMs() != lastPosition)) {
            positionTracker.reset();
            positionTracker.setPosition(lastPosition);
            positionTracker.start();
        }

        // A paused event stops the tracker even if the block above just started it.
        if (!isPlaying) {
            positionTracker.pause();
        }

        AppLogger.debug("LockscreenManager.onMediaEvent", "MediaController - title: " + title);
        AppLogger.debug("LockscreenManager.onMediaEvent", "MediaController - artist: " + artist);
        AppLogger.debug("LockscreenManager.onMediaEvent", "MediaController - artworkUri: " + artworkUri);
        AppLogger.debug("LockscreenManager.onMediaEvent", "MediaController - actionPackage: " + eventPackage);
        AppLogger.debug("LockscreenManager.onMediaEvent", "MediaController - playing: " + isPlaying);
        AppLogger.debug("LockscreenManager.onMediaEvent", "MediaController - lastPosition: " + lastPosition);

        boolean trackChanged = updateCurrentTrackTag(title, artist);
        AppLogger.debug("LockscreenManager.onMediaEvent", "MediaController - trackChanged: " + trackChanged);
        if (trackChanged) {
            // Hides the lines now and clears them after 4 s unless new lyrics show first, since
            // showLyrics cancels the pending clear.
            hideLyricsDelayed(true);

            Drawable icon = null;
            try {
                icon = appCtx.getPackageManager().getApplicationIcon(eventPackage);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            AppLogger.debug("LockscreenManager.onMediaEvent", "icon - eventPackage: " + eventPackage);
            updateTrackView(icon, title, artist, artworkUri);
        }
        // Runs after the track row update so the package recorded is the one that sent this event.
        setMediaPackage(eventPackage);

        updatePlayerControls(isPlaying, supportsSkipToPrevious, supportsPlayPause, supportsSkipToNext);
    }

    /**
     * Only the session of the app currently shown clears the controls and lyrics; other sessions
     * ending are ignored.
     */
    void onMediaControllerSessionDestroyed(String sessionPackage) {

        AppLogger.debug("LockscreenManager", "onMediaControllerSessionDestroyed: "+ sessionPackage);
        if (TextUtils.isEmpty(sessionPackage)) {
            return;
        }

        if (TextUtils.equals(sessionPackage, mediaPackage)) {
            hideMediaController();
            clearLyrics();
        }
    }

    /**
     * Joins the values with no separator: Song and Artist give SongArtist, so two splits of the
     * same characters give the same tag.
     */
    private String buildTrackTag(String title, String artist) {
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(artist)) {
            return TextUtils.concat(title, artist).toString();
        }
        return null;
    }

    /**
     * True only when a non-empty title or artist yields a tag different from the current one; both
     * empty leaves the tag untouched and reports no change.
     */
    private boolean updateCurrentTrackTag(String title, String artist) {

        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist)) {
            return false;
        }

        String tempTag = buildTrackTag(title, artist);
        if (currentTrackTag == null || !TextUtils.equals(currentTrackTag, tempTag)) {
            AppLogger.debug("LockscreenManager", "updateCurrentTrackTAG: " + tempTag);
            currentTrackTag = tempTag;
            return true;
        }

        return false;
    }

    /**
     * Clearing the package also clears the tag, so the next media event counts as a new track.
     */
    private void setMediaPackage(String pkg) {
        mediaPackage = pkg;
        if (pkg == null) {
            currentTrackTag = null;
        }
    }

    private boolean hasMediaPackage() {
        return !TextUtils.isEmpty(mediaPackage);
    }

    /**
     * Each command is a broadcast through the notification-listener service aimed at the current
     * media package; without a package nothing is sent.
     */
    private void mediaPlayPause() {
        Context appCtx = contextRef.get();
        if (appCtx == null || TextUtils.isEmpty(mediaPackage)) {
            return;
        }

        AppLogger.debug("LockscreenManager", "MediaController - playPause - " + mediaPackage);
        try {
            MXMNotificationListenerService.sendPlayPauseBroadcast(appCtx, mediaPackage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void mediaNext() {
        Context appCtx = contextRef.get();
        if (appCtx == null || TextUtils.isEmpty(mediaPackage)) {
            return;
        }

        AppLogger.debug("LockscreenManager", "MediaController - next - " + mediaPackage);
        try {
            MXMNotificationListenerService.sendNextBroadcast(appCtx, mediaPackage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void mediaPrev() {
        Context appCtx = contextRef.get();
        if (appCtx == null || TextUtils.isEmpty(mediaPackage)) {
            return;
        }

        AppLogger.debug("LockscreenManager", "MediaController - prev - " + mediaPackage);
        try {
            MXMNotificationListenerService.sendPrevBroadcast(appCtx, mediaPackage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a media package the controls are hidden instead. Unsupported actions are disabled
     * and dimmed to 30% alpha.
     */
    private void updatePlayerControls(boolean isPlaying, boolean hasPrev, boolean hasPlay, boolean hasNext) {
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        if (TextUtils.isEmpty(mediaPackage)) {
            hideMediaController();
            return;
        }

        updatePlayPauseIcon(appCtx, isPlaying);
        playerControls.setVisibility(View.VISIBLE);

        prevButton.setEnabled(hasPrev);
        prevButton.setAlpha(hasPrev ? 1 : 0.3f);
        playPauseButton.setEnabled(hasPlay);
        playPauseButton.setAlpha(hasPlay ? 1 : 0.3f);
        nextButton.setEnabled(hasNext);
        nextButton.setAlpha(hasNext ? 1 : 0.3f);
    }

    /**
     * The only place mediaPlaying becomes true; the icon and the flag always change together.
     */
    private void updatePlayPauseIcon(Context appCtx, boolean isPlaying) {
        if (appCtx == null || playPauseButton == null) {
            return;
        }
        playPauseButton.setImageDrawable(ContextCompat.getDrawable(appCtx, isPlaying ? R.drawable.pause_button_white : R.drawable.play_button_white));
        mediaPlaying = isPlaying;

        AppLogger.debug("LockscreenManager", "isMediaControllerPlaying: " + mediaPlaying);
    }

    /**
     * Hides the controls and the track label (restoring the CTA), forgets the package and tag, and
     * returns the background to the wallpaper through loadArtwork(null).
     */
    private void hideMediaController() {
        playerControls.setVisibility(View.GONE);
        animationHandler.hideTrack(true);
        setMediaPackage(null);
        loadArtwork(null);
        mediaPlaying = false;

        AppLogger.debug("LockscreenManager", "isMediaControllerPlaying: " + mediaPlaying);
    }

    /**
     * Reuses the current artwork, so loadArtwork inside updateTrackView finds the same URI and
     * keeps the background. Names are read before the icon lookup, so a missing package still
     * shows them.
     */
    private void showTrackInfo(MXMCoreTrack track, String packageName) {
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        String trackName = null;
        String artistName = null;
        Drawable icon = null;
        Uri artworkUri = LockscreenManager.this.artworkUri;
        try {
            trackName = track.getTrackName();
            artistName = track.getArtistName();
            icon = appCtx.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        updateTrackView(icon, trackName, artistName, artworkUri);
    }

    /**
     * The first span range (the track name) gets the regular typeface with the white_60a color;
     * the remainder, separator and artist, gets the medium typeface with white_80a. The artwork
     * loads, the app icon goes on the left, and the label animates in unless a drag is running.
     */
    private void updateTrackView(Drawable trackIcon, String trackName, String artistName, Uri artworkUri) {
        Context appCtx = contextRef.get();
        if (appCtx == null || rootLayout == null) {
            return;
        }

        if (trackText != null) {
            try {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(trackName);
                int trackNameEnd = sb.length();
                if (!TextUtils.isEmpty(artistName)) {
                    sb.append(" - ");
                    sb.append(artistName);
                }
                TypefaceSpan regularTypeface = new TypefaceSpan(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(appCtx));
                TypefaceSpan mediumTypeface = new TypefaceSpan(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(appCtx));
                ForegroundColorSpan artistColor = new ForegroundColorSpan(ContextCompat.getColor(appCtx, R.color.white_60a));
                ForegroundColorSpan trackColor = new ForegroundColorSpan(ContextCompat.getColor(appCtx, R.color.white_80a));
                sb.setSpan(regularTypeface, 0, trackNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(artistColor, 0, trackNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(mediumTypeface, trackNameEnd, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(trackColor, trackNameEnd, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Text is replaced only when it differs after lowercasing and removing everything
                // but ASCII letters, digits and spaces, so Dont Stop and Don't Stop count as the
                // same label.
                String oldText = trackText.getText().toString().toLowerCase().replaceAll("[^A-Za-z0-9 ]", "");
                String newText = sb.toString().toLowerCase().replaceAll("[^A-Za-z0-9 ]", "");
                if (!TextUtils.equals(oldText, newText)) {
                    trackText.setText(sb);
                }
            } catch (Exception error) {
                error.printStackTrace();
            }

            // setCompoundDrawables draws with the drawable's own bounds, so a 20dp square is set
            // first.
            int iconSize = (int) ViewUtils.dpToPx(20, appCtx);
            if (trackIcon != null) {
                trackIcon.setBounds(0, 0, iconSize, iconSize);
            }

            loadArtwork(artworkUri);
            trackText.setCompoundDrawables(trackIcon, null, null, null);
            trackText.setVisibility(View.VISIBLE);

            try {
                // During a drag the label stays hidden; showTrackAfterReveal brings it back once
                // the drag ends.
                if (!rootLayout.isDraggingDown()) {
                    animationHandler.showTrackDelayed(0, false);
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Reads the track, lyrics and package extras, and the query names decide whether the track
     * changed. The branches run in a fixed order: restricted lyrics show their body, instrumental
     * tracks show a message, valid synced lyrics are parsed, missing lyrics show a message, and
     * valid unsynced lyrics show the plain message. A missing track shows the no-track message.
     */
    void onLyricsScrobbled(Intent intent) {
        if (intent == null) {
            return;
        }

        Context ctx = (contextRef == null) ? null : contextRef.get();
        if (ctx == null) {
            return;
        }
        AppLogger.debug("LockscreenManager", "MediaController - onLyricsScrobbled -----------------------------------------");
        MXMCoreTrack track = intent.getParcelableExtra("MXMCoreTrack.PARAM_NAME_OBJECT");
        MXMCoreLyrics lyrics = intent.getParcelableExtra("MXMSDKLyrics.PARAM_NAME_OBJECT");
        String eventPackage = intent.getStringExtra("app_package");

        String trackName = intent.getStringExtra("com.landalor.android.ui.lockscreen.LockscreenService.EXTRA_SCROBBLED_QUERY_TRACKNAME");
        String artistName = intent.getStringExtra("com.landalor.android.ui.lockscreen.LockscreenService.EXTRA_SCROBBLED_QUERY_ARTISTNAME");
        // Uses the queried names rather than the matched track, so the tag matches the one built
        // from media events for the same song.
        boolean trackChanged = updateCurrentTrackTag(trackName, artistName);

        if (track != null) {
            AppLogger.debug("LockscreenManager", "MediaController - onLyricsScrobbled title: " + track.getTrackName());

            if (trackChanged) {
                showTrackInfo(track, eventPackage);
            }

            if (CrowdMenuHelper.isRestricted(track, lyrics)) {
                AppLogger.debug("LockscreenManager", "MediaController - onLyricsScrobbled title - restricted");
                showLyricsMessage(lyrics.getBody());
            } else if (lyrics != null && lyrics.isInstrumental()) {
                AppLogger.debug("LockscreenManager", "MediaController - onLyricsScrobbled title - instrumental");
                showLyricsMessage(ctx.getString(R.string.instrumental_song));
            } else if (CrowdMenuHelper.hasValidLyrics(track, lyrics) && track.hasSubtitles()) {
                // Only lyrics that are valid and have subtitles reach the line-by-line display.
                AppLogger.debug("LockscreenManager", "MediaController - onLyricsScrobbled title - parseLyrics");
                parseLyrics(track, lyrics);
            } else if (!CrowdMenuHelper.hasValidLyrics(track, lyrics)) {
                AppLogger.debug("LockscreenManager", "MediaController - onLyricsScrobbled title - no lyrics");
                showLyricsMessage(ctx.getString(R.string.lockscreen_lyrics_no_lyrics));
            } else if (!CrowdMenuHelper.isLyricsInstrumental(track, lyrics)) {
                // Reached for valid lyrics without subtitles; a track judged instrumental here
                // falls through and shows nothing new.
                AppLogger.debug("LockscreenManager", "MediaController - onLyricsScrobbled title - plain");
                showLyricsMessage(ctx.getString(R.string.lockscreen_lyrics_plain));
            }
        }
        else {
            AppLogger.debug("LockscreenManager", "MediaController - onLyricsScrobbled title - no track");
            showLyricsMessage(ctx.getString(R.string.lockscreen_lyrics_no_track));
        }

        // Re-seeds the tracker with its own current position and starts it again only while media
        // plays, since parseLyrics reset the controller that follows it.
        positionTracker.setPosition(positionTracker.getCurrentPositionMs());
        if (mediaPlaying) {
            positionTracker.start();
        }
    }

    /**
     * Resets the controller and takes a new token before publishing the body; the content length
     * falls back to the track length when the subtitle length is -1. The kept ModelTrack is what
     * onScreenOn later traces.
     */
    private void parseLyrics(MXMCoreTrack track, MXMCoreLyrics lyrics) {
        if (rootLayout == null) {
            return;
        }

        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        AppLogger.debug("LockscreenManager", "parseLyrics");

        lyricsPresenter.reset();
        lyricsPresenter.createToken();
        if (CrowdMenuHelper.hasValidLyrics(track, lyrics) && !CrowdMenuHelper.isRestricted(track, lyrics)) {
            AppLogger.debug("LockscreenManager", "parseLyrics - dentro if");
            int contentLength = lyrics.getSubtitleLength() != -1 ? lyrics.getSubtitleLength() : track.getTrackLength();
            lyricsPresenter.publishLine(lyrics.getBody(), track.hasSubtitles(), !track.hasSubtitles(), null, 1, contentLength);

            currentTrack = new ModelTrack();
            currentTrack.setTrack(track);
            currentTrack.setLyrics(lyrics);
            traceLyricsShow(appCtx, currentTrackTag, mediaPackage, currentTrack);
        }
    }

    /**
     * Called from the subscriber when the first line arrives; it cancels a pending clear and
     * refreshes the ad slot, whose rules can depend on lyrics being visible.
     */
    private void showLyrics() {
        if (lyricsRoot == null) {
            return;
        }

        lyricsRoot.setVisibility(View.VISIBLE);

        lyricsContainer.setVisibility(View.VISIBLE);
        noLyricsMessage.setVisibility(View.GONE);
        animationHandler.cancelClearLyrics();
        refreshAds();
    }

    private void clearLyrics() {
        updateLyricsView(null, false);
    }

    private void showLyricsMessage(String message) {
        updateLyricsView(message, false);
    }

    private void hideLyricsDelayed(boolean dismissWithAnimation) {
        updateLyricsView(null, dismissWithAnimation);
    }

    /**
     * Both the controller and the subscriber are reset first, which also drops any queued line
     * update. The animated path makes a visible block invisible (it keeps its space) and clears it
     * after 4 s; a block that is already gone is left alone. The other path hides the block for an
     * empty message or shows the message in place of the lines, then refreshes ads.
     */
    private void updateLyricsView(String message, boolean dismissWithAnimation) {

        if (lyricsRoot == null) {
            return;
        }

        lyricsPresenter.reset();
        lyricsSubscriber.reset();

        if (dismissWithAnimation) {
            if (lyricsRoot.getVisibility() == View.GONE) {
                return;
            }
            lyricsRoot.setVisibility(View.INVISIBLE);
            animationHandler.scheduleClearLyrics(TimeUnit.SECONDS.toMillis(4));
        }
        else {
            if (TextUtils.isEmpty(message)) {
                lyricsRoot.setVisibility(View.GONE);
            } else {
                animationHandler.cancelClearLyrics();
                lyricsRoot.setVisibility(View.VISIBLE);
                lyricsContainer.setVisibility(View.GONE);
                noLyricsMessage.setVisibility(View.VISIBLE);
                noLyricsMessage.setText(message);
            }
            refreshAds();
        }
    }

    /**
     * True only when lyric lines, not a message, are on screen.
     */
    private boolean isLyricsVisible() {
        return (lyricsRoot != null && lyricsRoot.getVisibility() == View.VISIBLE && lyricsContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * A missing line is shown as an empty string; nothing changes when both are missing.
     */
    private void setLyricsLines(LyricsLine currentLine, LyricsLine nextLine) {
        if (currentLine == null && nextLine == null) {
            return;
        }
        String currentText = (currentLine != null) ? currentLine.text : "";
        lyricsCurrent.setText(currentText);
        String nextText = (nextLine != null) ? nextLine.text : "";
        lyricsNext.setText(nextText);
    }

    /**
     * Clears the whole list, ad rows included, tells the adapter about the removed range, then
     * reinserts every notification through insertNotification so the same filters and ordering
     * apply; the ad row returns on the next refreshAds.
     */
    private void replaceNotifications(NotificationMessage[] notifications) {
        if (contextRef == null) {
            return;
        }
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        int previousSize = this.notifications.size();
        this.notifications.clear();
        if (previousSize > 0 && notificationAdapter != null) {
            notificationAdapter.notifyItemRangeRemoved(0, previousSize);
        }

        for (NotificationMessage note : notifications) {
            insertNotification(note);
        }
    }

    /**
     * Filters first (alarms, empty titles, persistent notifications when not wanted, certain own
     * notifications, secret ones on a secure lock), then merges with existing entries of the same
     * key or group, then inserts ordered by priority and post time.
     */
    private void insertNotification(NotificationMessage note) {
        if (notifications == null) {
            return;
        }
        // An alarm hides the overlay so the alarm UI can be used; it is not listed.
        if (isAlarmNotification(note)) {
           hideLockscreen();
            return;
        }

        if (!hasNotificationText(note)) {
            return;
        }

        // A non-clearable, non-media notification is listed only when persistent notifications are
        // allowed in the settings.
        if (note != null && !note.isClearable() && !note.isMediaNotification() && !LockscreenSettings.isShowPersistentNotifications(contextRef.get())) {
            return;
        }

        // This and the next two checks drop notifications from this app's own package with these
        // specific ids.
        if (note != null && note.getId() == 2348900 && TextUtils.equals(note.getPackageName(), MxmApplication.getOwnPackageName())) {
            return;
        }

        if (note != null && note.getId() == 2237899 && TextUtils.equals(note.getPackageName(), MxmApplication.getOwnPackageName())) {
            return;
        }

        if (note != null && note.getId() == 547 && TextUtils.equals(note.getPackageName(), MxmApplication.getOwnPackageName())) {
            return;
        }

        if (LockscreenService.isOwnNotification(note)) {
            return;
        }

        // On a secure keyguard, notifications whose visibility is -1 are left out.
        if (!isVisibleNotification(note)) {
            return;
        }

        // Same key and a newer post time replaces the entry in place; same key otherwise is
        // dropped. For entries sharing a tag, an incoming group summary removes the existing
        // entry, while an existing summary makes the incoming item redundant.
        for (int i=0; i<notifications.size(); ++i) {
            if (notifications.get(i).type != ListItem.TYPE_NOTIFICATION) {
                continue;
            }

            boolean isSame = isSameNotification(note, ((NotificationItem) notifications.get(i)).getValue());

            if (isSame && note.getPostTime() > ((NotificationItem) notifications.get(i)).getValue().getPostTime()) {
                //same notification, swap the body
                notifications.set(i, new NotificationItem(note));
                if (notificationAdapter != null) {
                    notificationAdapter.notifyItemChanged(i);
                }
                return;
            }
            else if (isSame) {
                //same notification and same body, nothing to do
                return;
            }

            boolean isSameGroup = isSameNotificationTag(note, (((NotificationItem) notifications.get(i)).getValue()));
            boolean isIncomingGroupSummary = isSameGroup && note.isGroupSummary();
            boolean isInnerGroupSummary = isSameGroup && ((NotificationItem) notifications.get(i)).getValue().isGroupSummary();

            if (isIncomingGroupSummary) {
                //the same app is trying to send a new message, in-place of the old one
                notifications.remove(i);
                if (notificationAdapter != null) {
                    notificationAdapter.notifyItemRemoved(i);
                }
                // Steps back so the element that moved into slot i is checked too.
                --i;
                continue;
            }

            if (isInnerGroupSummary) {
                //there was a previous group summary, we can drop the new item
                return;
            }
        }

        //sort by timestamp and priority
        int insertIndex = -1;
        // Ad rows are skipped; the note goes before the first notification it outranks, or at the
        // end. With priorities 2, 0, 0 a priority-0 note posted after the one at index 1 lands at
        // index 1.
        for (int i=0; i<notifications.size(); ++i) {
            if (notifications.get(i).type != ListItem.TYPE_NOTIFICATION) {
                continue;
            }

            boolean shouldInsertHere = isNewerNotification(note, ((NotificationItem) notifications.get(i)).getValue());
            if (shouldInsertHere) {
                insertIndex = i;
                break;
            }
        }

        if (insertIndex != -1) {
            notifications.add(insertIndex, new NotificationItem(note));
            if (notificationAdapter != null) {
                notificationAdapter.notifyItemInserted(insertIndex);
            }
        }
        else {
            notifications.add(new NotificationItem(note));
            if (notificationAdapter != null) {
                notificationAdapter.notifyItemInserted(notifications.size()-1);
            }
        }
    }

    /**
     * Removes the first entry with the same identity and stops; ad rows are skipped.
     */
    private void removeNotification(NotificationMessage note) {
        if (notifications == null) {
            return;
        }
        for (int i=0; i<notifications.size(); ++i) {
            if (notifications.get(i).type != ListItem.TYPE_NOTIFICATION) {
                continue;
            }

            boolean isSame = isSameNotification(note, ((NotificationItem) notifications.get(i)).getValue());

            if (isSame) {
                notifications.remove(i);
                if (notificationAdapter != null) {
                    notificationAdapter.notifyItemRemoved(i);
                }
                return;
            }
        }
    }

    /**
     * Ads need to be enabled app-wide and the lockscreen ad switch must be on in the remote ad
     * config.
     */
    private boolean canShowAds() {
        return  MxmApplication.isAdsEnabled() &&
                ConfigManager.getService(ServiceType.APPADS).getAppAds().isLockscreenV2Enabled();
    }

    /**
     * On top of canShowAds, a secure keyguard blocks ads unless the config allows them there, and
     * ads need visible lyrics unless the config allows them without. Any failure reading the
     * config means no ad.
     */
    private boolean canShowAd() {
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return false;
        }

        MXMServiceAppAds ads;
        try {
            ads = ConfigManager.getService(ServiceType.APPADS).getAppAds();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (ads == null) {
            return false;
        }

        return  canShowAds() &&
                (ads.isLockscreenV2ShowWhenSecure() || !isKeyguardSecure(appCtx)) &&
                (ads.isLockscreenV2CanShowWithoutLyrics() || isLyricsVisible());
    }

    /**
     * True when at least one ad row is in the list.
     */
    private boolean hasAdItem() {
        if (notifications == null) {
            return false;
        }
        for (ListItem item : notifications) {
            if (item.type == ListItem.TYPE_AD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the ad at position 2 (the third row) or at the end of a shorter list: with one
     * notification it lands at index 1.
     */
    private void insertAd(NativeAd ad) {
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        if (!canShowAd() || ad == null || notifications == null) {
            return;
        }

        int insertIndex = Math.min(notifications.size(), 2);
        notifications.add(insertIndex, new AdItem(ad));
        if (notificationAdapter != null) {
            notificationAdapter.notifyItemInserted(insertIndex);
        }
    }

    /**
     * Matches by equality with the ad held in the row, which AdListener.onAdLoaded may have
     * replaced.
     */
    private void removeAd(NativeAd ad) {
        if (ad == null) {
            return;
        }

        for (int i=0; i<notifications.size(); ++i) {
            if (notifications.get(i).type != ListItem.TYPE_AD) {
                continue;
            }

            if (ad.equals(((AdItem) notifications.get(i)).getValue())) {
                notifications.remove(i);
                if (notificationAdapter != null) {
                    notificationAdapter.notifyItemRemoved(i);
                }
                return;
            }
        }
    }

    /**
     * Returns whether any ad row was removed.
     */
    public boolean removeAds() {
        if (notifications == null) {
            return false;
        }

        boolean removed = false;
        for (int i=0; i<notifications.size(); ++i) {
            if (notifications.get(i).type != ListItem.TYPE_AD) {
                continue;
            }
            notifications.remove(i);
            if (notificationAdapter != null) {
                notificationAdapter.notifyItemRemoved(i);
            }
            removed = true;
        }

        return removed;
    }

    /**
     * Removes every ad row when ads are not allowed; otherwise adds one only if none is present,
     * so at most one is added per call.
     */
    private void refreshAds() {
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        if (!canShowAd()) {
            AppLogger.debug("LockscreenManager.ad", "REMOVE");
            removeAds();
        }
        else if (!hasAdItem()){
            AppLogger.debug("LockscreenManager.ad", "ADD");
            insertAd(LockscreenAdsManager.getAd(appCtx));
        }
    }

    /**
     * Hides the track label without bringing the CTA back; the reveal progress then drives the
     * CTA.
     */
    private void onAnimationStart() {
        AppLogger.debug("LockscreenManager", "onAnimationStart");
        animationHandler.hideTrack(false);
    }

    /**
     * Maps progress 0..1 and the drag offset in pixels to the views. With progress 0.5 and
     * translation 200, notifications move -100, lyrics -170 and controls -200; most views fade to
     * 0.5 while clock and status bar are already at 0; the clock scales to 0.9 and the CTA reaches
     * alpha 0.75 and scale 1.15. animate is used to spring everything back.
     */
    private void applyRevealProgress(float progress, float translation, boolean animate) {
        float inverseProgress = 1 - progress;

        float notificationsTranslation = -translation*0.5f;
        float lyricsTranslation = -translation*0.85f;
        float buttonsTranslation = -translation*1.00f;

        //progress alpha is valid for most views
        float progressAlpha = inverseProgress;
        //but we need a faster fadeout for the clock and status bar
        float fastProgressAlpha = 1 - Math.min(1, progress*2f);

        // Shrinks linearly from 1.0 at progress 0 to 0.8 at progress 1.
        float clockScale = 0.8f + (0.2f - (progress/5.0f));
        float ctaAlpha = 0.5f + (0.5f * progress);
        float ctaScale = 1 + (0.3f * progress);

        if (!animate) {
            statusBar.setAlpha(fastProgressAlpha);
            clockLayout.setAlpha(fastProgressAlpha);
            clockLayout.setScaleX(clockScale);
            clockLayout.setScaleY(clockScale);
            notificationList.setAlpha(progressAlpha);
            notificationList.setTranslationY(notificationsTranslation);
            lyricsRoot.setAlpha(progressAlpha);
            lyricsRoot.setTranslationY(lyricsTranslation);
            playerControls.setAlpha(progressAlpha);
            playerControls.setTranslationY(buttonsTranslation);
            ctaButton.setAlpha(ctaAlpha);
            ctaButton.setScaleX(ctaScale);
            ctaButton.setScaleY(ctaScale);
            // The unlock icon shows only at full progress, i.e. when releasing would unlock.
            ctaButton.setImageResource((progress == 1f) ? R.drawable.lockscreen_unlock : R.drawable.lockscreen_lock);
            leftActionButton.setAlpha(progressAlpha);
            rightActionButton.setAlpha(progressAlpha);
        }
        else {
            statusBar.animate().alpha(fastProgressAlpha).start();

            clockLayout.animate().alpha(fastProgressAlpha).scaleX(clockScale).scaleY(clockScale).start();
            notificationList.animate().alpha(progressAlpha).translationY(notificationsTranslation).start();
            lyricsRoot.animate().alpha(progressAlpha).translationY(lyricsTranslation).start();
            playerControls.animate().alpha(progressAlpha).translationY(buttonsTranslation).start();
            ctaButton.animate().alpha(ctaAlpha).scaleX(ctaScale).scaleY(ctaScale).setUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // In the animated path the icon follows the live scale and turns to
                            // unlock only when the scale equals 1.3 exactly; springing back to
                            // progress 0 targets scale 1, so the lock icon stays.
                            ctaButton.setImageResource((ctaButton.getScaleX() == 1.3f) ? R.drawable.lockscreen_unlock : R.drawable.lockscreen_lock);
                        }
                    }
            ).start();
            leftActionButton.animate().alpha(progressAlpha).start();
            rightActionButton.animate().alpha(progressAlpha).start();
        }
    }

    /**
     * After a drag or hint ends, the track label returns after 500 ms, replacing any pending show,
     * but only when there is label text and a media package.
     */
    private void showTrackAfterReveal() {
        AppLogger.debug("LockscreenManager", "onAnimationEnd");
        if (trackText == null || TextUtils.isEmpty(trackText.getText()) ) {
            return;
        }

        if (!TextUtils.isEmpty(mediaPackage)) {
            animationHandler.showTrackDelayed(500, true);
        }
    }

    /**
     * Handler for three messages: showing the track label, hiding it, and clearing lyrics after a
     * delay.
     */
    class AnimationHandler extends WeakHandler {
        private final int MSG_SHOW_TRACK = 0;
        private final int MSG_HIDE_TRACK = 1;
        private final int MSG_CLEAR_LYRICS = 2;

        /**
         * Kept so a new show or hide cancels the label or CTA animation still running.
         */
        private ViewPropertyAnimator trackAnimator;
        private ViewPropertyAnimator ctaAnimator;

        private AnimationHandler() {
        }

        /**
         * With cancelableIfQueued false, an already queued show is kept with its own delay; with
         * true it is replaced by one using the new delay.
         */
        void showTrackDelayed(long delay, boolean cancelableIfQueued) {
            if (!cancelableIfQueued && hasMessages(MSG_SHOW_TRACK)) {
                return;
            }
            removeMessages(MSG_SHOW_TRACK);
            sendEmptyMessageDelayed(MSG_SHOW_TRACK, delay);
        }

        /**
         * Drops pending shows and hides and posts the hide at once; arg1 carries whether the CTA
         * is restored.
         */
        void hideTrack(boolean resetProgress) {
            removeMessages(MSG_SHOW_TRACK);
            removeMessages(MSG_HIDE_TRACK);
            Message message = obtainMessage();
            message.what = MSG_HIDE_TRACK;
            message.arg1 = (resetProgress) ? 1 : 0;
            sendMessage(message);
        }

        /**
         * A negative delay clears at once.
         */
        void scheduleClearLyrics(long delayMillis) {
            if (delayMillis < 0) {
                sendEmptyMessage(MSG_CLEAR_LYRICS);
            }
            else {
                sendEmptyMessageDelayed(MSG_CLEAR_LYRICS, delayMillis);
            }
        }

        void cancelClearLyrics() {
            removeMessages(MSG_CLEAR_LYRICS);
        }

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                // The label grows and fades in over 100 ms while the CTA fades out, so the two
                // share the spot.
                case MSG_SHOW_TRACK: {
                    AppLogger.debug("LockscreenManager", "Animation - SHOW_TRACK");
                    if (trackAnimator != null) {
                        trackAnimator.cancel();
                        trackAnimator = null;
                    }
                    trackAnimator = trackText.animate();
                    trackAnimator.alpha(1f);
                    trackAnimator.scaleY(1f);
                    trackAnimator.scaleX(1f);
                    trackAnimator.setDuration(100);
                    trackAnimator.start();

                    if (ctaAnimator != null) {
                        ctaAnimator.cancel();
                    }
                    ctaAnimator = ctaButton.animate();
                    ctaAnimator.alpha(0f);
                    ctaAnimator.start();
                    return true;
                }

                // The label shrinks to 40% and fades out over 100 ms; the CTA returns only when
                // resetProgress is set, as when the media controller is hidden, while drags drive
                // the CTA themselves.
                case MSG_HIDE_TRACK: {
                    boolean resetProgress = msg.arg1 == 1;

                    AppLogger.debug("LockscreenManager", "Animation - HIDE_TRACK");
                    if (trackAnimator != null) {
                        trackAnimator.cancel();
                        trackAnimator = null;
                    }
                    trackAnimator = trackText.animate();
                    trackAnimator.alpha(0f);
                    trackAnimator.scaleY(0.4f);
                    trackAnimator.scaleX(0.4f);
                    trackAnimator.setDuration(100);
                    trackAnimator.start();

                    if (resetProgress) {
                        if (ctaAnimator != null) {
                            ctaAnimator.cancel();
                        }
                        ctaAnimator = ctaButton.animate();
                        ctaAnimator.alpha(1f);
                        ctaAnimator.start();
                    }
                    return true;
                }

                // Runs the delayed clear scheduled by updateLyricsView, which sets the lyrics
                // block to GONE.
                case MSG_CLEAR_LYRICS: {
                    clearLyrics();
                    return true;
                }

                default:
                    break;
            }

            return super.handleMessage(msg);
        }
    }

    /**
     * Rises from 0 to 1 decelerating over the first 20% of the time, then falls back to 0 with a
     * bounce over the rest: input 0.1 maps to 0.75, 0.2 to 1 and 1.0 to 0.
     */
    static class DecelerateBounceInterpolator implements TimeInterpolator {

        private TimeInterpolator decelerator = new DecelerateInterpolator();
        private BounceInterpolator bounce = new BounceInterpolator();

        @Override
        public float getInterpolation(float input) {
            if (input <= 0.2f) {
                return decelerator.getInterpolation(input * 5.0f);
            }
            else {
                return 1.0f - bounce.getInterpolation((input - 0.2f) * 1.25f);
            }
        }
    }

    /**
     * A 1 s nudge that lifts the screen up to 350 px and bounces back, played when a touch ends
     * without becoming a drag; only one runs at a time. Cancelling clears hintAnimator and
     * hintProgress, which makes the end callback return early; a normal end springs the views back
     * and brings the track label back.
     */
    private void startHintAnimation() {
        if (hintAnimator != null) {
            return;
        }

        onAnimationStart();

        // drives setHintAnimationProgress by reflection
        hintAnimator = ObjectAnimator.ofFloat(this, "HintAnimationProgress", 0, 350);
        // The 0..350 values are pixel offsets that setHintAnimationProgress turns into reveal
        // progress.
        hintAnimator.setDuration(1000);
        hintAnimator.setInterpolator(new DecelerateBounceInterpolator());
        hintAnimator.addListener(new AnimatorListenerAdapter() {

            boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                cancelled = true;
                hintAnimator = null;
                hintProgress = -1;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Animator also calls onAnimationEnd after a cancel, and the cleared field tells
                // the two apart.
                if (hintAnimator == null) {
                    return;
                }
                applyRevealProgress(0, 0, true);
                showTrackAfterReveal();

                hintAnimator = null;
                hintProgress = -1;
            }
        });
        hintAnimator.start();
    }

    /**
     * Receives the pixel offset and derives progress from the short screen side: 162 px on a 1080
     * px side gives 162/324 = 0.5, and 350 px is capped at 1.
     */
    private void setHintAnimationProgress(float progress) {
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }
        hintProgress = progress;
        applyRevealProgress((float)Math.min((progress / (getScreenMinSize(appCtx) * DRAG_RATIO)), 1), progress, false);
    }

    /**
     * 24-hour text is plain; in 12-hour mode the text is the hour, a space shrunk to 7.5% size and
     * the AM/PM marker at 25% size, e.g. 02:05 followed by a small PM.
     */
    private void updateClock() {
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }
        if (dayText == null && timeText == null) {
            return;
        }

        Date now = new Date(System.currentTimeMillis());
        if (timeText != null) {
            CharSequence time;
            if (DateFormat.is24HourFormat(appCtx)) {
                time = HOUR_24_FORMAT.format(now);
            }
            else {
                String hours = HOUR_12_FORMAT.format(now);
                String amPm = AM_PM_FORMAT.format(now);
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(hours);
                sb.append(" ");
                sb.append(amPm);
                RelativeSizeSpan amPmSize = new RelativeSizeSpan(0.25f);
                sb.setSpan(new RelativeSizeSpan(0.075f), hours.length(), hours.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                sb.setSpan(amPmSize, hours.length() + 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                time = sb;
            }
            timeText.setText(time);
        }
        if (dayText != null) {
            dayText.setText(DATE_FORMAT.format(now));
        }
    }

    /**
     * Refreshes clock and every status icon at once, on screen-on while the overlay shows.
     */
    private void updateClockAndStatus() {
        if (contextRef.get() == null) {
            return;
        }
        updateClock();
        updateAirplaneMode();
        updateWifiIcon();
        refreshMobileSignal();
        updateBattery();
    }

    /**
     * Returns early when the icon already matches the mode. Turning on shows the plane and hides
     * wifi and mobile; turning off hides the plane and recomputes the other two.
     */
    private void updateAirplaneMode() {
        if (airplaneIcon == null) {
            return;
        }
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        boolean airplaneModeOn = ShareUtils.isAirplaneModeOn(appCtx);
        if (airplaneModeOn && airplaneIcon.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!airplaneModeOn && airplaneIcon.getVisibility() != View.VISIBLE) {
            return;
        }

        if (airplaneModeOn) {
            airplaneIcon.setVisibility(View.VISIBLE);
            if (wifiIcon != null) {
                wifiIcon.setVisibility(View.GONE);
            }
            if (mobileIcon != null) {
                mobileIcon.setVisibility(View.GONE);
            }
        }
        else {
            airplaneIcon.setVisibility(View.GONE);
            refreshMobileSignal();
            updateWifiIcon();
        }
    }

    /**
     * Skipped in airplane mode. Wifi off shows the disabled icon, a completed connection shows the
     * level icon, and wifi on but not connected leaves iconRes at -1, which hides the icon.
     */
    private void updateWifiIcon() {
        if (wifiManager == null || wifiIcon == null) {
            return;
        }
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }
        if (ShareUtils.isAirplaneModeOn(appCtx)) {
            return;
        }

        int iconRes = -1;
        try {
            boolean wifiEnabled = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
            SupplicantState supplicantState = wifiManager.getConnectionInfo().getSupplicantState();
            if (!wifiEnabled) {
                iconRes = R.drawable.lockscreen_wifi_disabled;
            }
            else if (supplicantState == SupplicantState.COMPLETED) {
                // Level is clamped to the array bounds before indexing.
                int level = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), WIFI_ICONS.length);
                if (level < 0) {
                    level = 0;
                }
                else if (level >= WIFI_ICONS.length) {
                    level = WIFI_ICONS.length - 1;
                }
                iconRes = WIFI_ICONS[level];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (iconRes > 0) {
            wifiIcon.setVisibility(View.VISIBLE);
            wifiIcon.setImageResource(iconRes);
        }
        else {
            wifiIcon.setVisibility(View.GONE);
        }
    }

    /**
     * -1 means no level is known: only a missing SIM changes the icon, otherwise it stays as it
     * was.
     */
    private void refreshMobileSignal() {
        updateMobileSignal(-1);
    }

    /**
     * Skipped in airplane mode. A SIM that is not ready shows the no-SIM icon; levels 0 and 1
     * share the lowest bar icon, 2 and 3 map up one step and 4 or more shows full. This method
     * only shows the icon, never hides it.
     */
    private void updateMobileSignal(int level) {
        if (mobileIcon == null) {
            return;
        }
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }
        if (ShareUtils.isAirplaneModeOn(appCtx)) {
            return;
        }

        int iconRes = -1;
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            iconRes = R.drawable.lockscreen_no_sim;
        }
        else if (level >= 0) {
            if (level <= 0) {
                iconRes = R.drawable.lockscreen_mobile_0;
            }
            else if (level == 1) {
                iconRes = R.drawable.lockscreen_mobile_0;
            }
            else if (level == 2) {
                iconRes = R.drawable.lockscreen_mobile_1;
            }
            else if (level == 3) {
                iconRes = R.drawable.lockscreen_mobile_2;
            }
            else {
                iconRes = R.drawable.lockscreen_mobile_3;
            }
        }

        if (iconRes > 0) {
            mobileIcon.setImageResource(iconRes);
            mobileIcon.setVisibility(View.VISIBLE);
        }
    }

    private void updateBattery() {
        updateBatteryFromIntent(null);
    }

    /**
     * Without an intent the last sticky battery broadcast is read. Charging or full status shows
     * the charge icon; otherwise level/scale*100 picks it: below 15 low, below 40 the 25 icon,
     * below 65 the 50 icon, below 100 the 75 icon, 100 full. Level 30 of scale 100 gives 30% and
     * the 25 icon.
     */
    private void updateBatteryFromIntent(Intent intent) {
        if (batteryManager == null || batteryIcon == null) {
            return;
        }
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return;
        }

        if (intent == null) {
            // sticky broadcast, returns the last battery status
            intent = appCtx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        if (intent == null) {
            return;
        }
        // Only an intent with a status extra updates the icon and text.
        if (!intent.hasExtra("status")) {
            return;
        }

        int status = intent.getIntExtra("status", -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        int percent = (int) ((float) intent.getIntExtra("level", -1) / intent.getIntExtra("scale", -1) * 100f);
        int iconRes = isCharging ? R.drawable.lockscreen_battery_charge
                : percent < 15 ? R.drawable.lockscreen_battery_low
                : percent < 40 ? R.drawable.lockscreen_battery_25
                : percent < 65 ? R.drawable.lockscreen_battery_50
                : percent < 100 ? R.drawable.lockscreen_battery_75 : R.drawable.lockscreen_battery_full;
        batteryIcon.setImageResource(iconRes);
        batteryText.setText(String.format(Locale.getDefault(), "%d%%", percent));
    }

    /**
     * Root view of the overlay. It intercepts touches outside the player controls and notification
     * rows to handle three gestures: an upward drag that unlocks, a plain tap that plays the
     * bounce hint, and a drag from a corner action button that grows a reveal circle. Volume keys
     * refresh the overlay's volume dialog.
     */
    public static class RevealLayout extends FrameLayout {

        private ObjectAnimator revealAnimator;
        private View revealView;

        /**
         * -1 means no drag is tracked; isDraggingDown and ACTION_MOVE treat any positive value as
         * an active touch.
         */
        private float touchStartY = -1;
        private float touchStartX = -1;
        /**
         * True while the current touch has not yet become a drag; a touch ending with it still
         * true plays the hint.
         */
        private boolean hintReleased = true;

        public RevealLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public RevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        /**
         * Focusable in touch mode so the root can hold focus and receive the key events handled in
         * onKeyUp.
         */
        private void init() {
            setFocusableInTouchMode(true);
        }

        /**
         * Lets touches over the visible player controls or a notification row reach those
         * children; every other touch is taken for the gestures in onTouchEvent.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            final Context appCtx = getContext();
            LockscreenManager manager = getInstance(appCtx);
            if (manager == null) {
                return false;
            }

            ArrayList<View> toCheckList = new ArrayList<>();
            toCheckList.add(manager.playerControls);
            for (int i=0; i<manager.notificationList.getChildCount(); ++i) {
                toCheckList.add(manager.notificationList.getChildAt(i));
            }

            View parent = manager.rootLayout;
            Rect rect = new Rect();
            View toCheck = null;
            for (View view : toCheckList) {
                toCheck = view;
                if (toCheck != null && toCheck.getVisibility() == VISIBLE) {
                    toCheck.getHitRect(rect);
                    // getHitRect is relative to the direct parent, so each ancestor's position up
                    // to rootLayout is added: a row at y 40 inside a list at y 600 gives a rect
                    // starting at 640.
                    while (toCheck.getParent() != null && !toCheck.getParent().equals(parent)) {
                        toCheck = (View) toCheck.getParent();
                        rect.offset((int) toCheck.getX(), (int) toCheck.getY());
                    }

                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        AppLogger.debug("LockscreenManager", "onInterceptTouchEvent - FALSE");
                        return false;
                    }
                }
            }

            AppLogger.debug("LockscreenManager", "onInterceptTouchEvent - TRUE");
            return true;
        }

        @SuppressWarnings("SuspiciousNameCombination")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final Context appCtx = getContext();
            LockscreenManager manager = getInstance(appCtx);
            if (manager == null) {
                return false;
            }

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    touchStartY = event.getY();
                    touchStartX = event.getX();
                    // A touch on an action button belongs to the reveal gesture and never becomes
                    // a drag.
                    if (handleTouch(event)) {
                        return true;
                    }

                    // Catching the hint mid-flight: touchStartY is pushed down by the hint offset
                    // so the drag continues from the current position, e.g. a touch at 1200 with
                    // the hint at 150 px gives a start of 1350 and an immediate translation of
                    // 150.
                    if (manager.hintAnimator != null) {
                        float previousProgress = touchStartY;
                        touchStartY = previousProgress + manager.hintProgress;
                        manager.hintAnimator.cancel();

                        hintReleased = false;
                        handleDrag(appCtx, manager, previousProgress);
                    }
                    else {
                        // Returning true below keeps the rest of the gesture coming to this view.
                        hintReleased = true;
                    }
                    return true;
                }

                // Ends like ACTION_UP but never unlocks.
                case MotionEvent.ACTION_CANCEL: {
                    if (handleTouch(event)) {
                        touchStartY = -1;
                        touchStartX = -1;
                        return true;
                    }

                    // No drag is tracked, e.g. the touch was consumed by the reveal gesture.
                    if (touchStartY < 0) {
                        return true;
                    }

                    // A touch that never passed the slop counts as a tap and plays the hint.
                    if (hintReleased) {
                        manager.startHintAnimation();
                    }
                    else {
                        touchStartY = -1;
                        manager.applyRevealProgress(0, 0, true);
                        manager.showTrackAfterReveal();
                    }
                    return true;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (handleTouch(event)) {
                        return true;
                    }

                    // Drags start only from a recorded touch-down.
                    if (touchStartY > 0) {
                        handleDrag(appCtx, manager, event.getY());
                    }

                    return true;
                }

                case MotionEvent.ACTION_UP: {
                    if (handleTouch(event)) {
                        touchStartY = -1;
                        touchStartX = -1;
                        return true;
                    }

                    if (touchStartY < 0) {
                        return true;
                    }

                    if (hintReleased) {
                        manager.startHintAnimation();
                    }
                    else {
                        // The raw, uncapped ratio decides: with a 1920 px view the threshold is
                        // 576 px, so lifting the finger 600 px above the start gives 1.04 and
                        // unlocks.
                        float progress = (float)((touchStartY - event.getY()) / (getHeight() * DRAG_RATIO));
                        if (progress > 1) {
                            manager.hideLockscreen();
                        }
                        touchStartY = -1;
                        manager.applyRevealProgress(0, 0, true);
                        manager.showTrackAfterReveal();
                    }
                    return true;
                }
            }

            return false;
        }

        /**
         * The drag begins once the finger moves past the touch slop in either direction, or at
         * once when continuing an interrupted hint. Moving below the start gives progress and
         * translation 0; from a start of 1500 to 1200 in a 1920 px view gives progress 300/576 =
         * 0.52 and translation 300.
         */
        private void handleDrag(Context appCtx, LockscreenManager manager, float y) {

            if (appCtx == null || manager == null) {
                return;
            }

            float diff = Math.abs(touchStartY  - y);
            boolean pastSlop = diff > ViewConfiguration.get(appCtx).getScaledTouchSlop();
            if (!hintReleased || pastSlop) {
                if (hintReleased) {
                    manager.onAnimationStart();
                    hintReleased = false;
                }
                float progress = (touchStartY < y) ? 0 : (float) Math.min(((touchStartY - y) / (getHeight() * DRAG_RATIO)), 1);
                float translation = Math.max(0, touchStartY - y);
                manager.applyRevealProgress(progress, translation, false);
            }
        }

        /**
         * True whenever a touch start is recorded, in either direction; updateTrackView skips the
         * label animation meanwhile.
         */
        private boolean isDraggingDown() {
            return touchStartY > 0;
        }

        /* Part 2 - Reveal Effect */

        public boolean handleTouch(MotionEvent event) {
            // Returns true when the touch belongs to the corner reveal gesture, false to let the
            // drag code handle it. It never claims touches while the bounce hint runs, and claims
            // all of them while a hint reveal animation runs.
            final Context appCtx = getContext();
            LockscreenManager manager = getInstance(appCtx);
            if (manager == null) {
                return false;
            }

            if (manager.hintAnimator != null) {
                return false;
            }

            if (revealAnimator != null) {
                return true;
            }

            // Distance from the touch-down point, compared with the touch slop to tell a tap from
            // a drag.
            float distance = (float)Math.sqrt(Math.pow(touchStartX - event.getX(), 2) + Math.pow(touchStartY - event.getY(), 2));
            boolean hasMoved = distance > ViewConfiguration.get(appCtx).getScaledTouchSlop();

            // Each button's area is widened by the xlarge margin and reaches the screen's bottom
            // corner: the left one spans from the left edge to the button's right side plus the
            // margin, the right one from the button's left side minus the margin to the right
            // edge, both from the button's top minus the margin down.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Rect expandedTouchArea = new Rect();
                View[] actionButtons = new View[]{manager.leftActionButton, manager.rightActionButton};
                int touchInset = (int) getResources().getDimension(R.dimen.margin_xlarge);

                for (View v : actionButtons) {
                    if (v.getId() == manager.leftActionButton.getId()) {
                        expandedTouchArea.left = 0;
                        expandedTouchArea.top = ViewUtils.getTopOnScreen(v) - touchInset;
                        expandedTouchArea.right = ViewUtils.getLeftOnScreen(v) + v.getWidth() + touchInset;
                        expandedTouchArea.bottom = getScreenMaxSize(getContext());
                    }
                    else if (v.getId() == manager.rightActionButton.getId()) {
                        expandedTouchArea.left = ViewUtils.getLeftOnScreen(v) - touchInset;
                        expandedTouchArea.top = ViewUtils.getTopOnScreen(v) - touchInset;
                        expandedTouchArea.right = getScreenMinSize(getContext());
                        expandedTouchArea.bottom = getScreenMaxSize(getContext());
                    }

                    if (expandedTouchArea.contains((int) event.getX(), (int) event.getY()) && onRevealTouchDown(v)) {
                        touchedView = v;
                        return true;
                    }
                }

                return false;
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchedView == null) {
                    return false;
                }
                int x = (int)(ViewUtils.getLeftOnScreen(touchedView) + touchedView.getWidth()*0.5f);
                int y = (int)(ViewUtils.getTopOnScreen(touchedView) + touchedView.getHeight()*0.5f);
                // The circle follows the finger once it has moved past the slop, or at once if it
                // is already attached.
                if (hasMoved || (revealView != null && revealView.getParent() != null)) {
                    return onRevealTouchMove(touchedView, computeRevealScale(x, y, event.getX(), event.getY()));
                }
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Up and cancel either finish the reveal, deciding lock or cancel by size, or, for
                // a touch that never moved, play the hint reveal.
                if (touchedView == null) {
                    return false;
                }
                int x = (int)(ViewUtils.getLeftOnScreen(touchedView) + touchedView.getWidth()*0.5f);
                int y = (int)(ViewUtils.getTopOnScreen(touchedView) + touchedView.getHeight()*0.5f);
                if (hasMoved || (revealView != null && revealView.getParent() != null)) {
                    onRevealTouchUp(touchedView, computeRevealScale(x, y, event.getX(), event.getY()));
                }
                else {
                    hintRevealAnimation(touchedView);
                }
                touchedView = null;
                return true;
            }

            return false;
        }

        View touchedView = null;

        /**
         * Creates the oval overlay once with a fixed solid color and places it at the button's
         * screen position; it is only attached to the layout when the scale first reaches 1.
         */
        public boolean onRevealTouchDown(View v) {
            AppLogger.debug("LockscreenManager", "onRevealTouchDown");
            if (revealView == null) {
                revealView = new View(v.getContext());
                int colorInt = Color.parseColor("#0F1B24");
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(colorInt);
                drawable.setShape(GradientDrawable.OVAL);
                revealView.setBackground(drawable);
            }
            revealView.setTranslationX(ViewUtils.getLeftOnScreen(v));
            revealView.setTranslationY(ViewUtils.getTopOnScreen(v));

            return true;
        }

        /**
         * Attaches the circle, sized like the button, just below the buttons layout the first time
         * the scale reaches 1, and fades the other buttons. The button pops to 1.3 while the
         * circle is big enough to unlock and back to 1 otherwise; its tag stores the last target
         * so the animation is not restarted on every move event.
         */
        public boolean onRevealTouchMove(View v, float scale) {
            AppLogger.debug("LockscreenManager", "onRevealTouchMove - " + scale);
            if (revealView == null) {
                return false;
            }

            final Context appCtx = getContext();
            LockscreenManager manager = getInstance(appCtx);
            if (manager == null) {
                return false;
            }

            if (scale >= 1f && revealView.getParent() == null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(v.getWidth(), v.getHeight());
                int pos = manager.rootLayout.indexOfChild(manager.buttonsLayout);
                manager.rootLayout.addView(revealView, pos, lp);
                fadeOutButtons(v);
            }

            revealView.setScaleX(scale);
            revealView.setScaleY(scale);

            boolean bigScale = isRevealBig(v, scale);
            Float previousScale = v.getTag() != null && v.getTag() instanceof Float ? (Float) v.getTag() : null;
            if (bigScale && (previousScale == null || previousScale < 0 || previousScale.floatValue() != 1.3f)) {
                AppLogger.debug("TEST_ANIMATION", "BIG");
                currentAnimator = v.animate();
                currentAnimator.scaleX(1.3f).scaleY(1.3f).setDuration(100).start();
                v.setTag(1.3f);
            }
            else if (!bigScale && (previousScale == null || previousScale < 0 || previousScale.floatValue() != 1f)){
                AppLogger.debug("TEST_ANIMATION",  "SMALL");
                currentAnimator = v.animate();
                currentAnimator.scaleX(1f).scaleY(1f).setDuration(100).start();
                v.setTag(1f);
            }

            return true;
        }

        /**
         * Without an attached circle there is nothing to finish; otherwise a big enough circle
         * unlocks and a smaller one shrinks away.
         */
        public boolean onRevealTouchUp(final View v, float scale) {
            AppLogger.debug("LockscreenManager", "onRevealTouchUp - " + scale);
            touchedView = null;
            if (revealView == null || revealView.getParent() == null) {
                return true;
            }

            if (isRevealBig(v, scale)) {
                animateRevealToLock(v);
            }
            else {
                animateRevealCancel(v);
            }

            return true;
        }

        /**
         * Finger distance from the button centre divided by half the circle's width, never below
         * 0.5: with a 120 px circle and the finger 180 px away the scale is 3.
         */
        private float computeRevealScale(int x, int y, float touchX, float touchY) {
            float revealX = x;
            float revealY = y;
            float touchDistance = (float) Math.sqrt(Math.pow(Math.abs(revealX - touchX), 2) + Math.pow(Math.abs(revealY - touchY), 2));
            float revealRadius = revealView.getWidth() * 0.5f;
            float startRadius = 0.5f;
            float revealScale = Math.max(startRadius, touchDistance / revealRadius);
            return revealScale;
        }

        /**
         * Big enough when the circle's diameter reaches the layout width: a 1080 px layout and a
         * 120 px button need a scale of 9.
         */
        private boolean isRevealBig(View v, float scale) {
            return scale >= (this.getWidth()*0.5)/(v.getWidth()*0.5);
        }

        /**
         * Grows the circle to twice the layout height over 200 ms, then hides the overlay,
         * detaches the circle and resets the button. The button's click action runs at once,
         * before the growth ends.
         */
        private void animateRevealToLock(final View v) {
            // Integer division: a 1920 px layout and a 120 px button give 3840 / 120 = 32.
            float finalSale = (getHeight() * 2) / v.getHeight();
            revealView.animate().scaleX(finalSale).scaleY(finalSale).
                    setDuration(200).setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    LockscreenManager manager = getInstance(getContext());
                    if (manager == null) {
                        return;
                    }
                    manager.hideLockscreen();
                    manager.rootLayout.removeView(revealView);
                    resetButtons(v, false);
                }
            }).start();

            final Context appCtx = getContext();
            LockscreenManager manager = getInstance(appCtx);
            if (manager == null) {
                return;
            }

            manager.controlClickListener.onClick(v);
        }

        /**
         * Last scale animation of the touched button; resetButtons cancels it before resetting.
         */
        ViewPropertyAnimator currentAnimator;

        /**
         * Shrinks back to scale 1 while fading out, instantly when the circle never grew past 1;
         * on end it detaches the circle and restores its alpha for reuse.
         */
        private void animateRevealCancel(final View v) {
            revealView.animate().scaleX(1f).scaleY(1f).alpha(0f).
                    setDuration(revealView.getScaleY() <= 1 ? 0 : 150).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    LockscreenManager manager = getInstance(getContext());
                    if (manager == null) {
                        return;
                    }
                    manager.rootLayout.removeView(revealView);
                    revealView.setAlpha(1f);
                }
            }).start();

            resetButtons(v, true);
        }

        /**
         * Returns the touched button to scale 1, clears its cached tag and fades the other buttons
         * back in; the CTA returns to half alpha only while the player controls are hidden.
         */
        private void resetButtons(View v, boolean animate) {
            final Context appCtx = getContext();
            LockscreenManager manager = getInstance(appCtx);
            if (manager == null) {
                return;
            }

            if (currentAnimator != null) {
                currentAnimator.cancel();
            }
            currentAnimator = v.animate();
            if (animate) {
                currentAnimator.scaleY(1f).scaleX(1f).start();
            }
            else {
                v.setScaleX(1f);
                v.setScaleY(1f);
            }
            v.setTag(null);

            if (manager.playerControls.getVisibility() != VISIBLE) {
                manager.ctaButton.animate().alpha(0.5f).setDuration(150).start();
            }
            if (manager.leftActionButton != v) {
                manager.leftActionButton.animate().alpha(1f).setDuration(150).start();
            }
            if (manager.rightActionButton != v) {
                manager.rightActionButton.animate().alpha(1f).setDuration(150).start();
            }
        }

        /**
         * Counterpart of resetButtons: hides the CTA (only while the player controls are hidden)
         * and the other action button.
         */
        private void fadeOutButtons(View v) {
            final Context appCtx = getContext();
            LockscreenManager manager = getInstance(appCtx);
            if (manager == null) {
                return;
            }

            if (manager.playerControls.getVisibility() != VISIBLE) {
                manager.ctaButton.animate().alpha(0f).start();
            }
            if (manager.leftActionButton != v) {
                manager.leftActionButton.animate().alpha(0f).start();
            }
            if (manager.rightActionButton != v) {
                manager.rightActionButton.animate().alpha(0f).start();
            }
        }

        /**
         * On a tap of an action button the circle grows toward that button's bottom screen corner
         * and shrinks back over 800 ms, then ends through onRevealTouchUp with scale 0.8. A
         * running hint reveal is not restarted.
         */
        private void hintRevealAnimation(final View v) {
            AppLogger.debug("LockscreenManager", "hintRevealAnimation");
            if (revealAnimator != null) {
                return;
            }

            final Context appCtx = getContext();
            LockscreenManager manager = getInstance(appCtx);
            if (manager == null) {
                return;
            }

            if (v != manager.leftActionButton && v != manager.rightActionButton) {
                return;
            }

            onRevealTouchDown(v);
            int x = (int)(ViewUtils.getLeftOnScreen(v) + v.getWidth()*0.5f);
            int y = (int)(ViewUtils.getTopOnScreen(v) + v.getHeight()*0.5f);
            int touchX = (v == manager.leftActionButton) ? 0 : getScreenMinSize(getContext());
            int touchY = getScreenMaxSize(getContext());
            // Scale at which the circle reaches the corner: a centre at (100, 1800) with the
            // corner at (0, 1920) is 156 px away, over a 60 px half-width gives about 2.6.
            float maxScale = (float)Math.sqrt(Math.pow(touchX - x, 2) + Math.pow(touchY - y, 2)) / (v.getWidth() * 0.5f);

            // drives setLeftRevealAnimationScale / setRightRevealAnimationScale by reflection
            String propertyName = v == manager.leftActionButton ?
                    "LeftRevealAnimationScale" : "RightRevealAnimationScale";
            // The property names resolve to setLeftRevealAnimationScale and
            // setRightRevealAnimationScale below.
            revealAnimator = ObjectAnimator.ofFloat(this, propertyName, 0.5f, maxScale);
            revealAnimator.setDuration(800);
            revealAnimator.setInterpolator(new HintInterpolator());
            revealAnimator.addListener(new AnimatorListenerAdapter() {

                boolean cancelled = false;

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    cancelled = true;
                    revealAnimator = null;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // A null field means the animation was cancelled first, so the end step is
                    // skipped.
                    if (revealAnimator == null) {
                        return;
                    }

                    // 0.8 is below the big-circle threshold whenever the button is narrower than
                    // the layout, so this takes the cancel path and removes the circle.
                    onRevealTouchUp(v, 0.8f);
                    revealAnimator = null;
                }
            });
            revealAnimator.start();
        }

        /**
         * Rises to 1 over the first quarter, holds there until three quarters, then falls back to
         * 0. With the 1.5 factor, input 0.125 gives 0.875 on the way up and 0.875 gives 0.875 on
         * the way down.
         */
        static class HintInterpolator implements TimeInterpolator {

            private DecelerateInterpolator decelerator = new DecelerateInterpolator(1.5f);

            @Override
            public float getInterpolation(float input) {
                if (input <= 0.25f) {
                    return decelerator.getInterpolation(input * (1/0.25f));
                }
                else if (input < 0.75f) {
                    return 1;
                }
                else {
                    return decelerator.getInterpolation(1f - ((input - 0.75f) * (1/0.25f)));
                }
            }
        }

        /**
         * Called by the hint reveal animator with the current scale for the left button.
         */
        public void setLeftRevealAnimationScale(float progress) {
            AppLogger.debug("LockscreenManager", "setLeftRevealAnimationScale - " + progress);
            final Context appCtx = getContext();
            LockscreenManager manager = getInstance(appCtx);
            if (manager == null) {
                return;
            }

            onRevealTouchMove(manager.leftActionButton, progress);
        }

        /**
         * Same for the right button.
         */
        public void setRightRevealAnimationScale(float progress) {
            AppLogger.debug("LockscreenManager", "setRightRevealAnimationScale - " + progress);
            final Context appCtx = getContext();
            LockscreenManager manager = getInstance(appCtx);
            if (manager == null) {
                return;
            }

            onRevealTouchMove(manager.rightActionButton, progress);
        }

        /* Part 3 - Volume management */
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Volume keys refresh the overlay's volume dialog and are reported as unhandled; other
            // keys go to FrameLayout.
            final Context appCtx = getContext();
            final LockscreenManager manager = getInstance(appCtx);
            if (manager == null) {
                return false;
            }

            switch (keyCode) {

                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    manager.updateVolume();
                    return false;
            }

            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Small volume bar added to the top of the overlay; each update shows it and restarts a 2 s
     * timer whose message dismisses it.
     */
    static class VolumeDialog extends WeakHandler {

        private static final long DISMISS_DELAY_MS = TimeUnit.SECONDS.toMillis(2);

        ViewGroup parent;
        ViewGroup dialogView;
        ImageView iconView;
        ProgressBar progressBar;

        private VolumeDialog(Context appCtx, final ViewGroup parent) {
            this.parent = parent;

            LayoutInflater inflater = LayoutInflater.from(appCtx);
            dialogView = (ViewGroup) inflater.inflate(R.layout.lockscreen_volume_dialog, parent, false);
            iconView = (ImageView) dialogView.findViewById(R.id.lockscreen_volume_dialog_icon);
            progressBar = (ProgressBar) dialogView.findViewById(R.id.lockscreen_volume_dialog_progress);
            // Progress colors are fixed hex values; the drawable height follows the bar's layout
            // height.
            Drawable progressDrawable = ViewUtils.createProgressDrawable(appCtx, progressBar.getLayoutParams().height, 0,
                    Color.parseColor("#79c5c8"),
                    Color.parseColor("#555555")
            );
            progressBar.setProgressDrawable(progressDrawable);
        }

        /**
         * Shows the mute icon at zero volume and sets the bar to volume over maximum; the
         * secondary progress is 1 only at zero.
         */
        private void updateVolume(int volume, int maxVolume) {
            iconView.setImageResource((volume == 0) ? R.drawable.lockscreen_mute : R.drawable.lockscreen_volume);
            progressBar.setMax(maxVolume);
            progressBar.setProgress(volume);
            progressBar.setSecondaryProgress((volume == 0) ? 1 : 0);

            AppLogger.debug("VolumeDialog", "-----------------------");
            AppLogger.debug("VolumeDialog", "volume: " + volume);
            AppLogger.debug("VolumeDialog", "maxStreamVolume: " + maxVolume);


            show();
            scheduleDismiss();
        }

        /**
         * No-op while attached; otherwise added 56dp high at the top and faded in from 0.
         */
        public void show() {
            if (dialogView == null) {
                return;
            }
            Context appCtx = dialogView.getContext();
            if (appCtx == null) {
                return;
            }
            if (dialogView.getParent() != null) {
                return;
            }

            try {
                dialogView.setAlpha(0f);
                parent.addView(dialogView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ViewUtils.dpToPx(56, appCtx), Gravity.TOP));
                // Clearing the listener matters because ViewPropertyAnimator keeps it between
                // animations, and the dismiss listener would otherwise detach the view after this
                // fade-in.
                dialogView.animate().alpha(1f).setListener(null).start();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        /**
         * Fades out and detaches in the end callback; a dialog already detached is left alone.
         */
        public void dismiss() {
            if (dialogView == null) {
                return;
            }
            Context appCtx = dialogView.getContext();
            if (appCtx == null) {
                return;
            }
            if (dialogView.getParent() == null) {
                return;
            }

            try {
                dialogView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        parent.removeView(dialogView);
                    }
                }).start();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        /**
         * Each update pushes the dismissal back to 2 s from now.
         */
        private void scheduleDismiss() {
            removeMessages(0);
            sendEmptyMessageDelayed(0, DISMISS_DELAY_MS);
        }

        @Override
        public boolean handleMessage(Message msg) {
            dismiss();
            return super.handleMessage(msg);
        }
    }

    /**
     * Uses the static wallpaper when no live wallpaper is set, otherwise a solid color. The light
     * dim layer is restored and artworkUri cleared so the next artwork load is not skipped.
     */
    private void updateWallpaper(Context appCtx) {
        if (appCtx == null || backgroundImage == null) {
            return;
        }

        try {
            WallpaperManager manager = WallpaperManager.getInstance(appCtx);
            WallpaperInfo info = manager.getWallpaperInfo();
            Drawable drawable = null;
            if (info == null) {
                drawable = manager.getDrawable();
            }
            if (drawable != null) {
                backgroundImage.setImageDrawable(drawable);
            }
            else {
                backgroundImage.setImageResource(R.color.mxm_purple);
            }
            darkLayer.setBackgroundResource(R.color.black_20a);
            artworkUri = null;
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * A null URI or the artwork setting off falls back to the wallpaper; the same URI as before is
     * not reloaded. The image loads at 75% of the screen size (1080x1920 gives 810x1440) without
     * using or filling the memory cache; success switches to the darker dim, failure back to the
     * wallpaper.
     */
    private void loadArtwork(Uri u) {
        Context appCtx = (contextRef == null) ? null : contextRef.get();
        if (appCtx == null) {
            return;
        }
        if (u == null || !LockscreenSettings.isArtworkBackground(appCtx)) {
            updateWallpaper(appCtx);
            return;
        }

        if (u.equals(artworkUri)) {
            return;
        }
        artworkUri = u;

        final float SIZE_FACTOR = 0.75f;
        int width = (int) (getScreenMinSize(appCtx) * SIZE_FACTOR);
        int height = (int) (getScreenMaxSize(appCtx) * SIZE_FACTOR);

        final Context appCtx2 = appCtx;
        Picasso.with(appCtx)
                .load(u)
                .centerInside()
                .resize(width, height)
                .centerInside()
                .memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[]{MemoryPolicy.NO_STORE})
                .into(picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                backgroundImage.setImageBitmap(bitmap);
                darkLayer.setBackgroundResource(R.color.black_50a);

                picassoTarget = null;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                updateWallpaper(appCtx2);

                picassoTarget = null;
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
    }

    /**
     * Creates the dialog on first use inside rootLayout. Nothing is shown until a volume broadcast
     * has set the stream type, or when the reported volume lies outside 0..max.
     */
    private void updateVolume() {
        Context appCtx = (contextRef == null) ? null : contextRef.get();
        if (appCtx == null) {
            return;
        }
        try {
            AudioManager am = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                return;
            }

            if (volumeDialog == null) {
                volumeDialog = new VolumeDialog(appCtx, rootLayout);
            }

            if (volumeStreamType < 0) {
                return;
            }

            int volume = am.getStreamVolume(volumeStreamType);
            int maxStreamVolume = am.getStreamMaxVolume(volumeStreamType);
            if (volume < 0 || volume > maxStreamVolume) {
                return;
            }

            volumeDialog.updateVolume(volume, maxStreamVolume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 20 and later a notification counts as an alarm when its key starts with an
     * ALARM_APP_KEYS prefix; earlier releases compare package name and id pairs directly. A null
     * message or empty key is not an alarm.
     */
    private boolean isAlarmNotification(NotificationMessage message) {
        if (message == null) {
            return false;
        }

        if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.KITKAT_WATCH)) {
            if (TextUtils.isEmpty(message.getKey())) {
                return false;
            }
            for (String alarmKey : ALARM_APP_KEYS) {
                if (message.getKey().startsWith(alarmKey)) {
                    return true;
                }
            }
            return false;
        }

        boolean isTimely = TextUtils.equals(message.getPackageName(), "ch.bitspin.timely") && message.getId() == 3;
        boolean isSleepIfUCan = TextUtils.equals(message.getPackageName(), "droom.sleepIfUCan") && message.getId() == 1;
        boolean isXtremeFree = TextUtils.equals(message.getPackageName(), "com.alarmclock.xtreme.free") && message.getId() == 4;
        boolean isXtreme = TextUtils.equals(message.getPackageName(), "com.alarmclock.xtreme") && message.getId() == 4;
        boolean isDarlingClock = TextUtils.equals(message.getPackageName(), "com.jiubang.darlingclock") && message.getId() == 8755;
        boolean isKogAlarm = TextUtils.equals(message.getPackageName(), "com.kog.alarmclock") && message.getId() == 1;
        boolean isAmdroid = TextUtils.equals(message.getPackageName(), "com.amdroidalarmclock.amdroid") && message.getId() == 5012;
        boolean isAlarmMon = TextUtils.equals(message.getPackageName(), "com.malangstudio.alarmmon") && message.getId() == 1;
        boolean isMyClockFree = TextUtils.equals(message.getPackageName(), "com.apalon.myclockfree") && message.getId() == 103;
        return isTimely || isSleepIfUCan || isXtreme || isXtremeFree || isDarlingClock || isKogAlarm || isAmdroid || isAlarmMon || isMyClockFree;
    }

    /**
     * Two nulls match and one null does not; on API 20 and later keys are compared, before that
     * id, tag and package must all match.
     */
    private boolean isSameNotification(NotificationMessage first, NotificationMessage second) {
        if (first == null && second == null) {
            return true;
        }
        if (first != null && second != null) {
            if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.KITKAT_WATCH)) {
                return first.getKey().equals(second.getKey());
            }
            return first.getId() == second.getId() && TextUtils.equals(first.getTag(), second.getTag())
                    && TextUtils.equals(first.getPackageName(), second.getPackageName());
        }
        return false;
    }

    /**
     * A notification needs a non-empty title to be listed.
     */
    private boolean hasNotificationText(NotificationMessage message) {
        Context appCtx = (contextRef == null) ? null : contextRef.get();
        if (appCtx == null) {
            return false;
        }
        return message != null && !TextUtils.isEmpty(message.getTitle(appCtx));
    }

    /**
     * On a non-secure keyguard every notification is visible; below API 21 all are.
     */
    private boolean isVisibleNotification(NotificationMessage message) {
        if (message == null) {
            return false;
        }
        Context appCtx = contextRef.get();
        if (appCtx == null) {
            return false;
        }
        if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            // -1: secret notification, hidden on a secure lockscreen
            return !isKeyguardSecure(appCtx) || message.getVisibility() != -1;
        }
        return true;
    }

    /**
     * Needs non-null equal tags on API 20 and later; earlier releases never match, which turns the
     * group handling in insertNotification off.
     */
    private boolean isSameNotificationTag(NotificationMessage first, NotificationMessage second) {
        if (first == null && second == null) {
            return true;
        }
        if (first != null && second != null) {
            if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.KITKAT_WATCH)) {
                return first.getTag() != null && second.getTag() != null && TextUtils.equals(first.getTag(), second.getTag());
            }
            return false;
        }
        return false;
    }

    /**
     * Higher priority wins first and post time only breaks ties, so a priority-1 note goes above
     * an older or newer priority-0 one.
     */
    private boolean isNewerNotification(NotificationMessage first, NotificationMessage second) {
        if (first == null) {
            return false;
        }
        if (second == null) {
            return true;
        }
        return first.getPriority() > second.getPriority()
                || first.getPriority() == second.getPriority() && first.getPostTime() > second.getPostTime();
    }

    /**
     * List that turns scrolling past its last item into unlock progress. Over-scroll during a
     * finger drag is summed, and once past a threshold it drives applyRevealProgress; when the
     * scroll settles or stops, a full fraction hides the overlay and the views spring back.
     */
    public static class PullDownRecyclerView extends RecyclerView {

        /**
         * True when the drag began with the last item not fully visible; then dragThreshold of
         * extra over-scroll is needed before unlocking starts.
         */
        private boolean useScrollDelay;
        /**
         * True once over-scroll has started the reveal, until finishDrag resets it.
         */
        private boolean animating;
        private float dragThreshold;
        private int cumulativeUnconsumedY;

        public PullDownRecyclerView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setNestedScrollingEnabled(true);

            // Over-scroll needed before the reveal starts when useScrollDelay is set, 75dp via
            // ViewUtils.dpToPx.
            dragThreshold = ViewUtils.dpToPx(75, context);

            // Scroll state changes end or prepare the over-scroll gesture: settling or idle finish
            // it, dragging decides whether the threshold applies.
            addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    Context appCtx = getContext();
                    LockscreenManager manager = getInstance(appCtx);
                    if (manager == null) {
                        return;
                    }

                    try {
                        switch (newState) {
                            case RecyclerView.SCROLL_STATE_SETTLING: {
                                log("onScrollStateChanged: SCROLL_STATE_SETTLING");
                                finishDrag(manager);
                                break;
                            }

                            case RecyclerView.SCROLL_STATE_IDLE: {
                                log("onScrollStateChanged: SCROLL_STATE_IDLE");
                                finishDrag(manager);
                                break;
                            }
                            case RecyclerView.SCROLL_STATE_DRAGGING: {
                                useScrollDelay = !isLastItemVisible(recyclerView);
                                log("onScrollStateChanged: SCROLL_STATE_DRAGGING - useDelay: " + useScrollDelay);
                                break;
                            }
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }

                // Acts only if a reveal is running: a full fraction hides the overlay, then the
                // views spring back. The finally block always resets the flag and the sum.
                private void finishDrag(LockscreenManager manager) {

                    if (manager == null) {
                        return;
                    }

                    try {
                        if (animating) {
                            if (getScrollFraction() >= 1f) {
                                manager.hideLockscreen();
                            }
                            manager.applyRevealProgress(0, 0, true);
                            manager.showTrackAfterReveal();
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    } finally {
                        animating = false;
                        cumulativeUnconsumedY = 0;
                    }
                }

                // True when the last adapter position is completely visible; any error counts as
                // not visible.
                private boolean isLastItemVisible(RecyclerView recyclerView) {
                    try {
                        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                        return lm.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            });
            cumulativeUnconsumedY = 0;
        }

        /**
         * The typed overload drops the type argument and uses the older call.
         */
        @Override
        public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
            return super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
        }

        @Override
        public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
            log("dispatchNestedPreScroll");
            return super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
        }

        /**
         * Also routes the typed call to the older overload, where the over-scroll handling lives.
         */
        @Override
        public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
            return dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
        }

        /**
         * Only acts during a finger drag, and only for positive unconsumed scroll or a reveal
         * already running. The sum adds both consumed and unconsumed amounts and never drops below
         * 0, so scrolling back reduces progress. The parent sees the scroll only while the sum is
         * 0.
         */
        @Override
        public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
            log("----------------------------------------------");
            log("dyConsumed: " + dyConsumed);
            log("dyUnconsumed: " + dyUnconsumed);

            Context appCtx = getContext();
            LockscreenManager manager = getInstance(appCtx);
            if (manager == null) {
                return false;
            }

            if (getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                return false;
            }

            if (dyUnconsumed <= 0 && !animating) {
                return false;
            }

            // Once the reveal runs, scrolling back the other way subtracts here, lowering the
            // progress.
            cumulativeUnconsumedY = cumulativeUnconsumedY + dyUnconsumed + dyConsumed;
            cumulativeUnconsumedY = Math.max(cumulativeUnconsumedY, 0);

            if (!animating) {
                float passThreshold = useScrollDelay ? dragThreshold : 0;
                float absCumUneY = cumulativeUnconsumedY;
                if (absCumUneY <= passThreshold) {
                    return false;
                }
                log("animating: true");
                // The sum restarts at 0 so progress is measured from where the threshold was
                // crossed.
                cumulativeUnconsumedY = 0;
                manager.onAnimationStart();
                animating = true;
            }

            log("cumulativeUnconsumedY: " + cumulativeUnconsumedY);

            // With a 1200 px list the full fraction needs 360 px of summed over-scroll.
            float progress = getScrollFraction();
            float translation = Math.max(0, cumulativeUnconsumedY);
            if (animating) {
                manager.applyRevealProgress(progress, translation, false);
            }

            log("ratio: " + progress);
            log("translation: " + translation);

            return cumulativeUnconsumedY == 0 && super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
        }

        /**
         * Sum over 30% of the view height, clamped to 0..1.
         */
        private float getScrollFraction() {
            float ratio = (float) (cumulativeUnconsumedY / (getHeight() * DRAG_RATIO));
            return Math.max(0f, Math.min(1f, ratio));
        }

        private void log(String message) {
        }
    }

    /**
     * Rows can only be swiped left or right, never moved. A swipeable row must be dragged 75% of
     * its width; others get an unreachable threshold.
     */
    class SwipeCallback extends ItemTouchHelper.SimpleCallback {

        SwipeCallback() {
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            return isSwipeable(viewHolder) ? 0.75f : Float.MAX_VALUE;
        }

        /**
         * Multiplying by Float.MAX_VALUE makes the escape velocity unreachable, so a fling alone
         * never counts as a swipe.
         */
        @Override
        public float getSwipeEscapeVelocity(float defaultValue) {
            return super.getSwipeEscapeVelocity(defaultValue) * Float.MAX_VALUE;
        }

        /**
         * The selected holder is read by reflection; swipeable rows get 20 times the default,
         * others an unreachable value.
         */
        @Override
        public float getSwipeVelocityThreshold(float defaultValue) {
            RecyclerView.ViewHolder mSelected = swipeHelper.getSelectedViewHolder();
            if (mSelected == null) {
                return super.getSwipeVelocityThreshold(defaultValue);
            }
            return isSwipeable(mSelected) ? defaultValue * 20f : super.getSwipeVelocityThreshold(defaultValue) * Float.MAX_VALUE;
        }

        /**
         * Notification rows are swipeable when isDismissable holds, ad rows when their ad is
         * available, anything else never.
         */
        private boolean isSwipeable(RecyclerView.ViewHolder viewHolder) {
            switch (viewHolder.getItemViewType()) {
                case ListItem.TYPE_NOTIFICATION:
                    return viewHolder.getItemViewType() != ListItem.TYPE_NOTIFICATION || ((NotificationViewHolder) viewHolder).isDismissable();

                case ListItem.TYPE_AD:
                    return ((LockscreenAdsManager.AdViewHolder) viewHolder).isAdAvailable();

                default:
                    return false;
            }
        }

        /**
         * A clearable notification is removed here and cancelled in the system through the
         * listener service; otherwise the row is rebound, which puts it back in place. A swiped ad
         * row releases its ad and leaves the list.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            Context appCtx = contextRef.get();
            if (appCtx == null) {
                return;
            }

            switch (viewHolder.getItemViewType()) {

                case ListItem.TYPE_NOTIFICATION: {
                    NotificationMessage message = ((NotificationViewHolder) viewHolder).message;
                    if (message.isClearable()) {
                        removeNotification(message);
                        MXMNotificationListenerService.sendCancelNotification(appCtx, message);
                    }
                    else {
                        notificationAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                    }
                    break;
                }

                case ListItem.TYPE_AD: {
                    LockscreenAdsManager.AdViewHolder adHolder = ((LockscreenAdsManager.AdViewHolder) viewHolder);
                    adHolder.release();
                    removeAd(adHolder.currentAd);
                    break;
                }
            }
        }
    }

    /**
     * ItemTouchHelper wired to SwipeCallback, with access to its currently selected holder.
     */
    class SwipeTouchHelper extends ItemTouchHelper {

        private SwipeTouchHelper() {
            super(new SwipeCallback());
        }

        /**
         * Reads ItemTouchHelper's private mSelected field; returns null when the field cannot be
         * found or read.
         */
        RecyclerView.ViewHolder getSelectedViewHolder() {
            try {
                Field lastField = ItemTouchHelper.class.getDeclaredField("mSelected");
                lastField.setAccessible(true);
                Object mSelected = lastField.get(this);
                return (RecyclerView.ViewHolder) mSelected;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Adapter reading directly from notifications; the view type is the item's type, notification
     * rows inflate through NotificationViewHolder and ad rows through LockscreenAdsManager. Each
     * bind of an ad row gets a new AdListener tied to that item.
     */
    class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private NotificationAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {

                case ListItem.TYPE_NOTIFICATION:
                    holder = NotificationViewHolder.create(parent.getContext(), parent);
                    break;

                case ListItem.TYPE_AD:
                    holder = LockscreenAdsManager.AdViewHolder.create(contextRef.get(), parent);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            switch (holder.getItemViewType()) {

                case ListItem.TYPE_NOTIFICATION:
                    NotificationMessage note = (NotificationMessage) getItem(position).getValue();
                    ((NotificationViewHolder) holder).bind(note);
                    break;

                case ListItem.TYPE_AD:
                    AdItem adItem = ((AdItem) getItem(position));
                    NativeAd ad = adItem.getValue();
                    ((LockscreenAdsManager.AdViewHolder) holder).bind(ad, new AdListener(adItem));
                    break;
            }
        }

        public ListItem getItem(int position) {
            return notifications.get(position);
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }

        /**
         * Callbacks from an ad row for its item. A click releases and removes the ad and hides the
         * overlay; a loaded ad replaces the item's value so removeAd still matches it; no ad
         * removes the row.
         */
        class AdListener implements LockscreenAdsManager.AdViewCallback {

            private AdItem item;

            AdListener(AdItem item) {
                this.item = item;
            }

            @Override
            public void onAdClicked(LockscreenAdsManager.AdViewHolder viewHolder) {
                try {
                    viewHolder.release();
                    removeAd(item.value);
                    hideLockscreen();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }

            @Override
            public void onAdLoaded(NativeAd ad) {
                item.value = ad;
            }

            @Override
            public void onNoAd() {

                if (item == null) {
                    return;
                }
                // The position is taken before removal so the adapter is told the index the row
                // had.
                if (notifications != null && notifications.contains(item)) {
                    int pos = notifications.indexOf(item);
                    if (notifications.remove(item)) {
                        notifyItemRemoved(pos);
                    }
                }
            }
        }
    }

    /**
     * Notification row. The outline is a 4dp rounded rectangle inside the padding with clipping
     * off, so it only shapes the 2.5dp elevation shadow. The title's max width leaves room on the
     * same line for the time.
     */
    static class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        NotificationMessage message = null;

        ViewGroup container;
        ImageView icon;
        TextView titleText;
        TextView timeText;
        TextView subtitleText;

        public static NotificationViewHolder create(Context appCtx, ViewGroup parent) {
            if (appCtx == null || parent == null) {
                return null;
            }
            LayoutInflater inflater = LayoutInflater.from(appCtx);
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.lockscreen_notification, parent, false);
            return new NotificationViewHolder(appCtx, root);
        }

        NotificationViewHolder(Context appCtx, ViewGroup root) {
            super(root);
            container = root;

            container.setClipToOutline(false);
            container.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(
                            view.getPaddingLeft(),
                            view.getPaddingTop(),
                            view.getWidth() - view.getPaddingRight(),
                            view.getHeight() - view.getPaddingBottom(),
                            ViewUtils.dpToPx(4f, view.getContext())
                    );
                }
            });
            container.setElevation(ViewUtils.dpToPx(2.5f, appCtx));
            container.setOnClickListener(this);

            icon = (ImageView) root.findViewById(R.id.lockscreen_notification_icon);
            titleText = (TextView) root.findViewById(R.id.lockscreen_notification_title);
            titleText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(appCtx));
            titleText.getPaint().setFakeBoldText(true);

            timeText = (TextView) root.findViewById(R.id.lockscreen_notification_when);
            timeText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(appCtx));

            // Available width is the short screen side minus the row padding, the title's left
            // margin plus 6dp, the time's left padding and the width of a sample time in the
            // current 12/24-hour style.
            int availableWDth = getScreenMinSize(appCtx) - root.getPaddingLeft() - root.getPaddingRight();
            availableWDth -= ((ViewGroup.MarginLayoutParams) titleText.getLayoutParams()).leftMargin + ViewUtils.dpToPx(6, appCtx);
            availableWDth -= timeText.getPaddingLeft();
            if (DateFormat.is24HourFormat(appCtx)) {
                availableWDth -= timeText.getPaint().measureText("12:12");
            }
            else {
                availableWDth -= timeText.getPaint().measureText("03:12 AM");
            }
            titleText.setMaxWidth(availableWDth);

            subtitleText = (TextView) root.findViewById(R.id.lockscreen_notification_subtitle);
            subtitleText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(appCtx));
        }

        /**
         * Shows the app icon, the title, the time and the subtitle. The time view is shifted right
         * by the title's drawn width, capped at the title's max width, so it sits just after the
         * title text; the local named date holds the title.
         */
        public void bind(NotificationMessage note) {

            if (note == null) {
                return;
            }

            message = note;

            Context appCtx = icon.getContext();
            Drawable iconDrawable = null;
            try {
                // A package that cannot be found leaves the previous icon in the reused view.
                iconDrawable = appCtx.getPackageManager().getApplicationIcon(note.getPackageName());
                icon.setImageDrawable(iconDrawable);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String date = getTitle().toString();
            float dateWidth = titleText.getPaint().measureText(date);
            float titleWidth = titleText.getMaxWidth();
            dateWidth = Math.min(dateWidth, titleWidth);
            timeText.setTranslationX(dateWidth);

            titleText.setText(date);
            timeText.setText(formatTime(appCtx));
            subtitleText.setText(getSubtitle());
        }

        public Context getContext() {
            return (container == null) ? null : container.getContext();
        }

        public CharSequence getTitle() {
            Context appCtx = getContext();
            if (appCtx == null) {
                return "";
            }
            return message.getTitle(appCtx);
        }

        /**
         * Uses the system time format, so the 12/24-hour choice matches the device.
         */
        private CharSequence formatTime(Context appCtx) {
            Date date = new Date(message.getPostTime());
            return DateFormat.getTimeFormat(appCtx).format(date);
        }

        /**
         * Text and sub-text on separate lines; either may be missing, and a missing text leaves
         * only the sub-text.
         */
        public CharSequence getSubtitle() {
            Context appCtx = getContext();
            if (appCtx == null) {
                return "";
            }
            CharSequence text = message.getText(appCtx);
            StringBuilder sb = new StringBuilder((TextUtils.isEmpty(text) ? "" : text));
            CharSequence subText = message.getSubText(appCtx);
            if (!TextUtils.isEmpty(subText)) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(subText);
            }
            return sb.toString();
        }

        /**
         * A row with no bound message counts as dismissable.
         */
        boolean isDismissable() {
            return message == null || message.isClearable();
        }

        /**
         * Sends the notification's content intent, removes auto-cancel notifications locally and
         * in the system, then hides the overlay; a cancelled intent is logged and the rest still
         * runs.
         */
        @Override
        public void onClick(View v) {
            if (message == null || message.getContentIntent() == null) {
                return;
            }

            try {
                try {
                    message.getContentIntent().send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }

                if (message.isAutoCancel()) {
                    getInstance(v.getContext()).removeNotification(message);
                    MXMNotificationListenerService.sendCancelNotification(v.getContext(), message);
                }

                getInstance(v.getContext()).hideLockscreen();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Ad entry; its value can change when AdListener.onAdLoaded runs.
     */
    class AdItem extends ListItem<NativeAd> {

        AdItem(NativeAd object) {
            super(object);
            type = TYPE_AD;
        }
    }

    class NotificationItem extends ListItem<NotificationMessage> {
        NotificationItem(NotificationMessage message) {
            super(message);
            type = TYPE_NOTIFICATION;
        }
    }

    /**
     * Entry of the shared list; subclasses set type, and the base constructor leaves it at 0,
     * which equals TYPE_NOTIFICATION.
     */
    class ListItem<T> {
        static final int TYPE_NOTIFICATION = 0;
        static final int TYPE_AD = 1;

        int type;
        T value;

        ListItem(T object) {
            this.value = object;
        }

        public T getValue() {
            return value;
        }
    }

    /**
     * Listens to the lyrics controller: onLyricsUpdated copies the lines and onLineChanged picks
     * the current and next line, then posts message 0 so handleMessage updates the views on the
     * main looper. The lines monitor guards the list and both fields between callbacks and
     * handler.
     */
    class LyricsSubscriber extends WeakHandler implements LyricsLineListener {

        private LyricsLine currentLine;
        private LyricsLine nextLine;
        final ArrayList<LyricsLine> lines = new ArrayList<>();

        LyricsSubscriber(Looper looper) {
            super(looper);
        }

        /**
         * Also drops a queued view update, so stale lines cannot appear after a reset.
         */
        private void reset() {
            currentLine = null;
            nextLine = null;
            lines.clear();
            removeMessages(0);
        }

        /**
         * Writes both lines and reveals the lyrics block the first time lines arrive.
         */
        @Override
        public boolean handleMessage(Message msg) {

            synchronized (lines) {
                LockscreenManager.this.setLyricsLines(currentLine, nextLine);
                if (!isLyricsVisible()) {
                    showLyrics();
                }
            }

            return super.handleMessage(msg);
        }

        @Override
        public void onLyricsUpdated(ArrayList<LyricsLine> lock, LyricsLine currentLine, int offsetMillis, boolean fromUser) {
            AppLogger.debug("LockscreenManager", "LockscreenLyricsSubscriber - onLyricsTextParsed");
            synchronized (lines) {
                lines.clear();
                lines.addAll(lock);
            }
        }

        @Override
        public void onLineChanged(int currentLineNumber, boolean fromUser) {
            AppLogger.debug("LockscreenManager", "LockscreenLyricsSubscriber - onCurrentLineChanged");
            synchronized (lines) {
                if (currentLineNumber < lines.size()) {
                    currentLine = lines.get(currentLineNumber);

                    nextLine = null;
                    int nextLineNumber = currentLineNumber + 1;
                    if (nextLineNumber < lines.size()) {
                        nextLine = lines.get(nextLineNumber);
                    }

                    sendEmptyMessage(0);
                }
            }
        }

        @Override
        public void onSeek(int seekTo, boolean fromUser) {

        }

        @Override
        public void onModeChanged(int mode) {

        }
    }

    /**
     * Maps signal strength changes to the mobile icon and hides the overlay when a call rings or
     * is answered.
     */
    class PhoneStateHandler extends PhoneStateListener {

        private PhoneStateHandler() {
            super();
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            CellSignal signal = new CellSignal(signalStrength);
            updateMobileSignal(signal.getLevel());
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    hideLockscreen();
                    break;
            }
        }
    }

    /**
     * Dispatches by view id: the CTA hides the overlay, the left action opens the dialer or the
     * music ID screen with an autostart extra, the right action starts the camera, and the player
     * buttons send media commands and log the click.
     */
    class ClickHandler implements View.OnClickListener {

        private ClickHandler() {

        }

        @Override
        public void onClick(View view) {
            Context appCtx = contextRef.get();
            if (appCtx == null) {
                return;
            }

            try {
                int viewId = view.getId();
                if (viewId == R.id.lockscreen_cta) {
                    hideLockscreen();
                } else if (viewId == R.id.lockscreen_left_action) {
                    Intent intent;
                    if (AppLauncher.isLockscreenActive()) {
                        intent = new Intent(Intent.ACTION_DIAL, null);
                    }
                    else {
                        intent = new Intent(appCtx, MusicIdActivity.class);
                        intent.putExtra("com.landalor.android.lyrify.ui.fragment.autostart", true);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    appCtx.startActivity(intent);
                } else if (viewId == R.id.lockscreen_right_action) {
                    try {
                        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The capture intent is limited to the package of the first matching
                        // activity; with no match it is sent as is.
                        List<ResolveInfo> list = appCtx.getPackageManager().queryIntentActivities(cameraIntent, 0);
                        if (list.size() > 0) {
                            cameraIntent.setPackage(list.get(0).activityInfo.packageName);
                        }
                        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appCtx.startActivity(cameraIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (viewId == R.id.lockscreen_prev) {
                    mediaPrev();
                    tracePlayerButtonClick(appCtx);
                } else if (viewId == R.id.lockscreen_playpause) {
                    mediaPlayPause();
                    tracePlayerButtonClick(appCtx);
                } else if (viewId == R.id.lockscreen_next) {
                    mediaNext();
                    tracePlayerButtonClick(appCtx);
                } else if (viewId == R.id.lockscreen_time) {
                    AppLogger.debug("DEBUG", "time");
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Registered only while the overlay shows with the screen on; on screen-off it closes the
     * screen-time interval and unregisters itself along with the phone listener.
     */
    class TemporaryReceiver extends BroadcastReceiver {

        private TemporaryReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            AppLogger.debug("LockscreenManager", "TemporaryReceiver - received: " + action);
            switch (action) {
                case Intent.ACTION_TIME_TICK:
                case Intent.ACTION_TIME_CHANGED: {
                    updateClock();
                    break;
                }

                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: {

                    updateWifiIcon();
                    break;
                }

                case Intent.ACTION_BATTERY_CHANGED:
                case Intent.ACTION_BATTERY_LOW:
                case Intent.ACTION_BATTERY_OKAY: {
                    updateBatteryFromIntent(intent);
                    break;
                }

                case Intent.ACTION_SCREEN_OFF: {
                    traceScreenOff();
                    unregisterReceivers();
                    break;
                }

                case Intent.ACTION_AIRPLANE_MODE_CHANGED: {
                    updateAirplaneMode();
                    break;
                }
            }
        }
    }

    /**
     * Lives as long as the instance. Alarm actions hide the overlay. The listener status fills the
     * notification list and, when it carries a track, replays it through onMediaEvent and asks
     * ScrobblerService to refresh; posted and removed notifications update the list; volume
     * changes record the stream type and show the dialog.
     */
    class PermanentReceiver extends BroadcastReceiver {

        private PermanentReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            AppLogger.debug("LockscreenManager", "PermanentReceiver - received: " + action);

            if (ALARM_ACTIONS.contains(action)) {
                hideLockscreen();
                return;
            }

            switch (action) {

                case "MXMNotificationListener.ACTION_SEND_MXM_NOTIFICATION_LISTENER_STATUS": {
                    Parcelable[] parcelableArray = intent.getParcelableArrayExtra("MXMNotificationListener.EXTRA_NOTIFICATIONS");
                    if (parcelableArray != null) {
                        // The extra arrives as Parcelable[], so it is copied into a
                        // NotificationMessage[] typed array.
                        NotificationMessage[] notifications = Arrays.copyOf(parcelableArray, parcelableArray.length, NotificationMessage[].class);
                        setNotifications(notifications);
                    }

                    // The serialized track is parsed by TrackInfo and fed to the same path as live
                    // media events.
                    String trackInfoRaw = intent.getStringExtra("com.landalor.android.ui.lockscreen.LockscreenService.EXTRA_MEDIA_CONTROLLER_STATUS");
                    if (!TextUtils.isEmpty(trackInfoRaw)) {
                        TrackInfo trackInfo = new TrackInfo(trackInfoRaw);
                        onMediaEvent(
                                trackInfo.getTrack(), trackInfo.getArtist(), trackInfo.parseArtworkUri(),
                                trackInfo.getPosition(), trackInfo.getPositionTimestamp(),
                                trackInfo.isPlaying(), trackInfo.getSource(),
                                trackInfo.canSkipPrevious(), trackInfo.canPlayOrPause(), trackInfo.canSkipNext()
                        );

                        Intent scrobblerIntent = new Intent(context, ScrobblerService.class);
                        scrobblerIntent.setAction("action_refresh");
                        context.startService(scrobblerIntent);
                    }
                    break;
                }

                case "MXMNotificationListener.ACTION_ON_NOTIFICATION_POSTED": {
                    NotificationMessage note = intent.getParcelableExtra("MXMNotificationListener.EXTRA_NOTIFICATION");
                    if (note != null) {
                        addNotification(note);
                    }
                    break;
                }

                case "MXMNotificationListener.ACTION_ON_NOTIFICATION_REMOVED": {
                    NotificationMessage note = intent.getParcelableExtra("MXMNotificationListener.EXTRA_NOTIFICATION");
                    if (note != null) {
                        onNotificationRemoved(note);
                    }
                    break;
                }

                case "android.media.VOLUME_CHANGED_ACTION": {
                    // The stream type stays at Integer.MIN_VALUE when the extra is missing, which
                    // keeps updateVolume from showing anything.
                    volumeStreamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", Integer.MIN_VALUE);
                    updateVolume();
                    break;
                }
            }
        }
    }
}
