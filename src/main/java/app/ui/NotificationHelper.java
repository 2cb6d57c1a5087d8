package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Notification building shared by the scrobbler, floating lyrics and Ultron notifications.
 */
public class NotificationHelper {

    /** Channel of the app's status notifications (Android 8 and later need one). */
    static final String CHANNEL_ID = "mxm_status";

    /**
     * Builder whose notifications show the app icon as large (right-hand) icon, unless
     * setHideRightIcon(true) asks for a plain notification.
     */
    public static class LargeIconBuilder extends NotificationCompat.Builder {

        private final Context context;
        private boolean hideRightIcon;

        public LargeIconBuilder(Context context) {
            super(context, CHANNEL_ID);
            this.context = context;
            ensureChannel(context);
        }

        public LargeIconBuilder setHideRightIcon(boolean hide) {
            this.hideRightIcon = hide;
            return this;
        }

        @Override
        public Notification build() {
            if (!hideRightIcon) {
                Bitmap icon = loadAppIcon(context);
                if (icon != null) {
                    setLargeIcon(icon);
                }
            }
            return super.build();
        }
    }

    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    private static Bitmap loadAppIcon(Context context) {
        try {
            Drawable drawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            AppLogger.warn("NotificationHelper", "No app icon for the notification: " + e);
            return null;
        }
    }
}
