package app.ui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMLocation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The mode every SharedPreferences file of the app is opened with (shared by its processes), and
 * the API's timestamp form: "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC.
 */
public class PrefsMode {
    private static final String API_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** MODE_MULTI_PROCESS, so the :media, :notifications and :lockscreen processes see changes. */
    @SuppressWarnings("deprecation")
    public static int getMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return Context.MODE_PRIVATE;
        }
        return Context.MODE_MULTI_PROCESS;
    }

    public static int getSharedPreferencesMode() {
        return getMode();
    }

    private static SimpleDateFormat apiFormat() {
        SimpleDateFormat format = new SimpleDateFormat(API_TIMESTAMP, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Milliseconds of an API timestamp; null when it is empty or not in the API form. */
    public static Long parseTimestamp(String timestamp) {
        if (TextUtils.isEmpty(timestamp)) {
            return null;
        }
        try {
            return apiFormat().parse(timestamp).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /** Milliseconds of an API timestamp, or -1 when there is none. */
    public static long parseTimeMillis(String timestamp) {
        Long millis = parseTimestamp(timestamp);
        return millis != null ? millis : -1L;
    }

    public static String formatTimestamp(Date date) {
        return date == null ? null : apiFormat().format(date);
    }

    /** The API form of an event's creation time; null when the time is unset (0 or less). */
    public static String formatEventTimestamp(long millis) {
        return millis > 0 ? apiFormat().format(new Date(millis)) : null;
    }

    /** The country code of the location the API reported for this user (config.get), or null. */
    public static String getStoredCountry(Context context) {
        if (context == null) {
            return null;
        }
        MXMCoreUser user = MXMCoreUser.getInstance(context);
        MXMLocation location = user != null ? user.getLocation() : null;
        return location != null ? location.getCountryCode() : null;
    }
}
