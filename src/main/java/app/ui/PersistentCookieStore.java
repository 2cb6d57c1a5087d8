/*
 * Keeps a java.net.CookieStore in an in-memory map that mirrors a SharedPreferences file. The file
 * holds three kinds of keys: one comma-joined list of hosts, one comma-joined list of cookie keys
 * per host, and one JSON-encoded cookie per key under "cookie_" plus that key. Every mutating call
 * first updates the map, then writes the changed cookie and rewrites the index through saveIndex.
 * All public methods are synchronized on the store, so the map and the file change together.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A java.net.CookieStore kept in SharedPreferences, so the API's session cookies survive process
 * restarts. Cookies are grouped by the host of the URI they came from; expired ones are dropped
 * when read.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "CookiePrefsFile";
    private static final String KEY_HOSTS = "hosts";
    private static final String COOKIE_PREFIX = "cookie_";

    private final SharedPreferences prefs;
    /** host -> (cookie key -> cookie) */
    private final Map<String, Map<String, HttpCookie>> cookies = new HashMap<>();

    /**
     * The map is rebuilt from the index. Cookies that are expired or cannot be decoded are
     * skipped, and a host left with no cookies is not loaded at all. The file itself is left as it
     * is until a later saveIndex.
     */
    public PersistentCookieStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String hosts = prefs.getString(KEY_HOSTS, null);
        if (hosts == null) {
            return;
        }
        for (String host : TextUtils.split(hosts, ",")) {
            String names = prefs.getString(host, null);
            if (names == null) {
                continue;
            }
            Map<String, HttpCookie> hostCookies = new HashMap<>();
            for (String name : TextUtils.split(names, ",")) {
                HttpCookie cookie = decode(prefs.getString(COOKIE_PREFIX + name, null));
                if (cookie != null && !cookie.hasExpired()) {
                    hostCookies.put(name, cookie);
                }
            }
            if (!hostCookies.isEmpty()) {
                cookies.put(host, hostCookies);
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            return;
        }
        String host = hostOf(uri, cookie);
        // The key is name plus domain, so a new cookie with the same name and domain replaces the
        // old one even when its path differs.
        String key = cookieKey(cookie);
        Map<String, HttpCookie> hostCookies = cookies.get(host);
        if (hostCookies == null) {
            hostCookies = new HashMap<>();
            cookies.put(host, hostCookies);
        }
        // An expired cookie, such as one with max age 0, works as a deletion of any stored cookie
        // with the same key.
        if (cookie.hasExpired()) {
            hostCookies.remove(key);
            prefs.edit().remove(COOKIE_PREFIX + key).apply();
        } else {
            hostCookies.put(key, cookie);
            prefs.edit().putString(COOKIE_PREFIX + key, encode(cookie)).apply();
        }
        saveIndex(host);
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        String host = uri != null ? uri.getHost() : null;
        if (host == null) {
            return result;
        }
        for (Map.Entry<String, Map<String, HttpCookie>> entry : cookies.entrySet()) {
            for (Iterator<HttpCookie> it = entry.getValue().values().iterator(); it.hasNext(); ) {
                HttpCookie cookie = it.next();
                if (cookie.hasExpired()) {
                    it.remove();
                    continue;
                }
                boolean matches = entry.getKey().equalsIgnoreCase(host)
                        || (cookie.getDomain() != null && HttpCookie.domainMatches(cookie.getDomain(), host));
                if (matches && pathMatches(uri, cookie)) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<>();
        for (Map<String, HttpCookie> hostCookies : cookies.values()) {
            for (HttpCookie cookie : hostCookies.values()) {
                if (!cookie.hasExpired()) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<>();
        for (String host : cookies.keySet()) {
            // The scheme is always http. A host that is not a valid URI authority is skipped.
            try {
                result.add(new URI("http", host, null, null));
            } catch (URISyntaxException ignored) {
            }
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            return false;
        }
        // The host is derived the same way as in add, so the uri must resolve to the host the
        // cookie was stored under.
        String host = hostOf(uri, cookie);
        Map<String, HttpCookie> hostCookies = cookies.get(host);
        String key = cookieKey(cookie);
        if (hostCookies == null || hostCookies.remove(key) == null) {
            return false;
        }
        prefs.edit().remove(COOKIE_PREFIX + key).apply();
        saveIndex(host);
        return true;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean hadCookies = !cookies.isEmpty();
        cookies.clear();
        // The whole preferences file is cleared, including the host list and the per-host lists.
        prefs.edit().clear().apply();
        return hadCookies;
    }

    /**
     * Call this after changing a host's map. An empty map is dropped together with its list, and
     * the host list is rewritten in the same apply.
     */
    private void saveIndex(String host) {
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, HttpCookie> hostCookies = cookies.get(host);
        if (hostCookies == null || hostCookies.isEmpty()) {
            cookies.remove(host);
            editor.remove(host);
        } else {
            editor.putString(host, TextUtils.join(",", hostCookies.keySet()));
        }
        editor.putString(KEY_HOSTS, TextUtils.join(",", cookies.keySet()));
        editor.apply();
    }

    private static String hostOf(URI uri, HttpCookie cookie) {
        if (uri != null && uri.getHost() != null) {
            return uri.getHost();
        }
        String domain = cookie.getDomain();
        // For example, ".example.com" becomes "example.com". With no host and no domain, the
        // cookie is grouped under the empty string.
        return domain != null ? (domain.startsWith(".") ? domain.substring(1) : domain) : "";
    }

    private static boolean pathMatches(URI uri, HttpCookie cookie) {
        String cookiePath = cookie.getPath();
        if (cookiePath == null || cookiePath.isEmpty() || "/".equals(cookiePath)) {
            return true;
        }
        String path = uri.getPath();
        // This is a plain prefix test, so a cookie with path "/api" matches "/api/v1" and also
        // "/apix".
        return path != null && path.startsWith(cookiePath);
    }

    private static String cookieKey(HttpCookie cookie) {
        // For example, "sid" with domain ".example.com" gives "sid@.example.com", and with no
        // domain gives "sid@".
        return cookie.getName() + "@" + (cookie.getDomain() != null ? cookie.getDomain() : "");
    }

    private static String encode(HttpCookie cookie) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("version", cookie.getVersion());
            // Absolute expiry, so the max age counts from the time the cookie was received.
            long maxAge = cookie.getMaxAge();
            json.put("expires", maxAge < 0 ? -1L : System.currentTimeMillis() + maxAge * 1000L);
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }

    private static HttpCookie decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(encoded);
            HttpCookie cookie = new HttpCookie(json.getString("name"), json.optString("value", ""));
            if (!json.isNull("domain")) {
                cookie.setDomain(json.optString("domain"));
            }
            if (!json.isNull("path")) {
                cookie.setPath(json.optString("path"));
            }
            cookie.setSecure(json.optBoolean("secure", false));
            cookie.setVersion(json.optInt("version", 0));
            long expires = json.optLong("expires", -1L);
            if (expires >= 0) {
                // The remaining seconds are clamped at 0. A cookie past its expiry therefore gets
                // max age 0, which hasExpired reports as expired.
                long remaining = (expires - System.currentTimeMillis()) / 1000L;
                cookie.setMaxAge(Math.max(0L, remaining));
            }
            return cookie;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
