package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.landalor.android.ui.fragment.permissions.FloatingPermissionFragment;

import app.ui.FloatingPermissionService.Entrypoint;

/**
 * Hosts the fragment asking for overlay drawing and notification-listener access.
 */
public class FloatingPermissionActivity extends MxmActivity {

    /**
     * Flag to prevent the dialog to appear once an update popup is shown for
     * the whole session.
     */
    private static boolean updateShown = false;
    /** Name of the Shared Preferences object. */
    private static final String SHARED_PREF_FLOATING_PERMISSION = "com.landalor.android.ui.phone.FloatingPermissionActivity.SHARED_PREF_FLOATING_PERMISSION";

    /** Param in the Shared Preferences object to bin the dialog impression. */
    private static final String PARAM_ALREADY_SHOWN = SHARED_PREF_FLOATING_PERMISSION
            + ".PARAM_ALREADY_SHOWN_6_6_4";

    /**
     * Intent source parameter.
     */
    private static final String EXTRA_SOURCE = "com.landalor.android.ui.phone.FloatingPermissionActivity.EXTRA_SOURCE";

    private Entrypoint source;

    @Override
    public Fragment getFragment() {
        return FloatingPermissionActivity.this.getPermissionFragment();
    }

    /**
     * Checks if we need to request the user for related permissions before
     * showing him a dialog.
     *
     * @param context
     *            the context used to check permissions.
     * @return true if the dialog should be shown.
     */
    public static boolean needsPermission(Context context) {

        // check the permissions
        boolean needsOverlayPermission = PermissionsHelper.isMarshmallowOrLater() && !PermissionsHelper.canDrawOverlay(context);
        // check if notification listener is enabled if available
        boolean needsNotificationListenerPermission = NotificationListenerHelper.isNotificationListenerSupported()
                && !NotificationListenerHelper.isNotificationListenerEnabledSafely(context);

        // Never while the lockscreen is active, even if permissions are missing.
        return (needsOverlayPermission || needsNotificationListenerPermission) && !AppLauncher.isLockscreenActive();
    }

    /**
     * Checks whether the floating permission dialog should be shown.
     *
     * @param context
     *            the context used to check permissions and preferences.
     * @return true if the dialog should be shown.
     */
    public static boolean shouldShow(Context context) {
        if (context != null && needsPermission(context)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    SHARED_PREF_FLOATING_PERMISSION,
                    ConfigManager.getPrefsMode());

            boolean alreadyShown = prefs.getBoolean(PARAM_ALREADY_SHOWN, false);

            // When login can be skipped, show only once. Otherwise, suppress it after an update
            // launch; with a selected account show once, and with no account show every time.
            if (MxmApplication.canSkipLogin()) {
                return !alreadyShown;
            } else {
                if (updateShown) {
                    return false;
                }
                if (UserAccountManager.hasSelectedAccount(context)) {
                    return !alreadyShown;
                } else {
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    public static void markAlreadyShown(Context context) {
        if(context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREF_FLOATING_PERMISSION, ConfigManager.getPrefsMode());

        Editor editor = prefs.edit();
        // apply writes in the background; a read right after in the same process already sees
        // true.
        editor.putBoolean(PARAM_ALREADY_SHOWN, true).apply();
    }

    /**
     * Starts the floating bubble activation flow.
     *
     * This method checks first if the user needs to see the floating permission
     * dialog, then launches it.
     *
     * @param context
     *            the context used to launch
     * @param source the source of the entrypoint
     *
     * @return <code>true</code> if the activity was launched, <code>false</code>
     *         otherwise.
     */
    public static boolean launch(Context context, Entrypoint source) {
        return launch(context, source, true);
    }

    /**
     * See {@link #launchWithFlags(Context, Entrypoint, boolean, boolean, int)} for details.
     */
    public static boolean launch(Context context, Entrypoint source, boolean sendMaAnalytics) {
        return launchWithFlags(context, source, sendMaAnalytics, false, 0);
    }

    /**
     * Starts the floating bubble activation flow.
     *
     * This method checks first if the user needs to see the floating permission
     * dialog, then launches it.
     *
     * @param context
     *            the context used to launch
     * @param source the source of the entrypoint
     * @param sendMaAnalytics if the entrypoint impression should be tracked
     * @param force if the activity should be opened
     * @param intentFlags flags added to the launch intent
     *
     * @return <code>true</code> if the activity was launched, <code>false</code>
     *         otherwise.
     */
    public static boolean launchWithFlags(Context context, Entrypoint source, boolean sendMaAnalytics, boolean force, int intentFlags) {
        if (context == null) return false;
        // force skips the permission check but still needs a context.
        if (force || needsPermission(context)) {
            // Set before starting so shouldShow returns false for the rest of the session.
            if(source == Entrypoint.UPDATE){
                updateShown = true;
            }
            Intent intent = createIntent(context, source);
            //add flags to intent
            intent.addFlags(intentFlags);
            ViewUtils.startActivitySafely(context, intent);
            if (sendMaAnalytics)
                FloatingPermissionService.trackEntrypointShown(context, source);
            return true;
        }
        return false;
    }

    public static Intent createIntent(Context context, Entrypoint source) {
        Intent intent = new Intent(context, FloatingPermissionActivity.class);
        if (source != null) {
            // Stored by ordinal, so reordering Entrypoint changes how pending intents decode.
            // Without an extra, onCreate uses OTHER.
            intent.putExtra(EXTRA_SOURCE, source.ordinal());
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarOverlay(true);
        if (getIntent() != null) {
            int sourceIndex = getIntent().getIntExtra(EXTRA_SOURCE, Entrypoint.OTHER.ordinal());
            source = Entrypoint.values()[sourceIndex];
        }
        try {
            // A failure here is logged and ignored; the screen keeps its default orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        setActionBarOverlay(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
        FloatingPermissionService.cancelNotification(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is ever shown.
        return false;
    }

    public FloatingPermissionFragment getPermissionFragment() {
        return (FloatingPermissionFragment)super.getFragment();
    }

    public Entrypoint getSource() { return source; }

	@Override
	public Fragment onCreatePane() {
		return new FloatingPermissionFragment();
	}
	@Override
	public boolean useLightStatusBar() {
		return true;
	}
}
