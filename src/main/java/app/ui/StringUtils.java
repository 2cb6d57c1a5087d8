package app.ui;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small string helpers of the analytics and caching code.
 */
public final class StringUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return StringHelper.isBlank(value);
    }

    /** The value rounded to the given number of decimals (e.g. round(45.4642, 2) = 45.46). */
    public static double round(double value, int decimals) {
        if (decimals < 0) {
            return value;
        }
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    /** The bytes as lowercase hex ("" for null). */
    public static String encode(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /**
     * The name=value pairs of a query string (a leading "?" and pairs without "=" are skipped;
     * values are URL-decoded; a later duplicate wins).
     */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (TextUtils.isEmpty(query)) {
            return params;
        }
        if (query.startsWith("?")) {
            query = query.substring(1);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // keeps the raw value
            }
            params.put(pair.substring(0, eq), value);
        }
        return params;
    }

    /** A 64-bit FNV-1a hash of the string's UTF-16 units (0 for null). */
    public static long hash(String value) {
        if (value == null) {
            return 0L;
        }
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < value.length(); i++) {
            hash ^= value.charAt(i);
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
