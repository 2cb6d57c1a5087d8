package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.services.ScrobblerService;
import com.landalor.android.ui.lockscreen.LockscreenManager;
import com.landalor.android.ui.lockscreen.LockscreenService;
import com.landalor.chromecast.model.ChromecastRemoteTrack;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import io.branch.referral.Branch;

/**
 * Abstract {@link BaseApplication} holding the shared initializations
 * and the global application state.
 */
@SuppressLint("NewApi")
public abstract class MxmApplication extends BaseApplication {
	
	/** The preference store. */
	private static MxmSettings preferenceStore;
	
	/** The last known current artist. */
	private static String currentArtist;
	
	/** The last known current title. */
	private static String currentTitle;
	
	/** The key of the current track. */
	private static ValidatedLongPair currentTrackKey = null;
	
	/** The last track played. */
	private static ModelTrack lastTrack = null;
	
	/** The track cache. */
	private static Hashtable<ValidatedLongPair, ModelTrack> trackCache = new Hashtable<ValidatedLongPair, ModelTrack>(30);

	/** The foreground tracker. */
	private static ForegroundTracker foregroundTracker;
	
	/** The tablet cache. */
	private static Boolean tabletCache = null;

	/** The update manager. */
	private static UpdateInfo updateManager;

	/** True if the app was launched as a click free experience. */
	private static boolean clickFree = false;
	
	/** True if the click free intent was already parsed. */
	private static boolean clickFreeParsed = false;

	/** The Chromecast state. */
	private static int castState = 0;

	/** The cast player status. */
	private static int castPlayerStatus = 0;
	
	/** The Chromecast device name. */
	private static String castDeviceName = null;

	/** True if the installation is a fresh install. */
	private static boolean firstInstall = false;
	
	/** True if the app version changed since the last stored one. */
	private static boolean versionChanged = false;

	/** True if the app startup failed and the permission is pending. */
	private boolean permissionPending = false;
	
	/**
	 * Gets the single instance of MxmApplication.
	 *
	 * @return  single instance of MxmApplication
	 */
	public static MxmApplication getAppInstance() {
		// The cast yields null while no instance exists, which getDefaultActivityClass relies on;
		// it fails only if the registered instance is some other BaseApplication subclass.
		return (MxmApplication)getInstance();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs right after super.attachBaseContext so the base context is already attached when
		// DexSupport.install receives this.
		DexSupport.install(this);
	}

	@Override
	protected void initNetwork() {
		profileClient = new ProfileClient(getApplicationContext());
	}

	@Override
	protected void initServices() {
		// The lockscreen receiver is registered in the main, notifications, lockscreen and media
		// processes.
		if (isMainProcess() || isNotificationsProcess() || isLockscreenProcess() || isMediaProcess()) {
			LockscreenReceiver.register(this);
		}
	}

	@Override
	protected void initSecondary() {
		CaptchaNotifier.start(CaptchaUtils.getCaptchaId());
	}

	@Override
	protected void applyAnalyticsConfig() {
		AnalyticsHelper.configure(
				(Boolean) ConfigManager.getValue("mxm_enable_google_analytics"),
				isDebuggable());
	}

	@Override
	protected boolean hasUserToken() {
		return ConfigManager
			.hasUserToken();
	}

	@Override
	protected BaseGetConfigTask createProfileTask() {
		return (GetConfigTask) AsyncTaskUtils.executeOnThreadPool(
				new GetConfigTask(false), getApplicationContext());
	}

	@Override
	protected void onUserTokenReady(Context context, String token) {
		AppTokenHelper.getOrReplaceInstance().onUserTokenUpdated(context, token);
	}

	@Override
	protected void onProfileResult(boolean newProfilePresent) {
		// make sure the receipt token is the android app one
		String receiptToken = getSharedPreferences(
			"com.landalor.android.settings.sharedpreferences",
			ConfigManager.getPrefsMode())
			.getString("GetTokenAsyncTask.RECEIPT_PREFERENCE", null);
		// A missing or different receipt token is overwritten with the app value.
		if (receiptToken == null || !receiptToken.equals("1-androidapp")) {
			InappHelper.saveReceiptToken(getApplicationContext(), "1-androidapp");
		}
		// Without storage permission the user info send is deferred; PermissionGrantListener
		// retries it when the permission arrives.
		if (!newProfilePresent) {
			// check if some purchase token is stored and send to server
			ReceiptService.checkIfHavePurchaseToSend(
					getApplicationContext());
			// The purchase check above runs regardless of the storage permission.
			if (!PermissionsHelper.hasStoragePermissions(this)) {
				setPermissionPending();
			} else {
				UserInfoSender.sendUserInfoIfDue(this);
			}
		}
	}

	/**
	 * Analytics start with tracking off; applyAnalyticsConfig turns it on when the remote config
	 * allows it.
	 */
	@Override
	protected void initAnalytics() {
		AnalyticsHelper2.configure(false, isDebuggable());
	}

	@Override
	protected void onAppStart() {
		DebugLog.setEnabled(isDebuggable());
		StreamingLog.setEnabled(isDebuggable());
	}

	@Override
	protected void onUltronStart() {
		// The config client is set before the preference store, whose listener writes into
		// ConfigManager.
		ConfigManager.init(getApplicationContext(), profileClient);
		initPreferenceStore(getApplicationContext());
	}

