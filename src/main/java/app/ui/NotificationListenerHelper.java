package app.ui;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.landalor.android.scrobbler.notifications.MXMNotificationListenerService;

import java.util.List;

/**
 * This class helps to determine the notification listener system status of the app.
 */
public class NotificationListenerHelper
{
	/**
	 * Checks if the app supports listening to notifications.
	 *
	 * @return <code>true</code> if the notification feature can be used, <code> false</code> otherwise.
	 */
	public static boolean isNotificationListenerSupported()
	{
		// on API 27 or later some devices are excluded from the notification features
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
			if (ShareUtils.isLowRamDevice(MxmApplication.getAppContext()))
				return false;

		// the notification feature needs API 19 or later
		return ViewUtils.isApiAtLeast(Build.VERSION_CODES.KITKAT);
	}

	/**
	 * Checks if the notification listening feature is enabled by the user.
	 *
	 * @param context
	 *            valid instance of {@link Context}.
	 * @return <code>true</code> if the listener is enabled by the user, <code>false</code> otherwise.
	 * @throws Exception
	 *             if the enabled listeners can't be read.
	 */
	public static boolean isNotificationListenerEnabled(final Context context) throws Exception
	{
		// A null context or an unsupported device reports false without reading the secure
		// setting.
		if ((context == null) || !isNotificationListenerSupported())
			return false;

		// The setting holds enabled listeners as "package/class" entries joined by ':'. A null or
		// empty value means no listener is enabled. Our entry must match the package and full
		// class name exactly.
		String listenerList = Settings.Secure.getString(context.getContentResolver(),
				"enabled_notification_listeners");

		// is the list (i.e. the enabled listeners list empty)?
		if (!TextUtils.isEmpty(listenerList))
		{
			// prepare the split list
			String[] splitList = listenerList.split(":");

			// iterate over the list to find whether our listener service (which is
			// MXMNotificationListenerService)
			// is present or not.
			for (String s : splitList)
				if (TextUtils.equals(s,
						MxmApplication.getOwnPackageName() + "/" + MXMNotificationListenerService.class.getName()))

					return true;
		}

		// Reached when the list is empty or no entry matches our service.
		return false;
	}

	/**
	 * Simple wrapper for {@link #isNotificationListenerEnabled(Context)} that returns <code>false</code> on any
	 * error.
	 *
	 * @param context
	 *            valid instance of {@link Context}.
	 * @return <code>true</code> if the listener is enabled by the user, <code>false</code> otherwise.
	 */
	public static boolean isNotificationListenerEnabledSafely(final Context context)
	{
		// Any exception, including one from reading the secure setting, is printed and turned into
		// false, so callers need no try block.
		try
		{
			return isNotificationListenerEnabled(context);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Checks if the {@link MXMNotificationListenerService} is currently running.
	 * 
	 * @param context
	 *            a valid instance of {@link Context}.
	 * @return <code>true</code> if the service currently running on the system, <code>false</code> otherwise.
	 */
	private static boolean isListenerServiceRunning(final Context context)
	{
		// A null context, a missing ActivityManager, a null service list or a SecurityException
		// all give false. Integer.MAX_VALUE puts no cap on how many services are returned.
		if (context != null)
			try
			{
				final ActivityManager manager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				if (manager == null)
					return false;

				// get the current running services.
				final List<ActivityManager.RunningServiceInfo> runningServices = manager
						.getRunningServices(Integer.MAX_VALUE);
				if (runningServices == null)
					return false;

				// iterate over the list and compare the class name of it to
				// see if the notification listener service is present.
				for (final ActivityManager.RunningServiceInfo runningServiceInfo : runningServices)
					if (TextUtils.equals(runningServiceInfo.service.getClassName(),
							MXMNotificationListenerService.class.getCanonicalName()))
						return true;
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
		return false;
	}

	/**
	 * Restarts the {@link MXMNotificationListenerService} when the listener is supported and enabled by the user but
	 * the service is not running.
	 * 
	 * @param context
	 *            valid instance of {@link Context}.
	 */
	public static void enableNotificationListener(final Context context)
	{
		// Order matters: supported and enabled are checked first, then a running service ends the
		// method, so a live listener is never toggled.
		try
		{
			// if the listener is not supported or the user didn't grant it provider access to notifications then return.
			if (!NotificationListenerHelper.isNotificationListenerSupported()
					|| !NotificationListenerHelper
					.isNotificationListenerEnabledSafely(context))
				return;

			// also if we're running the service, then don't kill/bounce/restart it.
			if (NotificationListenerHelper.isListenerServiceRunning(context))
				return;

			// get the PackageManager instance.
			final PackageManager packageManager = context.getPackageManager();

			// define the component who'll receive the restart request.
			final ComponentName componentName = new ComponentName(context, MXMNotificationListenerService.class);

			// disable the notification listener service
			packageManager.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			// and again enable it to trigger system restart.
			packageManager.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

			// A start failure is caught here and sent to CrashReporter. The component toggle above
			// has already been applied by then.
			try
			{
				// make another attempt to start the service.
				context.startService(new Intent(context, MXMNotificationListenerService.class));

			}
			catch (Exception e)
			{
				e.printStackTrace();
				CrashReporter.logException(e);
			}
		}
		catch (Exception e)
		{
			// Failures anywhere else, for example from PackageManager, are only printed. A null
			// context never gets here because the enabled check returns false for it.
			e.printStackTrace();
		}
	}
}
