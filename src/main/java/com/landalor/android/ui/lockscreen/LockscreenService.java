/*
 * Runs a foreground service that drives the lockscreen from screen events and from data forwarded
 * by other parts of the app. Static helpers filter each request and start this service with an
 * action string and extras. Most of them first check that the lockscreen is supported and enabled,
 * and the media ones also check the package whitelist. onStartCommand reloads the enabled state
 * when needed and sends each action to the LockscreenManager singleton. onCreate posts the
 * foreground notification and registers ScreenStatusReceiver, which turns screen, unlock and
 * system-dialog broadcasts into onScreenOn, onScreenOff and hideLockscreen calls. Shared static
 * state is the whitelist built in the static initializer, the last forwarded controller status,
 * and the insecure screen-off flag.
 */
package com.landalor.android.ui.lockscreen;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.landalor.android.model.ModelTrack;
import com.landalor.android.scrobbler.notifications.MXMNotificationListenerService;

import java.util.ArrayList;

import app.ui.AppLauncher;
import app.ui.AppLogger;
import app.ui.MxmApplication;
import app.ui.R;
import app.ui.ShareUtils;
import app.ui.TrackInfo;
import app.ui.ViewUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class LockscreenService extends Service {

    // Unique id for the foreground service notification.
    private static final int notificationId = LockscreenService.class.getName().hashCode();

    private static boolean foregroundStarted = false;

    /**
     * Packages taken out of MEDIA_APP_PACKAGES while the whitelist is built; it is read only
     * inside the static initializer.
     */
    private static final ArrayList<String> excludedPackages = new ArrayList<>();
    /**
     * Media packages allowed to send scrobbled lyrics, controller statuses and session-destroyed
     * events. It is filled once in the static initializer and stays empty below Lollipop.
     */
    private static final ArrayList<String> whitelistedPackages = new ArrayList<>();
    /**
     * Set on every screen-off broadcast to whether the device was locked without a secure
     * keyguard. While it is true, the user-present event does not hide the lockscreen.
     */
    private static boolean isScreenOffInsecure = false;
    /**
     * The last status forwarded by notifyMediaControllerAction, used to drop repeats. It is set to
     * null when the session of its source package is destroyed.
     */
    private static TrackInfo lastMediaController;

    /** True when the screen went off without a secure keyguard (the lockscreen may be shown). */
    public static boolean isScreenOffInsecure() {
        return isScreenOffInsecure;
    }

    /**
     * Starts the service with ACTION_START only when the lockscreen is supported and enabled.
     * onStartCommand has no case for that action, so the call only brings the service up, running
     * onCreate the first time, and returns START_STICKY.
     */
    public static void startLockscreen(Context context) {
        AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService",
                "startService - supported: " + LockscreenManager.isLockscreenSupported(context));
        if (context == null || !LockscreenManager.isLockscreenSupported(context)) return;
        if (!LockscreenManager.isLockscreenEnabled(context)) return;
        Intent intent = new Intent(context, LockscreenService.class);
        intent.setAction("com.landalor.android.ui.lockscreen.LockscreenService.ACTION_START");
        context.startService(intent);
    }

    /**
     * Asks the service to show the lockscreen at once. When notify is true, the service then
     * broadcasts ACTION_NOTIFY_LOCKSCREEN_SHOWED, limited to this package.
     */
    public static void showLockscreen(Context context, boolean notify) {
        AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService",
                "startService - supported: " + LockscreenManager.isLockscreenSupported(context));
        if (context == null || !LockscreenManager.isLockscreenSupported(context)) return;
        if (!LockscreenManager.isLockscreenEnabled(context)) return;
        Intent intent = new Intent(context, LockscreenService.class);
        intent.setAction("com.landalor.android.ui.lockscreen.LockscreenService.ACTION_SHOW_LOCKSCREEN");
        intent.putExtra("com.landalor.android.ui.lockscreen.LockscreenService.EXTRA_NOTIFY_SHOWED", notify);
        context.startService(intent);
    }


    /**
     * Sends a change of the enabled flag three ways. It goes to this service only if the
     * lockscreen is supported and can be initialised, and to receivers in this package by
     * broadcast. On enable only, it also goes to the LockscreenService class in the sibling
     * package so that one turns its own lockscreen off.
     */
    public static void notifyLockscreenEnabled(Context context, boolean enable) {
        if (context == null) return;

        String action = enable ? "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_LOCKSCREEN_ENABLED"
                : "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_LOCKSCREEN_DISABLED";

        if (LockscreenManager.isLockscreenSupported(context) && LockscreenManager.canInitLockscreen(context)) {
            Intent intent = new Intent(context, LockscreenService.class);
            intent.setAction(action);
            context.startService(intent);
        }

        // notify listeners in this package
        Intent intent = new Intent(action);
        // Setting the package keeps the enabled/disabled broadcast inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        // if enabled, notifies external app to disable it's own lockscreen
        if (enable) {
            intent = new Intent();
            // Both the action and the target package depend on isLyrifyActive(). When it is true,
            // ACTION_PLAYER_LOCKSCREEN_ENABLED goes to com.landalor.android.lockscreen; otherwise
            // ACTION_EXTERNAL_LOCKSCREEN_ENABLED goes to com.landalor.android.lyrify. The two
            // matching cases in onStartCommand do the disabling on the receiving side.
            intent.setAction(AppLauncher.isLyrifyActive() ?
                    "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_PLAYER_LOCKSCREEN_ENABLED" :
                    "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_EXTERNAL_LOCKSCREEN_ENABLED");
            intent.setComponent(new ComponentName(AppLauncher.isLyrifyActive() ?
                    "com.landalor.android.lockscreen" :
                    "com.landalor.android.lyrify", LockscreenService.class.getName()));
            context.startService(intent);
        }
    }


    /**
     * Forwards scrobbled lyrics to the service. Only this app's own package and whitelisted
     * packages pass, so below Lollipop only the app itself can send.
     */
    public static void notifyScrobbledLyrics(Context context,
                                             ModelTrack track,
                                             String packageName,
                                             String trackName, String artistName) {


        if (!LockscreenManager.isLockscreenSupported(context) || !LockscreenManager.isLockscreenEnabled(context)) return;

        // only this app and whitelisted media apps are allowed to send scrobbled lyrics
        if (!TextUtils.equals(packageName, MxmApplication.getAppPackage()) &&
                !whitelistedPackages.contains(packageName)) {
            AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService",
                    "notifyNewScrobbledLyrics - IGNORED - package not in the whitelist");
            return;
        }

        Intent intent = new Intent(context, LockscreenService.class);
        intent.setAction("com.landalor.android.ui.lockscreen.LockscreenService.ACTION_SCROBBLED_TRACK");

        // Track, artist and lyrics objects are attached only when the track fields are valid and
        // lyrics exist. The package, track name and artist name are each attached when present, so
        // the service may get query strings with no track objects at all.
        if (track != null && track.initFields() != null &&
                track.initFields().isValid() && track.getLyrics() != null) {
            // These values are cast to Parcelable, so an object that does not implement it throws
            // ClassCastException here, before the service is started.
            intent.putExtra("MXMCoreArtist.PARAM_NAME_OBJECT", (Parcelable) track.getArtist());
            intent.putExtra("MXMSDKLyrics.PARAM_NAME_OBJECT", (Parcelable) track.getLyrics());
            intent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track.initFields());
            intent.putExtra("ModelTrackMXMIdParam", track.initFields().getTrackId());
            intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", track.initFields().getArtistId());
        }

        if (packageName != null) {
            intent.putExtra("app_package", packageName);
        }

        if (!TextUtils.isEmpty(trackName)) {
            intent.putExtra("com.landalor.android.ui.lockscreen.LockscreenService.EXTRA_SCROBBLED_QUERY_TRACKNAME",
                    trackName);
        }

        if (!TextUtils.isEmpty(artistName)) {
            intent.putExtra("com.landalor.android.ui.lockscreen.LockscreenService.EXTRA_SCROBBLED_QUERY_ARTISTNAME",
                    artistName);
        }

        context.startService(intent);
    }


    /**
     * Accepts a status only if it is non-null, names a source package, that package is
     * whitelisted, and it carries a track; the context is not read. Below Lollipop the whitelist
     * is empty, so this always returns false there.
     */
    public static boolean isValidMediaController(Context context, TrackInfo info) {
        if (info == null) return false;
        if (TextUtils.isEmpty(info.getSource())) {
            AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService",
                    "MediaController - notifyMediaControllerAction - NOT VALID - empty actionPackage");
            return false;
        }

        // only whitelisted media apps are allowed to send mediacontroller informations
        if (!whitelistedPackages.contains(info.getSource())) {
            AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService",
                    "MediaController - NOT VALID - package not in the whitelist");
            return false;
        }

        // sanity check
        if (info.getTrack() == null) {
            AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService",
                    "MediaController - notifyMediaControllerAction - NOT VALID - cause: title");
            return false;
        }

        return true;
    }

    /**
     * Forwards a media controller status to the service.
     */
    public static void notifyMediaControllerAction(Context context, TrackInfo info) {
        if (context == null || info == null || !LockscreenManager.isLockscreenSupported(context) || !LockscreenManager.isLockscreenEnabled(context))
            return;

        if (!isValidMediaController(context, info)) {
            AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService",
                    "MediaController - notifyMediaControllerAction - IGNORED");
            return;
        }

        // ignore a status that was already notified
        if (info.equals(lastMediaController)) {
            AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService",
                    "MediaController - notifyMediaControllerAction - IGNORED - cause: already notified");
            return;
        }

        // send the intent as bundle to be filtered
        try {
            Intent intent = new Intent(context, LockscreenService.class);
            intent.setAction("com.landalor.android.ui.lockscreen.LockscreenService.ACTION_MEDIA_CONTROLLER_ACTION");
            intent.putExtra("com.landalor.android.ui.lockscreen.LockscreenService.EXTRA_MEDIA_CONTROLLER_STATUS",
                    info.toBundle());
            context.startService(intent);
            // Stored only after startService returns without throwing, so a status whose send
            // failed is not treated as already sent and goes out again next time.
            lastMediaController = new TrackInfo(info);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService",
                "MediaController - notifyMediaControllerAction - SENT");
    }

    /**
     * Empty the last stored {@link TrackInfo}
     */
    public static void notifyMediaControllerDestroyed(Context context, String actionPackage) {
        if (context == null ||
                !LockscreenManager.isLockscreenSupported(context) || !LockscreenManager.isLockscreenEnabled(context))
            return;

        if (TextUtils.isEmpty(actionPackage)) return;

        // only whitelisted packages
        if (!whitelistedPackages.contains(actionPackage)) {
            AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService",
                    "notifyMediaControllerDestroyed - IGNORED - package not in the whitelist: " + actionPackage);
            return;
        }

        AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService",
                "notifyMediaControllerDestroyed: " + actionPackage);

        // clear the last received mediacontroller if it's equals to the
        // session destroyed
        if (lastMediaController != null) {
            // Clearing the stored status when it came from the destroyed package means the next
            // status from that package is forwarded even if it equals the old one.
            if (TextUtils.equals(lastMediaController.getSource(), actionPackage)) {
                lastMediaController = null;
            }
        }

        Intent intent = new Intent(context, LockscreenService.class);
        intent.setAction("com.landalor.android.ui.lockscreen.LockscreenService.ACTION_MEDIA_CONTROLLER_SESSION_DESTROYED");
        intent.putExtra("app_package", actionPackage);
        context.startService(intent);
    }

    static {
        // The whitelist is MEDIA_APP_PACKAGES minus excludedPackages, plus this app's own package.
        // It is built only on Lollipop or later, and left empty on older releases.
        if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            excludedPackages.add("com.google.android.youtube");
            for (String p : MXMNotificationListenerService.MEDIA_APP_PACKAGES) {
                // A package that is both in MEDIA_APP_PACKAGES and excluded is skipped, so the one
                // excluded package never enters the whitelist.
                if (excludedPackages.contains(p)) continue;
                whitelistedPackages.add(p);
            }

            whitelistedPackages.add(MxmApplication.getAppPackage());
        }
    }

    /**
     * A single instance is registered in onCreate and unregistered in onDestroy, and both calls
     * must use the same object.
     */
    private ScreenStatusReceiver screenStatusReceiver = new ScreenStatusReceiver();

    /**
     * Returns {@code true} if the notification was posted by this foreground service.
     */
    public static boolean isOwnNotification(MXMNotificationListenerService.NotificationMessage message) {
        // Matches both id and package, because notificationId is only the hash of this class name
        // and another app could post a notification with the same id.
        return message != null &&
                message.getId() == notificationId &&
                TextUtils.equals(message.getPackageName(), MxmApplication.getAppPackage());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // sanity check
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return super.onStartCommand(intent, flags, startId);
        AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService", "onStartCommand: " + action);

        LockscreenManager manager = LockscreenManager.getInstance(this);
        // A null intent, an empty action or a null manager returns the default Service result and
        // changes no state.
        if (manager == null) return super.onStartCommand(intent, flags, startId);

        // update state on enabled/disable events
        if (action.equals("com.landalor.android.ui.lockscreen.LockscreenService.ACTION_LOCKSCREEN_ENABLED") ||
                action.equals("com.landalor.android.ui.lockscreen.LockscreenService.ACTION_LOCKSCREEN_DISABLED")) {
            // loadLockscreenEnabledState runs before isLockscreenEnabled is read below, so the
            // enabled/disabled cases check the state as it stands after the change that sent them.
            LockscreenManager.loadLockscreenEnabledState(this);
        }

        // sanity check
        boolean enabled = LockscreenManager.isLockscreenEnabled(this);

        switch (action) {

            case "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_SHOW_LOCKSCREEN": {
                // sanity check
                if (!enabled) return super.onStartCommand(intent, flags, startId);
                // Showing on demand is done by replaying a screen-off followed by a screen-on on
                // the manager.
                LockscreenManager.getInstance(this).onScreenOff();
                LockscreenManager.getInstance(this).onScreenOn();
                boolean notify = intent.getBooleanExtra(
                        "com.landalor.android.ui.lockscreen.LockscreenService.EXTRA_NOTIFY_SHOWED", false);
                if (notify) {
                    Intent intentNotify = new Intent("com.landalor.android.ui.lockscreen.LockscreenService.ACTION_NOTIFY_LOCKSCREEN_SHOWED");
                    intentNotify.setPackage(getPackageName());
                    sendBroadcast(intentNotify);
                }
                break;
            }

            case "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_LOCKSCREEN_ENABLED": {
                // sanity check
                if (!enabled) return super.onStartCommand(intent, flags, startId);
                // The enabled/disabled cases act only when the flag agrees with the action. An
                // enable request with the flag off, or a disable request with it on, returns
                // without change.
                LockscreenManager.init(this);
                break;
            }
            case "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_LOCKSCREEN_DISABLED": {
                // sanity check
                if (enabled) return super.onStartCommand(intent, flags, startId);
                // Disabling tears down the manager and stops the service. It returns
                // START_NOT_STICKY so the system does not recreate it, while every other case that
                // completes returns START_STICKY.
                LockscreenManager.destroy();
                stopSelf();
                return START_NOT_STICKY;
            }
            case "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_EXTERNAL_LOCKSCREEN_ENABLED": {
                // another lockscreen was enabled - we disable this one
                if (!AppLauncher.isLockscreenActive() && LockscreenManager.isLockscreenEnabled(this)) {
                    LockscreenManager.setLockscreenEnabled(this, false);
                }
                break;
            }
            case "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_PLAYER_LOCKSCREEN_ENABLED": {
                // another lockscreen was enabled - we disable this one
                if (!AppLauncher.isLyrifyActive() && LockscreenManager.isLockscreenEnabled(this)) {
                    LockscreenManager.setLockscreenEnabled(this, false);
                }
                break;
            }
            case "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_SCROBBLED_TRACK": {
                // sanity check
                if (!enabled) return super.onStartCommand(intent, flags, startId);
                // Scrobbled tracks, controller statuses and destroyed sessions reach the manager
                // only while the lockscreen is enabled. The intent or package string is passed on
                // as received.
                manager.onLyricsScrobbled(intent);
                break;
            }
            case "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_MEDIA_CONTROLLER_ACTION": {
                // sanity check
                if (!enabled) return super.onStartCommand(intent, flags, startId);
                manager.onMediaControllerAction(intent);
                break;
            }

            case "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_MEDIA_CONTROLLER_SESSION_DESTROYED": {
                // sanity check
                if (!enabled) return super.onStartCommand(intent, flags, startId);
                String packageName = intent.getStringExtra("app_package");
                manager.onMediaControllerSessionDestroyed(packageName);
                break;
            }

        }


        // START_STICKY lets the system recreate the service after it is killed. The recreated
        // service can receive a null intent, which the first check in this method handles.
        return START_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // When the lockscreen is disabled, the service stops before any foreground notification or
        // screen receiver is set up.
        if (!LockscreenManager.isLockscreenEnabled(this)) {
            stopSelf();
            return;
        }

        // clickFree() gates a toast that shows the supported and enabled flags when the service is
        // created.
        if (MxmApplication.clickFree())
            Toast.makeText(this,
                    "LockscreenService started\n" +
                            " - supported: " + LockscreenManager.isLockscreenSupported(this) + "\n" +
                            " - enabled: " + LockscreenManager.isLockscreenEnabled(this), Toast.LENGTH_LONG).show();


        try {
            AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService", "onCreate()");

            // start foreground service and notification
            startForegroundNotification();

            // add screen status event listener
            try {
                // Screen broadcasts are received through a receiver registered at runtime. If
                // registering fails, the failure is logged and the service keeps running without
                // screen events.
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                registerReceiver(screenStatusReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // initialize if the screen is OFF right now
            if (!ShareUtils.isScreenOn(this)) {
                // If the service starts while the screen is already off, no ACTION_SCREEN_OFF
                // arrives for that period, so onScreenOff is called directly.
                LockscreenManager.getInstance(this).onScreenOff();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure while setting up stops the service.
            stopSelf();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // release listeners
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, for example after onCreate stopped early. The catch absorbs that case.
            unregisterReceiver(screenStatusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService", "onDestroy()");
    }


    /**
     * Shows a persistent notification while this service is running
     * and sets the service to foreground.
     */
    private void startForegroundNotification() {
        // The enabled flag is checked again here, so the service stops instead of going to the
        // foreground if the flag reads false at this point.
        if (!LockscreenManager.isLockscreenEnabled(this)) {
            stopSelf();
            return;
        }

        // start foreground
        startForeground(
                notificationId,
                buildForegroundNotification());
    }


    private Notification buildForegroundNotification() {
        int id = 413;
        Class<?> settingPage = ((MxmApplication) getApplicationContext()).getLockscreenSettingsClass();
        Intent intent = new Intent(this, settingPage);
        // Tapping the notification opens the settings activity supplied by the application class.
        // The fixed request code 413 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on
        // each build and updates its extras.
        PendingIntent pending = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Minimum priority, no timestamp and no auto-cancel keep the foreground notification
        // persistent and low in the shade.
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.lockscreen_active_notification_title))
                .setContentText(getString(R.string.lockscreen_active_notification_msg))
                .setContentIntent(pending)
                .setPriority(Notification.PRIORITY_MIN)
                .setAutoCancel(false)
                .setShowWhen(false)
                .build();
    }


    /**
     * A static nested receiver: it takes its Context from each broadcast and works through static
     * state, so it holds no reference to the service.
     */
    public static class ScreenStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (!LockscreenManager.isLockscreenEnabled(context)) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;

            AppLogger.debug("com.landalor.android.ui.lockscreen.LockscreenService",
                    "ScreenStatusReceiver - received: " + action);

            // Actions are first mapped to event codes: 0 for screen on, 1 for off, 2 for user
            // present and 3 for close dialogs. Any other action keeps -1, which matches no case.
            int event = -1;

            try {
                switch (action) {
                    case Intent.ACTION_SCREEN_OFF:
                        // Screen On-Off events
                        event = 1;
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        event = 0;
                        break;
                    case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                        event = 3;
                        break;
                    case Intent.ACTION_USER_PRESENT:
                        // device unlocked by the user
                        event = 2;
                        break;
                }

                switch (event) {
                    case 0:
                        LockscreenManager.getInstance(context).onScreenOn();
                        break;
                    case 1: {
                        // Recorded before onScreenOff. If isDeviceLocked is true and
                        // isKeyguardSecure is false, the flag is true; if the keyguard is secure
                        // or the device is not locked, it is false.
                        isScreenOffInsecure = LockscreenManager.isDeviceLocked(context) &&
                                !LockscreenManager.isKeyguardSecure(context);
                        LockscreenManager.getInstance(context).onScreenOff();
                        break;
                    }
                    case 2: {
                        // After an insecure screen-off, unlocking leaves the lockscreen alone.
                        // Otherwise it is hidden only if isDeviceLocked still reports true.
                        if (isScreenOffInsecure) break;
                        if (LockscreenManager.isDeviceLocked(context)) {
                            LockscreenManager.getInstance(context).hideLockscreen();
                        }
                        break;
                    }
                    case 3: {
                        String rawReason = intent.getStringExtra("reason");
                        // Only a close-dialogs broadcast whose reason extra equals "globalactions"
                        // hides the lockscreen; other reasons, or a missing reason, are ignored.
                        if (TextUtils.equals("globalactions", rawReason)) {
                            LockscreenManager.getInstance(context).hideLockscreen();
                        }
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
