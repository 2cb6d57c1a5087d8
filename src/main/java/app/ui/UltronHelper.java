/*
 * Controls UltronService and the ongoing notification tied to it. checkForUltron sends a REFRESH
 * intent only when the feature check passes and the user preferences allow it, while
 * stopUltronService sends STOP. buildNotification assembles the notification, and showNotification
 * and stopForegroundNotification post it and remove it under the same fixed id 2237899. The
 * service-related static methods synchronize on the UltronHelper class.
 */
package app.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.landalor.android.services.ScrobblerService;

public class UltronHelper {
    /**
     * Read through getEnabled; when false, stopForegroundNotification cancels the notification
     * instead of calling stopForeground.
     */
    public static boolean enabled;

    static {
        UltronHelper.enabled = false;
    }

    public static void checkForUltron(final Context context) {
        // Holds the class monitor; the nested updateService call re-enters the same monitor, as
        // does the static synchronized stopUltronService.
        synchronized (UltronHelper.class) {
            if (context != null) {
                final boolean ultronEnabled = FeatureCheck.isUltronEnabled(context);
                boolean enabled = true;
                // Refresh runs only if the feature is enabled, the keep-alive was not dismissed,
                // and isNotificationDismissed reports true; failing any one of these skips the
                // service call.
                if (!ultronEnabled || FloatingHelper.UserPrefs.isDismissedKeepAlive(context) || !FloatingHelper.UserPrefs.isNotificationDismissed(context)) {
                    enabled = false;
                }
                if (enabled) {
                    updateService(context);
                }
            }
            else {
                AppLogger.error("UltronHelper", "checkForUltron with NULL context! Exiting...");
            }
        }
    }

    private static void updateService(final Context context) {
        synchronized (UltronHelper.class) {
            if (context != null) {
                AppLogger.info("UltronHelper", "updating service status...");
                // The REFRESH action is delivered through startService, so the service handles it
                // whether or not it is already running.
                final Intent intent = new Intent(context, (Class)UltronService.class);
                intent.setAction("UltronService.REFRESH");
                context.startService(intent);
            }
            else {
                AppLogger.error("UltronHelper", "updateService with NULL context! Exiting...");
            }
        }
    }

    public static synchronized void stopUltronService(final Context context, final boolean onlyIfEnabled) {
        // With onlyIfEnabled false, STOP is sent unconditionally; context is not null-checked
        // here, unlike the other entry points.
        if (onlyIfEnabled && !FeatureCheck.isUltronEnabled(context)) {
            return;
        }
        final Intent intent = new Intent(context, (Class)UltronService.class);
        intent.setAction("UltronService.STOP");
        context.startService(intent);
    }

    public static void stopForegroundNotification(final Context context) {
        if (context != null) {
            // Leaving foreground state needs a Service context and the enabled flag; otherwise the
            // notification is cancelled by the same id that showNotification uses.
            if (getEnabled() && context instanceof Service) {
                ((Service)context).stopForeground(true);
            }
            else {
                android.support.v4.app.NotificationManagerCompat.from(context).cancel(2237899);
            }
        }
    }

    public static Notification buildNotification(final Context context, final boolean dismissFloating, final boolean showCloseAction) {
        final int floating_lyrics_name = R.string.floating_lyrics_name;
        final int tap_to_show_floatinglyrics = R.string.tap_to_show_floatinglyrics;
        final Intent intent = new Intent(context, (Class)ScrobblerService.class);
        // Tapping the notification starts ScrobblerService with requestCode 999;
        // FLAG_UPDATE_CURRENT refreshes extras on an existing PendingIntent.
        intent.putExtra("requestCode", 999);
        final PendingIntent service = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final Intent intent2 = new Intent(context, (Class)FloatingLyricsOptionsActivity.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        final PendingIntent activity = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
        final NotificationHelper.LargeIconBuilder largeIconBuilder = new NotificationHelper.LargeIconBuilder(context);
        largeIconBuilder.setContentTitle((CharSequence)context.getString(floating_lyrics_name));
        largeIconBuilder.setContentText((CharSequence)context.getString(tap_to_show_floatinglyrics));
        largeIconBuilder.setShowWhen(false);
        if (isJellyBeanOrNewer()) {
            // On API 16 and above, the notification gets minimum priority and may get a close
            // action.
            largeIconBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            PendingIntent broadcast;
            // With dismissFloating, close broadcasts "scrobbler_dismiss_floating_now"; otherwise
            // it sends STOP to UltronService.
            if (dismissFloating) {
                broadcast = PendingIntent.getBroadcast(context, 0, new Intent("scrobbler_dismiss_floating_now"), PendingIntent.FLAG_CANCEL_CURRENT);
            }
            else {
                final Intent intent3 = new Intent(context, (Class)UltronService.class);
                intent3.setAction("UltronService.STOP");
                broadcast = PendingIntent.getService(context, 0, intent3, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            final Intent intent4 = new Intent(context, (Class)ScrobblerService.class);
            intent4.setAction("action_notification_musicid");
            intent4.putExtra("requestCode", 999);
            intent4.putExtra("enable_fast_track", true);
            final PendingIntent service2 = PendingIntent.getService(context, 0, intent4, PendingIntent.FLAG_UPDATE_CURRENT);
            final NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.notification_action_close, context.getString(R.string.close), broadcast);
            new NotificationCompat.Action(R.drawable.notification_action_musicid, context.getString(R.string.identify_lyrics), service2);
            new NotificationCompat.Action(R.drawable.notification_action_settings, context.getString(R.string.menu_item_label_settings), activity);
            // The close action is attached only when showCloseAction is true.
            if (showCloseAction) {
                largeIconBuilder.addAction(action);
            }
        }
        int smallIcon;
        // fake_icon is used only on API levels that are neither pre-Honeycomb nor Jelly Bean and
        // newer; every other level uses notification_icon.
        if (!ViewUtils.isPreHoneycomb() && !isJellyBeanOrNewer()) {
            smallIcon = R.drawable.fake_icon;
        }
        else {
            smallIcon = R.drawable.notification_icon;
        }
        largeIconBuilder.setSmallIcon(smallIcon);
        largeIconBuilder.setLocalOnly(true);
        largeIconBuilder.setShowWhen(false);
        largeIconBuilder.setContentIntent(service);
        return largeIconBuilder.build();
    }

    public static void showNotification(final Context context, final boolean foreground) {
        if (context != null) {
            // The foreground flag doubles as showCloseAction, and dismissFloating is false, so in
            // foreground mode the close action stops UltronService.
            final Notification notification = buildNotification(context, false, foreground);
            if (foreground && context instanceof Service) {
                ((Service)context).startForeground(2237899, notification);
            }
            else {
                android.support.v4.app.NotificationManagerCompat.from(context).notify(2237899, notification);
            }
        }
    }

    public static boolean getEnabled() {
        return UltronHelper.enabled;
    }

    public static boolean isJellyBeanOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static class FeatureCheck
    {
        public static synchronized boolean isUltronEnabled(final Context context) {
            // Both setting 37 and the floating always-hidden preference must be true.
            return (boolean)MxmApplication.getPreferenceStore().getSetting(37) && FloatingHelper.UserPrefs.isAlwaysHidden(context);
        }
    }
}
