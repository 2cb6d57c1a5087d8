/*
 * Records which of three sibling packages is the running one, checks whether each is installed
 * through AppHelper, and starts their main activities, their store listing, any package's launcher
 * or a web URL. setActivePackage sets the three flags that the isXActive getters read; until it is
 * called every getter returns false. The install checks query the package manager on each call and
 * cache nothing. Each started intent carries FLAG_ACTIVITY_NEW_TASK so a non-Activity context can
 * launch it.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class AppLauncher {

    /**
     * Only setActivePackage assigns these, and it sets all three at once; the package names
     * differ, so at most one is true.
     */
    private static boolean isLyrifyPackage = false;
    private static boolean isLockscreenPackage = false;
    private static boolean isFloatingPackage = false;

    /**
     * TextUtils.equals accepts null, so a null or unknown name clears all three flags rather than
     * leaving an earlier one set.
     */
    public static void setActivePackage(String packageName) {
        isLyrifyPackage = TextUtils.equals("com.landalor.android.lyrify", packageName);
        isLockscreenPackage = TextUtils.equals("com.landalor.android.lockscreen", packageName);
        isFloatingPackage = TextUtils.equals("com.landalor.android.floating", packageName);
    }

    public static boolean isLyrifyActive() {
        return isLyrifyPackage;
    }

    public static boolean isLyrifyInstalled(Context context) {
        return AppHelper.isAppInstalled(context, "com.landalor.android.lyrify");
    }

    public static boolean isLockscreenActive() {
        return isLockscreenPackage;
    }

    public static boolean isLockscreenInstalled(Context context) {
        return AppHelper.isAppInstalled(context, "com.landalor.android.lockscreen");
    }

    public static void openLockscreen(Context context) {
        // Returns silently when the package is missing, so callers get no signal that nothing
        // opened.
        if (!isLockscreenInstalled(context)) {
            return;
        }
        Intent intent = new Intent();
        // Targets the activity by explicit component, so no intent resolution or chooser is
        // involved.
        intent.setComponent(new ComponentName("com.landalor.android.lockscreen", "com.landalor.android.ui.phone.LockscreenMainActivity"));
        // Needed because the context may be an application or service context, which cannot start
        // an activity in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openLockscreenStore(Context context) {
        if (context == null) {
            return;
        }
        // An ActivityNotFoundException that reaches this method, typically on a device without a
        // store app, falls back to the web listing of the same package id.
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.landalor.android.lockscreen"));
            ViewUtils.startActivitySafely(context, marketIntent);
        } catch (ActivityNotFoundException e) {
            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.landalor.android.lockscreen"));
            ViewUtils.startActivitySafely(context, fallbackIntent);
        }
    }

    public static boolean isFloatingActive() {
        return isFloatingPackage;
    }

    public static boolean isFloatingInstalled(Context context) {
        return AppHelper.isAppInstalled(context, "com.landalor.android.floating");
    }

    public static void openFloating(Context context) {
        if (!isFloatingInstalled(context)) {
            return;
        }
        // Intent construction is shared with buildFloatingIntent so callers can get the same
        // intent without starting it.
        context.startActivity(buildFloatingIntent());
    }

    /**
     * Performs no install check; callers that start the returned intent directly must check
     * isFloatingInstalled themselves.
     */
    public static Intent buildFloatingIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.landalor.android.floating", "com.landalor.android.ui.phone.FloatingMainActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Opens the app of the package, or its store page when it is not installed. */
    public static void openPackage(Context context, String packageName) {
        if (context == null || packageName == null) return;
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and that null selects the store listing.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) {
            launch = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + packageName));
        }
        // Applied to whichever intent was chosen, launcher or store.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ViewUtils.startActivitySafely(context, launch);
    }

    /** Opens the web page in the browser. */
    public static void openUrl(Context context, String url) {
        // Any non-null string, including an empty one, is parsed as is and handed to
        // startActivitySafely.
        if (context == null || url == null) return;
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ViewUtils.startActivitySafely(context, view);
    }
}
