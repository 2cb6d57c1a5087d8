package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

/**
 * Static helpers for runtime permission checks and requests, and for broadcasting a granted
 * permission within the app.
 */
public class PermissionsHelper
{
	// result of the rationale check made on the last READ_PHONE_STATE request.
	public static boolean	phoneStateGranted;
	/**
	 * The broadcast action and its extra key. PermissionGrantReceiver dispatches only on this
	 * exact action.
	 */
	private static final String PERMISSION_GRANTED = "PermissionsHelper.ACTION_PERMISSION_GRANTED";
	private static final String EXTRA_PERMISSION = "PermissionsHelper.EXTRA_PERMISSION";

	/**
	 * Determines whether the system supports runtime permissions or not.
	 *
	 * @return <code>true</code> if the system is Marshmallow or later, <code>false</code> otherwise.
	 */
	public static boolean isRuntimePermissionSupported()
	{
		// Runtime permissions exist only from API 23. Below that, install-time grants apply.
		return UiUtils.isMarshmallowOrLater();
	}

	/**
	 * Checks if the application has the desired permission.
	 * @param context
	 *            valid instance of {@link Context}.
	 * @param permission
	 *            either of the values from {@link Manifest.permission} which we want to verify its status.
	 * @return <code>true</code> if the specified permission is granted, otherwise <code>false</code> is returned.
	 */
	public static boolean hasPermission(final Context context, final String permission)
	{
		// missing parameter?
		if (context == null || permission == null)
			return false;

		// A null context or permission counts as not granted.
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}


