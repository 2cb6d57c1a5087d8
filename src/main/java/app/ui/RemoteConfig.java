/*
 * Parses a JSON response into an enabled flag, a forced flag and a sample rate. The config is
 * enabled only when the switch key equals the active marker or the fixed force value, and the
 * current SDK level is not in the exclusion array. forced is set only in the force case. Any parse
 * error resets all three fields to their defaults.
 */
package app.ui;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfig {
    private static final String KEY_SWITCH = "sa";
    private static final String KEY_ACTIVE = "on";
    private static final String KEY_SAMPLE_RATE = "in";
    private static final String KEY_EXCLUDE_OS = "ob";
    private static final String FORCE_VALUE = "f379b01b219fb72670923cc96dc29bbe34213365";
    private boolean enabled = false;
    private boolean forced = false;
    private int sampleRate = 200;

    public RemoteConfig(String response) {
        parse(response);
    }

    private boolean isSdkExcluded(JSONObject json) {
        try {
            if (json.has(KEY_EXCLUDE_OS)) {
                JSONArray sdks = json.getJSONArray(KEY_EXCLUDE_OS);
                int count = sdks.length();

                // Check if current Android SDK version is in exclusion list
                for (int i = 0; i < count; i++) {
                    if (sdks.getInt(i) == Build.VERSION.SDK_INT) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
            return true; // Fail-safe: exclude if config is malformed
        }

        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isForced() {
        return forced;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void parse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String switchValue = json.getString(KEY_SWITCH);
            boolean isActive = switchValue.equals(KEY_ACTIVE);
            boolean isForced = switchValue.equals(FORCE_VALUE);

            // Example: a switch value equal to the active marker, on a device whose SDK_INT is
            // listed in the exclusion array, leaves enabled false.
            if ((isActive || isForced) && !isSdkExcluded(json)) {
                enabled = true;
                forced = isForced;
            }

            // A rate outside 100 to 1000 is ignored and the current value stays: 50 keeps the
            // default 200, while 500 is used. A missing switch key throws before this point, so
            // the defaults are restored instead.
            if (json.has(KEY_SAMPLE_RATE)) {
                int rate = json.getInt(KEY_SAMPLE_RATE);
                if (rate >= 100 && rate <= 1000) {
                    sampleRate = rate;
                }
            }
        } catch (Exception e) {
            // Reset to disabled on any parsing error
            enabled = false;
            forced = false;
            sampleRate = 200;
        }
    }
}
