/*
 * Starts and stops push registration through a background service and supplies the helpers it
 * uses. register first checks Play Services availability and a stored user token. When forced, or
 * when the GCMApiRequest reports it needs an update, it broadcasts a start action to this package
 * and then launches GcmIntentService with the register action and the force flag. unregister sends
 * the unregister action to the same service. sendTokenData posts the request's parameters to the
 * API and reduces the outcome to a status code, and isPushEnabled reads a stored setting.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.landalor.android.api.request.GCMApiRequest;
import com.landalor.android.model.MXMTurkey;

public class GcmHelper {

    private static boolean recoveryRequested;

    public static void register(Context context, boolean recovery, boolean forceUpdate) {
        if (isPlayServicesAvailable(context, recovery) && ConfigManager.hasUserToken()) {
            GCMApiRequest req = new GCMApiRequest(context);
            if (forceUpdate || req.needsUpdate(context)) {
                // The broadcast is limited to this app's package by setPackage and goes out before
                // the service is started.
                Intent i = new Intent(GcmIntentService.ACTION_REGISTER_GCM_START);
                i.setPackage(context.getPackageName());
                context.sendBroadcast(i);
                i = new Intent(context, GcmIntentService.class);
                i.setAction(GcmIntentService.ACTION_REGISTER_GCM);
                i.putExtra(GcmIntentService.EXTRA_FORCE_SERVER_UPDATE, forceUpdate);
                context.startService(i);
            }
        } else {
            Log.i("GCMHelper", "No valid Google Play Services APK found.");
        }
    }

    public static void unregister(Context context) {
        Intent i = new Intent(context, GcmIntentService.class);
        i.setAction(GcmIntentService.ACTION_UNREGISTER_GCM);
        context.startService(i);
    }

    public static boolean isPlayServicesAvailable(Context context, boolean alertOnError) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (alertOnError) {
                // Recoverable errors only raise the flag; any other error finishes the context,
                // which must then be an Activity for the cast to hold.
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) recoveryRequested = true;
                else {
                    Log.i("GCMHelper", "This device is not supported.");
                    ((Activity) context).finish();
                }
            }
            return false;
        }
        return true;
    }

    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing entry for the app's own package becomes an unchecked exception rather than
            // a default version code.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static int sendTokenData(Context context, GCMApiRequest gcmApiRequest, RequestPriority priority) {
        // Returned unchanged when building the parameters or posting them throws; otherwise
        // replaced by the response's status code.
        int resultCode = 703;
        try {
            resultCode = MxmApplication.getApi().postTokenData(context,
                    "channel", "me", gcmApiRequest.buildParams(context), new MXMTurkey(priority)).getStatusCodeValue();
        } catch(Exception e) {
            AppLogger.errorWithThrowable("GCMHelper", "Global.getAPI().postTokenData JSONException", e);
        }
        return resultCode;
    }

    public static boolean isPushEnabled()
    {
        // Unboxes setting 33 as an Integer; push counts as enabled only when it equals 1.
        return ((Integer) MxmApplication.getPreferenceStore().getSetting(33)).intValue() == 1;
    }
}
