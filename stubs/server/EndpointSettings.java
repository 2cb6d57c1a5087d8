/*
 * Replacement for the app's REST API server, for tests and the start example: the setting that
 * points the app at it. MXMEndPoint.loadEndPoints (run by ConfigManager.init at app start) reads
 * the base URL of each request role from SharedPreferences "MXMEndPoint.SP_NAME" (mode
 * PrefsMode.getMode(), MODE_MULTI_PROCESS), key "MXMEndPoint.SP_NAME.SP_JSON", as
 * {"<role>": {"name": "<role>", "url": "<base url>"}}. This writes the foreground, background,
 * refresh and default roles there.
 */
package server;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class EndpointSettings {
    static final String PREFS_NAME = "MXMEndPoint.SP_NAME";
    static final String PREFS_KEY = "MXMEndPoint.SP_NAME.SP_JSON";
    static final String[] ROLES = {"foreground", "background", "refresh", "default"};

    private EndpointSettings() {
    }

    /** Stores baseUrl (e.g. ApiServer.getBaseUrl()) for every role the app's requests use. */
    @SuppressWarnings("deprecation")
    public static void pointAt(Context context, String baseUrl) {
        JSONObject endPoints = new JSONObject();
        try {
            for (String role : ROLES) {
                endPoints.put(role, new JSONObject().put("name", role).put("url", baseUrl));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        prefs.edit().putString(PREFS_KEY, endPoints.toString()).commit();
    }
}
