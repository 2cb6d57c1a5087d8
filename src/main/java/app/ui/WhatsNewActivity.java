/*
 * Decides whether to show a one-time what's-new screen after an upgrade, and hosts
 * WhatsNewFragment for it. isEligibleForWhatsNew requires the shown flag in private preferences to
 * be unset, the version name to begin with the 6.7. prefix, and isVersionUpgraded to be true.
 * markShownAndOpen sets that flag and starts LockscreenPermissionActivity with the UPDATE entry
 * point. The activity locks non-large screens to portrait and, on large screens, picks size
 * multipliers from the screen class and orientation.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.landalor.android.ui.fragment.WhatsNewFragment;

public class WhatsNewActivity extends MxmActivity {

    public static boolean isEligibleForWhatsNew(Context context) {
        if (context == null || hasBeenShown(context))
            return false;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Both conditions must hold; e.g. version 6.7.2 after an upgrade qualifies, while
            // 6.8.0 does not.
            return packageInfo.versionName.startsWith("6.7.") && MxmApplication.isVersionUpgraded(context, true);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean hasBeenShown(Context context) {
        // A null context counts as already shown, which also makes it ineligible.
        if (context == null)
            return true;

        // Must match the names in markShownAndOpen, which writes this flag.
        final String SHARED_PREF_NAME = "com.landalor.android.ui.phone.WhatsNewActivity.SHARE_PREF";
        final String SHARED_PREF_KEY_ALREADY_SHOWN = "com.landalor.android.ui.phone.WhatsNewActivity.SHARE_PREF.SHARE_PREF_ALREADY_SHOWN_6_7";

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(SHARED_PREF_KEY_ALREADY_SHOWN, false);
    }

    public static void markShownAndOpen(Activity activity) {
        // Does nothing once the flag is set, so the write and the launch happen at most once while
        // it stays set.
        if (activity == null || hasBeenShown(activity))
            return;

        final String SHARED_PREF_NAME = "com.landalor.android.ui.phone.WhatsNewActivity.SHARE_PREF";
        final String SHARED_PREF_KEY_ALREADY_SHOWN = "com.landalor.android.ui.phone.WhatsNewActivity.SHARE_PREF.SHARE_PREF_ALREADY_SHOWN_6_7";

        SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but the in-memory value changes at once, so an
        // immediate hasBeenShown returns true.
        sharedPreferences
                .edit()
                .putBoolean(SHARED_PREF_KEY_ALREADY_SHOWN, true)
                .apply();

        LockscreenPermissionActivity.start(activity, FloatingPermissionService.Entrypoint.UPDATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Screens that are not large are held to portrait, which the sensor may flip; large
            // screens keep any orientation.
            if (!ViewUtils.isLargeScreen(this))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setActionBarOverlay(true);
        ToolbarUtils.setActionBarBackground(getSupportActionBar(), new ColorDrawable(Color.TRANSPARENT));
        setStatusBarPlaceholderAlpha(0);

        // Null-checked because the support action bar may be absent.
        ActionBarCompat actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeEnabled(false);
            actionBar.setTitleEnabled(false);
            actionBar.hideShadow();
        }
    }

    @Override
    public Fragment onCreatePane() {
        return new WhatsNewFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ViewUtils.isLargeScreen(this)) {
            double widthMultiplier = 0;
            double heightMultiplier = 0;

            // A 720 tablet in landscape at 1920x1200 uses 0.5 by 0.75, giving 960x900; other large
            // screens use 0.6 by 0.8 in landscape and 0.8 by 0.6 in portrait.
            if (ViewUtils.isTablet720(this)) {
                heightMultiplier = ViewUtils.isLandscape(this) ? 0.75 : 0.5;
                widthMultiplier = ViewUtils.isLandscape(this) ? 0.5 : 0.75;
            }
            else {
                heightMultiplier = ViewUtils.isLandscape(this) ? 0.8 : 0.6;
                widthMultiplier = ViewUtils.isLandscape(this) ? 0.6 : 0.8;
            }

            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = (int)(widthMultiplier * ViewUtils.getRealScreenWidth((Context) this));
            params.height = (int)(heightMultiplier * ViewUtils.getRealScreenHeight(this));
        }
    }

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    @Override
    protected boolean useTransparentNavigationBar() {
        return true;
    }
}
