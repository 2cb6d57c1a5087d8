/*
 * Sends device, build and account facts to the Facebook AppEventsLogger as user properties, and
 * gives screens many alias methods that forward to senders inherited from AnalyticsHelper2.
 * logAppInfo drives the property path: it sends its own bundle, then calls the premium,
 * streaming-account and rank methods, each of which builds and sends a separate bundle, so one
 * call makes four updateUserProperties requests. Every property bundle passes through
 * sendUserProperties(Bundle), which drops empty ones. The alias groups differ only in which
 * inherited sender they reach, so the overload a caller picks decides where the event goes.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Map;

import com.facebook.GraphRequest;
import com.facebook.appevents.IF;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.lockscreen.LockscreenManager;
import com.landalor.android.vending.billing.util.MXMActiveProduct;
import com.facebook.GraphResponse;

public class AnalyticsHelper extends AnalyticsHelper2 {

    public static void handlePushIntent(Intent intent) {
        // A push open is logged only when the inherited facebookLogger exists and the intent
        // carries a "push" bundle extra; the intent action is passed along with it.
        if (facebookLogger != null && intent != null) {
            Bundle bData = intent.getBundleExtra("push");
            if (bData != null) {
                facebookLogger.logPushNotificationOpen(bData, intent.getAction());
            }
        }

    }

    public static void logAppInfo(Context context, String applicationId) {

        IF.ˊ(applicationId);

        String buildNumber = AppConfig.getBuildNumber();
        // Test is checked before beta, so a build flagged as both is reported as "test".
        String releaseType = AppConfig.isTestBuild() ? "test" : AppConfig.isBeta() ? "beta" : "release";
        Bundle bundle = new Bundle();
        bundle.putString("release_type", releaseType);
        bundle.putString("build_number", buildNumber);
        // Each boolean is sent as an int, 1 or 0, not as a boolean property.
        bundle.putInt("spotify_installed", MusicPlayer.SPOTIFY.isInstalled(context) ? 1 : 0);
        bundle.putInt("youtube_installed", MusicPlayer.YOUTUBE.isInstalled(context) ? 1 : 0);
        bundle.putInt("play_music_installed", MusicPlayer.PLAY_MUSIC.isInstalled(context) ? 1 : 0);
        bundle.putInt("floating_enabled", PermissionsHelper.canDrawOverlay(context) ? 1 : 0);
        bundle.putString("translation_language", TranslationsHelper.getCurrentLanguage(context));
        bundle.putInt("lockscreen_enabled", LockscreenManager.isLockscreenEnabled(context) ? 1 : 0);
        bundle.putInt("is_low_ram_device", ShareUtils.isLowRamDevice(context) ? 1 : 0);
        sendUserProperties(bundle);
        sendMxmEventsBatch(context);
        ensureLockscreenHandler(context);
        logRankProperties(context);

    }

    /**
     * Without a stored user the properties are still sent, as rank_level -1 and rank_name
     * "unknown".
     */
    public static void logRankProperties(Context context) {
        MXMCrowdUser user = MXMCrowdUser.loadFromPreferences(context);
        int rankLevelValue = -1;
        String rankName = "unknown";
        if (user != null) {
            rankLevelValue = user.getRankLevel();
            rankName = user.getRankName();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("rank_level", rankLevelValue);
        bundle.putString("rank_name", rankName);
        sendUserProperties(bundle);
    }

    /**
     * Sends only the premium properties: is_premium 1 and the product id when findRemoveAds
     * returns a product, otherwise 0 and "unknown".
     */
    public static void sendMxmEventsBatch(Context context) {

        MXMActiveProduct activeProduct = MXMActiveProduct.findRemoveAds();
        int isPremium = 0;
        String skuId = "unknown";
        if (activeProduct != null) {
            isPremium = 1;
            skuId = activeProduct.getProductId();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("is_premium", isPremium);
        bundle.putString("subscription_sku_id", skuId);
        sendUserProperties(bundle);

    }

    /**
     * Sends the streaming-account connection properties, not lockscreen state; both keys are
     * always present, so unconnected users are reported as 0 and "unknown".
     */
    public static void ensureLockscreenHandler(Context context) {
        // Connected is 1 only when hasStoredUserId holds. Only then is the user type checked:
        // "premium" if checkSpotifyAvailable is true, else "free".
        int spotifyConnected = 0;
        String userType = "unknown";
        if (SpotifyPrefs.hasUserId(context)) {
            spotifyConnected = 1;
            userType = SpotifyPrefs.hasPremium(context) ? "premium" : "free";
        }
        Bundle bundle = new Bundle();
        bundle.putInt("spotify_connected", spotifyConnected);
        bundle.putString("spotify_user_type", userType);
        sendUserProperties(bundle);
    }


    private static void sendUserProperties(final Bundle props) {
        // Null or empty bundles are skipped, so no request is made for them.
        if (props != null && props.size() != 0) {
            // The callback ignores the response and reads props when the request completes,
            // logging each key and value at debug level.
            AppEventsLogger.updateUserProperties(props, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    AppLogger.debug("AnalyticsHelper", "UserProperties updated");

                    for (String key : props.keySet()) {
                        AppLogger.debug("AnalyticsHelper", String.format("[UserProperties] %s = %s", key, props.get(key)));
                    }
                }
            });
        }
    }

    public static void setUserId(String userId) {
        // The id goes straight to AppEventsLogger; clearSession calls this with null.
        AppEventsLogger.setUserID(userId);
    }

    // The app reports each event to up to three sinks: its own event tracking (MXM events, the
    // calls that take a Context), Google Analytics (sendView/sendEvent) and the Facebook app events
    // (logEvent/sendFacebookEvent). The methods below are the names the screens use for them.

    /** Google Analytics event or view ("i:" and "api." names are sent as events). */
    public static void sendEvent(String eventName) {
        // A null name is dropped here; this one-argument overload goes to sendView, while the
        // two-argument overload below goes to sendFacebookEvent instead.
        if (eventName != null) sendView(eventName);
    }

    public static void sendEvent(String eventName, Bundle parameters) {
        sendFacebookEvent(eventName, parameters);
    }

    public static void sendScreenView(String screenName) {
        // Screen views and shares take the one-argument path, so a null name sends nothing.
        sendEvent(screenName);
    }

    public static void sendShareEvent(String eventName) {
        sendEvent(eventName);
    }

    /** Facebook app event without parameters. */
    public static void trackEvent(String eventName) {
        // This and the next four aliases all reach the inherited one-argument logEvent.
        logEvent(eventName);
    }

    public static void recordShareEvent(String eventName) {
        logEvent(eventName);
    }

    public static void logEventName(String eventName) {
        logEvent(eventName);
    }

    public static void logEventWithoutBundle(String eventName) {
        logEvent(eventName);
    }

    public static void logPlainEvent(String eventName) {
        logEvent(eventName);
    }

    /** Facebook app event with parameters. */
    public static void trackEvent(String eventName, Bundle parameters) {
        // This and the six aliases below all reach sendFacebookEvent with the bundle unchanged.
        sendFacebookEvent(eventName, parameters);
    }

    public static void logBundleEvent(String eventName, Bundle parameters) {
        sendFacebookEvent(eventName, parameters);
    }

    public static void logEventWithBundle(String eventName, Bundle parameters) {
        sendFacebookEvent(eventName, parameters);
    }

    public static void sendEventWithBundle(String eventName, Bundle parameters) {
        sendFacebookEvent(eventName, parameters);
    }

    public static void sendBundleEvent(String eventName, Bundle parameters) {
        sendFacebookEvent(eventName, parameters);
    }

    public static void sendEventWithParams(String eventName, Bundle parameters) {
        sendFacebookEvent(eventName, parameters);
    }

    public static void logFacebookEvent(String eventName, Bundle parameters) {
        sendFacebookEvent(eventName, parameters);
    }

    /** Google Analytics event with category, action, label and value. */
    public static void trackEvent(String category, String action, String label, Long value) {
        // This class declares no four-argument sendEvent, so these four methods resolve to the
        // inherited overload.
        sendEvent(category, action, label, value);
    }

    public static void logGaEvent(String category, String action, String label, Long value) {
        sendEvent(category, action, label, value);
    }

    public static void sendGaEvent(String category, String action, String label, Long value) {
        sendEvent(category, action, label, value);
    }

    public static void logFloatingEvent(String category, String action, String label, Long value) {
        sendEvent(category, action, label, value);
    }

    /** App event (MXM events and Google Analytics). */
    public static void trackEvent(Context context, String eventName) {
        // The Context aliases here reach logEvent(context, name), except logShareEvent, which
        // calls logMxmEvent.
        logEvent(context, eventName);
    }

    public static void trackEventWithContext(Context context, String eventName) {
        logEvent(context, eventName);
    }

    public static void logContextEvent(Context context, String eventName) {
        logEvent(context, eventName);
    }

    public static void logEventWithContext(Context context, String eventName) {
        logEvent(context, eventName);
    }

    public static void logUrlCatcherEvent(Context context, String eventName) {
        logEvent(context, eventName);
    }

    public static void logStatEvent(Context context, String eventName) {
        logEvent(context, eventName);
    }

    public static void logShareEvent(Context context, String eventName) {
        logMxmEvent(context, eventName);
    }

    public static void logLikeAction(Context context, String eventName) {
        logEvent(context, eventName);
    }

    /** App event with extras (MXM events). */
    public static void trackEvent(Context context, String eventName, Map<String, String> extras) {
        // The extras are copied into a new HashMap, so changes the caller makes afterwards do not
        // reach the sent map; null stays null.
        sendMxmEvent(context, eventName, extras != null ? new HashMap<String, String>(extras) : null);
    }

    public static void trackEventWithParams(Context context, String eventName, Map<String, String> extras) {
        // The four aliases below route through this trackEvent, so they get the same copy.
        trackEvent(context, eventName, extras);
    }

    public static void logContextEventWithMeta(Context context, String eventName, Map<String, String> extras) {
        trackEvent(context, eventName, extras);
    }

    public static void logEventWithParams(Context context, String eventName, Map<String, String> extras) {
        trackEvent(context, eventName, extras);
    }

    public static void logEventWithValue(Context context, String eventName, Map<String, String> extras) {
        trackEvent(context, eventName, extras);
    }

    // ---- sessions

    /** Starts the trackers for a screen or service, with the user's premium state. */
    public static void sendUserProperties(Context context, boolean premiumUser) {
        // Unlike the private sendUserProperties(Bundle), this overload sends no properties; it
        // only calls the inherited start with the premium flag, as logLockscreenState does.
        start(context, premiumUser);
    }

    public static void logLockscreenState(Context context, boolean premiumUser) {
        start(context, premiumUser);
    }

    public static void stop(Context context) {
        stopActivity(context);
    }

    public static void stopTracking(Context context) {
        stopActivity(context);
    }

    public static void sendAnalyticsOnStop(Context context) {
        stopActivity(context);
    }

    /** Sends the batched app events (at the end of a screen). */
    public static void flushEvents(Context context) {
        // stopActivity runs before the queue flush; flushQueuedEvents flushes without stopping.
        stopActivity(context);
        flushMxmQueue();
    }

    /** Sends the batched app events when the app goes to the foreground or background. */
    public static void flushQueuedEvents() {
        flushMxmQueue();
    }

    /** Sends the events the lockscreen process queued. */
    public static void sendLockscreenInfo(Context context) {
        flushLockscreenEvents(context);
    }

    public static void logLockscreenStatus(Context context) {
        logEvent(context, "i:lockscreen.enabled");
    }

    public static void logLockscreenDisabled(Context context) {
        logEvent(context, "i:lockscreen.disabled");
        // Logs to two paths: the context event "i:lockscreen.disabled" and the plain event
        // "lockscreen_disabled".
        logEvent("lockscreen_disabled");
    }

    /** Hands the push registration id to the Facebook app events (push campaigns). */
    public static void setRegistrationId(String registrationId) {
        // A null id is ignored rather than passed on.
        if (registrationId != null) {
            AppEventsLogger.setPushNotificationsRegistrationId(registrationId);
        }
    }

    /** Forgets the signed-out user in the trackers. */
    public static void clearSession() {
        // Sets the user id to null, then flushes the queued events.
        setUserId(null);
        flushMxmQueue();
    }


}
