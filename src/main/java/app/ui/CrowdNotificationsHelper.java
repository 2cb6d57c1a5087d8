/*
 * Keeps a process-wide unread count of community notifications and formats single notifications
 * for display. On first use, syncNotifications registers one broadcast receiver and then asks the
 * service for the count. The receiver stores each reported count, or 0 when notifications are
 * marked read, in a static field and pushes it to every registered listener. The remaining static
 * methods are independent helpers that turn a notification into a message, icon, accent colour,
 * relative time and image. The icon and colour are chosen by keywords found in the notification's
 * group and type.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;

import com.landalor.android.model.MXMCrowdNotification;
import com.landalor.android.model.MXMCrowdUser;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Formats the community notifications (MXMCrowdNotification) for the notification centre and
 * keeps the unread count that the hub's bell badge shows. The count comes from
 * CrowdNotificationsService's broadcasts; listeners get it through notifyListeners.
 */
public final class CrowdNotificationsHelper {

    /**
     * Told the number of unread notifications.
     */
    public interface UnreadCountListener {
        void onUnreadCountChanged(int count);
    }

    /**
     * Both actions must match what the service broadcasts, or the receiver never fires.
     */
    private static final String ACTION_GET_UNREAD_COUNT = "MXMCrowdNotificationsService.ACTION_GET_UNREAD_NOTIFICATIONS_COUNT";
    private static final String ACTION_SET_READ = "MXMCrowdNotificationsService.ACTION_SET_NOTIFICATION_READ";

    /**
     * A copy-on-write list lets a listener add or remove listeners from inside its callback
     * without breaking the loop in notifyListeners.
     */
    private static final List<UnreadCountListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Shared by all callers. It is written only by the receiver and read by notifyListeners.
     */
    private static int unreadCount;
    private static BroadcastReceiver receiver;

    private CrowdNotificationsHelper() {
    }

