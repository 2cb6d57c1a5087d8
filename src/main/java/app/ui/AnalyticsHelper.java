package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.appevents.IF;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.lockscreen.LockscreenManager;
import com.landalor.android.vending.billing.util.MXMActiveProduct;

public class AnalyticsHelper extends AnalyticsHelper2 {

    /**
     * Forwards only when a logger exists and the intent carries a "push" bundle extra; the
     * intent's action is sent along with it. Anything else is ignored.
     */
    public static void handlePushIntent(Intent intent) {
        if (facebookLogger != null && intent != null) {
            Bundle bData = intent.getBundleExtra("push");
            if (bData != null) {
                facebookLogger.sendPushEvent(bData, intent.getAction());
            }
        }

    }

    public static void logAppInfo(Context context, String applicationId) {

        IF.ˊ(applicationId);

        String buildNumber = AppConfig.getBuildNumber();
        // A test build wins over beta, so a build flagged as both reports "test".
        String releaseType = AppConfig.isTestBuild() ? "test" : AppConfig.isBeta() ? "beta" : "release";
        Bundle bundle = new Bundle();
        bundle.putString("release_type", releaseType);
        bundle.putString("build_number", buildNumber);
        bundle.putInt("spotify_installed", MusicApp.SPOTIFY.isInstalled(context) ? 1 : 0);
        bundle.putInt("youtube_installed", MusicApp.YOUTUBE.isInstalled(context) ? 1 : 0);
        bundle.putInt("play_music_installed", MusicApp.PLAY_MUSIC.isInstalled(context) ? 1 : 0);
        // This is the inverse of needsPermission: 1 means no permission is still required.
        bundle.putInt("floating_enabled", FloatingLyricsHelper.needsPermission(context) ? 0 : 1);
        bundle.putString("translation_language", LanguageUtils.getTranslationLanguage(context));
        bundle.putInt("lockscreen_enabled", LockscreenManager.isLockscreenEnabled(context) ? 1 : 0);
        bundle.putInt("is_low_ram_device", DeviceUtils.isLowRamDevice(context) ? 1 : 0);
        // Each group of properties goes out as its own bundle and call: app info first, then
        // premium, Spotify and rank.
        sendUserProperties(bundle);
        sendMxmEventsBatch(context);
        ensureLockscreenHandler(context);
        logRankProperties(context);

    }

    public static void logRankProperties(Context context) {
        MXMCrowdUser user = MXMCrowdUser.getUser(context);
        // Without a stored crowd user, -1 and "unknown" are sent, so both properties are always
        // set.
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

    public static void sendMxmEventsBatch(Context context) {

        MXMActiveProduct activeProduct = MXMActiveProduct.findRemoveAds();
        // is_premium is 1 only when a remove-ads product is found, and the SKU then comes from
        // that product.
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

    public static void ensureLockscreenHandler(Context context) {
        // Connected is 1 only when isStoredPremium holds. Only then is the user type checked:
        // "premium" if checkSpotifyAvailable is true, else "free".
        int spotifyConnected = 0;
        String userType = "unknown";
        if (LockscreenHelper.isStoredPremium(context)) {
            spotifyConnected = 1;
            userType = LockscreenHelper.checkSpotifyAvailable(context) ? "premium" : "free";
        }
        Bundle bundle = new Bundle();
        bundle.putInt("spotify_connected", spotifyConnected);
        bundle.putString("spotify_user_type", userType);
        sendUserProperties(bundle);
    }


    /**
     * Null or empty bundles are dropped without a call. props is final so the callback can log
     * each key and value once the update responds.
     */
    private static void sendUserProperties(final Bundle props) {
        if (props != null && props.size() != 0) {
            IF.ॱ(props, new GraphRequest.u2ca() {
                @Override
                public void ˎ(GraphCallbackResult response) {
                    AppLogger.debug("AnalyticsHelper", "UserProperties updated");

                    for (String key : props.keySet()) {
                        AppLogger.debug("AnalyticsHelper", String.format("[UserProperties] %s = %s", key, props.get(key)));
                    }
                }
            });
        }
    }

    public static void setUserId(String userId) {
        IF.ˏ(userId);
    }


}
