/*
 * Boots the app in each of its processes and exposes process-wide state through static accessors.
 * onCreate reads build facts (debuggable, version, installer, beta) and works out which process it
 * runs in from the process-name suffix. It then runs a fixed sequence of abstract hooks that
 * subclasses fill in, stopping early for the notifications, ultron and lockscreen processes. The
 * main and media processes go on to set up config, the API client and a device-id callback that
 * hands the stored user token to the client and to the profile hooks. A broadcast receiver re-runs
 * config loading on a background thread after each config change.
 */
package app.ui;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.TextUtils;

import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.sync.MXMCoreSyncMetadata;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.crashlytics.android.core.CrashlyticsListener;

public abstract class BaseApplication extends Application
{
	/**
	 * Set at the start of onCreate and read by getInstance and getAppContext, so getAppContext
	 * throws if called before onCreate has run.
	 */
	private static BaseApplication instance;

	private static boolean isDebuggable = false;
	private static boolean isMediaProcess;
	/**
	 * The four process flags are set from the process-name suffix in onCreate; when all four are
	 * false the process counts as main.
	 */
	private static boolean isUltronProcess;
	private static boolean isNotificationsProcess;
	private static boolean isLockscreenProcess;
	private static boolean isBetaBuild = false;
	private static boolean isNotFromPlayStore = false;

	protected static boolean openUdidReady = false;
	/**
	 * Set true from the crash reporter's initialization callback, which may fire after onCreate
	 * has returned.
	 */
	protected static boolean appReady = false;

	/**
	 * Read by initUserSession and the app-id getters, so it must be non-null before onCreate
	 * reaches initUserSession.
	 */
	protected static LabelProvider appConfig;
	protected UserSession profileClient;
	protected BaseGetConfigTask profileTask = null;
	/**
	 * Created in initUserSession, which only the main and media processes reach; it stays null in
	 * the notifications, ultron and lockscreen processes.
	 */
	protected static ApiClient userSession;

	private static int versionCode;
	private static String versionName;
	private static String packageName;

	private BroadcastReceiver configReceiver;

	private RefWatcher leakWatcher;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Start time for the elapsed-milliseconds log written at the end of onCreate.
		long start = System.currentTimeMillis();

		// Stored before any hook runs so that hooks can call getAppContext and getInstance.
		instance = this;

		try
		{
			// Any failure reading the flags is treated as a non-debuggable build.
			isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}
		catch (Throwable e1)
		{
			e1.printStackTrace();
			isDebuggable = false;
		}
		if (isDebuggable)
		{
			// On debuggable builds StrictMode only logs violations; nothing is enforced.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build());
		}

		// Created before the LeakCanary check, so the executors exist even in the analyzer
		// process. The IO executor runs one task at a time in submission order; the network pool
		// runs up to three at once.
		ioExecutor = Executors.newSingleThreadExecutor();
		networkExecutor = Executors.newFixedThreadPool(3);
		mainExecutor = new MainThreadExecutor();

		// Runs in every process, the LeakCanary analyzer process included, because it comes before
		// the early return below.
		initAnalytics();

