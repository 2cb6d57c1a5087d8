/*
 * Replacement for the app's REST API server, for tests and the start example: one decoded request
 * (method name from /ws/1.1/{method}, the query parameters, the body) and the session its user
 * token names.
 */
package server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Request {
    final String method;
    final Map<String, String> params;
    final byte[] body;
    final boolean post;
    ApiStore.Session session;

    Request(String method, Map<String, String> params, byte[] body, boolean post) {
        this.method = method;
        this.params = params;
        this.body = body != null ? body : new byte[0];
        this.post = post;
    }

    /** Decodes name=value pairs (URL-encoded, UTF-8, "+" as space); the first of a repeated name wins. */
    public static Map<String, String> decodeForm(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return values;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (name != null && value != null && !values.containsKey(name)) {
                values.put(name, value);
            }
        }
        return values;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }

    public String param(String name) {
        String value = params.get(name);
        return value == null || value.isEmpty() ? null : value;
    }

    public long longParam(String name, long fallback) {
        String value = param(name);
        if (value == null) {
            return fallback;
        }
        try {
            return (long) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new BadInput(name + " is not a number");
        }
    }

    public int intParam(String name, int fallback) {
        return (int) longParam(name, fallback);
    }

    /** A required numeric parameter; BadInput when it is missing or not a number. */
    public long requireLong(String name) {
        if (param(name) == null) {
            throw new BadInput(name + " is missing");
        }
        return longParam(name, 0);
    }

    public String require(String name) {
        String value = param(name);
        if (value == null) {
            throw new BadInput(name + " is missing");
        }
        return value;
    }

    public boolean flag(String name) {
        String value = param(name);
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
    }

    /** The comma list of the "part" parameter (the app ends it with a comma). */
    public Set<String> parts() {
        String value = param("part");
        if (value == null) {
            return Collections.emptySet();
        }
        Set<String> parts = new LinkedHashSet<>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body read as a form (lyrics_body=..., subtitle_body=..., translations_list=...). */
    public Map<String, String> form() {
        return decodeForm(bodyText().trim());
    }

    public int page() {
        return Math.max(1, intParam("page", 1));
    }

    public int pageSize(int fallback) {
        int size = intParam("page_size", fallback);
        return size <= 0 ? fallback : Math.min(size, 100);
    }

    /** Thrown for a missing or malformed parameter or body; answered with status 400. */
    public static final class BadInput extends RuntimeException {
        public BadInput(String message) {
            super(message);
        }
    }
}