	/**
	 * Broadcasts inside the app that the given permission has been granted.
	 * @param context
	 * @param permission
	 */
	public static void sendPermissionGrantedBroadcast(final Context context, final String permission) {
		// setPackage limits delivery to receivers in this app's own package. The context must be
		// non-null. A null permission is sent as is and reaches onPermissionGranted as null.
		final Intent intent = new Intent(PERMISSION_GRANTED);
		intent.putExtra(EXTRA_PERMISSION, permission);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * used to receive the broadcast from {@link #sendPermissionGrantedBroadcast(Context, String)} 
	 */
	public static IntentFilter createPermissionGrantedFilter()
	{
		// Matches only the granted action, for use with PermissionGrantReceiver.
		final IntentFilter retVal = new IntentFilter();
		retVal.addAction(PERMISSION_GRANTED);
		return retVal;
	}

	/**
	 * Determines whether our app have storage permissions granted or not.<br />
	 * This will check for {@link Manifest.permission#WRITE_EXTERNAL_STORAGE} and {@link Manifest.permission#READ_EXTERNAL_STORAGE}
	 * @param context
	 *            valid instance of {@link Context}.
	 * @return <code>true</code> if storage permissions granted, <code>false</code> otherwise.
	 */
	public static boolean hasStoragePermissions(final Context context)
	{
		// Both permissions must be granted. READ_EXTERNAL_STORAGE is checked only from API 16, the
		// first level that defines it. A null context gives false.
		boolean hasPermission = hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (UiUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN))
			hasPermission &= hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

		return hasPermission;
	}

	/**
	 * This is a special permission for {@link android.os.Build.VERSION_CODES#M} or later.<br/>
	 * The code on this method will show the proper settings screen in order to ask the user for permission to draw
	 * over other apps.
	 *
	 * @param context
	 *            a {@link Context} instance to be use whether to show the security screen or not.
	 * @return if the permission has been granted or not already according to the current status, the caller can
	 *         choose to continue with their task or not.
	 */
	public static boolean requestOverlayPermission(final Context context)
	{
		// if the user didn't give us permission then request it from him.
		if (!canDrawOverlay(context))
		{
			// build the event to get the settings screen.
			final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + context.getPackageName()));
			// keep it out of the recent apps.
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			// Only an Activity can receive the settings result, under request code 0x3BA. Other
			// contexts just start the screen. Either way false is returned, so the caller must
			// check canDrawOverlay again later.
			if (context instanceof Activity)
			{
				// launch the settings for the first time and get the best from it.
				((Activity) context).startActivityForResult(intent, 0x3BA);
			}
			else
			{
				// this branch is used when the provided context is not an activity,
				// e.g. an application or a Service instance.
				UiUtils.startActivitySafely(context, intent);
			}

			// now inform the caller that the operation has not been completed yet.
			return false;
		}
		// no activities; permission granted.
		return true;
	}

	/**
	 * Checks if we can draw over other apps
	 * @param context
	 */
	public static boolean canDrawOverlay(final Context context) {
		// Below API 23 this is always true, and the short-circuit keeps Settings.canDrawOverlays,
		// which exists only from API 23, from being called.
		return !PermissionsHelper.isMarshmallowOrLater() || Settings.canDrawOverlays(context);
	}

	/**
	 * Checks if the device has API {@link android.os.Build.VERSION_CODES#M} or later.
	 *
	 * @return <code>true</code> if the device has {@link android.os.Build.VERSION_CODES#M} or later, <code>false</code> otherwise.
	 */
	public static boolean isMarshmallowOrLater()
	{
		// Same result as isRuntimePermissionSupported. Both delegate to
		// PlatformUtils.isMarshmallowOrLater.
		return UiUtils.isMarshmallowOrLater();
	}

	/**
	 * Requests the {@link Manifest.permission#READ_PHONE_STATE} permission from the user.
	 *
	 * @param activity
	 * 		current calling component.
	 * @param requestPermissionCode
	 * 		user defined request permission code.
	 *
	 * @return
	 *	<code>true</code> if we have requested the permission from the user, <code>false</code> otherwise.
	 */
	public static boolean requestPhoneStatePermission(final Activity activity, final int requestPermissionCode)
	{
		// is the phone permission supported and re we still have not granted it.
		if (isRuntimePermissionSupported() && !hasPhoneStatePermission(activity))
		{
			// phoneStateGranted stores the rationale result taken before the request, not whether
			// the permission is granted. True is returned whenever a request was issued; false
			// means API below 23 or already granted.
			phoneStateGranted = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE);
			// request the permission right away.
			requestPermissions(activity, new String[]{ Manifest.permission.READ_PHONE_STATE },
								requestPermissionCode);

			return true;
		}
		return false;
	}

	/**
	 * Checks if the application has the {@link Manifest.permission#READ_PHONE_STATE} permission.<br>
	 *
	 * @param context
	 * 			valid instance of {@link Context}.
	 *
	 * @return <code>true</code> if the specified permission is granted, otherwise <code>false</code> is returned.
	 */
	public static boolean hasPhoneStatePermission(final Context context)
	{
		return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
	}

	/**
	 * Check {@link ActivityLauncher#requestPermissions(Activity, String[], int)}
	 * @param activity
	 * @param permissions
	 * @param requestCode
	 */
	public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
		// A null activity is ignored. The floating overlay is hidden before the system permission
		// request is made.
		if (activity == null)
			return;
		FloatingHelper.hide(activity.getApplicationContext());
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	/**
	 * Check {@link Fragment#requestPermissions(String[], int)}
	 * @param fragment
	 * @param permissions
	 * @param requestCode
	 */
	public static void requestPermissions(final Fragment fragment, final String[] permissions, final int requestCode) {
		if (fragment == null)
			return;
		// A null fragment is ignored. As in the Activity overload, the overlay is hidden before
		// the request.
		FloatingHelper.hide(fragment.getContext());
		fragment.requestPermissions(permissions, requestCode);
	}

	/**
	 * Listener for {@link PermissionsHelper}
	 */
	public static abstract class PermissionGrantReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A null intent or empty action is ignored. The permission extra may be null if the
			// sender passed null.
			if (intent == null || TextUtils.isEmpty(intent.getAction()))
				return;
			if (intent.getAction().equals(PERMISSION_GRANTED))
				onPermissionGranted(intent.getStringExtra(EXTRA_PERMISSION));
		}
		/**
		 * Called on the receiver's thread with the permission string taken from the broadcast.
		 */
		public abstract void onPermissionGranted(String permission);
	}
}