		try
		{
			if (LeakCanary.isInAnalyzerProcess(this))
			{
				// This process is dedicated to LeakCanary for heap analysis.
				// You should not init your app in this process.
				return;
			}
			// leakWatcher stays null if install throws, which turns watchObject into a no-op.
			leakWatcher = LeakCanary.install(this);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			packageName = getPackageName();
			AppLauncher.setActivePackage(packageName);

			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;
			// A null or empty installer, or any installer other than the Play Store package, marks
			// the build as not from the Play Store.
			final String packageName = getPackageManager().getInstallerPackageName(BaseApplication.packageName);
			isNotFromPlayStore = TextUtils.isEmpty(packageName) || !packageName.equals("com.android.vending");
			// A beta version code has exactly ten characters, with the ninth in 5–9 and the tenth
			// in 0–8. For example 1234567850 matches, while 1234567859 and 123456750 do not. If
			// the package lookup throws first, the flag keeps its false default.
			Pattern pattern = Pattern.compile("^.{8}[5-9][0-8]$");
			Matcher matcher = pattern.matcher(getVersionCode());
			isBetaBuild = matcher.find();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		CrashReporter.init(this, new CrashlyticsListener()
		{
			@Override
			public void onInitialized()
			{
				appReady = true;
			}
		});

		CaptchaUtils.loadCaptchaId(this);

		isMediaProcess = false;
		isUltronProcess = false;
		isNotificationsProcess = false;
		isLockscreenProcess = false;
		// Falls back to the package name when this process's pid is not found in the running list.
		String procName = packageName;

		final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		final List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		if (procList != null)
		{
			ActivityManager.RunningAppProcessInfo item;
			int pid = android.os.Process.myPid();
			// Scans every running process for the entry whose pid equals this process's own pid.
			for (int i = 0, s = procList.size(); i < s; i++)
			{
				item = procList.get(i);

				if (pid == item.pid)
				{
					procName = item.processName;
				}
			}
		}

		if (!TextUtils.isEmpty(procName))
		{
			// Only the suffix after the package name decides the role; a name with none of these
			// suffixes leaves all four flags false, which makes this the main process.
			isMediaProcess = procName.endsWith(":media");
			isUltronProcess = procName.endsWith(":ultron");
			isNotificationsProcess = procName.endsWith(":notifications");
			isLockscreenProcess = procName.endsWith(":lockscreen");
		}

		initNetwork();

		initServices();

		// The notifications process gets network and services only, without the notification listener.
		if (isNotificationsProcess())
		{
			return;
		}
		initNotificationListener();

		// The ultron process stops after onUltronStart and the lockscreen process after
		// initLockscreen; neither gets config, the API client or the device-id callback.
		if (isUltronProcess())
		{
			onUltronStart();
			return;
		}

		if (isLockscreenProcess())
		{
			initLockscreen();
			return;
		}

		// Only the main and media processes get here; it runs onAppStart before
		// ConfigManager.init.
		initDebugSettings();

		// Must come before initLockscreen and initUserSession, which read values from
		// ConfigManager.
		ConfigManager.init(getApplicationContext(), profileClient);

		initLockscreen();

		registerConfigReceiver();

		initUserSession();

		MXMCoreSyncMetadata.loadCopyright(this);

		initDefaultLyricsSource();

		// Sets JVM-wide HTTP properties for this process: keep-alive on, with the connection limit
		// set to five.
		System.setProperty("http.keepAlive", "true");
		System.setProperty("http.maxConnections", "5");

		// The album art loader is set up only in the main process, never in the media process.
		if (isMainProcess())
		{
			initAlbumArtLoader();
		}

		FacebookHelper.initialize(this, null);

		initMedia();

		applyAnalyticsConfig();

		// The callback may arrive after onCreate returns; an empty id is ignored, so nothing below
		// runs until a non-empty id arrives.
		DeviceIdProvider.requestDeviceId(getApplicationContext(), new DeviceIdProvider.DeviceIdListener()
		{
			@Override
			public void onDeviceId(String deviceId)
			{
				if (TextUtils.isEmpty(deviceId))
				{
					return;
				}
	
				AppLogger.info("BaseGlobal", "openUDIDInitialized -> " + deviceId);
	
				CrashReporter.setUser(MXMCoreUser.getInstance(getApplicationContext()));
				CrashReporter.setKey("DeviceID", deviceId);

				String userToken = (String) ConfigManager.getValue("user_token");
	
				// The media process only forwards a non-null stored token; it never creates a
				// profile task or calls onProfileResult.
				if (isMediaProcess())
				{
					if (userToken != null)
					{
						userSession.setUserToken(userToken);
						onUserTokenReady(getApplicationContext(), userToken);
					}
				}
				else
				{
					boolean onProfileResultNeeded = false;
	
					// With no stored token, hasUserToken decides the flag. With a token, a new
					// profile task is made only when none exists or the last one is FINISHED, so a
					// pending or running task is never replaced and leaves the flag false.
					if (StringHelper.isBlank(userToken))
					{
						onProfileResultNeeded = hasUserToken();
	
					}
					else
					{
						userSession.setUserToken(userToken);
						onUserTokenReady(getApplicationContext(), userToken);

						if (profileTask == null || profileTask.getStatus().equals(AsyncTask.Status.FINISHED))
						{
							profileTask = createProfileTask();
							onProfileResultNeeded = true;
						}
					}
	
					onProfileResult(onProfileResultNeeded);
				}
			}
		});

		AppLogger.info("TEST GLOBAL " + (isMainProcess() ? "(MAIN)" : "(media) "),
			" tempo trascorso per la onCreate: " + (System.currentTimeMillis() - start));
	}

