/*
 * Handles the actions of the lockscreen enable notification. Enable turns the lockscreen on
 * directly when LockscreenManager reports it can be shown, and otherwise opens the permission
 * screen with the NOTIFICATION entrypoint plus a hint. Dismiss does nothing, and don't-show-again
 * records the choice through LockscreenManager. For any non-empty action, including one that
 * matches no case, the notification is then cancelled.
 */
package com.landalor.android.ui.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import app.ui.FloatingPermissionService;
import app.ui.LockscreenPermissionActivity;
import app.ui.R;
import app.ui.ViewUtils;

public class LockscreenEnableNotificationReceiver extends BroadcastReceiver {

    private static final String ACTION_ENABLE = "com.landalor.android.ui.lockscreen.LockscreenEnableNotificationReceiver.ACTION_ENABLE";
    private static final String ACTION_DISMISS = "com.landalor.android.ui.lockscreen.LockscreenEnableNotificationReceiver.ACTION_DISMISS";
    private static final String ACTION_DONT_SHOW_AGAIN = "com.landalor.android.ui.lockscreen.LockscreenEnableNotificationReceiver.ACTION_DONT_SHOW_AGAIN";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;

        switch (action) {
            case ACTION_ENABLE: {
                if (LockscreenManager.canShowLockscreenSafe(context)) {
                    // The toast appears only when setLockscreenEnabled returns true; on a false
                    // result the user gets no feedback, but the notification is still cancelled
                    // below.
                    if (LockscreenManager.setLockscreenEnabled(context, true)) {
                        Toast.makeText(context, R.string.lockscreen_enable_notification_enabled, Toast.LENGTH_LONG).show();
                    }
                } else {
                    LockscreenPermissionActivity.start(context, FloatingPermissionService.Entrypoint.NOTIFICATION);
                    ViewUtils.showEnableHint(context);
                }
                break;
            }
            case ACTION_DISMISS: {
                // nothing to do
                break;
            }
            case ACTION_DONT_SHOW_AGAIN: {
                LockscreenManager.setNotificationDismissed(context);
                break;
            }
        }

        // Reached after every case and by unknown actions, so each tap on the notification removes
        // it.
        LockscreenManager.cancelNotification(context);
    }


}
