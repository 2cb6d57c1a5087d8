package app.ui;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * The request URLs of the app's REST API and the encodings that go with them.
 * <p>
 * A request is <code>{endpoint}{API_VERSION}/{method}?format={format}&amp;{name}={value}...</code>,
 * where endpoint is the role's base URL plus "/ws/" (MXMEndPoint.getWsUrl()), the parameters follow
 * in the order the caller put them (null values are left out) and names and values are
 * URL-encoded (UTF-8, spaces as "+"). CoreApiClient then signs the URL (signature and
 * signature_protocol parameters). /work/tools/api-contract.md describes the whole contract.
 */
public class UrlBuilder {
    /** The API version segment of every request path. */
    public static final String API_VERSION = "1.1";

    public static String build(String endpoint, String apiMethod, Map<String, Object> params, String format) {
        if (TextUtils.isEmpty(endpoint) || TextUtils.isEmpty(apiMethod)) {
            return null;
        }
        StringBuilder url = new StringBuilder(endpoint);
        if (!endpoint.endsWith("/")) {
            url.append('/');
        }
        url.append(API_VERSION).append('/').append(apiMethod);
        url.append("?format=").append(encode(TextUtils.isEmpty(format) ? "json" : format));
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                url.append('&').append(encode(entry.getKey())).append('=')
                        .append(encode(String.valueOf(entry.getValue())));
            }
        }
        return url.toString();
    }

    /** The JSON object of a string map (the body of an event post); "{}" for null. */
    public static String serialize(Map<String, String> extras) {
        JSONObject json = new JSONObject();
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                try {
                    json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
                } catch (Exception e) {
                    AppLogger.warnWithThrowable("UrlBuilder", "cannot serialize " + entry.getKey(), e);
                }
            }
        }
        return json.toString();
    }

    /** The query string (name=value&amp;...) of extra parameters; empty for null or none. */
    public static String getExtraParams(Map<String, String> extras) {
        if (extras == null || extras.isEmpty()) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return query.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