	@Override
	public void startActivity(Intent intent)
	{
		// Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, because
		// there is no calling activity task to join; a null intent is passed on unchanged.
		if (intent != null)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		super.startActivity(intent);
	}

	@Override
	public void startActivity(Intent intent, Bundle options)
	{
		// Applies the same rule as the single-argument overload.
		if (intent != null)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		super.startActivity(intent, options);
	}

	public static boolean isMainProcess()
	{
		return !isMediaProcess && !isUltronProcess && !isNotificationsProcess && !isLockscreenProcess;
	}

	public static boolean isMediaProcess()
	{
		return isMediaProcess;
	}

	public static boolean isUltronProcess()
	{
		return isUltronProcess;
	}

	public static boolean isNotificationsProcess()
	{
		return isNotificationsProcess;
	}

	public static boolean isLockscreenProcess()
	{
		return isLockscreenProcess;
	}

	public static boolean isDebuggable()
	{
		return isDebuggable;
	}

	public static boolean isBeta()
	{
		return isBetaBuild;
	}

	public static boolean isNotFromPlayStore()
	{
		return isNotFromPlayStore;
	}

	public static boolean isX86()
	{
		// Checks only the primary ABI string reported by the build.
		return Build.CPU_ABI.equals("x86");
	}

	public static String getVersionName()
	{
		return versionName;
	}

	public static String getVersionCode()
	{
		// Returns "0" until onCreate has read the package info.
		return String.valueOf(versionCode);
	}

	public static String getVersionString()
	{
		// For example, name 5.0.1, cluster X and code 1234 give "5.0.1 X (1234)".
		return String.format("%s %s (%s)", getVersionName(), ConfigManager.getCluster(), getVersionCode());
	}

	public static ApiClient getUserSession()
	{
		return userSession;
	}

