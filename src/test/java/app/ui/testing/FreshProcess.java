package app.ui.testing;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric keeps the app's static fields from one test to the next in the same JVM, while it
 * gives every test new SharedPreferences and a new Application. A device starts each process
 * with none of them: this clears the in-memory state the start reads (the config, the device id,
 * the version flags, the prompts shown, the visibility tracker, the captcha receiver, the token task, the last credential post, the lockscreen state,
 * the floating window, the player's lyrics questions) so that a test's
 * start sees only what its preferences hold. Call it before the Application's onCreate.
 */
public final class FreshProcess {
    private FreshProcess() {
    }

    public static void reset() {
        clear("app.ui.ConfigManager", "configValues");
        set("app.ui.DeviceIdProvider", "deviceId", null);
        set("app.ui.DeviceIdProvider", "lookupRunning", false);
        clear("app.ui.DeviceIdProvider", "pending");
        set("app.ui.MxmApplication", "firstInstall", false);
        set("app.ui.MxmApplication", "versionChanged", false);
        set("app.ui.MxmApplication$ForegroundTracker", "instance", null);
        set("app.ui.CaptchaNotifier", "receiver", null);
        set("app.ui.CaptchaUtils", "dialogShown", false);
        set("app.ui.CaptchaUtils", "notificationShown", false);
        set("app.ui.TokenHelper", "instance", null);
        set("app.ui.FloatingPermissionActivity", "updateShown", false);
        set("app.ui.CredentialService", "lastPostTime", 0L);
        set("com.landalor.android.ui.lockscreen.LockscreenManager", "lockscreenEnabledState", -1);
        set("app.ui.FloatingHelper", "floatingWindow", null);
        set("app.ui.FloatingHelper", "openedFromNotification", false);
        set("app.ui.FloatingHelper$ForegroundNotifier", "floatingVisible", false);
        clear("app.ui.TrackActionsManager", "lastTrackIds");
        clear("app.ui.TrackActionsManager", "pendingTrackIds");
        set("app.ui.TrackActionsManager", "trackActionCache", null);
        // The events batcher and the lyrics' tracking pixels (their context and what they tracked).
        set("app.ui.EventsManager", "instance", null);
        set("app.ui.TrackingPixelManager", "instance", null);
        set("app.ui.SpotifyManager", "instance", null); // the Spotify manager, made with the start's Spotify configuration
        set("app.ui.CrowdNotificationsHelper", "receiver", null);
        set("app.ui.TranslationsHelper", "currentLanguage", null);
    }

    private static Field field(String className, String name) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(String className, String name, Object value) {
        try {
            field(className, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(String className, String name) {
        try {
            Object value = field(className, name).get(null);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                ((Collection<?>) value).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
