/*
 * Keeps the linked Twitter account's token pair in static fields mirrored in preferences, and
 * sends signed form POSTs to the Twitter API for status shares and follow changes. initTwitter
 * must run first: it sets appContext, without which post returns false, and loads the stored pair
 * that saveTokens and logout later replace or clear. shareTrack and FriendshipTask both build
 * their parameters and call post on a background thread. post copies the shared state under the
 * class lock and signs the request with OAuth 1.0a HMAC-SHA1. It reports the outcome as a boolean,
 * which goes to the pending set or ends the sign-in activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.landalor.android.model.MXMCoreTrack;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The linked Twitter account: the user's OAuth token pair (obtained by TwitterOAuthActivity through
 * the app's connect page) kept in preferences, status updates for shared tracks, and following the
 * app's account. Calls to Twitter are signed with OAuth 1.0a; the consumer pair is a setting
 * (preferences of this class) and, without it, every call fails and is reported as such.
 */
public final class TwitterHelper {
    /** Share source name (intent extra and PendingNameSet entry) of the Twitter auto-share. */
    public static final String sourceId = "com.landalor.android.lyrify.share.twitter";

    /**
     * One preferences file holds both the user's token pair and the consumer pair and API base
     * that post reads on each call.
     */
    private static final String PREFS = "TwitterHelper";
    private static final String KEY_TOKEN = "TwitterHelper.token";
    private static final String KEY_SECRET = "TwitterHelper.token_secret";
    private static final String KEY_CONSUMER_KEY = "TwitterHelper.consumer_key";
    private static final String KEY_CONSUMER_SECRET = "TwitterHelper.consumer_secret";
    private static final String KEY_API_URL = "TwitterHelper.api_url";
    /**
     * Ends with a slash because post appends the method path directly, as in
     * "statuses/update.json".
     */
    private static final String DEFAULT_API_URL = "https://api.twitter.com/1.1/";
    private static final String APP_SCREEN_NAME = "landalor";

    /**
     * The static methods synchronize on the class to guard these three fields, and post copies
     * them under the same lock.
     */
    private static Context appContext;
    private static String token;
    private static String tokenSecret;

    private TwitterHelper() {
    }

    /** Loads the stored token pair; the other calls need it to have run once. */
    public static synchronized void initTwitter(Context context) {
        if (context == null) {
            return;
        }
        // The application context is kept so the static field does not hold on to an activity; the
        // given context is used only if it has none.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = getPrefs();
        // Replaces the in-memory pair with the stored one, which is null when nothing was saved.
        token = prefs.getString(KEY_TOKEN, null);
        tokenSecret = prefs.getString(KEY_SECRET, null);
    }

    public static synchronized boolean isLoggedIn() {
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(tokenSecret);
    }

    public static synchronized void saveTokens(String newToken, String newSecret) {
        token = newToken;
        tokenSecret = newSecret;
        // If initTwitter never ran, the new pair is kept only in memory and is lost with the
        // process.
        if (appContext != null) {
            getPrefs().edit().putString(KEY_TOKEN, newToken).putString(KEY_SECRET, newSecret).apply();
        }
    }

    public static synchronized void logout() {
        token = null;
        tokenSecret = null;
        if (appContext != null) {
            getPrefs().edit().remove(KEY_TOKEN).remove(KEY_SECRET).apply();
        }
    }