	public static String getCurrentPackageName()
	{
		// Before onCreate sets packageName, the framework's ActivityThread.currentPackageName is
		// called by reflection; if that throws, a fixed default package name is returned.
		if (TextUtils.isEmpty(packageName))
		{
			try
			{
				Class activityThread = Class.forName("android.app.ActivityThread");
				return (String) activityThread.getMethod("currentPackageName").invoke(null, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "com.landalor.android.lyrify";
			}
		}
		return packageName;
	}

	public static String getApiAppId()
	{
		return appConfig.getApiAppId();
	}

	public static String getFacebookAppId()
	{
		return appConfig.getFacebookAppId();
	}

	public static String getAnalyticsId()
	{
		return appConfig.getAnalyticsId();
	}

	public static void watchObject(Context context, Object object)
	{
		// The context's application object must be this class, or the cast throws; nothing is
		// watched when LeakCanary did not install.
		BaseApplication global = (BaseApplication) context.getApplicationContext();
		if (global.leakWatcher != null)
		{
			global.leakWatcher.watch(object);
		}
	}

	//====================================================================================== accessible application instance
	@SuppressWarnings("unchecked")
	public static <T extends BaseApplication> T getInstance()
	{
		try
		{
			// Returns the instance stored in onCreate, cast to the caller's chosen subclass type;
			// it is null before onCreate.
			return (T) instance;
		}
		catch (ClassCastException e)
		{
			return null;
		}
	}

	public static Context getAppContext()
	{
		return instance.getApplicationContext();
	}

	private SubscriptionHub lyricsCache;

	public SubscriptionHub getLyricsCache()
	{
		// Created on the first call and reused after that.
		if (lyricsCache == null) lyricsCache = new SubscriptionHub();
		return lyricsCache;
	}

	//====================================================================================== Executor

	static class MainThreadExecutor implements Executor
	{

		/**
		 * Each command is posted to the main looper, so it runs on the UI thread in post order,
		 * after execute has returned.
		 */
		private Handler handler = new Handler(Looper.getMainLooper());

		private MainThreadExecutor()
		{
		}

		@Override
		public void execute(Runnable command)
		{
			handler.post(command);
		}

	}

	/**
	 * Assigned in onCreate, so these are null if read before it runs.
	 */
	private Executor ioExecutor;
	private Executor networkExecutor;
	private Executor mainExecutor;

	public Executor getIoExecutor()
	{
		return ioExecutor;
	}

	public Executor getNetworkExecutor()
	{
		return networkExecutor;
	}

	private void initUserSession()
	{
		// Reads the token held by ConfigManager, so ConfigManager.init must already have run.
		String userToken = (String) ConfigManager.getValue("user_token");
		userSession = new ApiClient(getApplicationContext(), appConfig.getApiAppId(),
			appConfig.getApiSecret(), userToken, "1-androidapp", profileClient, isMainProcess());

		// Runs after userSession exists, so subclass code in initSecondary can use getUserSession.
		initSecondary();
	}

	private void initDebugSettings()
	{
		// Logging is enabled exactly when the build is debuggable.
		AppLogger.setEnabled(isDebuggable);

		onAppStart();
	}

	//====================================================================================== ConfigChange threaded init

	class InitThread extends Thread
	{
		InitThread()
		{
			super("Thread - " + InitThread.class.getName());
		}

		@Override
		public void run()
		{
			// Background priority keeps config reloads from competing with the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			try
			{
				// The main process reloads config and the lockscreen process reinitializes its
				// lockscreen; any other process goes straight to onContextReady.
				if (isMainProcess())
				{
					ConfigManager.loadConfig();
				}
				else if (isLockscreenProcess())
				{
					initLockscreen();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// A separate try, so onContextReady still runs when the reload above throws.
			try
			{
				onContextReady(getAppContext());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	void registerConfigReceiver()
	{
		// The guard stops a second call from registering a duplicate receiver.
		if (configReceiver != null) return;

		try
		{
			final IntentFilter filter = new IntentFilter("actionconfigchanged");
			configReceiver = new ConfigChangeReceiver();
			registerReceiver(configReceiver, filter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	class ConfigChangeReceiver extends BroadcastReceiver
	{
		private ConfigChangeReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// onReceive runs on the main thread, so each broadcast starts a new InitThread to do
			// the work off it.
			new InitThread().start();
		}
	}

	protected abstract void initAlbumArtLoader();

	protected abstract void initSecondary();

	protected abstract void initMedia();

	protected abstract void applyAnalyticsConfig();

	protected abstract void initDefaultLyricsSource();

	protected abstract void initLockscreen();

	protected abstract void initNetwork();

	/**
	 * Called from InitThread on a background thread after each config-change broadcast.
	 */
	protected abstract void onContextReady(Context ctx);

	protected abstract void onUltronStart();

	protected abstract void initNotificationListener();

	protected abstract void initAnalytics();

	protected abstract void initServices();

	protected abstract void onAppStart();

	protected abstract BaseGetConfigTask createProfileTask();

	/**
	 * Receives true when a new profile task was just created, or, with no stored token, when
	 * hasUserToken returned true.
	 */
	protected abstract void onProfileResult(boolean onProfileResultNeeded);

	/**
	 * Consulted only in non-media processes, and only when the stored user token is blank.
	 */
	protected abstract boolean hasUserToken();

	/**
	 * Called from the device-id callback right after userSession receives the stored token.
	 */
	protected abstract void onUserTokenReady(Context context, String userToken);
}
