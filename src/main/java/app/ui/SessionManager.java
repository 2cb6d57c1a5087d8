/*
 * Counts app sessions in shared preferences, driven by foreground and background events held in
 * static state. A session starts on the first foreground after process start or after the default
 * activity finishes, or on returning after more than 20 minutes in the background; each new
 * session increments the stored count.
 */
package app.ui;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class SessionManager {

  private static final String TAG = "SessionManager";

  private static final String SHARED_PREF = "SessionManager.SHARED_PREF";

  private static final String PREF_SESSION_COUNT = SHARED_PREF + ".PREF_SESSION_COUNT";

  /**
   * Starts true so the first foreground after the class loads opens a session.
   */
  private static boolean newSessionPending = true;
  private static long backgroundedAt = -1; // -1 while the app is in the foreground
  private static final long SESSION_TIMEOUT = TimeUnit.MINUTES.toMillis(20);

  public static boolean onAppForeground(Context context) {
    boolean createNewSession;
    if (newSessionPending) {
      AppLogger.info(TAG, "onAppForeground - NEW SESSION");
      createNewSession = true;
      newSessionPending = false;
    } else {
      // backgroundedAt > 0 skips the timeout check when no background time was recorded since the
      // last foreground.
      if (backgroundedAt > 0 && System.currentTimeMillis() - backgroundedAt > SESSION_TIMEOUT) {
        AppLogger.info(TAG, "onAppForeground - SESSION EXPIRED");
        createNewSession = true;
      } else {
        AppLogger.info(TAG, "onAppForeground");
        createNewSession = false;
      }
    }

    if (createNewSession) {
      startNewSession(context);
    }

    // Marks the app as foregrounded, so a later foreground without a background event cannot count
    // as expired.
    backgroundedAt = -1;

    return createNewSession;
  }

  public static void onAppBackground(Context context) {
    AppLogger.info(TAG, "onAppBackground");
    backgroundedAt = System.currentTimeMillis();
  }

  public static void onActivityDestroyed(Context context, boolean finishing) {
    AppLogger.info(TAG, "onActivityDestroyed");
    Class<?> defaultActivityClass = AppConfig.getDefaultActivityClass();
    // Only an instance of the default activity class or a subclass that is finishing flags the
    // next foreground as a new session.
    if (defaultActivityClass.isAssignableFrom(context.getClass())) {
      if (finishing) {
        newSessionPending = true;
      }
    }
  }

  private static void startNewSession(Context context) {
    AppLogger.info(TAG, "onNewSession");
    final long sessionCount = getSessionCount(context);
    // A negative count means a null context or a failed read, so nothing is written.
    if (sessionCount >= 0) {
      try {
        context.getSharedPreferences(SHARED_PREF, PrefsMode.getMode()).edit().putLong(PREF_SESSION_COUNT, sessionCount + 1)
            .apply();
        AppLogger.info(TAG, "onNewSession - count: " + (sessionCount + 1));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static long getSessionCount(Context context) {
    if (context == null) {
      return -1;
    }

    try {
      return context.getSharedPreferences(SHARED_PREF, PrefsMode.getMode()).getLong(PREF_SESSION_COUNT, 0);
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
  }
}
