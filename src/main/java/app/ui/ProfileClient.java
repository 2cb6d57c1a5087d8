package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMConfigError;
import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.user.MXMCoreAccount;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * The app's user session: the store behind the API client (MXMApi) and the remote config
 * (ConfigManager). It keeps the API user token (in the config's "user_token"), the user id the API
 * reports, the captcha block and the product lists of the config, and it reports the API call steps
 * to analytics; the account, user and config error it is handed are not kept (nothing reads them).
 * Premium comes only from purchases that billing reported (InappHelper).
 */
public class ProfileClient implements UserSession {
    private static final String TAG = "ProfileClient";
    private static final String SP_NAME = "ProfileClient.SP_NAME";
    private static final String SP_USER_ID = SP_NAME + ".SP_USER_ID";
    private static final String SP_AUTH_REQUIRED = SP_NAME + ".SP_AUTH_REQUIRED";
    private static final String SP_DIRTY = SP_NAME + ".SP_DIRTY";
    private static final String SP_LAST_SYNC_TIME = SP_NAME + ".SP_LAST_SYNC_TIME";
    private static final String SP_APPSTORE_PRODUCTS = SP_NAME + ".SP_APPSTORE_PRODUCTS";
    private static final String SP_ACTIVE_PRODUCTS = SP_NAME + ".SP_ACTIVE_PRODUCTS";
    private static final String SP_ADVERTISING_ID = SP_NAME + ".SP_ADVERTISING_ID";
    private static final String SP_SYNC_ENABLED = SP_NAME + ".SP_SYNC_ENABLED";
    private static final String SETTINGS_PREFS = "com.landalor.android.settings.sharedpreferences";
    private static final String RECEIPT_PREFERENCE = "GetTokenAsyncTask.RECEIPT_PREFERENCE";

    private final Context context;

    public ProfileClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(SP_NAME, PrefsMode.getMode());
    }

    //region TokenSession

    /** While a captcha is pending, the API refuses every call except token.get and captcha.post. */
    @Override
    public boolean isBlocked() {
        return prefs().getBoolean(SP_AUTH_REQUIRED, false);
    }

    /** The API answered with a captcha request: the session stays blocked until one is solved. */
    @Override
    public void requireCaptcha() {
        setAuthRequired(true);
        CaptchaNotifier.notifyCaptchaRequired(context);
    }

    @Override
    public void setAuthRequired(boolean authRequired) {
        prefs().edit().putBoolean(SP_AUTH_REQUIRED, authRequired).commit();
        if (!authRequired) {
            CaptchaUtils.cancelCaptchaNotification(context, true);
        }
    }

    /** Asks the API for a new user token (token.get); force is a renewal after an auth failure. */
    @Override
    public StatusCode renewToken(boolean isForceRenew) {
        return AppTokenHelper.getOrReplaceInstance().requestToken(context, isForceRenew);
    }

    @Override
    public void persist() {
        ConfigManager.saveConfig();
    }

    /** Drops the user token, so the next call asks for a new one. */
    @Override
    public void invalidate() {
        setUserToken("");
    }

    //endregion

    //region UserSession

    @Override
    public boolean isLoggedIn() {
        return UserAccountManager.hasSelectedAccount(context);
    }

    /** Tells the screens that show the user to read it again. */
    @Override
    public void refreshUser() {
        prefs().edit().putBoolean(SP_DIRTY, false).apply();
        Intent intent = new Intent(UserAccountManager.ACTION_USER_INFO_UPDATED);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void setAccount(MXMCoreAccount account) {
    }

    @Override
    public void setCoreUser(MXMCoreUser coreUser) {
    }

    @Override
    public void logout() {
        UserAccountManager.clearUserData(context);
    }

    /** A new copy of the user arrived (account or credential call): keep it and refresh the screens. */
    @Override
    public void updateCoreUser(MXMCoreUser coreUser) {
        setCoreUser(coreUser);
        refreshUser();
    }

    /** The user token the config received. */
    @Override
    public void setConfigUserToken(String userToken) {
        setUserToken(userToken);
    }

    @Override
    public void setUserToken(String userToken) {
        ConfigManager.putValue("user_token", userToken == null ? "" : userToken);
        ApiClient client = BaseApplication.getUserSession();
        if (client != null) {
            client.setUserToken(TextUtils.isEmpty(userToken) ? null : userToken);
        }
    }

    @Override
    public String getUserToken() {
        return ConfigManager.getUserToken();
    }

    /** The user id the API reports in its x-mxm-user-id header. */
    @Override
    public void setUserId(String userId) {
        prefs().edit().putString(SP_USER_ID, userId).apply();
    }

    /** Lyrics saved before this time must be fetched again. */
    @Override
    public void setLastSyncTime(long lastSyncTime) {
        prefs().edit().putLong(SP_LAST_SYNC_TIME, lastSyncTime).apply();
    }

    @Override
    public void setConfigError(MXMConfigError configError) {
    }

    /** The app update information of the config. */
    @Override
    public void setUpdateInfo(UpdateInfo updateInfo) {
        if (updateInfo != null) {
            MxmApplication.registerUpdateManager(context, updateInfo);
        }
    }

    /** The config's list of the products the user holds on the server. */
    @Override
    public void setCountries(JSONArray countries) {
        prefs().edit().putString(SP_ACTIVE_PRODUCTS, countries == null ? null : countries.toString()).apply();
    }

    /** The config's list of the products on sale. */
    @Override
    public void setGenres(JSONArray genres) {
        prefs().edit().putString(SP_APPSTORE_PRODUCTS, genres == null ? null : genres.toString()).apply();
    }

    /** Whether the config allows analytics tracking. */
    @Override
    public void setTrackingEnabled(boolean enabled) {
        AnalyticsHelper2.configure(enabled, BaseApplication.isDebuggable());
    }

    /** An event with properties, for an API call step. */
    @Override
    public void logApiStepWithProperties(String event, Map<String, String> map) {
        AnalyticsHelper2.sendMxmEvent(context, event, map == null ? null : new HashMap<String, String>(map));
    }

    @Override
    public void logApiStep(String event) {
        AnalyticsHelper2.logMxmEvent(context, event);
    }

    /** The install referrer, sent with token.get and config.get. */
    @Override
    public String getInstallReferrer() {
        return ReferrerHelper.getReferrer(context);
    }

    /** The advertising id, sent with token.get and config.get when known. */
    @Override
    public String getAdvertisingId() {
        return prefs().getString(SP_ADVERTISING_ID, null);
    }

    /** The receipt token, sent with token.get when it is not the app's own. */
    @Override
    public String getUserLanguage() {
        return context.getSharedPreferences(SETTINGS_PREFS, PrefsMode.getMode()).getString(RECEIPT_PREFERENCE, null);
    }

    /** Asks the API to bypass its web cache (a developer switch, off unless set). */
    @Override
    public boolean isSyncEnabled() {
        return prefs().getBoolean(SP_SYNC_ENABLED, false);
    }

    @Override
    public boolean isPremium() {
        return InappHelper.isPremium();
    }

    /** The trial ended: the config's product lists no longer apply. */
    @Override
    public void clearCache() {
        prefs().edit().remove(SP_ACTIVE_PRODUCTS).remove(SP_APPSTORE_PRODUCTS).apply();
    }

    /** The config says the user is in trial: no server product is held. */
    @Override
    public void clearSession2() {
        prefs().edit().remove(SP_ACTIVE_PRODUCTS).apply();
    }

    /** The user data changed on the server and must be read again (refreshUser). */
    @Override
    public void markDirty() {
        prefs().edit().putBoolean(SP_DIRTY, true).apply();
        AppLogger.debug(TAG, "user data marked dirty");
    }

    //endregion
}
