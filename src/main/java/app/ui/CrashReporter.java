package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.landalor.android.model.MXMCoreUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;
import com.crashlytics.android.core.CrashlyticsListener;

/**
 * CrashLytics utility class. Forwards reports to CrashLytics once {@link Analytics} is initialized, or caches them and reports them after initialization.
 *
 */
public class CrashReporter {

	/** Stores a map of user specified keys. */
	private static HashMap<String, String> pendingKeys = new HashMap<>();

	/** Stores a list of exceptions reported before CrashLytics is initialized. */
	private static HashSet<Throwable> pendingExceptions = new HashSet<>();

	/** Stores a list of log messages reported before CrashLytics is initialized. */
	private static HashSet<String> pendingLogs = new HashSet<>();

	/** Stores an optional user name that was set before initialization. */
	private static String pendingUserName;

	/** Stores an optional user id that was set before initialization. */
	private static String pendingUserId;

	/** Stores an optional user email that was set before initialization. */
	private static String pendingUserEmail;

	/** Whether or not crash reporting is enabled. */
	private static boolean enabled;

	/**
	 * Side effect: sets the static enabled flag that gates every other method. If reading
	 * preferences throws, the flag stays true. When enabled, the DEBUG preference turns reporting
	 * off. Otherwise debuggable and beta builds always report, and other builds follow the config
	 * flag, which defaults to true.
	 */
	private static boolean isCrashReportingEnabled(Context context) {
		enabled = true;
		try {
			SharedPreferences prefs = context.getSharedPreferences("MXMConfig.MXM_CONFIG_SHARED_PREFERENCES", ConfigManager.getPrefsMode());
			enabled = ! android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DEBUG", false)
					&& (BaseApplication.isDebuggable() || BaseApplication.isBeta() || prefs.getBoolean("mxm_enable_crashlytics", true));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enabled;
	}

	/**
	 * Initializes CrashLytics if crash reporting is enabled.
	 *
	 * @param context A Context.
	 * @param fabric Passed to the CrashlyticsCore builder.
	 */
	public static void init(Context context, CrashlyticsListener fabric) {
		// When reporting is disabled, enabled is false, so later calls drop their data instead of
		// queuing it.
		if (!isCrashReportingEnabled(context)) {
			return;
		}
		CrashlyticsCore core =
				new CrashlyticsCore.Builder()
						.listener(fabric)
						.build();
		Crashlytics crashlytics =
				new Crashlytics.Builder()
						.core(core)
						.build();
		Fabric.init(new Fabric.Builder(context)
				.kits(crashlytics)
				.debuggable(BaseApplication.isDebuggable())
				.callback(new InitializationCallback() {
					@Override
					public void success(Object o) {
						sendPending((Fabric) o);
					}

					// Country and Language are set before the queued keys, so a queued key with
					// the same name overwrites them. Each queue is cleared after it is replayed.
					public void sendPending(Fabric analytics) {
						setKey("Country", Locale.getDefault().getCountry());
						setKey("Language", Locale.getDefault().toString());
						if (!TextUtils.isEmpty(pendingUserName)) {
							setUserName(pendingUserName);
							pendingUserName = null;
						}
						if (!TextUtils.isEmpty(pendingUserId)) {
							setUserId(pendingUserId);
							pendingUserId = null;
						}
						if (!TextUtils.isEmpty(pendingUserEmail)) {
							setUserEmail(pendingUserEmail);
							pendingUserEmail = null;
						}
						for (Map.Entry<String, String> set : pendingKeys.entrySet()) {
							setKey(set.getKey(), set.getValue());
						}
						pendingKeys.clear();
						// Exceptions and logs are kept in HashSets: duplicates collapse, and
						// replay order is not reporting order.
						for (Throwable t : pendingExceptions) {
							logException(t);
						}
						pendingExceptions.clear();
						for (String msg : pendingLogs) {
							log(msg);
						}
						pendingLogs.clear();
					}

					// Initialization errors are ignored, and the queues keep their contents.
					@Override
					public void failure(Exception e) {

					}
				})
				.build());
	}

	/**
	 * Forward an exception to CrashLytics or queue it until CrashLytics is initialized.
	 * @param t An exception.
	 */
	public static void logException(Throwable t) {
		if (!enabled) {
			return;
		}
		if (Fabric.isEnabled()) {
			Crashlytics.logException(t);
		} else {
			pendingExceptions.add(t);
		}
	}

	/**
	 * Forward a message to CrashLytics or queue it until CrashLytics is initialized.
	 * @param msg A message.
	 */
	public static void log(String msg) {
		if (!enabled) {
			return;
		}
		if (Fabric.isEnabled()) {
			Crashlytics.log(msg);
		} else {
			pendingLogs.add(msg);
		}
	}

	private static void setUserName(String name) {
		if (!enabled) {
			return;
		}
		if (Fabric.isEnabled()) {
			Crashlytics.setUserName(name);
		} else {
			// Only the most recent value set before initialization is kept.
			pendingUserName = name;
		}
	}

	private static void setUserId(String id) {
		if (!enabled) {
			return;
		}
		if (Fabric.isEnabled()) {
			Crashlytics.setUserIdentifier(id);
		} else {
			pendingUserId = id;
		}
	}

	private static void setUserEmail(String email) {
		if (!enabled) {
			return;
		}
		if (Fabric.isEnabled()) {
			Crashlytics.setUserEmail(email);
		} else {
			pendingUserEmail = email;
		}
	}

	/**
	 * Set a custom key or queue it up until CrashLytics is initialized.
	 * @param key The key.
	 * @param value The value.
	 */
	public static void setKey(String key, String value) {
		if (!enabled) {
			return;
		}
		if (Fabric.isEnabled()) {
			Crashlytics.setString(key, value);
		} else {
			pendingKeys.put(key, value);
		}
	}

	/**
	 * A null user passes null for all three fields.
	 */
	public static void setUser(MXMCoreUser u) {
		setUserId(u != null ? u.getUserId() : null);
		setUserEmail(u != null ? u.getEmail() : null);
		setUserName(u != null ? u.getName() : null);
	}

}
