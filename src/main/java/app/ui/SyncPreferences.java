package app.ui;

import android.content.Context;

/** Whether the signed-in user's account may sync lyrics (the user session says so). */
public final class SyncPreferences {

    private SyncPreferences() {
    }

    public static boolean isSyncEnabled(Context context) {
        ApiClient api = MxmApplication.getUserSession();
        UserSession session = api != null ? api.getSettings() : null;
        return context != null && session != null && session.isSyncEnabled();
    }
}
