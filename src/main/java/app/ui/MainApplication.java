package app.ui;

/**
 * The app's Application (named in the manifest): MxmApplication's start, with MainActivity as the
 * home screen.
 */
public class MainApplication extends MxmApplication {

	@Override
	public void onCreate() {
		// The app's keys (config.xml): the API key pair that ApiClient signs with, the Facebook app
		// id and the analytics id that BaseApplication hands out.
		final android.content.res.Resources res = getResources();
		appConfig = new LabelProvider() {
			public String getAnalyticsId() { return res.getString(R.string.config_analytics_id); }
			public String getApiSecret() { return res.getString(R.string.config_api_secret); }
			public String getFacebookAppId() { return res.getString(R.string.config_facebook_app_id); }
			public String getApiAppId() { return res.getString(R.string.config_api_app_id); }
		};
		super.onCreate();
	}

	@Override
	Class<? extends MxmActivity> initUserSession() {
		return MainActivity.class;
	}

	/**
	 * Whether song identification from the microphone is offered: the config names a music ID
	 * service that is available.
	 *
	 * @return true, if music ID is enabled
	 */
	public static boolean isMusicIdEnabled() {
		return ConfigManager.isBestMusicIdAvailable();
	}
}
