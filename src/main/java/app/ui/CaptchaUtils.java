/*
 * Coordinates the captcha flow through static state shared by the whole app. openCaptchaPage opens
 * a web page whose callback URL uses the app scheme. When that callback comes back,
 * handleCaptchaUrl extracts the response parameter and posts it on a background thread. It then
 * stores the returned captcha id in preferences and on the API client, updates the session's
 * auth-required flag and finishes the calling activity. Separately, a notification and a dialog
 * prompt the user. Static flags keep the notification from being posted again while it or a dialog
 * is marked as shown.
 */
package app.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.landalor.android.core.api.config.endpoint.MXMEndPoint;
import com.landalor.android.model.MXMTurkey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaptchaUtils {
    /**
     * The a in captcha is optional because of the ?. Group 1 takes everything after the literal
     * part, including a leading question mark, e.g. "?response=abc".
     */
    public static final Pattern CAPTCHA_PATTERN = Pattern.compile("^mxm://captcha?(.*?)?$");
    /**
     * Last captcha id, held in memory; loadCaptchaId refills it from preferences.
     */
    protected static String captchaId = null;
    private static Pattern captchaPattern = CAPTCHA_PATTERN;
    /**
     * Used to build the callback URL in openCaptchaPage. It must match the pattern's scheme prefix
     * for the callback to be recognised by handleCaptchaUrl.
     */
    private static String scheme = "mxm";

    public static Pattern getPattern() {
        return captchaPattern;
    }

    public static void openCaptchaPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Context that is not
        // an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("https://captcha.example/captcha.html?callback_url=" + scheme + "://captcha"));
        context.startActivity(intent);
    }

    public static void saveCaptchaId(Context context, CoreApiClient client, String captchaIdValue) {
        captchaId = captchaIdValue;
        // Uses the same preference file and key that loadCaptchaId reads. apply writes
        // asynchronously, so the in-memory field is the immediate source.
        context.getSharedPreferences("CaptchaUtils.SP_NAME", PrefsMode.getMode()).edit().putString("CaptchaUtils.SP_CAPTCHA_ID", captchaId).apply();
        client.setCaptchaId(captchaId);
    }

    public static void loadCaptchaId(Context context) {
        captchaId = context.getSharedPreferences("CaptchaUtils.SP_NAME", PrefsMode.getMode()).getString("CaptchaUtils.SP_CAPTCHA_ID", null);
    }

    // verifies the captcha response off the main thread, then closes the calling activity
    public static void handleCaptchaUrl(final Context context, final CoreApiClient client, final MXMEndPoint endPoint, String url, final CoreApiClient.ParamsModifier modifier) {
        // find is used, but the ^ and $ anchors still require the whole URL to match.
        Matcher m = captchaPattern.matcher(url);
        if (m.find()) {
            // Only the "response" query parameter is taken from the callback.
            final String response = UrlUtils.parseQueryMap(m.group(1)).get("response");
            // The post runs on a new worker thread, so this method returns immediately and the
            // later steps run on that thread.
            new Thread() {
                @Override
                public void run() {
                    CaptchaResponse cr = client.postCaptcha(context, response, endPoint, modifier);
                    // A null result is handled like a rejected captcha, leaving the session marked
                    // as needing auth.
                    if (cr != null) {
                        if (cr.isSuccess()) {
                            CaptchaUtils.saveCaptchaId(context, client, cr.getCaptchaId());
                            // The session is invalidated only when the client holds no user token;
                            // auth is cleared in both cases.
                            if (TextUtils.isEmpty(client.getUserToken())) {
                                client.getSession().invalidate();
                            }
                            client.getSession().setAuthRequired(false);
                        } else {
                            client.getSession().setAuthRequired(true);
                        }
                    } else {
                        client.getSession().setAuthRequired(true);
                    }
                    // finish is called whatever the outcome, but only when the context is an
                    // Activity.
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            }.start();
        }
    }

    /**
     * Set before the notification is built. Only cancelCaptchaNotification clears it, directly or
     * through resetNotification.
     */
    private static boolean notificationShown = false;
    /**
     * Written only through setDialogShown; showCaptchaNotification skips posting while it is true.
     */
    private static boolean dialogShown = false;

    // ==========================================================================================================

    public static void showCaptchaNotification(final Context context) {
        // Posts at most one notification until the flag is cleared; a null context is ignored and
        // leaves the flag unchanged.
        if ( !notificationShown && !dialogShown && context != null ) {
            notificationShown = true;

            final boolean ONGOING = true;
            // Tap and swipe-away are delivered as broadcasts with these action strings, wrapped in
            // PendingIntents by generateNotification.
            Intent onClickIntent = new Intent("CaptchaReceiver.ACTION_NOTIFICATION_CLICK");
            Intent onDismissIntent = new Intent("CaptchaReceiver.ACTION_NOTIFICATION_DISMISS");
            // The same id is what cancelCaptchaNotification cancels, so the two must stay equal.
            generateNotification(context,
                    675443,
                    null,
                    context.getString(R.string.notification_verify_captcha_title),
                    context.getString(R.string.notification_verify_captcha_message),
                    null,
                    onClickIntent,
                    ONGOING,
                    onDismissIntent);
        }
    }

    public static void showCaptchaDialog(final Context context) {
        // Locking on the class serialises the showing check and the show call across threads.
        synchronized (CaptchaUtils.class) {
            // A MxmBaseActivity is needed for its support fragment manager; any other context is
            // ignored.
            if (context == null || !(context instanceof MxmBaseActivity))
                return;

            if (CaptchaDialog.isCaptchaShowing())
                return;

            CaptchaDialog alert = new CaptchaDialog();
            alert.setCancelable(false);
            alert.show(((MxmBaseActivity) context).getSupportFragmentManager(), "CAPTCHA_ALERT");
            AnalyticsHelper.logEvent("i:devel.api_captcha.dialog_showed");
        }
    }

    public static void hideCaptchaDialog() {
        CaptchaDialog.dismissCaptcha();
    }

    /**
     * Always clears the flag; the posted notification is removed only when a context is given and
     * reset is true.
     */
    public static void cancelCaptchaNotification(final Context context, final boolean reset) {
        notificationShown = false;
        if ( context != null && reset) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(675443);
        }
    }

    /**
     * Clears only the flag and leaves any posted notification on screen.
     */
    public static void resetNotification() {
        cancelCaptchaNotification(null, false);
    }

    public static void setDialogShown(boolean newValue) {
        dialogShown = newValue;
    }

    public static boolean isNotificationShown() {
        return notificationShown;
    }

    public static boolean isDialogShown() {
        return dialogShown;
    }

    public static String getCaptchaId() {
        return captchaId;
    }

    private static void generateNotification(Context context, int notificaionID,
                                             String ticker,
                                             String shortText,
                                             String longText,
                                             String iconUrl,
                                             Intent clickIntent,
                                             boolean isSticky,
                                             Intent dismissIntent) {
        // Any exception while building or posting is logged and swallowed, so callers get no
        // failure signal.
        try {
            int icon = R.drawable.notification_icon;

            long when = System.currentTimeMillis();
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // A null click intent is replaced with an empty one so getBroadcast always receives an
            // Intent.
            if (clickIntent == null)
                clickIntent = new Intent();
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces
            // its extras.
            PendingIntent cintent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(cintent)
                    .setSmallIcon(icon)
                    .setTicker(shortText)
                    .setWhen(when)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentTitle(shortText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(longText))
                    .setContentText(longText)
                    .build();

            if (dismissIntent != null) {
                // Flags 0 here, so an existing matching PendingIntent is reused as it is.
                PendingIntent dintent = PendingIntent.getBroadcast(context, 0, dismissIntent, 0);
                builder.setDeleteIntent(dintent);
            }

            Notification notification = builder.build();
            // Negative ids are clamped to 0 before posting.
            if (notificaionID < 0) {
                notificaionID = 0;
            }
            nm.notify(notificaionID, notification);
            AnalyticsHelper.logEvent("i:devel.api_captcha.notification_showed");
        } catch (Exception e) {
            AppLogger.errorWithThrowable("CaptchaUtils", "generateNotification", e);
        }
    }

    /**
     * Runs handleCaptchaUrl with the application-wide API client, its captcha.post endpoint for
     * the given MXMTurkey, and a params filler built from that same object.
     */
    public static void sendCaptchaPost(Context context, String address, MXMTurkey mp) {
        handleCaptchaUrl(context, MxmApplication.getApi(),
                MxmApplication.getApi().getEndPoint("captcha.post", mp), address,
                new MXMApi.TurkeyParamsFiller(mp));
    }
}
