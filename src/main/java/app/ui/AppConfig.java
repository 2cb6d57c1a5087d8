package app.ui;

/**
 * Build and configuration facts in one place: the build kind (debug, beta, release), whether ads
 * may run, the home activity, and (through getInstance) the user settings store.
 */
public final class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** A debuggable (developer) build. */
    public static boolean isDebug() {
        return BaseApplication.isDebuggable();
    }

    /** Debug tools may be shown (only in debuggable builds). */
    public static boolean isDebugEnabled() {
        return BaseApplication.isDebuggable();
    }

    /** A build for testing, not for users: a debuggable build. */
    public static boolean isTestBuild() {
        return BaseApplication.isDebuggable();
    }

    /** A beta build (told from the version code, see BaseApplication). */
    public static boolean isBeta() {
        return BaseApplication.isBeta();
    }

    /** A build for users: neither debuggable nor beta. */
    public static boolean isReleaseBuild() {
        return !BaseApplication.isDebuggable() && !BaseApplication.isBeta();
    }

    /** The version code as text ("0" if unknown). */
    public static String getBuildNumber() {
        return BaseApplication.getVersionCode();
    }

    /** Ads may be fetched in this session (see MxmApplication.isAdsEnabled). */
    public static boolean isAdsEnabled() {
        return MxmApplication.isAdsEnabled();
    }

    /** The home activity class. */
    public static Class<? extends MxmActivity> getDefaultActivityClass() {
        return MxmApplication.getDefaultActivityClass();
    }

    // The user settings (MxmSettings, by setting index).

    /** Writes every setting to the store. */
    public void save() {
        MxmApplication.getPreferenceStore().save();
    }

    /** The setting's display label. */
    public String getLabel(int settingId) {
        return MxmApplication.getPreferenceStore().getStringItem(settingId);
    }

    public Object getValue(int settingId) {
        return MxmApplication.getPreferenceStore().getSetting(settingId);
    }

    public void setValue(int settingId, Object value, boolean updateStore) {
        MxmApplication.getPreferenceStore().setValue(settingId, value, updateStore);
    }
}