    /**
     * Opens the Twitter sign-in page; with requestFollow the app's account is followed right after
     * the sign-in (TwitterOAuthFragment reads the extra).
     */
    public static void openFollowActivity(Activity activity, boolean requestFollow) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, TwitterOAuthActivity.class);
        intent.putExtra("request_follow", requestFollow);
        // Request code 112 matches the result code FriendshipTask sets on the sign-in activity.
        activity.startActivityForResult(intent, 112);
    }

    /**
     * Posts the track as a status in the background. The pending set gets sourceId, and it is removed
     * with the outcome once the post ends.
     */
    public static void shareTrack(Context context, String comment, MXMCoreTrack track, final PendingNameSet pending,
                                  Location location) {
        // Added before any check, so each call adds sourceId once and removes it once, with false
        // on the early-exit path.
        if (pending != null) {
            pending.add(sourceId);
        }
        if (context == null || track == null || !isLoggedIn()) {
            if (pending != null) {
                pending.remove(sourceId, false);
            }
            return;
        }
        // Sets appContext for post and reloads the pair from preferences, after isLoggedIn has
        // already passed on the in-memory values.
        initTwitter(context);
        String text = context.getString(R.string.share_general_status_message, track.getArtistName(), track.getTrackName(),
                track.getTrackShareUrl());
        if (!TextUtils.isEmpty(comment)) {
            // The comment goes first, so the cut below falls on the share line. For example, 10
            // characters over the limit drops the last 10 characters, which can clip the share
            // URL.
            text = comment + TrackSharer.ellipsis + text;
        }
        if (text.length() > TrackSharer.maxTextLength) {
            text = text.substring(0, TrackSharer.maxTextLength);
        }
        // A TreeMap keeps keys sorted, so the form body lists lat, long, status in that order.
        final Map<String, String> params = new TreeMap<>();
        params.put("status", text);
        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("long", String.valueOf(location.getLongitude()));
        }
        AsyncTaskUtils.executeOnThreadPool(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return post("statuses/update.json", params);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (pending != null) {
                    // A null result counts as failure.
                    pending.remove(sourceId, ok != null && ok);
                }
            }
        }, (Void) null);
    }

    /**
     * Follows (or unfollows) the app's account. With fromLogin the activity that hosted the sign-in
     * gets result 112 with the given data and finishes once the call ends.
     */
    public static FriendshipTask executeFriendship(Activity activity, Intent result, boolean follow, boolean fromLogin) {
        FriendshipTask task = new FriendshipTask(activity, result, follow, fromLogin);
        AsyncTaskUtils.executeOnThreadPool(task, (Void) null);
        return task;
    }

    private static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(PREFS, ConfigManager.getPrefsMode());
    }

    /** POSTs form parameters to the API, signed for the user; true on a 2xx answer. */
    static boolean post(String path, Map<String, String> params) {
        String consumerKey;
        String consumerSecret;
        String apiUrl;
        String userToken;
        String userSecret;
        // The values are copied under the lock so the network call runs outside it and does not
        // block the other synchronized methods.
        synchronized (TwitterHelper.class) {
            if (appContext == null || !isLoggedIn()) {
                return false;
            }
            SharedPreferences prefs = getPrefs();
            consumerKey = prefs.getString(KEY_CONSUMER_KEY, null);
            consumerSecret = prefs.getString(KEY_CONSUMER_SECRET, null);
            apiUrl = prefs.getString(KEY_API_URL, DEFAULT_API_URL);
            userToken = token;
            userSecret = tokenSecret;
        }
        // Without a consumer pair nothing is sent; the path is logged and the call reports
        // failure.
        if (TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(consumerSecret)) {
            AppLogger.warn("TwitterHelper", "No Twitter consumer key set, " + path + " not sent");
            return false;
        }
        HttpURLConnection connection = null;
        try {
            String url = apiUrl + path;
            TreeMap<String, String> oauth = new TreeMap<>();
            // Sixteen random bytes give a 22-character URL-safe nonce without padding.
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            oauth.put("oauth_consumer_key", consumerKey);
            oauth.put("oauth_nonce", Base64.encodeToString(nonce, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));
            oauth.put("oauth_signature_method", "HMAC-SHA1");
            // Seconds since the epoch.
            oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            oauth.put("oauth_token", userToken);
            oauth.put("oauth_version", "1.0");
            // The signature base covers the oauth values and the request parameters, merged and
            // sorted by key in one TreeMap.
            TreeMap<String, String> all = new TreeMap<>(oauth);
            all.putAll(params);
            StringBuilder base = new StringBuilder();
            for (Map.Entry<String, String> entry : all.entrySet()) {
                base.append(base.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
            // Each pair is encoded when joined, and the whole joined string is encoded again here,
            // so an encoded space "%20" in a value becomes "%2520".
            String signatureBase = "POST&" + encode(url) + "&" + encode(base.toString());
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key is the encoded consumer secret and encoded token secret joined by "&".
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(userSecret)).getBytes("UTF-8"), "HmacSHA1"));
            // The signature joins the header map only after it is computed, so it is not part of
            // its own base.
            oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(signatureBase.getBytes("UTF-8")), Base64.NO_WRAP));
            StringBuilder header = new StringBuilder("OAuth ");
            for (Map.Entry<String, String> entry : oauth.entrySet()) {
                // A length of 6 means only "OAuth " has been written, so the first pair gets no
                // separator.
                header.append(header.length() == 6 ? "" : ", ").append(encode(entry.getKey())).append("=\"").append(encode(entry.getValue())).append('"');
            }
            StringBuilder body = new StringBuilder();
            // The body carries only the request parameters; the oauth values travel in the header.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.append(body.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", header.toString());
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // The response body is not read; any 2xx code counts as success.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            AppLogger.warnWithThrowable("TwitterHelper", "Twitter call " + path + " failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) throws java.io.UnsupportedEncodingException {
        // URLEncoder's form encoding is turned into percent-encoding: "a b*~" becomes "a+b*%7E"
        // and then "a%20b%2A~". Null encodes as an empty string.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * Follows or unfollows the app's account in the background.
     */
    public static class FriendshipTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference lets a running task avoid keeping the sign-in activity alive.
         */
        private final java.lang.ref.WeakReference<Activity> activityRef;
        private final Intent result;
        private final boolean follow;
        private final boolean fromLogin;

        FriendshipTask(Activity activity, Intent result, boolean follow, boolean fromLogin) {
            this.activityRef = new java.lang.ref.WeakReference<>(activity);
            this.result = result;
            this.follow = follow;
            this.fromLogin = fromLogin;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Map<String, String> params = new TreeMap<>();
            params.put("screen_name", APP_SCREEN_NAME);
            // Both directions go through the same signed post with only the screen name.
            return post(follow ? "friendships/create.json" : "friendships/destroy.json", params);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            Activity activity = activityRef.get();
            // The result is set whether or not the call succeeded. It is skipped when the activity
            // is gone or already finishing, or when the call did not come from sign-in.
            if (fromLogin && activity != null && !activity.isFinishing()) {
                activity.setResult(112, result);
                activity.finish();
            }
        }
    }
}
