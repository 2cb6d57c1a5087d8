package com.landalor.android.ui.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.ui.AppLauncher;
import app.ui.FloatingPermissionService;
import app.ui.LockscreenPermissionActivity;

/**
 * Manages external requests to enable or disable Musixmatch Lockscreen.
 * <p>
 * If enabling Lockscreen is not yet allowed, an instance of {@link LockscreenPermissionActivity} is
 * presented instead of enabling it directly.<br/>
 * For this reason any enabling request is an asynchronous action.
 */
public class LockscreenEnableExternalReceiver extends BroadcastReceiver {


    /**
     * Sends a message, usually in response to an enable request.
     * @param enable      The result of the operation. If it was not possible to enable Lockscreen, this
     *                    value will be {@code false}.
     * @param permissionAsked {@code true} if the permission was not acquired and has been asked to the
     *                        user. This property will be {@code false} when the permission was already acquired before.
     */
    public static void sendEnableResult(Context context, boolean enable, boolean permissionAsked) {
        if (context == null) return;
        Intent intent = new Intent("com.landalor.android.lockscreen.ACTION_LOCKSCREEN_ENABLE_RESULT");
        intent.putExtra("enable", enable);
        intent.putExtra("permission_requested", permissionAsked);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        try {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            if (intent.getExtras() == null || !intent.getExtras().containsKey("enable")) return;

            boolean enable = intent.getExtras().getBoolean("enable");

            switch (action) {
                case "com.landalor.android.lockscreen.ACTION_LOCKSCREEN_ENABLE_REQUEST": {
                    if (AppLauncher.isFloatingActive()) return;
                    if (AppLauncher.isLyrifyActive() && AppLauncher.isLockscreenInstalled(context)) return;
                    if (!enable) {
                        LockscreenManager.setLockscreenEnabled(context, false);
                        sendEnableResult(context, false, false);
                    } else {
                        if (LockscreenManager.canShowLockscreenSafe(context)) {
                            LockscreenManager.setLockscreenEnabled(context, true);
                            sendEnableResult(context, true, false);
                        } else {
                            LockscreenPermissionActivity.startIfNeeded(context, FloatingPermissionService.Entrypoint.DEEPLINK, true);
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
