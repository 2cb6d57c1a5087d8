package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The captcha flow (S5): when the API asks for a captcha the session is blocked and the user is
 * asked to solve one, with a dialog over the app's screen when it is in front, else with a
 * notification. Tapping either opens the captcha page; its answer comes back through the mxm://captcha
 * deep link (MXMActionCatcherActivity, CaptchaUtils.handleCaptchaUrl), which unblocks the session.
 */
public final class CaptchaNotifier {
    public static final String ACTION_NOTIFICATION_CLICK = "CaptchaReceiver.ACTION_NOTIFICATION_CLICK";
    public static final String ACTION_NOTIFICATION_DISMISS = "CaptchaReceiver.ACTION_NOTIFICATION_DISMISS";
    public static final String ACTION_DIALOG_CLICK = "CaptchaReceiver.ACTION_DIALOG_CLICK";
    /** Handled by MxmActivity, which shows CaptchaDialog. */
    public static final String ACTION_SHOW_DIALOG = "CaptchaUtilsshow_dialo";

    private static BroadcastReceiver receiver;

    private CaptchaNotifier() {
    }

    /**
     * Hands the stored captcha id to the API client and starts listening for the captcha
     * notification and dialog taps.
     */
    public static synchronized void start(String captchaId) {
        ApiClient client = BaseApplication.getUserSession();
        if (client != null && captchaId != null) {
            client.setCaptchaId(captchaId);
        }
        Context context = BaseApplication.getAppContext();
        if (receiver == null && context != null) {
            receiver = new CaptchaReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NOTIFICATION_CLICK);
            filter.addAction(ACTION_NOTIFICATION_DISMISS);
            filter.addAction(ACTION_DIALOG_CLICK);
            context.registerReceiver(receiver, filter);
        }
    }

    /** Asks the user for a captcha: a dialog on the screen in front, or a notification. */
    public static void notifyCaptchaRequired(Context context) {
        if (context == null) {
            return;
        }
        if (MxmApplication.isForeground()) {
            Intent intent = new Intent(ACTION_SHOW_DIALOG);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            CaptchaUtils.showCaptchaNotification(context);
        }
    }

    static class CaptchaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if (ACTION_NOTIFICATION_CLICK.equals(action)) {
                CaptchaUtils.cancelCaptchaNotification(context, true);
                CaptchaUtils.openCaptchaPage(context);
            } else if (ACTION_NOTIFICATION_DISMISS.equals(action)) {
                CaptchaUtils.cancelCaptchaNotification(context, false);
            } else if (ACTION_DIALOG_CLICK.equals(action)) {
                CaptchaUtils.setDialogShown(false);
                CaptchaUtils.openCaptchaPage(context);
            }
        }
    }
}
