/*
 * Persists the "referrer" string extra of an incoming Intent in a private SharedPreferences file
 * and reads it back later. Until saveReferrer has seen a non-null referrer, getReferrer returns
 * null.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReferrerHelper {

    private static final String SP_NAME = "ReferrerHelper.SP_NAME";
    private static final String SP_REFERRER = SP_NAME + ".SP_REFERRER";

    public static void saveReferrer(Context context, Intent intent){
        final String referrer = intent.getStringExtra("referrer");

        // An Intent without the extra leaves any earlier stored referrer untouched.
        if (referrer != null){
            AppLogger.debug("ReferrerHelper", "save " + referrer);
            final SharedPreferences preferences = context.getSharedPreferences(SP_NAME, ConfigManager.getPrefsMode());
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putString(SP_REFERRER, referrer);
            prefsEditor.commit();
        }
    }

    public static String getReferrer(Context context){
        final SharedPreferences preferences = context.getSharedPreferences(SP_NAME, ConfigManager.getPrefsMode());
        return preferences.getString(SP_REFERRER, null);
    }

}
