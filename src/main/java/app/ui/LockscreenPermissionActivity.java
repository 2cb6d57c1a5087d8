/*
 * Opens a screen hosting the lockscreen permission fragment, but only when a context is given, the
 * lockscreen is supported and it is not already active. start always asks for the analytics event,
 * while startIfNeeded lets the caller suppress it. The entrypoint travels two ways: as an intent
 * extra holding its ordinal, and as the event's source label.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.permissions.LockscreenPermissionFragment;
import com.landalor.android.ui.lockscreen.LockscreenManager;

public class LockscreenPermissionActivity extends MxmActivity {

    public static void start(Context context, FloatingPermissionService.Entrypoint entrypoint) {
        startIfNeeded(context, entrypoint, true);
    }

    public static void startIfNeeded(Context context, FloatingPermissionService.Entrypoint entrypoint, boolean sendEvent) {
        // Returning early here also skips the analytics event, so the event is tracked only when
        // the screen was actually asked to open.
        if (context == null
                || !LockscreenManager.isLockscreenSupported(context)
                || LockscreenManager.isLockscreenActive(context))
            return;

        final Intent i = new Intent(context, LockscreenPermissionActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The extra is the enum ordinal, so its value depends on the declaration order of
        // Entrypoint.
        i.putExtra("LockscreenPermissionActivity.EXTRA_SOURCE", entrypoint.ordinal());

        // An Activity starts it for a result, so the caller's onActivityResult receives request
        // code 632. Other contexts cannot receive a result and go through startActivitySafely.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(i, 632);
        } else {
            ViewUtils.startActivitySafely(context, i);
        }

        if (sendEvent) {
            // Each permission flag is sent as 1 or 0. Any exception while collecting the flags or
            // tracking is printed and swallowed, so the launch above is unaffected.
            try {
                final Bundle args = new Bundle();
                args.putString("source", entrypoint.label);
                args.putInt("permission_phone_enabled", PermissionsHelper.hasPhoneStatePermission(context) ? 1 : 0);
                args.putInt("permission_draw_enabled", PermissionsHelper.canDrawOverlay(context) ? 1 : 0);
                args.putInt("permission_notification_enabled", NotificationListenerHelper.isNotificationListenerEnabledSafely(context) ? 1 : 0);

                AnalyticsHelper.trackEvent("lockscreen_entrypoint_showed", args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar overlays the content and is hidden, so the fragment fills the screen
        // under a non-transparent, light status bar.
        setActionBarOverlay(true);
        getSupportActionBar().hide();
    }

    @Override
    public Fragment onCreatePane() {
        return new LockscreenPermissionFragment();
    }

    @Override
    public boolean useTransparentStatusBar() {
        return false;
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }
}
