package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Google Now account linking: the auth code for the device's Google account is asked of Play
 * services at most once a day, and CredentialService hands it to the server ("googlenow" oauth
 * token). The last code obtained is kept, so that a code Google gives again is revoked first.
 */
public final class GoogleNowUtils {
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/googlenow";
    private static final String PREFS = "GoogleNowUtils";
    private static final String KEY_LAST_REQUEST_DAY = "GoogleNowUtils.LAST_REQUEST_DAY";
    private static final String KEY_LAST_CODE = "GoogleNowUtils.LAST_CODE";

    private GoogleNowUtils() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, ConfigManager.getPrefsMode());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isRequestedToday(Context context) {
        return today().equals(getPrefs(context).getString(KEY_LAST_REQUEST_DAY, null));
    }

    public static void markRequested(Context context) {
        getPrefs(context).edit().putString(KEY_LAST_REQUEST_DAY, today()).apply();
    }

    /**
     * Asks Play services for the auth code of the device's Google account. Without an account or a
     * code the link is not enabled and its token tells why.
     */
    public static AccountLink requestAuthCode(Context context) {
        String email = LoginActivity.getGoogleAccountEmail(context);
        if (TextUtils.isEmpty(email)) {
            return new AccountLink(false, "no_google_account", null, null);
        }
        try {
            String code = GoogleAuthUtil.getToken(context, email, SCOPE);
            if (TextUtils.isEmpty(code)) {
                return new AccountLink(false, "no_auth_code", null, null);
            }
            String previous = getPrefs(context).getString(KEY_LAST_CODE, null);
            getPrefs(context).edit().putString(KEY_LAST_CODE, code).apply();
            return new AccountLink(true, code, code.equals(previous) ? email : null, code);
        } catch (Exception e) {
            AppLogger.warnWithThrowable("GoogleNowUtils", "Auth code request failed", e);
            return new AccountLink(false, e.getMessage(), null, null);
        }
    }

    /**
     * Forgets the code of the given link, so that the next request is not answered with it again.
     * Active when there was such a code.
     */
    public static ActionState revokeAuthCode(Context context, AccountLink link) {
        if (link == null || !link.isEnabled()) {
            return new ActionState(false);
        }
        boolean known = link.getToken() != null && link.getToken().equals(getPrefs(context).getString(KEY_LAST_CODE, null));
        getPrefs(context).edit().remove(KEY_LAST_CODE).apply();
        return new ActionState(known);
    }
}
