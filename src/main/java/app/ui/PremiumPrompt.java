package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.landalor.android.model.service.MXMServicePremiumMessages;

/**
 * Branding and texts of the premium offer (store, market, get-premium dialog and tips), taken
 * from the premium messages the config sends; where the config has none, the caller's own text or
 * the app's default colours are used.
 */
public final class PremiumPrompt {

    /** The premium messages entry the app reads. */
    static final String MESSAGES_KEY = "default";

    private static final String PREFS_NAME = "PremiumPrompt";
    private static final String KEY_INTERSTITIAL_COUNT = "interstitial_count";
    private static final String KEY_INTERSTITIAL_TIME = "interstitial_time";

    /** A title and a description given by the caller as the default. */
    public interface StringSource {
        String getTitle();

        String getDescription();
    }

    /** A title and a subtitle given by the caller as the default. */
    public interface PairedStringSource {
        String getTitle();

        String getSubtitle();
    }

    /** A default text. */
    public interface Callback {
        String getText();
    }

    private PremiumPrompt() {
    }

    private static MXMServicePremiumMessages getMessages() {
        try {
            MXMServicePremiumMessages messages = MXMServicePremiumMessages.fetch(MESSAGES_KEY);
            return messages != null && messages.isEnabled() ? messages : null;
        } catch (Exception e) {
            AppLogger.errorWithThrowable("PremiumPrompt", "No premium messages", e);
            return null;
        }
    }

    private static int parseColor(String color, int fallback) {
        if (!TextUtils.isEmpty(color)) {
            try {
                return Color.parseColor(color.startsWith("#") ? color : "#" + color);
            } catch (IllegalArgumentException e) {
                AppLogger.warn("PremiumPrompt", "Invalid colour " + color);
            }
        }
        return fallback;
    }

    public static int getPrimaryColor(Context context) {
        MXMServicePremiumMessages messages = getMessages();
        int fallback = ContextCompat.getColor(context, R.color.get_premium_default_primary_color);
        return messages != null ? parseColor(messages.getBackgroundColor(), fallback) : fallback;
    }

    public static int getSecondaryColor(Context context) {
        MXMServicePremiumMessages messages = getMessages();
        int fallback = ContextCompat.getColor(context, R.color.get_premium_default_secondary_color);
        return messages != null ? parseColor(messages.getSecondaryColor(), fallback) : fallback;
    }

    /** True when the config sends a premium offer to show as banner. */
    public static boolean isBannerEnabled(Context context) {
        return getMessages() != null;
    }

    /** The store header image URL, or null. */
    public static String getPremiumSubtitle() {
        MXMServicePremiumMessages messages = getMessages();
        return messages != null && !TextUtils.isEmpty(messages.getStoreImage()) ? messages.getStoreImage() : null;
    }

    /** The showcase image URL of the get-premium dialog, or null. */
    public static String getPremiumTitle() {
        MXMServicePremiumMessages messages = getMessages();
        return messages != null ? messages.getShowcaseImage() : null;
    }

    /** The compact image URL of tips and offers, or null. */
    public static String getPremiumCallToAction() {
        MXMServicePremiumMessages messages = getMessages();
        return messages != null ? messages.getCompactImage() : null;
    }

    /** The tip text of the config, else the caller's. */
    public static String getPremiumMessage(Callback fallback) {
        MXMServicePremiumMessages messages = getMessages();
        if (messages != null && !TextUtils.isEmpty(messages.getTipDescription())) {
            return messages.getTipDescription();
        }
        return fallback != null ? fallback.getText() : null;
    }

    public static String pickTitle(StringSource source) {
        MXMServicePremiumMessages messages = getMessages();
        if (messages != null && !TextUtils.isEmpty(messages.getTitle())) return messages.getTitle();
        return source != null ? source.getTitle() : null;
    }

    public static String pickDescription(StringSource source) {
        MXMServicePremiumMessages messages = getMessages();
        if (messages != null && !TextUtils.isEmpty(messages.getDescription())) return messages.getDescription();
        return source != null ? source.getDescription() : null;
    }

    public static String resolveTitle(PairedStringSource source) {
        MXMServicePremiumMessages messages = getMessages();
        if (messages != null && !TextUtils.isEmpty(messages.getTitle())) return messages.getTitle();
        return source != null ? source.getTitle() : null;
    }

    public static String resolveDescription(StringSource source) {
        return pickDescription(source);
    }

    /**
     * The discount of the current offer in percent; -1 without an offer from the config.
     */
    public static int getPremiumDisplayLimit(Context context) {
        MXMServicePremiumMessages messages = getMessages();
        return messages != null ? messages.getDiscountPercentage() : -1;
    }

    /**
     * True when the get-premium dialog may stand in for an interstitial: the config sends an offer,
     * it was shown fewer times than its maximum (when set), and its grace period (seconds) has
     * passed since the last time.
     */
    public static boolean shouldShowInterstitial(Activity activity) {
        MXMServicePremiumMessages messages = getMessages();
        if (activity == null || messages == null) return false;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, ConfigManager.getPrefsMode());
        int count = prefs.getInt(KEY_INTERSTITIAL_COUNT, 0);
        long last = prefs.getLong(KEY_INTERSTITIAL_TIME, 0);
        int max = messages.getInterstitialMaximumDisplay();
        if (max > 0 && count >= max) return false;
        return System.currentTimeMillis() - last >= messages.getInterstitialGracePeriod() * 1000L;
    }

    public static void recordInterstitialDisplay(Activity activity) {
        if (activity == null) return;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, ConfigManager.getPrefsMode());
        prefs.edit().putInt(KEY_INTERSTITIAL_COUNT, prefs.getInt(KEY_INTERSTITIAL_COUNT, 0) + 1)
                .putLong(KEY_INTERSTITIAL_TIME, System.currentTimeMillis()).apply();
    }
}