    /**
     * Asks the service for the unread count; the answer updates the listeners.
     */
    public static synchronized void syncNotifications(Context context) {
        if (context == null) {
            return;
        }
        // Together with the synchronized method, this check keeps at most one receiver registered
        // however often sync is called.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (ACTION_GET_UNREAD_COUNT.equals(intent.getAction())) {
                        if (intent.hasExtra("MXMCrowdNotificationsServiceEXTRA_UNREAD_NOTIFICATIONS_COUNT")) {
                            // The count changes only when the extra is present, and negative
                            // values are clamped, so -3 becomes 0.
                            unreadCount = Math.max(0, intent.getIntExtra("MXMCrowdNotificationsServiceEXTRA_UNREAD_NOTIFICATIONS_COUNT", 0));
                            notifyListeners();
                        }
                    } else if (ACTION_SET_READ.equals(intent.getAction())) {
                        // Marking notifications read empties the badge without asking the service
                        // again.
                        unreadCount = 0;
                        notifyListeners();
                    }
                }
            };
            final IntentFilter filter = new IntentFilter(ACTION_GET_UNREAD_COUNT);
            filter.addAction(ACTION_SET_READ);
            // Registered on the application context, so the receiver is not tied to the calling
            // activity's lifetime.
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
        // Sent on every call; the answer arrives later as a broadcast handled above.
        CrowdNotificationsService.requestUnreadCount(context);
    }

    public static void addListener(UnreadCountListener listener) {
        // Null and repeated registrations are ignored, so each listener is called once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(UnreadCountListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells every registered listener the last known unread count.
     */
    public static void notifyListeners() {
        // When triggered by the receiver, this runs on the main thread, since the receiver is
        // registered without a handler.
        for (UnreadCountListener listener : listeners) {
            listener.onUnreadCountChanged(unreadCount);
        }
    }

    /**
     * Shows the badge with the count (99+ above 99), or hides it when nothing is unread.
     */
    public static void bindBadge(View badge, SpacedTextView countView, int count) {
        if (badge != null) {
            // A count of zero or below hides the badge, though the count text is still set.
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
        if (countView != null) {
            // A count of 99 shows "99", while 100 or more shows "99+".
            countView.setText(count > 99 ? "99+" : String.valueOf(count));
        }
    }

    public static CharSequence buildMessage(Context context, MXMCrowdNotification notification) {
        // A null notification or an empty message gives an empty string; otherwise the message is
        // returned trimmed.
        if (notification == null || TextUtils.isEmpty(notification.getMessage())) {
            return "";
        }
        return notification.getMessage().trim();
    }

    /**
     * The contribution a notification is about, read from its group and type.
     */
    private static CrowdMenuHelper.CrowdActionType getActionType(MXMCrowdNotification notification) {
        // Joins group and type with a space and lower-cases them with Locale.US, so matching does
        // not depend on the device language. For example, group "Lyrics" with type "sync" gives
        // "lyrics sync".
        final String kind = ((notification.getGroup() != null ? notification.getGroup() : "") + " "
                + (notification.getType() != null ? notification.getType() : "")).toLowerCase(Locale.US);
        // Order matters: "lyrics sync" contains both "sync" and "lyrics", and it is classed as
        // SYNC because this test comes first.
        if (kind.contains("sync") || kind.contains("subtitle")) {
            return CrowdMenuHelper.CrowdActionType.SYNC;
        } else if (kind.contains("translat")) {
            return CrowdMenuHelper.CrowdActionType.TRANSLATE;
        } else if (kind.contains("vote") || kind.contains("review")) {
            return CrowdMenuHelper.CrowdActionType.REVIEW;
        } else if (kind.contains("lyrics") || kind.contains("edit")) {
            return CrowdMenuHelper.CrowdActionType.EDIT;
        }
        // No keyword matched, so callers fall back to the general icon and the orange colour.
        return null;
    }

    public static Drawable getIcon(Context context, MXMCrowdNotification notification) {
        if (context == null || notification == null) {
            return null;
        }
        final CrowdMenuHelper.CrowdActionType type = getActionType(notification);
        // TRANSLATE and unmatched notifications keep this general icon.
        int icon = R.drawable.general_activity_icon;
        if (type == CrowdMenuHelper.CrowdActionType.SYNC) {
            icon = R.drawable.sync_activity_icon;
        } else if (type == CrowdMenuHelper.CrowdActionType.REVIEW) {
            icon = R.drawable.review_activity_icon;
        } else if (type == CrowdMenuHelper.CrowdActionType.EDIT) {
            icon = R.drawable.edit_activity_icon;
        }
        return ContextCompat.getDrawable(context, icon);
    }

    public static int getAccentColor(MXMCrowdNotification notification, Context context) {
        final CrowdMenuHelper.CrowdActionType type = notification != null ? getActionType(notification) : null;
        if (type != null) {
            return type.getColor(context);
        }
        // Used both for a null notification and when no action type is found.
        return ColorUtils.getColor(context, R.color.mxm_orange);
    }

    /**
     * How long ago the notification was updated, e.g. "5 min. ago"; empty without a date.
     */
    public static CharSequence formatTimestamp(Context context, MXMCrowdNotification notification) {
        final Long updated = notification != null ? notification.getLastUpdated() : null;
        if (updated == null) {
            return "";
        }
        // The date is taken as epoch milliseconds and shown in abbreviated form, rounded to whole
        // minutes.
        return DateUtils.getRelativeTimeSpanString(updated, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    /**
     * Loads the photo of the first user the notification names, else the track's cover.
     */
    public static void loadNotificationImage(MXMCrowdNotification notification, ImageView imageView) {
        if (notification == null || imageView == null) {
            return;
        }
        final Context context = imageView.getContext();
        String url = null;
        // Only the first named user is considered.
        if (notification.getUsers() != null && !notification.getUsers().isEmpty()) {
            final MXMCrowdUser user = notification.getUsers().get(0);
            url = user.getProfilePhotoUrl();
        }
        // This fallback covers both a notification without users and a user without a photo url.
        if (TextUtils.isEmpty(url) && notification.getTrack() != null) {
            url = notification.getTrack().getCoverArt(context, 1);
        }
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.drawable.placeholder_album_thumb);
            return;
        }
        // Picasso loads the image asynchronously and shows the placeholder until it arrives.
        Picasso.with(context).load(url).placeholder(R.drawable.placeholder_album_thumb).into(imageView);
    }
}