	@Override
	protected void initLockscreen() {
		// The lockscreen process loads config, purchases and login state itself before starting
		// the lockscreen.
		if (isLockscreenProcess()) {
			// load preliminary config for lockscreen
			ConfigManager.loadPreliminaryConfig(this);
			// init iap for lockscreen
			InappHelper.loadLocalPurchases(this);
			InappHelper.loadActiveProducts(this);
			InappHelper.loadInappProducts(this);
			UserAccountManager.refreshLoggedIn(this);
			// fetch ads, if needed
			if (isAdsEnabled()) {
				NativeAdFetcher.getInstance(this).refresh(this);
			}
			// register for config received
			registerConfigReceiver();
			LockscreenManager.startLockscreen(this);
		} else {
			LockscreenManager.stopLockscreen(this);
			LockscreenService.startLockscreen(this);
		}
	}

	@Override
	protected void initNotificationListener() {
		NotificationListenerHelper.enableNotificationListener(getApplicationContext());
	}

	@Override
	protected void initDefaultLyricsSource() {
		DefaultLyricsSource.init(this);
	}

	@Override
	protected void initAlbumArtLoader() {
		AlbumArtLoader.getAlbumArtLoader().init(this);
	}

	@Override
	protected void initMedia() {
		// Runs first in initMedia so firstInstall and versionChanged are set before anything reads
		// them.
		saveVersionInfo();

		InappHelper.init(getApplicationContext());
		// init branch session
		if (isMainProcess()) {
			Branch.init(this);
		}
		// init dark mode manager
		DarkModeManager.init(this);
		// init the preference store
		initPreferenceStore(getApplicationContext());
		// clear cache
		trackCache = new Hashtable<ValidatedLongPair, ModelTrack>(30);
		// register media button receiver
		// depending on the settings, we'll use normal or super priority
		registerMediaButtonReceiver(
			getApplicationContext(),
			(Boolean) preferenceStore.getSetting(14));
		// start twitter init (safe)
		new Thread("Thread - " + this.getClass().getName() + " ~ Twitter") {

			@Override
			public void run() {
				try {
					// Delays Twitter setup by 3 s; only an interruption of the sleep is caught
					// here.
					sleep(3000);
					TwitterHelper.initTwitter(
							MxmApplication.this.getApplicationContext());
				} catch (InterruptedException e) {
					AppLogger.errorWithThrowable("Global", "Error while init-ing Twitter (external DEX)", e);
				}
			};

		}.start();
		// start last.fm init if media process
		if (isMediaProcess() && LastFmManager.hasStoredSession(this)) {
			new Thread("Thread - " + this.getClass().getName() + " ~ LastFm") {

				@Override
				public void run() {
					try {
						// Delays the Last.fm restore by 4 s; any exception from it is logged
						// instead of ending the thread badly.
						sleep(4000);
						LastFmManager.restoreSession(getApplicationContext());
					} catch (Exception e) {
						AppLogger.errorWithThrowable("Global", "Error while init-ing Last.FM (external DEX)", e);
					}
				};
			}.start();
		}
		// stop scrobbler service if user preference is false
		if (!(Boolean)getPreferenceStore().getSetting(0)) {
			stopService(new Intent(this, ScrobblerService.class));
		}
		// reset plugged-in headset preferences if needed
		SharedPreferences prefs = this.getSharedPreferences(
				"com.landalor.android.settings.sharedpreferences",
				ConfigManager.getPrefsMode());
		// Defaults to true, so the headset values are reset on the first start without the flag;
		// the flag is then written false on every start, so the reset happens only once.
		if (prefs.getBoolean("SettingsFragment.reset_headset_settings", true)) {
			// Values are staged without saving and written together by the single save below.
			preferenceStore.setValue(10, true,  false);
			preferenceStore.setValue(11, false, false);
			preferenceStore.setValue(12, false, false);
			preferenceStore.setValue(13, true,  false);
			preferenceStore.setValue(14, false, false);
			preferenceStore.save();
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("SettingsFragment.reset_headset_settings", false);
		editor.apply();

		// register a broadcast receiver for login changes
		IntentFilter loginChangedFilter = new IntentFilter("com.landalor.android.streaming.LOGIN_CHANGED");
		registerReceiver(new LoginChangedReceiver(), loginChangedFilter);

		// register listener to detect when the permissions are granted
		registerReceiver(new PermissionGrantListener(),
			PermissionsHelper.createPermissionGrantedFilter());
		// if we are in main process and we have storage permission,
		// start the genre and folder services
		if (isMainProcess() && PermissionsHelper.hasStoragePermissions(this)) {
			getIoExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// Permission is checked again on the IO thread because it can change between
					// scheduling and running.
					if (PermissionsHelper.hasStoragePermissions(MxmApplication.this)) {
						// Genre and folder services start only when the playlist count is above
						// zero.
						if (SpotifyHelper.getPlaylistCount(MxmApplication.this) > 0) {
							GenreService.start(MxmApplication.this);
							FolderService.start(MxmApplication.this);
						}
					}
				}
			});
		}
		// register also a Chromecast listener
		if (isMainProcess()) {
			IntentFilter castListFilter = new IntentFilter();
			castListFilter.addAction(MediaPlaybackService.ACTION_PLAYBACK_CHANGED);
			// Any playback change broadcast ends the current Chromecast session.
			registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					ChromecastManager.getInstance().endSession();
				}
			}, castListFilter);
			// and a cast state listener
			ChromecastManager.getInstance().addStatusListener(new CastStatusListener() {
				@Override
				public void onTrackChanged(ChromecastRemoteTrack track) {}
				@Override
				public void onTrackStarted() {}
				@Override
				public void onConnectionStatusChanged(int connected) {
					castState = connected;
					// The device name is taken from getDeviceFriendlyName as it stands.
					castDeviceName = ChromecastManager.getInstance().getDeviceFriendlyName();
				}
				@Override
				public void onPlayerStatusChanged(int status) {
					// The player status value is what getCastPlayerStatus returns.
					castPlayerStatus = status;
				}
			});
		}
		WearUtils.connectWear(this);
		FacebookLikeUtils.reset(this);
		// register the visibility tracker
		if (!ViewUtils.isPreIceCreamSandwich()) {
			foregroundTracker = ForegroundTracker.getInstance(this);
			registerActivityLifecycleCallbacks(foregroundTracker);
		}
		// clear call to actions
		CallToActionManager.clearAllActionStates(this);
		if (isMainProcess()) {
			// initialize lyrics cache
			LyricsCacheManager.init(this);
			// init fragment state cache
			FragmentStateCache.initCache();
			// initialize the music cache and query it in background
			MyMusicCache.initialize(this);
			getIoExecutor().execute(new Runnable() {
				@Override
				public void run() {
					MyMusicCache.queryAll();
				}
			});
		}
		SpotifyHelper3.connectSpotify(this, 1);
		UserAccountManager.refreshLoggedIn(this);
		if (isMainProcess()) {
			FloatingPermissionService.sendUpdateNotificationIfNeeded(this);
		}
		LyricsThemeManager.init(this);
	}

	@Override
	protected void onContextReady(Context context) {
		if (isMainProcess()) {
			GcmHelper.register(context, false, true);
			// schedule fetching of a Native Ad
			NativeAdFetcher.getInstance(context).refresh(context);
			// Lockscreen info is sent only while the lockscreen is active.
			if (LockscreenManager.isLockscreenEnabled(context)) {
				AnalyticsHelper.sendLockscreenInfo(context);
			}
			// sync crowd notifications
			CrowdNotificationsHelper.syncNotifications(context);
		}
		// send the pending events
		AnalyticsHelper.sendMxmEventsBatch(context);
	}

	/**
	 * Saves version info.
	 */
	private void saveVersionInfo() {
		// check if the app version has been changed since the last open
		try {
			SharedPreferences globalVersionPref = this.getSharedPreferences(
					"Global.GLOBAL_VERSION_SP",
					ConfigManager.getPrefsMode());
			SharedPreferences interestingOldPref = this.getSharedPreferences(
					"com.landalor.android.ui.phone.MXMLoginActivity.SHARE_PREF",
					ConfigManager.getPrefsMode());
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int code = pinfo.versionCode;
			String name = pinfo.versionName;
			// Three cases: a fresh install, a migration from the old login preferences, or a
			// normal start compared against the stored current code.
			if (!globalVersionPref.contains("Global.GLOBAL_VERSION_SP.CURRENT_VERSION_CODE")) {
				SharedPreferences.Editor editor = globalVersionPref.edit();
				// migration from the old version preferences
				if (!interestingOldPref.contains("com.landalor.android.ui.phone.MXMLoginActivity.SHARE_PREF.SHARE_PREF_LAST_VERSIONCODE")) {
					// Fresh install: last and current both get the installed version, so a later
					// comparison starts from here.
					editor.putInt("Global.GLOBAL_VERSION_SP.LAST_VERSION_CODE", code);
					editor.putString("Global.GLOBAL_VERSION_SP.LAST_VERSION_NAME", name);
					// first install
					firstInstall = true;
				} else {
					// Migration marks versionChanged even if the old stored code equals the
					// installed one.
					editor.putInt("Global.GLOBAL_VERSION_SP.LAST_VERSION_CODE",
							interestingOldPref.getInt("com.landalor.android.ui.phone.MXMLoginActivity.SHARE_PREF.SHARE_PREF_LAST_VERSIONCODE", code));
					editor.putString("Global.GLOBAL_VERSION_SP.LAST_VERSION_NAME",
							interestingOldPref.getString("com.landalor.android.ui.phone.MXMLoginActivity.SHARE_PREF.SHARE_PREF_LAST_VERSIONNAME", name));
					// version upgraded
					versionChanged = true;
				}
				editor.putInt("Global.GLOBAL_VERSION_SP.CURRENT_VERSION_CODE", code);
				editor.putString("Global.GLOBAL_VERSION_SP.CURRENT_VERSION_NAME", name);
				editor.apply();
			} else {
				// check version code
				int currentCode = globalVersionPref.getInt("Global.GLOBAL_VERSION_SP.CURRENT_VERSION_CODE", 0);
				// May be null, and then the last version name is stored as null.
				String currentName = globalVersionPref.getString("Global.GLOBAL_VERSION_SP.CURRENT_VERSION_NAME", null);
				// Only an increase counts, e.g. stored 120 and installed 125 makes last 120,
				// current 125 and sets versionChanged; an equal or lower code leaves prefs and
				// flags untouched.
				if (code > currentCode) {
					SharedPreferences.Editor editor = globalVersionPref.edit();
					// the stored current version becomes the last version
					editor.putInt("Global.GLOBAL_VERSION_SP.LAST_VERSION_CODE", currentCode);
					editor.putString("Global.GLOBAL_VERSION_SP.LAST_VERSION_NAME", currentName);
					editor.putInt("Global.GLOBAL_VERSION_SP.CURRENT_VERSION_CODE", code);
					editor.putString("Global.GLOBAL_VERSION_SP.CURRENT_VERSION_NAME", name);
					editor.apply();
					// version upgraded
					versionChanged = true;
				}
			}
		} catch (Exception e) {
			// On any failure firstInstall and versionChanged keep their false defaults.
			AppLogger.errorWithThrowable("Global", "Error reading/writing version names and/or codes", e);
		}
	}

	/**
	 * Inits the preference store.
	 *
	 * @param context
	 *            the context
	 */
	private static void initPreferenceStore(Context context) {
		// init settings
		preferenceStore = new MxmSettings(
			context,
			new SettingsHolder.Listener() {
				@Override
				public void onLoaded() {}
				// Reloads the config first so the three copied settings are written over the
				// latest stored config.
				@Override
				public void onSaved() {
					// copy the settings into the configuration
					ConfigManager.loadConfig();
					Object value = preferenceStore.getSetting(0);
					ConfigManager.putValue(
							"settings_enable_scrobbling", value);
					value = preferenceStore.getSetting(1);
					ConfigManager.putValue(
							"settings_pause_music_on_fingerprint", value);
					value = preferenceStore.getSetting(2);
					ConfigManager.putValue(
							"settings_widget_automatic_fingerprint", value);
					ConfigManager.saveConfig();
				}
				@Override
				public void onBeforeSave() {}
			});
		preferenceStore.setAutoSave(true);
		// initialize the unset timer settings from setting 25
		if ((Integer)preferenceStore.getSetting(27) == -1) {
			int value = (Integer)preferenceStore.getSetting(25);
			preferenceStore.setValue(27, value, false);
			preferenceStore.setValue(28, value, false);
			preferenceStore.setValue(29, value, false);
			// Because the values are saved, a later call (initUltronStart and initMedia both call
			// this) finds setting 27 set and skips seeding.
			preferenceStore.setValue(33, value, false);
		}
		// store changes
		preferenceStore.save();
	}

	/**
	 * Query if the current device is a tablet or a phone.
	 *
	 * @param context
	 *            the context
	 * @return true, if current device is a tablet
	 */
	public static boolean isTablet(Context context) {
		// The first result is cached for the process lifetime; later contexts are ignored, and a
		// resource failure caches false.
		if (tabletCache == null) {
			try {
				tabletCache = context.getResources().getBoolean(
						R.bool.is_tablet);
			} catch (Exception e) {
				tabletCache = false;
			}
		}
		return tabletCache;
	}
	
	/**
	 * Registers the media button receiver.
	 *
	 * @param context the context
	 * @param activateSuperHighPriority set to true to activate super high priority (use only if we have the user's permission)
	 */
	public static void registerMediaButtonReceiver(Context context, boolean activateSuperHighPriority) {
		// create filter
		final IntentFilter mediaButtonFilter = new IntentFilter();
		mediaButtonFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonFilter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// a headset or Bluetooth device connecting, for the headset options that resume
		mediaButtonFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		mediaButtonFilter.addAction(android.bluetooth.BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		// priority 1000 for super high priority, else -1000
		mediaButtonFilter.setPriority(activateSuperHighPriority ? 1000 : -1000);
		// register receiver
		context.registerReceiver(new MediaButtonReceiver(), mediaButtonFilter);
	}

	/**
	 * Returns a boolean indicating if the user must login or can skip the login screen.
	 *
	 * @return  true if the user can skip login
	 */
	public static boolean canSkipLogin() {
		// A null config value would fail when unboxed; monkey test runs may always skip login.
		return (Boolean) ConfigManager.getValue("can_skip_login")
			|| ActivityManager.isUserAMonkey();
	}

	/**
	 * Returns a boolean indicating if there are good conditions to start any service.
	 *
	 * @return  true if there are usable services
	 */
	public static boolean canUseServices() {
		// Any exception, including a missing config, yields false.
		try {
			return (!InappHelper.isAdsFree() || isDebuggable())
				&& ConfigManager.getFloatingBubblesConfig().isEnabled();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Checks if the app is not ads free or is debuggable.
	 *
	 * @return true We can
	 */
	public static boolean isOnlineOrClickFree() {
		try {
			return !InappHelper.isAdsFree() || isDebuggable();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns a boolean indicating if there are good conditions to enable lyrics display.
	 *
	 * @return  true if lyrics are fit
	 */
	public static boolean isLyricsEnabled() {
		try {
			return (!InappHelper.isAdsFree() || isDebuggable())
				&& ConfigManager.getFloatingBubblesConfig().isLyricsAvailable();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns a boolean indicating if we should start fetching ads in the current session.
	 *
	 * @return true if we should fetch native ads
	 */
	public static boolean isAdsEnabled() {
		try {
			return (!InappHelper.isAdsFree() || isDebuggable())
				&& ConfigManager.getService(ServiceType.APPADS)
						.getConfig().isEnabled();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns a boolean indicating if ads are allowed in this session.
	 *
	 * @return true, if we can display ads in this session
	 */
	public static boolean isAdsAllowed() {
		try {
			// Same condition as isAdsEnabled.
			return (!InappHelper.isAdsFree() || isDebuggable())
				&& ConfigManager.getService(ServiceType.APPADS)
						.getConfig().isEnabled();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The app's billing key: the Base64 RSA public key Play signs in-app purchases with, kept in
	 * config.xml beside the app's other keys. None ships (the value is empty), so BillingHelper
	 * verifies no purchase signature.
	 */
	public static String getPublicKey() {
		return getAppContext().getString(R.string.config_billing_public_key);
	}

	/**
	 * Gets the preference store.
	 *
	 * @return the preference store
	 */
	public static MxmSettings getPreferenceStore() {
		return preferenceStore;
	}

	/**
	 * Gets the current artist.
	 *
	 * @return the current artist
	 */
	public static String getCurrentArtist() {
		return currentArtist;
	}

	/**
	 * Gets the current title.
	 *
	 * @return the current title
	 */
	public static String getCurrentTitle() {
		return currentTitle;
	}

	/**
	 * Gets the current track.
	 *
	 * @return the current track
	 */
	public static ModelTrack getCurrentTrack() {
		// Null when no key is set or the cache was replaced since the key was stored.
		return currentTrackKey != null ? trackCache.get(currentTrackKey) : null;
	}

	/**
	 * Gets the last track played.
	 * 
	 * @return the last track played
	 */
	public static ModelTrack getLastTrack() {
		return lastTrack;
	}

	/**
	 * Sets the last track played.
	 * 
	 * @param track the last track played
	 */
	public static void setLastTrack(ModelTrack track) {
		lastTrack = track;
	}

	/**
	 * Sets the current track.
	 *
	 * @param key the key of the current track
	 * @param track the current track
	 * @param artist the current artist
	 * @param title the current title
	 */
	public static void setCurrentTrack(
			ValidatedLongPair key, ModelTrack track,
			String artist, String title) {
		currentArtist = artist;
		currentTitle = title;
		currentTrackKey = key;
		// A null key clears the current track without touching cached entries; with a non-null key
		// the track must be non-null, as Hashtable rejects null values.
		if (key != null) {
			// Entries are never removed; 30 is only the initial capacity, not a limit.
			trackCache.put(key, track);
		}
	}
	
	/**
	 * Registers the update manager.
	 *
	 * @param context the context
	 * @param updateManager the update manager
	 */
	public static void registerUpdateManager(Context context, UpdateInfo updateManager) {
		MxmApplication.updateManager = updateManager;
		// notify that the update info changed
		Intent updateBroaadcast = new Intent("MXMUpdate.ACTION_APP_UPDATE_CHANGED");
		// Limited to this package so only the app's own receivers get the update notice.
		updateBroaadcast.setPackage(context.getPackageName());
		context.sendBroadcast(updateBroaadcast);
	}
	
	/**
	 * Gets the update manager.
	 * 
	 * @return the update manager
	 */
	public static UpdateInfo getUpdateManager() {
		return updateManager;
	}
	
	/**
	 * Creates the update dialog, if an update manager is registered.
	 *
	 * @param activity the activity
	 * @param listener the dismiss listener
	 * @return the alert dialog
	 */
	public static AlertDialog showUpdateDialog(MxmBaseActivity activity, DialogInterface.OnDismissListener listener) {
		// Null when no update manager was registered.
		if (updateManager == null) {
			return null;
		}
		return updateManager.createDialog(activity, getUpdateManager(), "com.landalor.android.settings.sharedpreferences", listener);
	}
	
	/**
	 * Inits the update manager.
	 *
	 * @param context the context
	 */
	public static void initUpdateManager(Context context) {
		// Reuses an existing manager, but reloads and broadcasts on every call.
		if (updateManager == null) {
			updateManager = new UpdateInfo();
		}
		updateManager.load(context, "com.landalor.android.settings.sharedpreferences");
		registerUpdateManager(context, updateManager);
	}
	
	/**
	 * True if the application is in the background.
	 *
	 * @return true, if the application is in the background
	 */
	public static boolean isInBackground() {
		return foregroundTracker != null && foregroundTracker.isInBackground();
	}

	/**
	 * Sets that the permission state is pending.
	 */
	public void setPermissionPending() {
		this.permissionPending = true;
	}

	/**
	 * Returns the click free state.
	 *
	 * @return true, if it is a click free experience
	 */
	public static boolean isClickFree() {
		return clickFree;
	}
	
	/**
	 * Parses the given intent without forcing a new inspection.
	 *
	 * @param i the intent
	 * @return true, if clickfree
	 */
	public static boolean checkClickFree(Intent i) {
		return parseClickFreeIntent(i, false);
	}

	/**
	 * Parses the given intent from the initialization splashscreen.
	 *
	 * @param intent the intent
	 * @param force whether or not to force inspection
	 * @return true, if clickfree
	 */
	public static boolean parseClickFreeIntent(Intent intent, boolean force) {
		// Unless forced, a true result sticks, and after the first parse the cached value is
		// returned without reading the new intent.
		if (!force && (clickFree || clickFreeParsed))
			return clickFree;

		// A null intent turns click free off, even on a forced parse.
		if (intent == null) {
			clickFree = false;
		} else {
			final boolean fromDeepLinking = intent.getBooleanExtra(
					"MXMActionCatcherActivity.EXTRA_FROM_DEEPLINKING", false);
			final boolean isClickFree = intent.getBooleanExtra(
					"MXMActionCatcherActivity.EXTRA_CLICK_FREE", false);
			final boolean fromGoogleNow = !TextUtils.isEmpty(intent.getAction())
					&& "com.googlenow.actions.START_MUSICID".equals(intent.getAction());
			// Any one of the three sources is enough to enable click free.
			clickFree = isClickFree || fromDeepLinking || fromGoogleNow; 
			AppLogger.debug("Global", "ClickFree fromDeepLinking -> "
					+ fromDeepLinking);
			AppLogger.debug("Global", "ClickFree isClickFree -> "
					+ isClickFree);
			AppLogger.debug("Global", "ClickFree fromGoogleNowAction -> "
					+ fromGoogleNow);
			AppLogger.debug("Global", "ClickFree mIsClickFreeExperience -> "
					+ clickFree);
		}
		clickFreeParsed = true;
		return clickFree;
	}

	/**
	 * Gets the Chromecast state.
	 *
	 * @return the Chromecast state
	 */
	public static int getCastState() {
		return castState;
	}

	/**
	 * Gets the cast player status.
	 *
	 * @return the cast player status
	 */
	public static int getCastPlayerStatus() {
		return castPlayerStatus;
	}

	/**
	 * Gets the device name.
	 *
	 * @return the device name
	 */
	public static String getCastDeviceName() {
		return castDeviceName;
	}

	/**
	 * Gets the default activity class, {@link SettingsActivity} if there is no instance.
	 *
	 * @return the default activity class
	 */
	public static Class<? extends MxmActivity> getDefaultActivityClass() {
		// Falls back to SettingsActivity when no instance exists.
		return getAppInstance() == null
			? SettingsActivity.class
			: getAppInstance().initUserSession();
	}

	/**
	 * Returns the class to use for the default activity.
	 *
	 * @return the class of the default activity for this session
	 */
	abstract Class<? extends MxmActivity> initUserSession();

	/**
	 * Lockscreen activity: base class returns default implementation.
	 *
	 * @return the class of the lockscreen settings to use
	 */
	public Class<?> getLockscreenSettingsClass() {
		return LockscreenSettingsActivity.class;
	}

	/**
	 * No build of this app turns the preinstall check off; PreinstallHelper's own flags
	 * (isPreinstalled, isBetaUser) decide whether it starts anything.
	 */
	public static boolean isPreinstallDisabled() {
		return false;
	}

	/**
	 * True on the first start after a fresh install (set by saveVersionInfo in initMedia).
	 *
	 * @return true if this is a fresh install
	 */
	public static boolean isFirstInstall() {
		return firstInstall;
	}

	/**
	 * Returns if the version as been upgraded.
	 * 
	 * @return true if the version has changed
	 */
	public static boolean isVersionChanged() {
		return versionChanged;
	}

	/**
	 * Returns if the version as been upgraded.
	 *
	 * @param context the context
	 * @param compareString true to compare version strings
	 * @return true if the version has changed
	 */
	public static boolean isVersionUpgraded(Context context, boolean compareString) {
		if (!compareString) {
			return isVersionChanged();
		} else {
			try {
				String current = getCurrentVersionName(context);
				String last = getLastVersionName(context);
				// With string comparison a code bump that keeps the same name, or a missing name,
				// returns false.
				return isVersionChanged() && current != null && last != null && !current.equals(last);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Retrieve the current app version name.
	 *
	 * @param context the context
	 * @return the current version name, null if it fails
	 */
	public static String getCurrentVersionName(Context context) {
		try {
			return context.getSharedPreferences("Global.GLOBAL_VERSION_SP", ConfigManager.getPrefsMode()).
					getString("Global.GLOBAL_VERSION_SP.CURRENT_VERSION_NAME", null);
		} catch (Exception e) {
			AppLogger.warnWithThrowable("Global", "Failed to retrieve last version name from prefs", e);
			return null;
		}
	}

	/**
	 * Retrieve the saved version name.
	 *
	 * @param context the context
	 * @return the last saved version name, null if it fails
	 */
	public static String getLastVersionName(Context context) {
		try {
			return context.getSharedPreferences("Global.GLOBAL_VERSION_SP", ConfigManager.getPrefsMode()).
					getString("Global.GLOBAL_VERSION_SP.LAST_VERSION_NAME", null);
		} catch (Exception e) {
			AppLogger.warnWithThrowable("Global", "Failed to retrieve last version name from prefs", e);
			return null;
		}
	}

	/**
	 * The app's API client and user session (created in BaseApplication.initUserSession). The
	 * accessors below are the names the screens and services reach it by.
	 *
	 * @return the API client, null before the main-process start created it
	 */
	public static ApiClient getApi() {
		return getUserSession();
	}

	public static ApiClient getApiClient() {
		return getUserSession();
	}

	public static ApiClient getApiService() {
		return getUserSession();
	}

	public static ApiClient getMxmService() {
		return getUserSession();
	}

	public static ApiClient getApp() {
		return getUserSession();
	}

	public static ApiClient getReportService() {
		return getUserSession();
	}

	public static ApiClient getLyricsFetcher() {
		return getUserSession();
	}

	public static ApiClient getTrackFetcher() {
		return getUserSession();
	}

	public static ApiClient getModelTrack() {
		return getUserSession();
	}

	public static ApiClient getAccountHelper() {
		return getUserSession();
	}

	/**
	 * Reads the click-free flags of an intent that starts or returns to an activity.
	 *
	 * @param intent the intent
	 * @return true, if click free
	 */
	public static boolean handleIntent(Intent intent) {
		return parseClickFreeIntent(intent, false);
	}

	/**
	 * Reads the click-free flags of an intent; with force, a new intent is inspected again.
	 *
	 * @param intent the intent
	 * @param force whether or not to force inspection
	 * @return true, if click free
	 */
	public static boolean handleIntent(Intent intent, boolean force) {
		return parseClickFreeIntent(intent, force);
	}

	/**
	 * Returns the click free state.
	 *
	 * @return true, if it is a click free experience
	 */
	public static boolean clickFree() {
		return isClickFree();
	}

	/**
	 * True while one of the app's activities is visible.
	 *
	 * @return true, if the application is in the foreground
	 */
	public static boolean isForeground() {
		return !isInBackground();
	}

	/**
	 * The package name, as the prefix of the app's intent actions and extras.
	 *
	 * @return the package name
	 */
	public static String getPackagePrefix() {
		return getCurrentPackageName();
	}

	public static String getAppPackageName() {
		return getCurrentPackageName();
	}

	public static String getOwnPackageName() {
		return getCurrentPackageName();
	}

	public static String getAppPackage() {
		return getCurrentPackageName();
	}

	public static String getPackageNameString() {
		return getCurrentPackageName();
	}

	/**
	 * The authority of the app's content provider (ScheduleProvider), as the manifest declares it.
	 *
	 * @return the provider authority
	 */
	public static String getProviderAuthority() {
		return getCurrentPackageName() + ".provider";
	}

	/**
	 * The class of the home activity.
	 *
	 * @return the main activity class
	 */
	public static Class<? extends MxmActivity> getMainActivityClass() {
		return getDefaultActivityClass();
	}

	/**************************************************************************
	 * INNER CLASSES
	 *************************************************************************/
	
	/**
	 * Tracks the application's visibility.
	 */
	static class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

		private int resumedCount;
		private int pausedCount;
		private int startedCount;
		private int stoppedCount;
		private WeakReference<Context> contextRef;
		private Handler handler;
		private boolean started, restorePending;
		private static ForegroundTracker instance;

		/**
		 * Create new ForegroundTracker instance.
		 */
		private ForegroundTracker(Context context) {
			this.contextRef = new WeakReference<Context>(context);
			this.resumedCount = 0;
			this.pausedCount = 0;
			this.startedCount = 0;
			this.stoppedCount = 0;
			// The handler posts to the looper of the thread that creates the tracker.
			this.handler = new Handler();
		}

		public static ForegroundTracker getInstance(Context context) {
			// Singleton; the context passed on the first call is the one kept, later contexts are
			// ignored.
			if (instance == null)
				instance = new ForegroundTracker(context);
			return instance;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
			// update visibility only in non-lockscreen processes
			if (isLockscreenProcess()) {
				// nothing else to do
				return;
			} else {
				AppLogger.debug("MXMLifecycleDIO", "created (visibile  " + (this.resumedCount > this.pausedCount ));
			}
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// update visibility only in non-lockscreen processes
			if (isLockscreenProcess()) {
				// nothing else to do
				return;
			} else {
				AppLogger.debug("MXMLifecycleDIO", "destroyed (visibile  " + (this.resumedCount > this.pausedCount ));
			}

			SessionManager.onActivityDestroyed(activity, isInBackground());
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// update visibility only in non-lockscreen and media processes
			if (isMediaProcess() || isLockscreenProcess()) {
				// nothing else to do
				return;
			}
			this.resumedCount++;
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// update visibility only in non-lockscreen and media processes
			if (isMediaProcess() || isLockscreenProcess()) {
				// nothing else to do
				return;
			}
			this.pausedCount++;
			AppLogger.debug("MXMLifecycle", "application is in foreground: " + (this.resumedCount > this.pausedCount));
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			// nothing to do
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// update visibility only in non-lockscreen and media processes
			if (isMediaProcess() || isLockscreenProcess()) {
				// nothing else to do
				return;
			}
			// Runs once per foreground cycle; started is reset only by the delayed background
			// runnable in onActivityStopped.
			if (!started) {
				started = true;
				StreamingManager.getInstance().bindAll(activity);
				// init the Chromecast support
				ChromecastManager.getInstance().initialize(activity, PlaceholderCoverFactory.createPlaceholderCover());
				// init session
				if (SessionManager.onAppForeground(activity)) {
					InterstitialManager.init(activity);
				}
				AnalyticsHelper.flushQueuedEvents();
			}
			this.startedCount++;
			// save visibility for multiprocess support
			saveVisibleState();
			if (restorePending) {
				UltronHelper.stopUltronService(activity, true);
				restorePending = false;
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// update visibility only in non-lockscreen and media processes
			if (isMediaProcess() || isLockscreenProcess()) {
				// nothing else to do
				return;
			}
			this.stoppedCount++;
			AppLogger.debug("MXMLifecycle", "application in BACKGROUND: " + !isVisible());
			// launch background detected
			if (isInBackground()) {
				// close session if needed
				SessionManager.onAppBackground(activity);
				// schedule reminder
				FloatingPermissionService.scheduleReminder(activity, 
						"com.landalor.android.service.FloatingPermissionService.APP");
				AnalyticsHelper.flushQueuedEvents();
				// save visibility for multiprocess support
				saveVisibleState();

				if (this.contextRef != null && this.contextRef.get() != null) {
					// set that we have sent the app to background
					SharedPreferences.Editor sharedPrefEditor = this.contextRef.get().getSharedPreferences(
							"CredentialService.PREF_TEMP_CREDENTIALS_STORAGE", ConfigManager.getPrefsMode()).edit();
					sharedPrefEditor.putBoolean("CredentialService.PREF_TEMP_CREDENTIALS_STORAGE.PREF_TEMP_CREDENTIALS_STORAGE_SENT_TO_BG", true);
					sharedPrefEditor.apply();

					// The 1 ms delay moves the work to a later message, and the check is repeated
					// then, so an activity started in between keeps the app in foreground and
					// cancels the background work.
					this.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// if we are still in background
							// notify the changes to the widget
							if (isInBackground()) {
								com.landalor.android.appwidget.AppWidgetController.notifyAppBackground(ForegroundTracker.this.contextRef.get());
								restoreFloatingWindow();
								// The next onActivityStarted consumes this flag to stop the Ultron
								// service once.
								restorePending = true;
								// Clearing started lets the next onActivityStarted run the
								// one-time foreground setup again.
								started = false;
								StreamingManager.getInstance().unbindAll(activity);
								ChromecastManager.getInstance().destroy(activity);
							}
						}

					}, 1);
				}
			}
		}

		private void saveVisibleState() {
			if (this.contextRef != null && this.contextRef.get() != null) {
				AppLogger.debug("MXMLifecycleDIO", "saving " + isVisible() );
				SharedPreferences.Editor sharedPrefEditor = this.contextRef.get().getSharedPreferences(
						"PREF_BACKGROUND_STATE_MULTIPROCESS", ConfigManager.getPrefsMode()).edit();
				sharedPrefEditor.putBoolean("IS_VISIBLE", isVisible());
				sharedPrefEditor.apply();
			}
		}

		private boolean isVisible() {
			// Visible while more activities are started than stopped, e.g. 2 started and 1 stopped
			// gives 2 > 1, so visible.
			return this.startedCount > this.stoppedCount;
		}

		private boolean readVisibleState() {
			if (this.contextRef != null && this.contextRef.get() != null) {
				boolean visible = this.contextRef.get().getSharedPreferences(
					"PREF_BACKGROUND_STATE_MULTIPROCESS", ConfigManager.getPrefsMode()).getBoolean("IS_VISIBLE", true);
				AppLogger.debug("MXMLifecycleDIO", "reading " + visible);
				return visible;
			} else {
				return true;
			}
		}

		/**
		 * Main process trusts its own start/stop counters; other processes can't see them and read
		 * the flag saved by saveVisibleState, treating a missing flag or a collected context as
		 * visible.
		 */
		private boolean isInBackground() {
			if (MxmApplication.isMainProcess()) {
				return !isVisible();
			} else {
				return !readVisibleState();
			}
		}

		/**
		 * Start ultron check or restores the floating window in the same state before going to background.
		 */
		private void restoreFloatingWindow() {
			if (MxmActivity.reopenFloatingOnExit) {
				if (this.contextRef.get() != null) {
					FloatingHelper.reopenMinimized(this.contextRef.get(), MxmActivity.reopenFloatingMinimized);
				}
				// Both flags are cleared even when the context is gone and nothing was reopened.
				MxmActivity.reopenFloatingOnExit = false;
				MxmActivity.reopenFloatingMinimized = false;
			} else if (this.contextRef.get() != null) {
				if (!FloatingHelper.isShowing()) {
					UltronHelper.checkForUltron(this.contextRef.get());
				}
			}
		}

	}
	
	/**
	 * Reacts to granted permissions.
	 */
	class PermissionGrantListener extends PermissionsHelper.PermissionGrantReceiver {

		private PermissionGrantListener() {}

		@Override
		public void onPermissionGranted(String permission) {
			// Only the storage write permission triggers the services and the retry.
			if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
				if (BaseApplication.isMainProcess()) {
					GenreService.start(MxmApplication.this.getApplicationContext());
					FolderService.start(MxmApplication.this.getApplicationContext());
				}
				// retry user info send
				if (permissionPending) {
					UserInfoSender.sendUserInfoIfDue(MxmApplication.this);
				}
			}
		}
	}

	/**
	 * Receives login changes.
	 */
	class LoginChangedReceiver extends BroadcastReceiver {

		private LoginChangedReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			AnalyticsHelper.ensureLockscreenHandler(context);
		}
	}

}
