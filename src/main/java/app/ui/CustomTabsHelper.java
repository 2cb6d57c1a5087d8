/*
 * Opens a URL in a browser that supports Custom Tabs, calling the caller's FallbackCallback when
 * no such browser is found or the launch throws ActivityNotFoundException. bindService connects to
 * the chosen browser's Custom Tabs service through a ConnectionHandler given this helper as its
 * listener. onServiceConnected stores the client, which launchUrl uses to open one shared session,
 * while unbinding or disconnecting clears both; without a client the tab still opens, just with no
 * session. Availability is computed once per process and the chosen package name once it is found,
 * both in static fields shared by all instances.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.ActivityCompat;

public final class CustomTabsHelper implements ServiceConnectionListener {
    private static final String logTag = CustomTabsHelper.class.getSimpleName();
    private static String cachedPackageName = null;
    public ConnectionStateListener callback;
    private CustomTabsClient customTabsClient;
    public TabListener listener;
    private CustomTabsSession session;
    private CustomTabsServiceConnection serviceConnection;
    /**
     * Null until isAvailable first runs; after that it holds that result for the life of the
     * process.
     */
    private static Boolean customTabsAvailable = null;
    public interface TabListener {
    }
    public interface ConnectionStateListener {
        void onConnected();
        void onDisconnected();
    }
    public interface FallbackCallback {
        void onFallback();
    }
    public final void launchUrl(Activity activity, Uri uri, FallbackCallback fallbackCallback) {
        // Availability is checked first, so nothing is built when no Custom Tabs browser exists.
        if (!isAvailable(activity)) {
            fallbackCallback.onFallback();
            return;
        }
        // A stale session is dropped when no client is bound; with a client, one session is
        // created lazily and reused by later launches until unbind or disconnect clears it.
        if (this.customTabsClient == null) {
            this.session = null;
        } else {
            if (this.session == null) {
                // No session callback events are handled.
                this.session = this.customTabsClient.newSession(new CustomTabsCallback() {
                });
            }
        }
        CustomTabsSession currentSession = this.session;
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(currentSession);
        TabStyle style = TabConfigProvider.getInstance().getTabStyle();
        // Each style setting is applied only when it returns a value; with no style at all the
        // builder's defaults are used.
        if (style != null) {
            Integer integer = style.getToolbarColor();
            if (integer != null) {
                builder.setToolbarColor(integer.intValue());
            }
            Boolean bool = style.getShowTitle();
            if (bool != null) {
                builder.setShowTitle(bool.booleanValue());
            }
            if (style.isShareMenuEnabled()) {
                builder.addDefaultShareMenuItem();
            }
            Bitmap closeIcon = style.getCloseButtonIcon();
            if (closeIcon != null) {
                builder.setCloseButtonIcon(closeIcon);
            }
            Integer startEnter = style.getStartEnterAnimation();
            Integer startExit = style.getStartExitAnimation();
            // Start and exit animations each need both their enter and exit resource ids; if
            // either is null, that pair is skipped.
            if (startEnter != null && startExit != null) {
                builder.setStartAnimations(activity, startEnter, startExit);
            }
            Integer exitEnter = style.getExitEnterAnimation();
            Integer exitExit = style.getExitExitAnimation();
            if (exitEnter != null && exitExit != null) {
                builder.setExitAnimations(activity, exitEnter.intValue(), exitExit.intValue());
            }
            // Whenever a style exists and getShowTitle returned null above, the title is shown.
            if (bool == null) {
                builder.setShowTitle(true);
            }
        }
        Intent intent = builder.build().intent;
        // Pins the intent to the package chosen by getPackageNameToUse, so only that browser can
        // handle it.
        intent.setPackage(getPackageNameToUse(activity));
        intent.setData(uri);
        try {
            // Started for a result with request code 100, which the activity receives in
            // onActivityResult.
            ActivityCompat.startActivityForResult(activity, intent, 100, null);
        } catch (ActivityNotFoundException e) {
            AppLogger.errorWithThrowable(logTag, "Error launching Custom Tabs activity", e);
            fallbackCallback.onFallback();
        }
    }
    public final void bindService(Activity activity) {
        String packageNameToUse;
        // When a client is already bound, binding is skipped and the callback is only told again
        // that it is connected.
        if (this.customTabsClient != null) {
            if (this.callback != null) {
                this.callback.onConnected();
                return;
            }
            return;
        }
        // Binds through the application context, which unbindService also uses, since unbinding
        // must go through the same context that bound.
        Context applicationContext = activity.getApplicationContext();
        // With no Custom Tabs browser nothing is bound and the callback is never told.
        if ((packageNameToUse = getPackageNameToUse(applicationContext)) == null) {
            return;
        }
        this.serviceConnection = new ConnectionHandler(this);
        CustomTabsClient.bindCustomTabsService(applicationContext, packageNameToUse, this.serviceConnection);
    }
    public final void unbindService(Activity activity) {
        if (this.serviceConnection == null) {
            return;
        }
        activity.getApplicationContext().unbindService(this.serviceConnection);
        // Clearing the client and session here makes the next launchUrl open without a session
        // until bindService runs again.
        this.customTabsClient = null;
        this.session = null;
        this.serviceConnection = null;
    }
    @Override
    public final void onServiceConnected(CustomTabsClient customTabsClient) {
        this.customTabsClient = customTabsClient;
        // warmup asks the browser to start up ahead of a launch; 0 passes no flags.
        this.customTabsClient.warmup(0L);
        if (this.callback != null) {
            this.callback.onConnected();
        }
    }
    @Override
    public final void onServiceDisconnected() {
        this.customTabsClient = null;
        this.session = null;
        if (this.callback != null) {
            this.callback.onDisconnected();
        }
    }
    public static boolean isAvailable(Context context) {
        if (customTabsAvailable != null) {
            return customTabsAvailable.booleanValue();
        }
        // Starts as true and turns false if the support class can't be loaded or no browser
        // package is found; the result is then cached, so a browser installed later isn't seen
        // until the process restarts.
        customTabsAvailable = true;
        try {
            Class.forName("android.support.customtabs.CustomTabsClient");
        } catch (ClassNotFoundException unused) {
            AppLogger.warn(logTag, "Couldn't find Chrome Custom Tab dependency. For better user experience include Chrome Custom Tab dependency in gradle");
            customTabsAvailable = false;
        }
        customTabsAvailable = customTabsAvailable.booleanValue() && getPackageNameToUse(context) != null;
        return customTabsAvailable.booleanValue();
    }
    private static String getPackageNameToUse(Context context) {
        if (cachedPackageName != null) {
            return cachedPackageName;
        }
        PackageManager packageManager = context.getPackageManager();
        // A VIEW intent for a plain http URL finds the default browser (str) and, through
        // queryIntentActivities, every app that can open web links.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.example.com"));
        ResolveInfo resolveActivity = packageManager.resolveActivity(intent, 0);
        String str = resolveActivity != null ? resolveActivity.activityInfo.packageName : null;
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, 0);
        ArrayList arrayList = new ArrayList();
        for (ResolveInfo resolveInfo : queryIntentActivities) {
            Intent intent2 = new Intent();
            // Keeps only the apps that also expose a service for the Custom Tabs service action.
            intent2.setAction("android.support.customtabs.action.CustomTabsService");
            intent2.setPackage(resolveInfo.activityInfo.packageName);
            if (packageManager.resolveService(intent2, 0) != null) {
                arrayList.add(resolveInfo.activityInfo.packageName);
            }
        }
        // Prefer the default browser unless it has a specialized handler, then the known Chrome builds.
        if (arrayList.isEmpty()) {
            // A null result isn't cached, so the whole lookup reruns on the next call.
            cachedPackageName = null;
        } else if (arrayList.size() == 1) {
            cachedPackageName = (String) arrayList.get(0);
        } else if (!TextUtils.isEmpty(str) && !hasSpecializedHandler(context, intent) && arrayList.contains(str)) {
            cachedPackageName = str;
        } else if (arrayList.contains("com.android.chrome")) {
            cachedPackageName = "com.android.chrome";
        } else if (arrayList.contains("com.chrome.beta")) {
            cachedPackageName = "com.chrome.beta";
        } else if (arrayList.contains("com.chrome.dev")) {
            cachedPackageName = "com.chrome.dev";
        } else {
            // With several candidates but none of these names among them, the result stays null.
            if (arrayList.contains("com.google.android.apps.chrome")) {
                cachedPackageName = "com.google.android.apps.chrome";
            }
        }
        return cachedPackageName;
    }
    /**
     * PackageManager.GET_RESOLVED_FILTER fills resolveInfo.filter. A handler
     * counts as specialized when its filter declares both data authorities and paths. Query errors
     * count as none.
     */
    private static boolean hasSpecializedHandler(Context context, Intent intent) {
        try {
            List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            // A null or empty list gives false without looking further.
            if (queryIntentActivities != null && queryIntentActivities.size() != 0) {
                for (ResolveInfo resolveInfo : queryIntentActivities) {
                    IntentFilter intentFilter = resolveInfo.filter;
                    if (intentFilter != null && intentFilter.countDataAuthorities() != 0 && intentFilter.countDataPaths() != 0 && resolveInfo.activityInfo != null) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException e) {
            AppLogger.errorWithThrowable(logTag, "Error in getting a specialized handler", e);
        }
        return false;
    }
}
