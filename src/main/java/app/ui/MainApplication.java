package app.ui;

/**
 * The app's Application (named in the manifest): MxmApplication's start, with MainActivity as the
 * home screen.
 */
public class MainApplication extends MxmApplication {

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
