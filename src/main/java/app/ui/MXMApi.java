/*
 * Builds and sends this app's API calls over the base CoreApiClient. Most public methods fill a
 * parameter map with app id, user token, method-specific keys and, through addTurkeyParams, the
 * keys derived from an MXMTurkey. They then pass a fresh response handler to requestWithTurkey
 * (which has a cache flag) or sendRequest (which sends a byte body and content type), and cast the
 * returned handler back. Both paths pick the endpoint with getEndPoint, which reads a per-method
 * priority table and may be overridden by the turkey's source. The session (UserSession), the
 * saved receipt and a static UTC formatter are shared state. The overridden connection and
 * response hooks add sync headers and copy the server's user id header into the session.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.landalor.android.core.api.config.endpoint.MXMEndPoint;
import com.landalor.android.events.model.Event;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMTurkey;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass hooks below (isSigned, prepareConnection, onRequestStarted, onResponse, getSession)
 * change how the base client signs, prepares and post-processes every request made through this
 * instance.
 */
public class MXMApi extends CoreApiClient {
    /**
     * Shared by every TurkeyParamsFiller. SimpleDateFormat keeps mutable state and is not
     * thread-safe, which is why the filler formats with it only while holding its monitor.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static {
        // The pattern writes 'Z' as a literal character, so the zone must really be UTC for the
        // suffix to be true. Without this line the device zone would be used and the timestamp
        // would be labelled Z incorrectly.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Maps an API method name to the priority bucket that getEndPoint uses to choose an endpoint.
     * Names not in this map have no priority and fall back to the turkey source or the default
     * endpoint.
     */
    private HashMap<String, RequestPriority> priorities = new HashMap<>();
    /**
     * Receipt value remembered from construction. getConfig and getToken send a "receipt"
     * parameter only when the current value differs from this one, so an unchanged receipt is not
     * re-sent on each call.
     */
    private String savedReceipt;

    /**
     * Passes everything but the saved receipt to the base client. The priority table is filled
     * here, so endpoint lookups made afterwards see the full map.
     */
    public MXMApi(Context context, String appId, String packageName, String userAgentAppDesc, String savedReceipt, UserSession session, boolean signedDefault) {
        super(context, appId, packageName, userAgentAppDesc, session, signedDefault);
        this.savedReceipt = savedReceipt;
        // Must run before any request, because getEndPoint reads the map and would otherwise route
        // every method to the default endpoint.
        initPriorities();
    }

    /**
     * Casts the base session to UserSession, so it relies on the constructor having been given a
     * UserSession; all session-backed settings in this class (premium flag, advertising id,
     * referrer, sync flag, analytics logging) are read through here.
     */
    public UserSession getSettings() {
        return (UserSession) super.getSession();
    }

    /**
     * Narrows the base accessor to the same UserSession instance, so base-class code and this
     * class see one session object.
     */
    @Override
    public TokenSession getSession() {
        return getSettings();
    }

    /**
     * Picks 20 items per page on tablets or hdpi/xhdpi screens and 10 otherwise; searchTracks,
     * getTrackAlbums and getArtistAlbums use it when their page size is 0 or negative, and
     * getAlbumTracks always uses it.
     */
    public int getDefaultPageSize(Context context) {
        return (AndroidUtils.isTablet(context) || AndroidUtils.isHdpi(context) || AndroidUtils.isXhdpi(context)) ? 20 : 10;
    }

    /**
     * Returns a one-element list; only "event.post" is reported to the base client through this
     * hook.
     */
    @Override
    public String[] getAuthFailedMethods() {
        return new String[]{"event.post"};
    }

    /**
     * Three buckets: user-facing calls such as config, token, votes, favourites and credentials go
     * FOREGROUND; event and receipt posts go BACKGROUND; polls, scores, feedback and favourite
     * lists go REFRESH. A repeated key would overwrite the earlier priority.
     */
    private void initPriorities() {
        this.priorities.put("config.get", RequestPriority.FOREGROUND);
        this.priorities.put("token.get", RequestPriority.FOREGROUND);
        this.priorities.put("crowd.user.track.favourite.delete", RequestPriority.FOREGROUND);
        this.priorities.put("crowd.user.track.favourite.post", RequestPriority.FOREGROUND);
        this.priorities.put("crowd.vote.post", RequestPriority.FOREGROUND);
        this.priorities.put("credential.post", RequestPriority.FOREGROUND);
        this.priorities.put("user.get", RequestPriority.FOREGROUND);
        this.priorities.put("crowd.vote.get", RequestPriority.FOREGROUND);
        this.priorities.put("user.authorizations.post", RequestPriority.FOREGROUND);
        this.priorities.put("event.post", RequestPriority.BACKGROUND);
        this.priorities.put("events.post", RequestPriority.BACKGROUND);
        this.priorities.put("code.receipt.post", RequestPriority.BACKGROUND);
        this.priorities.put("crowd.lyrics.poll.get", RequestPriority.REFRESH);
        this.priorities.put("crowd.score.get", RequestPriority.REFRESH);
        this.priorities.put("crowd.user.feedback.get", RequestPriority.REFRESH);
        this.priorities.put("crowd.user.track.favourite.get", RequestPriority.REFRESH);
    }

    /**
     * Premium sessions return false and all others true. The request methods below pass this
     * result as the signing flag of each call, so a premium change takes effect on the next
     * request.
     */
    @Override
    protected boolean isSigned() {
        return !getSettings().isPremium();
    }

    /**
     * Resolves the endpoint in three steps. Example: "event.post" maps to BACKGROUND and gets
     * ConfigManager's BACKGROUND endpoint. "track.lyrics.get" has no entry, so end stays null. A
     * non-null endpoint for the turkey's source replaces either result, and a remaining null
     * becomes the default endpoint.
     */
    public MXMEndPoint getEndPoint(String methodName, MXMTurkey turkey) {
        MXMEndPoint end = null;
        RequestPriority priority = this.priorities.get(methodName);
        if (priority != null) {
            end = ConfigManager.getEndPoint(priority);
        }
        // Only a turkey with a non-null source is consulted, and its endpoint wins over the
        // priority endpoint only when ConfigManager actually returns one for that source.
        if (!(turkey == null || turkey.getSource() == null)) {
            MXMEndPoint turkeyEndPoint = ConfigManager.getEndPoint(turkey.getSource());
            if (turkeyEndPoint != null) {
                end = turkeyEndPoint;
            }
        }
        // Guarantees a non-null return whenever ConfigManager's default is non-null, so callers
        // never have to handle a missing endpoint themselves.
        if (end == null) {
            return ConfigManager.getDefaultEndPoint();
        }
        return end;
    }

    /**
     * Delegates to the base token request with the "token.get" endpoint and a ConfigResponse built
     * with false. The anonymous filler below supplies this call's extra parameters. Its addParams
     * override replaces the turkey filler's own addParams, so q_last_update and tags come only
     * from what the base call adds.
     */
    public ConfigResponse getToken(final Context context, MXMTurkey turkey) {
        return (ConfigResponse) super.getToken(context, getEndPoint("token.get", turkey), new ConfigResponse(false), new TurkeyParamsFiller(turkey) {

            // Reads all values from the session at call time through MXMApi.this, so a token
            // request made after the session changes sends the new advertising id and referrer.
            @Override
            public void addParams(Map<String, Object> params) {
                String receipt = MXMApi.this.getSettings().getUserLanguage();
                // Skips the parameter both when the value is null and when it equals the receipt
                // saved at construction.
                if (!(receipt == null || receipt.equals(MXMApi.this.savedReceipt))) {
                    params.put("receipt", receipt);
                }
                // adv_id is added only when the session holds an advertising id; a null id leaves
                // the key out entirely rather than sending an empty value.
                if (MXMApi.this.getSettings().getAdvertisingId() != null) {
                    params.put("adv_id", MXMApi.this.getSettings().getAdvertisingId());
                }
                String referral = MXMApi.this.getSettings().getInstallReferrer();
                // Null and empty referrers both send the literal "unknown", so the server always
                // receives a referral key.
                if (TextUtils.isEmpty(referral)) {
                    params.put("referral", "unknown");
                } else {
                    params.put("referral", referral);
                }
                // Both device flags come from VariousUtils; the sideloaded check uses this
                // client's package name, not the context's.
                params.put("root", VariousUtils.getRootStatus());
                params.put("sideloaded", VariousUtils.getNotFromPlayStoreFlag(context, MXMApi.this.getPackageName()));
            }
        });
    }

    /**
     * Builds the config.get request: device id, build number, locale, device model, optional
     * receipt, device flags, a UTC timestamp, advertising and referral data, and a JSON
     * device_capabilities blob. It sends through requestWithTurkey with the cache flag false.
     * defaultCredentials only configures the ConfigResponse handler.
     */
    public ConfigResponse getConfig(Context context, String receipt, String MACAddress, boolean defaultCredentials, MXMTurkey turkey) {
        String guid = DeviceIdProvider.getDeviceId(context, null);
        // LinkedHashMap keeps insertion order, so the turkey keys come first and the remaining
        // keys follow in the order written below.
        Map<String, Object> params = new LinkedHashMap();
        addTurkeyParams(params, turkey);
        // -1 marks "unknown": it survives only if the package lookup throws NameNotFoundException,
        // and is then sent as an empty string rather than a number.
        int buildNumber = -1;
        try {
            buildNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("app_id", getAppId());
        // Example: versionCode 412 sends "412"; a failed lookup sends "" so the key is still
        // present.
        params.put("build_number", buildNumber == -1 ? "" : String.valueOf(buildNumber));
        params.put("guid", guid);
        params.put("lang", getLocale(context));
        // Example: manufacturer "Acme", brand "Acme", model "X1" gives "manufacturer/Acme
        // brand/Acme model/X1", one string with the three labelled parts separated by spaces.
        params.put("model", "manufacturer/" + Build.MANUFACTURER + " brand/" + Build.BRAND + " model/" + Build.MODEL);
        // Same rule as in getToken, but here the receipt comes from the caller instead of the
        // session.
        if (!(receipt == null || receipt.equals(this.savedReceipt))) {
            params.put("receipt", receipt);
        }
        params.put("root", VariousUtils.getRootStatus());
        params.put("sideloaded", VariousUtils.getNotFromPlayStoreFlag(context, getPackageName()));
        // A local formatter is built instead of the shared static one, so this call needs no lock;
        // it must keep the same pattern and UTC zone so both timestamps read alike.
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Uses NetworkTime rather than the device clock for the timestamp.
        params.put("timestamp", timestampFormat.format(NetworkTime.getCurrentTime()));
        params.put("usertoken", getUserToken());
        // adv_id and referral follow the same rules as the token request: no adv_id key without an
        // id, and "unknown" for a null or empty referrer.
        if (getSettings().getAdvertisingId() != null) {
            params.put("adv_id", getSettings().getAdvertisingId());
        }
        String referral = getSettings().getInstallReferrer();
        if (TextUtils.isEmpty(referral)) {
            params.put("referral", "unknown");
        } else {
            params.put("referral", referral);
        }
        // Any exception in this block, including a null MACAddress or a JSON error, is logged and
        // only device_capabilities is dropped; config.get is still sent with the other parameters.
        try {
            String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            JSONObject obj = new JSONObject();
            // The secure setting is a single string; the check is a substring match on this
            // package name, and a null setting counts as disabled.
            obj.put("notification_access_enabled", flat != null && flat.contains(context.getPackageName()));
            // Colons are stripped before encoding, and flag 0 is Base64.DEFAULT. The bytes come
            // from String.getBytes with the platform default charset.
            obj.put("x", Base64.encodeToString(MACAddress.replace(":", "").getBytes(), 0));
            params.put("device_capabilities", obj.toString());
        } catch (Exception e2) {
            AppLogger.errorWithThrowable("MXMApi", "Error while inserting the 'device_capabilities' part in for config.get", e2);
        }
        // The cache flag is false here, unlike most read calls in this class, and config.get uses
        // the FOREGROUND endpoint unless the turkey source overrides it.
        return (ConfigResponse) requestWithTurkey(context, "config.get", params, turkey, isSigned(), false, new ConfigResponse(defaultCredentials));
    }

    /**
     * Shorthand for an event without extras, which takes the requestWithTurkey path in
     * postEventWithExtras.
     */
    public void postEvent(Context context, String name) {
        postEventWithExtras(context, name, (HashMap) null);
    }

    /**
     * Sends one "event.post" with api_method set to the event name. Without extras it goes out
     * through requestWithTurkey with caching on. With extras they are serialized into a body and
     * sent through sendRequest. Neither path adds turkey parameters, and the endpoint comes only
     * from the BACKGROUND priority.
     */
    public void postEventWithExtras(Context context, String name, HashMap<String, String> extras) {
        Map<String, Object> params = new LinkedHashMap();
        // Uses the base common parameters with no modifier, so no q_last_update or tags keys are
        // added to events.
        addCommonParams(params);
        params.put("app_id", getAppId());
        params.put("api_method", name);
        params.put("usertoken", getUserToken());
        params.put("cluster", ConfigManager.getCluster());
        byte[] body = null;
        if (extras != null) {
            try {
                // A serialization failure is only logged; body stays null and the request below is
                // still sent.
                String json = AdsEmptyResponse.serialize(extras);
                if (!TextUtils.isEmpty(json)) {
                    body = json.getBytes("UTF-8");
                }
            } catch (Exception e) {
                AppLogger.warnWithThrowable("MXMApi", "Problem on eventPostWithExtras ", e);
            }
            // Extras present means this branch always returns here, even when body is null because
            // serialization was empty or failed.
            sendRequest(context, "event.post", params, null, isSigned(), body, AdsFinalResponse.CONTENT_TYPE, new BaseResponse());
            return;
        }
        // Reached only when extras is null; passes a null turkey, so getEndPoint resolves
        // "event.post" to its BACKGROUND endpoint or the default.
        requestWithTurkey(context, "event.post", params, null, isSigned(), true, new BaseResponse());
    }

    /**
     * Batches events into one "events.post" body of the form {transaction_id, timestamp,
     * event_list:[...]} and returns the handler. The request is sent even when building the body
     * fails, in which case the body is null.
     */
    public BaseResponse postEvents(Context context, String transactionId, List<Event> events) {
        Map<String, Object> params = new LinkedHashMap();
        addCommonParams(params);
        params.put("app_id", getAppId());
        params.put("usertoken", getUserToken());
        params.put("transaction_id", transactionId);
        byte[] body = null;
        try {
            // j numbers only the events that pass the filter, so skipped events leave no gaps in
            // the per-event ids.
            int j = 0;
            JSONArray eventsArray = new JSONArray();
            for (Event event : events) {
                // Skips null events, events with an empty name, and events whose formatted
                // creation time is empty, so each entry in event_list has a name and a timestamp.
                if (!(event == null || TextUtils.isEmpty(event.getName()) || TextUtils.isEmpty(PrefsMode.formatEventTimestamp(event.getCreatedAt())))) {
                    int j2 = j + 1;
                    JSONObject jsonEvent = new JSONObject();
                    // Example: transactionId "tx" with events [valid, null, valid] gives "tx0" and
                    // "tx1"; the number is appended as text, not added.
                    jsonEvent.put("transaction_id", transactionId + j);
                    jsonEvent.put("timestamp", PrefsMode.formatEventTimestamp(event.getCreatedAt()));
                    jsonEvent.put("api_method", event.getName());
                    Map<String, String> extras = event.getExtras();
                    if (!(extras == null || extras.isEmpty())) {
                        // Extras are written after the fixed keys, so an extra named "timestamp",
                        // "api_method" or "transaction_id" replaces that event's own value; empty
                        // and null keys are dropped.
                        for (String extraKey : extras.keySet()) {
                            if (!TextUtils.isEmpty(extraKey)) {
                                jsonEvent.put(extraKey, extras.get(extraKey));
                            }
                        }
                    }
                    eventsArray.put(jsonEvent);
                    j = j2;
                }
            }
            // The envelope's timestamp is the send time from NetworkTime, while each event keeps
            // its own creation time.
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("transaction_id", transactionId);
            jsonBody.put("timestamp", PrefsMode.formatTimestamp(NetworkTime.getCurrentTime()));
            jsonBody.put("event_list", eventsArray);
            String json = jsonBody.toString();
            if (!TextUtils.isEmpty(json)) {
                body = json.getBytes("UTF-8");
            }
        } catch (Exception e) {
            // On any failure here the body stays null and events.post is still sent with only the
            // query parameters.
            AppLogger.warnWithThrowable("MXMApi", "Problem on eventsPostWithExtras ", e);
        }
        return sendRequest(context, "events.post", params, null, isSigned(), body, AdsFinalResponse.CONTENT_TYPE, new BaseResponse());
    }

    /**
     * Builds an "mxm" credential with action "login" and hands it to sendCredentials. A
     * JSONException is only printed, leaving a partially filled credential that is still sent.
     */
    public CredentialResponseHandler login(Context context, String email, String password) {
        JSONObject credential = new JSONObject();
        try {
            credential.put("type", "mxm");
            credential.put("action", "login");
            credential.put("email", email);
            credential.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCredentials(context, credential);
    }

    /**
     * Sends an empty credential list tagged AccountType.NONE, so the server receives no
     * credentials and the response's login source becomes NONE.
     */
    public CredentialResponseHandler logout(Context context) {
        return sendCredentialList(context, AccountType.NONE, new JSONArray(), null);
    }

    /**
     * Same shape as login with action "signup" plus first_name and last_name; a null name or
     * surname makes JSONObject.put remove that key rather than store a null.
     */
    public CredentialResponseHandler signUp(Context context, String name, String surname, String email, String password) {
        JSONObject credential = new JSONObject();
        try {
            credential.put("type", "mxm");
            credential.put("action", "signup");
            credential.put("first_name", name);
            credential.put("last_name", surname);
            credential.put("email", email);
            credential.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCredentials(context, credential);
    }

    /**
     * Action "forgotpassword" with the email only; passing null as the new password keeps
     * new_password out of the body.
     */
    public CredentialResponseHandler forgotPassword(Context context, String email) {
        return sendAccountRequest(context, "forgotpassword", email, null);
    }

    /**
     * Action "changepassword"; the new password is included only when it is non-empty.
     */
    public CredentialResponseHandler changePassword(Context context, String email, String new_password) {
        return sendAccountRequest(context, "changepassword", email, new_password);
    }

    /**
     * Shared builder for the two password actions: type, action and email are always set, and
     * new_password is added only for a non-empty value.
     */
    private CredentialResponseHandler sendAccountRequest(Context context, String action, String email, String new_password) {
        JSONObject credential = new JSONObject();
        try {
            credential.put("type", "mxm");
            credential.put("action", action);
            credential.put("email", email);
            if (!TextUtils.isEmpty(new_password)) {
                credential.put("new_password", new_password);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCredentials(context, credential);
    }

    /**
     * Action "update" with names and email, and no password field.
     */
    public CredentialResponseHandler updateAccount(Context context, String name, String surname, String email) {
        JSONObject credential = new JSONObject();
        try {
            credential.put("type", "mxm");
            credential.put("action", "update");
            credential.put("first_name", name);
            credential.put("last_name", surname);
            credential.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCredentials(context, credential);
    }

    /**
     * Wraps one credential as {"credential": {...}} inside a one-element list and always tags it
     * AccountType.MXM with no turkey.
     */
    private CredentialResponseHandler sendCredentials(Context context, JSONObject credential) {
        JSONArray credentialList = new JSONArray();
        // A null credential, or a JSON failure while wrapping, leaves the list empty, which is
        // still posted.
        if (credential != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("credential", credential);
                credentialList.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sendCredentialList(context, AccountType.MXM, credentialList, null);
    }

    /**
     * Posts {"user_id": <profile name>, "authorizations": {"private": isExplicit}} to
     * "user.authorizations.post". It uses a plain HashMap, so parameter order is not fixed, and it
     * adds no turkey parameters although the turkey still selects the endpoint.
     */
    public PlainResponse postUserAuthorizations(Context context, boolean isExplicit, final MXMTurkey turkey) {
        Map<String, Object> params = new HashMap();
        params.put("app_id", getAppId());
        params.put("usertoken", getUserToken());
        String body = null;
        try {
            // The core user's profile name is used as the user id; if the user or profile is
            // missing, the resulting exception is caught below.
            String coreUserId = MXMCoreUser.getInstance(context).getProfile().getName();
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("user_id", coreUserId);
            JSONObject jsonAuth = new JSONObject();
            jsonAuth.put("private", isExplicit);
            jsonBody.put("authorizations", jsonAuth);
            body = jsonBody.toString();
        } catch (Exception e) {
            AppLogger.errorWithThrowable("MXMApi", "Error while posting user authorizations", e);
        }
        // Any failure while building the body returns null without sending anything, so callers
        // must handle a null result.
        if (body == null) {
            return null;
        }
        return (PlainResponse) sendRequest(context, "user.authorizations.post", params, turkey, isSigned(), body.getBytes(), AdsFinalResponse.CONTENT_TYPE, new PlainResponse());
    }

    /**
     * Returns null without a request when context or receipt is null. Otherwise it signs the
     * receipt together with the device id, puts the signature in query parameter z, and posts the
     * receipt as the body.
     */
    public PreinstallInfoHandler postCodeReceipt(Context context, String receipt, MXMTurkey turkey) {
        if (context == null || receipt == null) {
            return null;
        }
        ArrayList<String> params = new ArrayList();
        params.add(receipt);
        params.add(getDeviceId(context));
        // The signature input is the ordered list [receipt, deviceId]; swapping the order would
        // give a different z.
        String z = EncryptionUtils.computeSignature(params);
        AppLogger.info("MXMApi", "TRIPLEDES: sign is: " + z);
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("z", z);
        // Example: receipt "abc" is sent as the bytes of "5-abc"; the prefix is fixed and the body
        // uses the platform default charset.
        return (PreinstallInfoHandler) sendRequest(context, "code.receipt.post", queryParams, turkey, isSigned(), ("5-" + receipt).getBytes(), AdsFinalResponse.CONTENT_TYPE, new PreinstallInfoHandler());
    }

    /**
     * Posts {"credential_list": [...]} as JSON to "credential.post". Afterwards it stamps the
     * response with accountType. On success with an account it stores the derived core user in
     * preferences and in the session. The handler is returned in every case.
     */
    public CredentialResponseHandler sendCredentialList(Context context, AccountType accountType, JSONArray credentialList, MXMTurkey turkey) {
        CredentialResponseHandler response = new CredentialResponseHandler();
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        JSONObject credentialBody = new JSONObject();
        // JSONObject.put rejects bad values with an exception; in that case no request is made and
        // the handler is returned with status 701 and the requested login source.
        try {
            credentialBody.put("credential_list", credentialList);
        } catch (Exception e) {
            response.getCredential().setLoginSource(accountType);
            response.setStatusCode(701);
            return response;
        }
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        AppLogger.info("MXMApi", "sendRequest: credential.post");
        response = (CredentialResponseHandler) sendRequest(context, "credential.post", queryParams, turkey, isSigned(), credentialBody.toString().getBytes(), "application/json", new CredentialResponseHandler());
        // The login source is set before the success check, so failed responses also report which
        // account type was attempted.
        response.getCredential().setLoginSource(accountType);
        // All three checks must pass before the user is saved: a successful status, a credential,
        // and an account inside it; fromCredential may still return null, and then nothing is
        // stored.
        if (response.getStatusCode().isSuccessful()) {
            if (response.getCredential() != null) {
                if (response.getCredential().getAccount() != null) {
                    MXMCoreUser user = MXMCoreUser.fromCredential(context, response.getCredential());
                    if (user != null) {
                        user.saveToPreferences(context);
                        getSettings().updateCoreUser(user);
                    }
                }
            }
        }
        return response;
    }

    /**
     * Requests "user.get" with part=oauthtoken_list. On success with an account it saves the
     * derived core user and stores the account on the session; the session null check guards only
     * the saving, and the response is returned either way.
     */
    public AccountResponse getUserOauthTokens(Context context, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("part", "oauthtoken_list");
        AccountResponse response = (AccountResponse) requestWithTurkey(context, "user.get", queryParams, turkey, isSigned(), true, new AccountResponse());
        if (response.getStatusCode().isSuccessful() && response.getAccount() != null) {
            MXMCoreUser user = MXMCoreUser.fromAccount(context, response.getAccount());
            if (getSettings() != null) {
                // A null user from fromAccount skips only the user update; setAccount below still
                // runs, so the session can hold an account with no refreshed core user.
                if (user != null) {
                    user.saveToPreferences(context);
                    getSettings().updateCoreUser(user);
                }
                getSettings().setAccount(response.getAccount());
            }
        }
        return response;
    }

    /**
     * Validates lyrics for a track identified by any mix of id, Spotify id, names and subtitle id.
     * The lyrics are form-encoded in the body as lyrics_body=..., and only non-empty names and
     * non-negative ids are sent.
     */
    public LyricsResponseHandler validateLyrics(Context context, long trackId, String trackSpotifyId, String track, String artist, String album, String lyricsBody, long subtitleId, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        if (!TextUtils.isEmpty(trackSpotifyId)) {
            queryParams.put("track_spotify_id", trackSpotifyId);
        }
        if (!TextUtils.isEmpty(track)) {
            queryParams.put("q_track", track);
        }
        if (!TextUtils.isEmpty(artist)) {
            queryParams.put("q_artist", artist);
        }
        if (!TextUtils.isEmpty(album)) {
            queryParams.put("q_album", album);
        }
        // -1 and other negatives mean "not given"; 0 is still sent as track_id 0.
        if (trackId > -1) {
            queryParams.put("track_id", Long.valueOf(trackId));
        }
        if (subtitleId > -1) {
            queryParams.put("subtitle_id", Long.valueOf(subtitleId));
        }
        try {
            // URLEncoder turns spaces into "+" and escapes other reserved characters, e.g. "a b&c"
            // becomes "lyrics_body=a+b%26c".
            lyricsBody = "lyrics_body=" + URLEncoder.encode(lyricsBody, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return (LyricsResponseHandler) sendRequest(context, "track.lyrics.validate", queryParams, turkey, isSigned(), lyricsBody.getBytes(), AdsFinalResponse.CONTENT_TYPE, new LyricsResponseHandler());
    }

    /**
     * Like validateLyrics but posts to "track.lyrics.post", with an instrumental flag and optional
     * extras.
     */
    public CrowdPostFeedbackSubmitHandler postLyrics(Context context, long trackId, long tracksubtitleId, String q_trackSpotifyId, String q_track, String q_artist, String q_album, String lyricsBody, boolean instrumental, HashMap<String, Object> extras, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        if (!TextUtils.isEmpty(q_trackSpotifyId)) {
            queryParams.put("track_spotify_id", q_trackSpotifyId);
        }
        if (!TextUtils.isEmpty(q_track)) {
            queryParams.put("q_track", q_track);
        }
        if (!TextUtils.isEmpty(q_artist)) {
            queryParams.put("q_artist", q_artist);
        }
        if (!TextUtils.isEmpty(q_album)) {
            queryParams.put("q_album", q_album);
        }
        if (trackId > -1) {
            queryParams.put("track_id", Long.valueOf(trackId));
        }
        if (tracksubtitleId > -1) {
            queryParams.put("subtitle_id", Long.valueOf(tracksubtitleId));
        }
        // Example: instrumental=true always sends "lyrics_body=INSTRUMENTAL" whatever the text;
        // instrumental=false with empty or null text sends "lyrics_body="; otherwise the given
        // text is encoded.
        if (TextUtils.isEmpty(lyricsBody) || instrumental) {
            lyricsBody = instrumental ? "INSTRUMENTAL" : "";
        }
        try {
            lyricsBody = "lyrics_body=" + URLEncoder.encode(lyricsBody, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Extras are merged after every built-in key, so an extra with the same name, for example
        // track_id, replaces the value set above.
        if (extras != null) {
            queryParams.putAll(extras);
        }
        return (CrowdPostFeedbackSubmitHandler) sendRequest(context, "track.lyrics.post", queryParams, turkey, isSigned(), lyricsBody.getBytes(), AdsFinalResponse.CONTENT_TYPE, new CrowdPostFeedbackSubmitHandler());
    }

    /**
     * Reports that lyrics are missing for a track (feedback=lyrics_to_add). Names are lowercased
     * and sent only when non-empty, and the track id is sent even when negative.
     */
    public PlainResponse postLyricsFeedback(Context context, long trackId, String q_track, String q_artist, String q_album, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("feedback", "lyrics_to_add");
        queryParams.put("track_id", Long.valueOf(trackId));
        if (!TextUtils.isEmpty(q_album)) {
            // Lowercasing with an explicit locale keeps the result independent of the device's
            // default locale.
            queryParams.put("q_album", q_album.toLowerCase(Locale.ITALIAN));
        }
        if (!TextUtils.isEmpty(q_artist)) {
            queryParams.put("q_artist", q_artist.toLowerCase(Locale.ITALIAN));
        }
        if (!TextUtils.isEmpty(q_track)) {
            queryParams.put("q_track", q_track.toLowerCase(Locale.ITALIAN));
        }
        queryParams.put("usertoken", getUserToken());
        return (PlainResponse) requestWithTurkey(context, "track.lyrics.feedback.post", queryParams, turkey, isSigned(), true, new PlainResponse());
    }

    /**
     * Lowercases namespace and tokendata_id and posts the JSON object's string form. Null
     * namespace, id or body throws rather than being skipped.
     */
    public PlainResponse postTokenData(Context context, String namespace, String tokenData_id, JSONObject jsonBody, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("namespace", namespace.toLowerCase(Locale.ITALIAN));
        queryParams.put("tokendata_id", tokenData_id.toLowerCase(Locale.ITALIAN));
        queryParams.put("usertoken", getUserToken());
        String jsonString = jsonBody.toString();
        AppLogger.info("MXMApi", "jsonString -> " + jsonString);
        return (PlainResponse) sendRequest(context, "tokendata.post", queryParams, turkey, isSigned(), jsonString.getBytes(), AdsFinalResponse.CONTENT_TYPE, new PlainResponse());
    }

    /**
     * Posts raw bytes under a lowercased namespace. The blob id is sent as given, so ids differing
     * only in case stay distinct.
     */
    public PlainResponse postUserBlob(Context context, String namespace, String userBlob_id, byte[] blobData, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("namespace", namespace.toLowerCase(Locale.ITALIAN));
        queryParams.put("userblob_id", userBlob_id);
        queryParams.put("usertoken", getUserToken());
        return (PlainResponse) sendRequest(context, "userblob.post", queryParams, turkey, isSigned(), blobData, AdsFinalResponse.CONTENT_TYPE, new PlainResponse());
    }

    /**
     * Reads a blob back with the same namespace lowercasing as postUserBlob, so both calls address
     * the same namespace regardless of the caller's casing.
     */
    public MessageResponse getUserBlob(Context context, String namespace, String userBlob_id, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("namespace", namespace.toLowerCase(Locale.ITALIAN));
        queryParams.put("userblob_id", userBlob_id);
        queryParams.put("usertoken", getUserToken());
        return (MessageResponse) requestWithTurkey(context, "userblob.get", queryParams, turkey, isSigned(), true, new MessageResponse());
    }

    /**
     * Fetches plain lyrics or, when isSubtitle is set, one synced subtitle matched to the track
     * length. It logs start, completion or error steps to the session analytics, with extra
     * "musicid" steps when the turkey carries the "fingerprinting" tag.
     */
    public LyricsResponse getLyrics(Context context, long trackId, long trackLength, boolean isSubtitle, boolean includeCrowd, MXMTurkey turkey) {
        Map<String, String> params = new LinkedHashMap();
        params.put("track_id", String.valueOf(trackId));
        // Analytics steps are logged only when a context is given.
        if (context != null) {
            getSettings().logApiStep("api.lyrics.request.started");
            if (turkey.hasTag("fingerprinting")) {
                getSettings().logApiStep("api.lyrics.request.started.musicid");
            }
        }
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("country", getSimCountry());
        queryParams.put("f_tracking_url", "html");
        // The subtitle filters are added only for subtitle requests: a length deviation of 1, the
        // "mxm" format and a single result.
        if (isSubtitle) {
            if (trackLength > 0) {
                // lengths above an hour are taken as milliseconds
                if (trackLength > 3600) {
                    trackLength /= 1000;
                }
                // Example: 215000 becomes 215 and is sent as f_subtitle_length; 215 is sent as is;
                // 0 or a negative length omits the key while the deviation and format keys are
                // still added.
                queryParams.put("f_subtitle_length", Long.valueOf(trackLength));
            }
            queryParams.put("f_subtitle_length_max_deviation", Integer.valueOf(1));
            queryParams.put("subtitle_format", "mxm");
            queryParams.put("page_size", Integer.valueOf(1));
        }
        queryParams.put("track_id", Long.valueOf(trackId));
        queryParams.put("usertoken", getUserToken());
        // part=lyrics_crowd is requested only when the caller asks for crowd data.
        if (includeCrowd) {
            queryParams.put("part", "lyrics_crowd");
        }
        // The method name follows isSubtitle, so the endpoint falls back to the turkey source or
        // the default, since neither name is in the priority table.
        LyricsResponse result = (LyricsResponse) requestWithTurkey(context, isSubtitle ? "track.subtitles.get" : "track.lyrics.get", queryParams, turkey, isSigned(), true, new LyricsResponse());
        // A response with no available lyrics is turned into a 404 here, so it takes the error
        // path below even if the HTTP call succeeded.
        if (result.getAvailable() == 0) {
            result.setStatusCode(404);
        }
        if (result.getStatusCode().isSuccessful()) {
            if (context != null) {
                getSettings().logApiStep("api.lyrics.request.completed");
                if (turkey.hasTag("fingerprinting")) {
                    getSettings().logApiStep("api.lyrics.request.completed.musicid");
                }
            }
            return result;
        }
        // The error code is read from the handler's core lyrics status and attached to the
        // "api.lyrics.request.error" step.
        Map<String, String> properties = new LinkedHashMap();
        properties.put("error_code", String.valueOf(result.getCoreLyrics().getStatus().getErrorCode()));
        if (context != null) {
            getSettings().logApiStepWithProperties("api.lyrics.request.error", properties);
            if (turkey.hasTag("fingerprinting")) {
                getSettings().logApiStep("api.lyrics.request.error.musicid");
                // The extra no-lyrics step is logged only for fingerprinting requests whose status
                // reports no lyrics.
                if (result.getStatusCode().hasNoLyrics()) {
                    getSettings().logApiStep("api.musicid.request.completed.nolyrics");
                }
            }
        }
        return result;
    }

    /**
     * Store links for a known track id, filtered by the SIM country.
     */
    public StoreListHandler getTrackStores(Context context, long trackId, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("country", getSimCountry());
        queryParams.put("track_id", Long.valueOf(trackId));
        queryParams.put("usertoken", getUserToken());
        return (StoreListHandler) requestWithTurkey(context, "track.stores.get", queryParams, turkey, isSigned(), true, new StoreListHandler());
    }

    /**
     * Same "track.stores.get" method as getTrackStores but matched by lowercased names; empty
     * names are left out.
     */
    public StoreListHandler getTrackStoresByQuery(Context context, String q_track, String q_artist, String q_album, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("country", getSimCountry());
        if (!TextUtils.isEmpty(q_album)) {
            queryParams.put("q_album", q_album.toLowerCase(Locale.ITALIAN));
        }
        if (!TextUtils.isEmpty(q_artist)) {
            queryParams.put("q_artist", q_artist.toLowerCase(Locale.ITALIAN));
        }
        if (!TextUtils.isEmpty(q_track)) {
            queryParams.put("q_track", q_track.toLowerCase(Locale.ITALIAN));
        }
        queryParams.put("usertoken", getUserToken());
        return (StoreListHandler) requestWithTurkey(context, "track.stores.get", queryParams, turkey, isSigned(), true, new StoreListHandler());
    }

    /**
     * Requests the snippet for one track id.
     */
    public SnippetHandler getTrackSnippet(Context context, long trackId, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("track_id", Long.valueOf(trackId));
        queryParams.put("usertoken", getUserToken());
        return (SnippetHandler) requestWithTurkey(context, "track.snippet.get", queryParams, turkey, isSigned(), true, new SnippetHandler());
    }

    /**
     * Shortcut to getMacroLyricsWithParams without extras.
     */
    public MacroCrowdLyricsHandler getMacroLyrics(Context context, long trackId, String track, String artist, String album, long duration, String artistPrefix, boolean sendCaids, int minConfidence, int confidence, MXMTurkey turkey) {
        return getMacroLyricsWithParams(context, trackId, track, artist, album, duration, artistPrefix, sendCaids, minConfidence, confidence, null, turkey);
    }

    public MacroCrowdLyricsHandler getMacroLyricsWithParams(Context context, long trackId, String track, String artist, String album, long duration, String artistPrefix, boolean sendCaids, int minConfidence, int confidence, HashMap<String, Object> extras, MXMTurkey turkey) {
        // Maps to fetchMacroTrack with no vanity id, blobDisabled false and loadLyrics true;
        // sendCaids fills fetchMacroTrack's includeArtist slot, so it decides whether artist parts
        // and the image follow-up are requested.
        return (MacroCrowdLyricsHandler) fetchMacroTrack(context, trackId, track, artist, album, duration, artistPrefix, null, false, true, sendCaids, minConfidence, confidence, extras, turkey);
    }

    public MacroCrowdLyricsHandler getMacroLyricsWithSnippet(Context context, long trackId, String track, String artist, String album, long duration, String artistPrefix, String commonTrackVanityId, boolean sendCaids, int minConfidence, int confidence, HashMap<String, Object> extras, MXMTurkey turkey) {
        // Same mapping as getMacroLyricsWithParams, but the common track vanity id is passed
        // through.
        return (MacroCrowdLyricsHandler) fetchMacroTrack(context, trackId, track, artist, album, duration, artistPrefix, commonTrackVanityId, false, true, sendCaids, minConfidence, confidence, extras, turkey);
    }

    /**
     * Sends one "macro.subtitles.get" that matches a track and can bundle artist data and crowd
     * lyrics parts. It may then fetch a related artist's images, logs matcher and lyrics analytics
     * steps, and returns the handler.
     */
    public MacroTrackHandler fetchMacroTrack(Context context, long trackId, String track, String artist, String album, long duration, String artistPrefix, String commonTrackVanityId, boolean blobDisabled, boolean loadLyrics, boolean includeArtist, int minConfidence, int confidence, HashMap<String, Object> extras, MXMTurkey turkey) {
        // These names feed only the "api.matcher.request.started" analytics step, not the query.
        Map<String, String> params = new LinkedHashMap();
        params.put("track_name", track);
        params.put("artist_name", artist);
        params.put("album_name", album);
        if (context != null) {
            if (!false) {
                getSettings().logApiStepWithProperties("api.matcher.request.started", params);
            }
        }
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        // A positive id is always sent as q_track_id; it is also sent as track_id only when no
        // track name is given, so a name-based match is not pinned to the id.
        if (trackId > 0) {
            queryParams.put("q_track_id", Long.valueOf(trackId));
            if (TextUtils.isEmpty(track)) {
                queryParams.put("track_id", Long.valueOf(trackId));
            }
        }
        if (minConfidence > 0) {
            queryParams.put("min_confidence", Integer.valueOf(minConfidence));
        }
        // Same seconds/milliseconds rule as getLyrics: 215000 becomes 215 and goes out both as
        // f_subtitle_length and q_duration.
        if (duration > 0) {
            if (duration > 3600) {
                duration /= 1000;
            }
            queryParams.put("f_subtitle_length", Long.valueOf(duration));
            queryParams.put("q_duration", Long.valueOf(duration));
        }
        queryParams.put("f_subtitle_length_max_deviation", Integer.valueOf(1));
        queryParams.put("subtitle_format", "mxm");
        queryParams.put("page_size", Integer.valueOf(1));
        // 0 is a valid confidence here and is sent, whereas minConfidence is sent only when
        // positive.
        if (confidence >= 0) {
            queryParams.put("q_confidence", Integer.valueOf(confidence));
        }
        if (album != null) {
            queryParams.put("q_album", album.toLowerCase(Locale.ITALIAN));
        }
        if (artist != null) {
            queryParams.put("q_artist", artist.toLowerCase(Locale.ITALIAN));
        }
        if (track != null) {
            queryParams.put("q_track", track.toLowerCase(Locale.ITALIAN));
        }
        // The artistPrefix argument is sent lowercased under q_album_artist.
        if (artistPrefix != null) {
            queryParams.put("q_album_artist", artistPrefix.toLowerCase(Locale.ITALIAN));
        }
        if (commonTrackVanityId != null) {
            queryParams.put("commontrack_vanity_id", commonTrackVanityId);
        }
        queryParams.put("usertoken", getUserToken());
        queryParams.put("app_id", getAppId());
        queryParams.put("country", getSimCountry());
        // The part list depends on the two flags; with both false it stays empty.
        ArrayList<String> included = new ArrayList();
        if (includeArtist) {
            included.add("track_artist");
            included.add("artist_image");
        }
        if (loadLyrics) {
            included.add("lyrics_crowd");
            included.add("user");
            included.add("lyrics_vote");
            included.add("lyrics_poll");
            included.add("track_lyrics_translation_status");
            included.add("lyrics_verified_by");
        }
        // Example: includeArtist only gives "track_artist,artist_image,"; each entry keeps its
        // trailing comma, and no flags gives "".
        String includeString = "";
        Iterator iterator = included.iterator();
        while (iterator.hasNext()) {
            includeString = includeString + ((String) iterator.next()) + ",";
        }
        queryParams.put("part", includeString);
        // The handler class follows loadLyrics, and the later cast to MacroTrackHandler is valid
        // for both.
        MacroTrackHandler macro = loadLyrics ? new MacroCrowdLyricsHandler(context) : new MacroTrackHandler(context);
        if (loadLyrics) {
            queryParams.put("language_iso_code", "1");
        }
        macro.setBlobDisabled(blobDisabled);
        if (extras != null) {
            queryParams.putAll(extras);
        }
        // Extras were merged just before this call, so they can replace any key set above,
        // including app_id or part.
        MacroTrackHandler result = (MacroTrackHandler) requestWithTurkey(context, "macro.subtitles.get", queryParams, turkey, isSigned(), true, macro);
        // When the matched artist has related artists but no images, the first related artist's
        // images are fetched with a second request and copied in. The same artist id is skipped.
        if (includeArtist) {
            MXMCoreArtist artistObj = result.getArtist();
            if (artistObj != null && artistObj.getStatus().isSuccessful() && artistObj.hasRelatedArtists() && artistObj.getImages().isEmpty()) {
                long relatedId = artistObj.getRelatedArtists().get(0).getId();
                if (relatedId != artistObj.getId()) {
                    ImageListResponse artistResult = getArtistImages(context, relatedId, turkey);
                    if (artistResult != null && artistResult.getStatusCode().isSuccessful()) {
                        artistObj.updateImages(context, artistResult.getImageList(), artistResult.getList());
                    }
                }
            }
        }
        // Analytics run inside a try so that any exception, such as a missing matcher track, is
        // only logged and the result is still returned.
        if (context != null) {
            try {
                if (result.matcherHandler.getStatusCode().isSuccessful()) {
                    Map<String, String> trackProperties;
                    LyricsResponse lyricsResponse;
                    if (!false) {
                        getSettings().logApiStep("api.matcher.request.completed");
                    }
                    trackProperties = new LinkedHashMap();
                    trackProperties.put("track_id", String.valueOf(result.matcherHandler.getTrack().getTrackId()));
                    if (context != null) {
                        if (!false) {
                            getSettings().logApiStep("api.lyrics.request.started");
                        }
                        if (turkey != null) {
                            if (turkey.hasTag("fingerprinting") && !false) {
                                getSettings().logApiStep("api.lyrics.request.started.musicid");
                            }
                        }
                    }
                    // The lyrics status used for analytics comes from the subtitles handler when
                    // subtitles were found, and from the plain lyrics handler otherwise.
                    if (result.hasSubtitles) {
                        lyricsResponse = result.subtitlesHandler;
                    } else {
                        lyricsResponse = result.lyricsHandler;
                    }
                    if (lyricsResponse.getStatusCode().isSuccessful()) {
                        if (context != null) {
                            if (!false) {
                                getSettings().logApiStep("api.lyrics.request.completed");
                            }
                            if (turkey != null) {
                                if (turkey.hasTag("fingerprinting") && !false) {
                                    getSettings().logApiStep("api.lyrics.request.completed.musicid");
                                }
                            }
                        }
                    } else {
                        Map<String, String> properties = new LinkedHashMap();
                        properties.put("error_code", String.valueOf(lyricsResponse.getCoreLyrics().getStatus().getErrorCode()));
                        if (context != null) {
                            if (!false) {
                                getSettings().logApiStepWithProperties("api.lyrics.request.error", properties);
                            }
                            if (turkey != null) {
                                if (turkey.hasTag("fingerprinting")) {
                                    if (!false) {
                                        getSettings().logApiStep("api.lyrics.request.error.musicid");
                                    }
                                    if (result.getStatusCode().hasNoLyrics() && !false) {
                                        getSettings().logApiStep("api.musicid.request.completed.nolyrics");
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A failed match logs the matcher status code instead of any lyrics steps.
                    Map<String, String> properties = new LinkedHashMap();
                    properties.put("error_code", String.valueOf(result.matcherHandler.getStatusCodeValue()));
                    if (context != null) {
                        if (!false) {
                            getSettings().logApiStepWithProperties("api.matcher.request.error", properties);
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.warnWithThrowable("MXMApi", "Problem pushing analytics", e);
            }
        }
        return result;
    }

    /**
     * Matches a track by lowercased names, duration, confidence and optional original metadata
     * through "matcher.track.get". It logs start, completion or error steps around the call.
     */
    public TrackResultHandler matchTrack(Context context, String track, String artist, String album, long duration, String originalTitle, String originalArtist, String originalAlbum, String originalAlbumArtist, int minConfidence, String gnTrackId, int confidence, MXMTurkey turkey) {
        Map<String, String> params = new LinkedHashMap();
        params.put("track_name", track);
        params.put("artist_name", artist);
        params.put("album_name", album);
        if (context != null) {
            getSettings().logApiStepWithProperties("api.matcher.request.started", params);
        }
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        // "<unknown>" album or artist names are dropped from the query. The analytics step above
        // has already logged the raw values.
        if (album != null && album.equals("<unknown>")) {
            album = null;
        }
        if (artist != null && artist.equals("<unknown>")) {
            artist = null;
        }
        queryParams.put("app_id", getAppId());
        queryParams.put("f_has_lyrics", Integer.valueOf(0));
        if (minConfidence > 0) {
            queryParams.put("min_confidence", Integer.valueOf(minConfidence));
        }
        if (originalTitle != null) {
            queryParams.put("original_title", originalTitle);
        }
        if (originalArtist != null) {
            queryParams.put("original_artist", originalArtist);
        }
        if (originalAlbum != null) {
            queryParams.put("original_album_name", originalAlbum);
        }
        if (originalAlbumArtist != null) {
            queryParams.put("original_album_artist", originalAlbumArtist);
        }
        if (!TextUtils.isEmpty(gnTrackId)) {
            queryParams.put("gn_track_id", gnTrackId);
        }
        if (album != null) {
            queryParams.put("q_album", album.toLowerCase(Locale.ITALIAN));
        }
        if (artist != null) {
            queryParams.put("q_artist", artist.toLowerCase(Locale.ITALIAN));
        }
        if (confidence >= 0) {
            queryParams.put("q_confidence", Integer.valueOf(confidence));
        }
        // Duration is taken as milliseconds without the 3600 check used elsewhere: 215000 gives
        // 215, and values under 1000 give 0.
        if (duration > 0) {
            queryParams.put("q_duration", Long.valueOf(duration / 1000));
        }
        if (track != null) {
            queryParams.put("q_track", track.toLowerCase(Locale.ITALIAN));
        }
        queryParams.put("usertoken", getUserToken());
        TrackResultHandler result = (TrackResultHandler) requestWithTurkey(context, "matcher.track.get", queryParams, turkey, isSigned(), true, new TrackResultHandler());
        if (result.getStatusCode().isSuccessful()) {
            if (context != null) {
                getSettings().logApiStep("api.matcher.request.completed");
            }
        } else {
            Map<String, String> properties = new LinkedHashMap();
            properties.put("error_code", String.valueOf(result.getStatusCodeValue()));
            if (context != null) {
                getSettings().logApiStepWithProperties("api.matcher.request.error", properties);
            }
        }
        return result;
    }

    /**
     * Track search over an extended artist id with a lyrics filter and one optional caller-named
     * filter key.
     */
    public TrackResultHandler searchTracks(Context context, long artistId, boolean hasLyrics, int page, int page_size, String filterName, String filterValue, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("f_has_lyrics", Integer.valueOf(hasLyrics ? 1 : 0));
        if (!TextUtils.isEmpty(filterName)) {
            queryParams.put(filterName, filterValue);
        }
        queryParams.put("page", Integer.valueOf(page));
        // Page size 0 or negative falls back to getDefaultPageSize, i.e. 10 or 20 by screen.
        if (page_size <= 0) {
            page_size = getDefaultPageSize(context);
        }
        queryParams.put("page_size", Integer.valueOf(page_size));
        queryParams.put("f_artist_id_extended", Long.valueOf(artistId));
        queryParams.put("usertoken", getUserToken());
        return (TrackResultHandler) requestWithTurkey(context, "track.search", queryParams, turkey, isSigned(), true, new TrackResultHandler());
    }

    /**
     * Albums containing a track, limited to album, single and ep releases that have lyrics, sorted
     * by the caller's order key.
     */
    public AlbumResponse getTrackAlbums(Context context, long id, int page, int pageSize, String orderBy, String order, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("track_id", Long.valueOf(id));
        queryParams.put("f_has_lyrics", Integer.valueOf(1));
        queryParams.put("f_release_type", "album,single,ep");
        // orderBy becomes the parameter name and order its value, e.g. ("s_release_date", "desc").
        queryParams.put(orderBy, order);
        queryParams.put("page", Integer.valueOf(page));
        if (pageSize <= 0) {
            pageSize = getDefaultPageSize(context);
        }
        queryParams.put("page_size", Integer.valueOf(pageSize));
        queryParams.put("usertoken", getUserToken());
        return (AlbumResponse) requestWithTurkey(context, "track.albums.get", queryParams, turkey, isSigned(), true, new AlbumResponse());
    }

    /**
     * Albums for an artist, optionally filtered by release type, with the same order-key
     * convention and page-size fallback as getTrackAlbums.
     */
    public AlbumResponse getArtistAlbums(Context context, long id, String albumType, int page, int pageSize, String orderBy, String order, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("g_album_name", Integer.valueOf(1));
        queryParams.put("artist_id", Long.valueOf(id));
        queryParams.put(orderBy, order);
        queryParams.put("page", Integer.valueOf(page));
        if (pageSize <= 0) {
            pageSize = getDefaultPageSize(context);
        }
        queryParams.put("page_size", Integer.valueOf(pageSize));
        if (!(albumType == null || TextUtils.isEmpty(albumType))) {
            queryParams.put("f_album_release_type", albumType);
        }
        queryParams.put("usertoken", getUserToken());
        return (AlbumResponse) requestWithTurkey(context, "artist.albums.get", queryParams, turkey, isSigned(), true, new AlbumResponse());
    }

    /**
     * Album tracks; unlike the other list calls the page size is not a parameter and always comes
     * from getDefaultPageSize.
     */
    public TrackResultHandler getAlbumTracks(Context context, long id, int page, String orderBy, String order, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("album_id", Long.valueOf(id));
        queryParams.put("g_album_name_type", Integer.valueOf(1));
        queryParams.put("g_common_track", Integer.valueOf(1));
        queryParams.put(orderBy, order);
        queryParams.put("page", Integer.valueOf(page));
        queryParams.put("page_size", Integer.valueOf(getDefaultPageSize(context)));
        queryParams.put("usertoken", getUserToken());
        return (TrackResultHandler) requestWithTurkey(context, "album.tracks.get", queryParams, turkey, isSigned(), true, new TrackResultHandler());
    }

    /**
     * Combined search returning tracks with artist and artist image parts, using named field sets
     * for list display.
     */
    public SearchResultHandler macroSearch(Context context, String query, int pageSize, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("q", query);
        queryParams.put("part", "track_artist,artist_image");
        queryParams.put("track_fields_set", "android_track_list");
        queryParams.put("artist_fields_set", "android_track_list_artist");
        // Paging keys are sent only for a positive pageSize and then always ask for page 1.
        if (pageSize > 0) {
            queryParams.put("page", Integer.valueOf(1));
            queryParams.put("page_size", Integer.valueOf(pageSize));
        }
        return (SearchResultHandler) requestWithTurkey(context, "macro.search", queryParams, turkey, isSigned(), true, new SearchResultHandler(context));
    }

    /**
     * Returns null with no request when context is null; pages are fixed at 30 items and filtered
     * by target language.
     */
    public TrackResultHandler getSuggestedTranslations(Context context, int page, String language, MXMTurkey turkey) {
        if (context == null) {
            return null;
        }
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("page", Integer.valueOf(page));
        queryParams.put("page_size", Integer.valueOf(30));
        queryParams.put("usertoken", getUserToken());
        queryParams.put("part", "track_lyrics_translation_status");
        queryParams.put("language", language);
        return (TrackResultHandler) requestWithTurkey(context, "crowd.user.suggestion.translations.get", queryParams, turkey, isSigned(), true, new TrackResultHandler());
    }

    /**
     * Same null-context rule and 30-item pages as the other suggestion calls, without a language
     * filter.
     */
    public TrackResultHandler getSuggestedSubtitles(Context context, int page, MXMTurkey turkey) {
        if (context == null) {
            return null;
        }
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("page", Integer.valueOf(page));
        queryParams.put("page_size", Integer.valueOf(30));
        queryParams.put("usertoken", getUserToken());
        return (TrackResultHandler) requestWithTurkey(context, "crowd.user.suggestion.subtitles.get", queryParams, turkey, isSigned(), true, new TrackResultHandler());
    }

    /**
     * Vote suggestions filtered by lyrics language through f_lyrics_language.
     */
    public TrackResultHandler getSuggestedVotes(Context context, int page, String language, MXMTurkey turkey) {
        if (context == null) {
            return null;
        }
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("page", Integer.valueOf(page));
        queryParams.put("page_size", Integer.valueOf(30));
        queryParams.put("usertoken", getUserToken());
        queryParams.put("f_lyrics_language", language);
        return (TrackResultHandler) requestWithTurkey(context, "crowd.user.suggestion.votes.get", queryParams, turkey, isSigned(), true, new TrackResultHandler());
    }

    /**
     * Lyrics suggestions, same paging rules as getSuggestedSubtitles.
     */
    public TrackResultHandler getSuggestedLyrics(Context context, int page, MXMTurkey turkey) {
        if (context == null) {
            return null;
        }
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("page", Integer.valueOf(page));
        queryParams.put("page_size", Integer.valueOf(30));
        queryParams.put("usertoken", getUserToken());
        return (TrackResultHandler) requestWithTurkey(context, "crowd.user.suggestion.lyrics.get", queryParams, turkey, isSigned(), true, new TrackResultHandler());
    }

    /**
     * Page and page size are passed as given, with no default for non-positive sizes.
     */
    public CrowdNotificationHandler getNotifications(Context context, int page, int pageSize, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("page", Integer.valueOf(page));
        queryParams.put("page_size", Integer.valueOf(pageSize));
        queryParams.put("usertoken", getUserToken());
        return (CrowdNotificationHandler) requestWithTurkey(context, "crowd.user.notifications.get", queryParams, turkey, isSigned(), true, new CrowdNotificationHandler());
    }

    /**
     * Marks the user's notifications as read in one call, with no ids.
     */
    public BaseResponse markNotificationsRead(Context context, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        return requestWithTurkey(context, "crowd.user.notifications.set.read", queryParams, turkey, isSigned(), true, new BaseResponse());
    }

    /**
     * Artist info together with its images.
     */
    public ArtistResponse getArtistInfo(Context context, long id, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("artist_id", Long.valueOf(id));
        queryParams.put("usertoken", getUserToken());
        queryParams.put("part", "artist_image");
        return (ArtistResponse) requestWithTurkey(context, "artist.info.get", queryParams, turkey, isSigned(), true, new ArtistResponse(context));
    }

    /**
     * Used by fetchMacroTrack to fill in images from a related artist.
     */
    public ImageListResponse getArtistImages(Context context, long id, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("artist_id", Long.valueOf(id));
        queryParams.put("usertoken", getUserToken());
        return (ImageListResponse) requestWithTurkey(context, "artist.images.get", queryParams, turkey, isSigned(), true, new ImageListResponse());
    }

    /**
     * Related artists with images, paged as given.
     */
    public ArtistResponse getArtistRelated(Context context, long id, int page, int pageSize, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("page", Integer.valueOf(page));
        queryParams.put("page_size", Integer.valueOf(pageSize));
        queryParams.put("usertoken", getUserToken());
        queryParams.put("artist_id", Long.valueOf(id));
        queryParams.put("part", "artist_image");
        return (ArtistResponse) requestWithTurkey(context, "artist.related.get", queryParams, turkey, isSigned(), true, new ArtistResponse(context));
    }

    /**
     * Single album by id.
     */
    public AlbumResponse getAlbum(Context context, long id, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("album_id", Long.valueOf(id));
        queryParams.put("usertoken", getUserToken());
        return (AlbumResponse) requestWithTurkey(context, "album.get", queryParams, turkey, isSigned(), true, new AlbumResponse());
    }

    /**
     * Adds or removes a favourite depending on isPost. Both method names are FOREGROUND in the
     * priority table. favourite_tag=fingerprint is added only when markedAsDownloaded is set.
     */
    public PlainResponse postFavouriteTrack(Context context, long trackId, boolean markedAsDownloaded, boolean isPost, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("track_id", Long.valueOf(trackId));
        if (markedAsDownloaded) {
            queryParams.put("favourite_tag", "fingerprint");
        }
        return (PlainResponse) requestWithTurkey(context, isPost ? "crowd.user.track.favourite.post" : "crowd.user.track.favourite.delete", queryParams, turkey, isSigned(), true, new PlainResponse());
    }

    /**
     * Videos for a track, with the country left to server-side geo lookup.
     */
    public TrackVideoList getTrackVideos(Context context, long trackId, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("track_id", Long.valueOf(trackId));
        queryParams.put("f_country", "geoip:country");
        return (TrackVideoList) requestWithTurkey(context, "track.videos.get", queryParams, turkey, isSigned(), true, new TrackVideoList());
    }

    /**
     * Posts the pairing code as the raw body in the platform default charset.
     */
    public ErrorCodeHandler postPairingCode(Context context, String code, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        return (ErrorCodeHandler) sendRequest(context, "pairing.code.post", queryParams, turkey, isSigned(), code.getBytes(), AdsFinalResponse.CONTENT_TYPE, new ErrorCodeHandler());
    }

    /**
     * Chart request with defaults: null country becomes "geoip:country", null chart name
     * "artistvideosubs", page size under 1 becomes 30, video page size under 1 becomes 5.
     */
    public TrackChartHandler getChart(Context context, int pageSize, int videoPageSize, String chartName, String country, Map<String, Object> extraParams, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        if (country == null) {
            country = "geoip:country";
        }
        queryParams.put("country", country);
        if (chartName == null) {
            chartName = "artistvideosubs";
        }
        queryParams.put("chart_name", chartName);
        Object obj = pageSize <= 0 ? Integer.valueOf(30) : Integer.valueOf(pageSize);
        queryParams.put("page_size", obj);
        if (videoPageSize <= 0) {
            videoPageSize = 5;
        }
        queryParams.put("video_page_size", Integer.valueOf(videoPageSize));
        // Extra parameters are merged last and can replace any default chosen above.
        if (extraParams != null) {
            queryParams.putAll(extraParams);
        }
        return (TrackChartHandler) requestWithTurkey(context, "macro.chart.get", queryParams, turkey, isSigned(), true, new TrackChartHandler());
    }

    /**
     * Posts a synced subtitle as a form-encoded subtitle_body with length and original metadata;
     * extras are merged before the body is built.
     */
    public CrowdPostFeedbackHandler postTrackSubtitle(Context context, long trackId, JSONArray subtitleBody, long duration, String title, String artist, String originalUri, HashMap<String, Object> extras, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("track_id", Long.valueOf(trackId));
        // The cast applies to duration before the division, so the value is truncated to int first
        // and then divided: 215000 ms gives 215.
        queryParams.put("length", Integer.valueOf((int) duration / 1000));
        queryParams.put("original_title", title);
        queryParams.put("original_artist", artist);
        queryParams.put("original_uri", originalUri);
        if (extras != null) {
            queryParams.putAll(extras);
        }
        // If encoding fails the body stays the empty string, and the request is still sent.
        String encodedBody = "";
        try {
            encodedBody = "subtitle_body=" + URLEncoder.encode(subtitleBody.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return (CrowdPostFeedbackHandler) sendRequest(context, "track.subtitle.post", queryParams, turkey, isSigned(), encodedBody.getBytes(), AdsFinalResponse.CONTENT_TYPE, new CrowdPostFeedbackHandler());
    }

    /**
     * The pollId argument is sent as lyrics_id.
     */
    public CrowdPollHandler getLyricsPoll(Context context, long trackId, long pollId, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("track_id", Long.valueOf(trackId));
        queryParams.put("lyrics_id", Long.valueOf(pollId));
        return (CrowdPollHandler) requestWithTurkey(context, "crowd.lyrics.poll.get", queryParams, turkey, isSigned(), true, new CrowdPollHandler());
    }

    /**
     * Vote "ok" for up and "ko" for down; location entries are merged last and can replace earlier
     * keys.
     */
    public CrowdVotePostHandler postLyricsVote(Context context, long trackId, long taskId, boolean votingUp, String q, HashMap<String, Object> location, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("track_id", Long.valueOf(trackId));
        queryParams.put("lyrics_id", Long.valueOf(taskId));
        queryParams.put("voting", q);
        queryParams.put("vote", votingUp ? "ok" : "ko");
        if (location != null) {
            queryParams.putAll(location);
        }
        return (CrowdVotePostHandler) requestWithTurkey(context, "crowd.vote.post", queryParams, turkey, isSigned(), true, new CrowdVotePostHandler());
    }

    /**
     * Reads the current vote for a track and lyrics id; crowd.vote.get is FOREGROUND in the
     * priority table.
     */
    public CrowdVoteHandler getLyricsVote(Context context, long trackId, long taskId, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("track_id", Long.valueOf(trackId));
        queryParams.put("lyrics_id", Long.valueOf(taskId));
        return (CrowdVoteHandler) requestWithTurkey(context, "crowd.vote.get", queryParams, turkey, isSigned(), true, new CrowdVoteHandler());
    }

    /**
     * User feedback limited to a fixed comma-separated list of feedback types, with track data
     * attached.
     */
    public CoreFeedbackHandler getFeedback(Context context, int page, int pageSize, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("feedback_type", "lyrics_missing,lyrics_ok,lyrics_ko,lyrics_generic_ko,lyrics_changed,lyrics_favourite_added,lyrics_published,lyrics_subtitle_added,lyrics_music_id");
        queryParams.put("page", Integer.valueOf(page));
        queryParams.put("page_size", Integer.valueOf(pageSize));
        queryParams.put("part", "track");
        return (CoreFeedbackHandler) requestWithTurkey(context, "crowd.user.feedback.get", queryParams, turkey, isSigned(), true, new CoreFeedbackHandler());
    }

    /**
     * Same method as getFeedback but only lyrics_music_id entries, optionally scoped to a snapshot
     * id.
     */
    public CoreFeedbackHandler getMusicIdFeedback(Context context, int page, int pageSize, String snapshot_id, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("page", Integer.valueOf(page));
        queryParams.put("page_size", Integer.valueOf(pageSize));
        queryParams.put("part", "track");
        queryParams.put("feedback_type", "lyrics_music_id");
        if (!TextUtils.isEmpty(snapshot_id)) {
            queryParams.put("snapshot_id", snapshot_id);
        }
        return (CoreFeedbackHandler) requestWithTurkey(context, "crowd.user.feedback.get", queryParams, turkey, isSigned(), true, new CoreFeedbackHandler());
    }

    /**
     * Favourite tracks, optionally scoped to a snapshot id; crowd.user.track.favourite.get uses
     * the REFRESH endpoint.
     */
    public FavouriteTrackHandler getFavouriteTracks(Context context, int page, int pageSize, String snapshot_id, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("page", Integer.valueOf(page));
        queryParams.put("page_size", Integer.valueOf(pageSize));
        if (!TextUtils.isEmpty(snapshot_id)) {
            queryParams.put("snapshot_id", snapshot_id);
        }
        return (FavouriteTrackHandler) requestWithTurkey(context, "crowd.user.track.favourite.get", queryParams, turkey, isSigned(), true, new FavouriteTrackHandler());
    }

    /**
     * User crowd score including badges, via the REFRESH endpoint.
     */
    public CrowdUserHandler getCrowdScore(Context context, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("part", "badges");
        return (CrowdUserHandler) requestWithTurkey(context, "crowd.score.get", queryParams, turkey, isSigned(), true, new CrowdUserHandler());
    }

    /**
     * Deletes a feedback entry by key; uses a HashMap, so parameter order is not fixed.
     */
    public PlainResponse deleteFeedback(Context context, String id, MXMTurkey turkey) {
        Map<String, Object> queryParams = new HashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("key", id);
        return (PlainResponse) requestWithTurkey(context, "crowd.feedback.delete", queryParams, turkey, isSigned(), true, new PlainResponse());
    }

    /**
     * Translations with isOriginal false.
     */
    public TranslationsParser getTranslations(Context context, long trackId, String lang, MXMTurkey turkey) {
        return getTranslationsWithFlag(context, trackId, lang, false, turkey);
    }

    /**
     * Fetches translations in text comment format with user data; lang and isOriginal configure
     * the parser as well as the query.
     */
    public TranslationsParser getTranslationsWithFlag(Context context, long trackId, String lang, boolean isOriginal, MXMTurkey turkey) {
        Map<String, Object> queryParams = new HashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("track_id", Long.valueOf(trackId));
        queryParams.put("selected_language", lang);
        queryParams.put("comment_format", "text");
        queryParams.put("translation_fields_set", "minimal");
        queryParams.put("part", "user");
        return (TranslationsParser) requestWithTurkey(context, "crowd.track.translations.get", queryParams, turkey, isSigned(), true, new TranslationsParser(lang, isOriginal));
    }

    /**
     * Translation search ordered by track rating, descending, with min_completed from
     * minTrackRating and a fixed page size of 30.
     */
    public TrackResultHandler searchTranslations(Context context, float minTrackRating, String languageTo, MXMTurkey turkey) {
        Map<String, Object> queryParams = new HashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("language_to", languageTo);
        queryParams.put("min_completed", Float.valueOf(minTrackRating));
        queryParams.put("s_track_rating", "desc");
        queryParams.put("page_size", Integer.valueOf(30));
        return (TrackResultHandler) requestWithTurkey(context, "track.translation.search", queryParams, turkey, isSigned(), true, new TrackResultHandler());
    }

    /**
     * Posts a form-encoded translations_list. The content type is given literally here instead of
     * the shared constant used by other posts, and location entries are merged before the body is
     * built.
     */
    public TranslationFeedbackHandler postTranslations(Context context, long trackId, String translationList, HashMap<String, Object> location, MXMTurkey turkey) {
        Map<String, Object> queryParams = new HashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("track_id", Long.valueOf(trackId));
        queryParams.put("language_iso_code", "1");
        if (location != null) {
            queryParams.putAll(location);
        }
        String encodedlist = "";
        try {
            encodedlist = "translations_list=" + URLEncoder.encode(translationList, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return (TranslationFeedbackHandler) sendRequest(context, "crowd.track.translations.post", queryParams, turkey, isSigned(), encodedlist.getBytes(), "application/x-www-form-urlencoded", new TranslationFeedbackHandler());
    }

    /**
     * The method name is built from the service: "abc" gives "abc.oauthtoken.get".
     */
    public CoreOauthTokenHandler getOauthToken(Context context, String service, MXMTurkey turkey) {
        Map<String, Object> params = new HashMap();
        addTurkeyParams(params, turkey);
        params.put("app_id", getAppId());
        params.put("usertoken", getUserToken());
        return (CoreOauthTokenHandler) requestWithTurkey(context, service + ".oauthtoken.get", params, turkey, isSigned(), true, new CoreOauthTokenHandler());
    }

    /**
     * Posts the authorization code as a small JSON body to "<service>.oauthtoken.post", with the
     * redirect URI as callback.
     */
    public CoreOauthTokenHandler postOauthToken(Context context, String service, String redirectUri, String code, MXMTurkey turkey) {
        Map<String, Object> params = new HashMap();
        addTurkeyParams(params, turkey);
        params.put("app_id", getAppId());
        params.put("usertoken", getUserToken());
        params.put("callback", redirectUri);
        // The code is placed verbatim between quotes: code "xyz" gives {"code": "xyz"}.
        String codeJson = "{\"code\": \"" + code + "\"}";
        AppLogger.info("MXMApi", "postOauthToken -> " + service);
        return (CoreOauthTokenHandler) sendRequest(context, service + ".oauthtoken.post", params, turkey, isSigned(), codeJson.getBytes(), "application/json", new CoreOauthTokenHandler());
    }

    /**
     * Removes the stored OAuth token for the named service via "<service>.oauthtoken.delete".
     */
    public CoreOauthTokenHandler deleteOauthToken(Context context, String service, MXMTurkey turkey) {
        Map<String, Object> params = new HashMap();
        addTurkeyParams(params, turkey);
        params.put("app_id", getAppId());
        params.put("usertoken", getUserToken());
        return (CoreOauthTokenHandler) requestWithTurkey(context, service + ".oauthtoken.delete", params, turkey, isSigned(), true, new CoreOauthTokenHandler());
    }

    /**
     * Badges for the current user, sent without a uaid.
     */
    public CrowdBadgeHandler getBadges(Context context, MXMTurkey turkey) {
        return getBadges(context, null, turkey);
    }

    /**
     * A non-null userId is sent as uaid to ask for another user's badges.
     */
    public CrowdBadgeHandler getBadges(Context context, String userId, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        if (userId != null) {
            queryParams.put("uaid", userId);
        }
        return (CrowdBadgeHandler) requestWithTurkey(context, "crowd.user.badges.get", queryParams, turkey, isSigned(), true, new CrowdBadgeHandler());
    }

    /**
     * Artist chart for the user id passed as uaid, with track artist and image parts.
     */
    public ArtistResponse getArtistsChart(Context context, String uaid, int page, int pageSize, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("part", "track_artist,artist_image");
        queryParams.put("uaid", uaid);
        queryParams.put("page", Integer.valueOf(page));
        queryParams.put("page_size", Integer.valueOf(pageSize));
        return (ArtistResponse) requestWithTurkey(context, "crowd.artists.chart.get", queryParams, turkey, isSigned(), true, new ArtistResponse(context));
    }

    /**
     * -1 means no artist: then neither artist_id nor chart_name is sent. A null country is also
     * left out.
     */
    public CrowdUserHandler getChartUsers(Context context, long artistId, String country, int page, int pageSize, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        if (artistId != -1) {
            queryParams.put("artist_id", Long.valueOf(artistId));
            queryParams.put("chart_name", "artist_top");
        }
        if (country != null) {
            queryParams.put("country", country);
        }
        queryParams.put("page", Integer.valueOf(page));
        queryParams.put("page_size", Integer.valueOf(pageSize));
        return (CrowdUserHandler) requestWithTurkey(context, "crowd.chart.users.get", queryParams, turkey, isSigned(), true, new CrowdUserHandler());
    }

    /**
     * Artist-only overload: country is null.
     */
    public CrowdUserHandler getChartUsers(Context context, long artistId, int page, int pageSize, MXMTurkey turkey) {
        return getChartUsers(context, artistId, null, page, pageSize, turkey);
    }

    /**
     * Country-only overload: the artist id is -1, so no artist keys are sent.
     */
    public CrowdUserHandler getChartUsers(Context context, String country, int page, int pageSize, MXMTurkey turkey) {
        return getChartUsers(context, -1, country, page, pageSize, turkey);
    }

    /**
     * Common parameters without a turkey modifier; used by the event posts.
     */
    private void addCommonParams(Map<String, Object> params) {
        addCommonParams(params, null);
    }

    /**
     * Common parameters plus q_last_update and tags from the turkey; a null turkey adds nothing
     * extra.
     */
    private void addTurkeyParams(Map<String, Object> params, MXMTurkey turkey) {
        addCommonParams(params, new TurkeyParamsFiller(turkey));
    }

    /**
     * Sends with a body and content type after resolving the endpoint from the method name and
     * turkey; the turkey affects only the endpoint here, not the parameters.
     */
    public BaseResponse sendRequest(Context context, String methodName, Map<String, Object> queryParams, MXMTurkey turkey, boolean useCaids, byte[] body, String contentType, BaseResponse response) {
        return sendRequestJson(context, methodName, queryParams, getEndPoint(methodName, turkey), useCaids, body, contentType, response);
    }

    /**
     * After the base hook, copies the x-mxm-user-id header into the session. event.post and
     * credential.post never update the stored user id.
     */
    @Override
    protected void onRequestStarted(HttpURLConnection request, String methodName) {
        super.onRequestStarted(request, methodName);
        String userId = request.getHeaderField("x-mxm-user-id");
        if (userId != null && getSettings() != null && !"event.post".equals(methodName) && !"credential.post".equals(methodName)) {
            getSettings().setUserId(userId);
        }
    }

    /**
     * Cached-capable variant of sendRequest: resolves the endpoint the same way and passes
     * withCache to requestJson.
     */
    private BaseResponse requestWithTurkey(Context context, String methodName, Map<String, Object> queryParams, MXMTurkey turkey, boolean useCaids, boolean withCache, BaseResponse response) {
        return requestJson(context, methodName, queryParams, getEndPoint(methodName, turkey), useCaids, withCache, response);
    }

    /**
     * Runs the base response handling, then TokenGetWorkaround, then the same user-id header copy
     * as onRequestStarted with the same two methods excluded.
     */
    @Override
    public void onResponse(Context context, String methodName, HttpURLConnection request, BaseResponse response, String body) {
        super.onResponse(context, methodName, request, response, body);
        TokenGetWorkaround.onTokenGetRequest(context, methodName, response, body);
        String userId = request.getHeaderField("x-mxm-user-id");
        if (userId != null && getSettings() != null && !"event.post".equals(methodName) && !"credential.post".equals(methodName)) {
            getSettings().setUserId(userId);
        }
    }

    /**
     * When session sync is enabled, every request also carries headers asking to bypass the web
     * cache and to route to a fixed backend.
     */
    @Override
    protected void prepareConnection(Context context, HttpURLConnection connection, String methodName, MXMEndPoint endpoint, int method, boolean useCaids, boolean usePost, int postBodyLength, String postContentType) {
        super.prepareConnection(context, connection, methodName, endpoint, method, useCaids, usePost, postBodyLength, postContentType);
        if (getSettings().isSyncEnabled()) {
            connection.setRequestProperty("x-mxm-bypass-webcache", "1");
            connection.setRequestProperty("x-mxm-backend", "i-80c87428");
        }
    }

    /**
     * Posts a purchase receipt to "token.receipt.post" with a ConfigReceiptHandler. No turkey
     * parameters are added, though the turkey still selects the endpoint.
     */
    public ConfigReceiptHandler postPurchaseReceipt(Context context, String receipt, MXMTurkey turkey) {
        Map<String, Object> queryParams = new HashMap();
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        AppLogger.debug("MXMApi", "Posting purchase JSON");
        return (ConfigReceiptHandler) sendRequest(context, "token.receipt.post", queryParams, turkey, isSigned(), receipt.getBytes(), AdsFinalResponse.CONTENT_TYPE, new ConfigReceiptHandler());
    }

    /**
     * Same method and body as postPurchaseReceipt, parsed with a ReceiptTokenHandler instead.
     */
    public ReceiptTokenHandler postReceiptToken(Context context, String receipt, MXMTurkey turkey) {
        Map<String, Object> queryParams = new HashMap();
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        return (ReceiptTokenHandler) sendRequest(context, "token.receipt.post", queryParams, turkey, isSigned(), receipt.getBytes(), AdsFinalResponse.CONTENT_TYPE, new ReceiptTokenHandler());
    }

    /**
     * Posts a code as the raw body; as with the receipt posts, the turkey only selects the
     * endpoint.
     */
    public ValidationResponse postCode(Context context, String code, MXMTurkey turkey) {
        Map<String, Object> queryParams = new HashMap();
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        return (ValidationResponse) sendRequest(context, "code.post", queryParams, turkey, isSigned(), code.getBytes(), AdsFinalResponse.CONTENT_TYPE, new ValidationResponse());
    }

    /**
     * Answers a crowd question; the task id is sent as subtitle_id or lyrics_id depending on
     * subtitles, and the body is empty.
     */
    public CrowdBonusResponse postCrowdAnswer(Context context, String question_type, String answer_id, long trackId, long lyricTaskId, boolean subtitles, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("question_id", question_type);
        queryParams.put("answer_id", answer_id);
        queryParams.put("track_id", Long.valueOf(trackId));
        if (subtitles) {
            queryParams.put("subtitle_id", Long.valueOf(lyricTaskId));
        } else {
            queryParams.put("lyrics_id", Long.valueOf(lyricTaskId));
        }
        return (CrowdBonusResponse) sendRequest(context, "crowd.ai.question.post", queryParams, turkey, isSigned(), "".getBytes(), AdsFinalResponse.CONTENT_TYPE, new CrowdBonusResponse());
    }

    /**
     * Requests crowd actions for a track and task, with just_one as 1 or 0 and optional question
     * ids and answer count.
     */
    public RequestedActionsHandler getTrackActions(Context context, long trackId, long lyricTaskId, boolean subtitles, boolean justOne, String actions_category, ArrayList<String> questions_id_list, int num_answers, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("track_id", Long.valueOf(trackId));
        if (subtitles) {
            queryParams.put("subtitle_id", Long.valueOf(lyricTaskId));
        } else {
            queryParams.put("lyrics_id", Long.valueOf(lyricTaskId));
        }
        queryParams.put("just_one", Integer.valueOf(justOne ? 1 : 0));
        queryParams.put("actions_category", actions_category);
        // Example: ["q1","q2","q3"] becomes "q1,q2,q3"; an empty list leaves the key out.
        if (!questions_id_list.isEmpty()) {
            String questionsList = questions_id_list.get(0);
            for (int i = 1; i < questions_id_list.size(); i++) {
                questionsList = questionsList.concat("," + questions_id_list.get(i));
            }
            queryParams.put("questions_id_list", questionsList);
        }
        if (num_answers > 0) {
            queryParams.put("num_answers", Integer.valueOf(num_answers));
        }
        return (RequestedActionsHandler) requestWithTurkey(context, "crowd.track.actions.get", queryParams, turkey, isSigned(), true, new RequestedActionsHandler());
    }

    /**
     * Posts a track report with the feedback body as raw bytes. lyrics_id takes precedence over
     * subtitle_id when both are given. Optional original metadata comes from the Bundle.
     */
    public PlainResponse postTrackReport(Context context, String feedback_type, String feedback_body, long trackId, Long lyricTaskId, Long subtitleTaskId, String description, long time_spent, Bundle extras, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("feedback_type", feedback_type);
        queryParams.put("track_id", Long.valueOf(trackId));
        if (lyricTaskId != null) {
            queryParams.put("lyrics_id", lyricTaskId);
        } else if (subtitleTaskId != null) {
            queryParams.put("subtitle_id", subtitleTaskId);
        }
        queryParams.put("description", description);
        queryParams.put("time_spent", Long.valueOf(time_spent));
        // original_title and original_artist are put even when the Bundle lacks them, so the map
        // can hold null values; uri and package are added only when present.
        if (extras != null) {
            queryParams.put("original_title", extras.getString("original_title"));
            queryParams.put("original_artist", extras.getString("original_artist"));
            String uri = extras.getString("original_uri");
            if (uri != null) {
                queryParams.put("original_uri", uri);
            }
            String pkg = extras.getString("scrobbling_package");
            if (pkg != null) {
                queryParams.put("scrobbling_package", pkg);
            }
        }
        return (PlainResponse) sendRequest(context, "crowd.track.report.post", queryParams, turkey, isSigned(), feedback_body.getBytes(), AdsFinalResponse.CONTENT_TYPE, new PlainResponse());
    }

    /**
     * Same report with an empty body.
     */
    public PlainResponse postTrackReportWithoutBody(Context context, String feedback_type, long trackId, Long lyricTaskId, Long subtitleTaskId, String description, long time_spent, Bundle extras, MXMTurkey turkey) {
        return postTrackReport(context, feedback_type, "", trackId, lyricTaskId, subtitleTaskId, description, time_spent, extras, turkey);
    }

    /**
     * Batch variant posting to "crowd.track.reports.post" with only app, user and Bundle metadata
     * in the query.
     */
    public PlainResponse postTrackReports(Context context, String feedback_body, Bundle extras, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        if (extras != null) {
            queryParams.put("original_title", extras.getString("original_title"));
            queryParams.put("original_artist", extras.getString("original_artist"));
            String uri = extras.getString("original_uri");
            if (uri != null) {
                queryParams.put("original_uri", uri);
            }
            String pkg = extras.getString("scrobbling_package");
            if (pkg != null) {
                queryParams.put("scrobbling_package", pkg);
            }
        }
        return (PlainResponse) sendRequest(context, "crowd.track.reports.post", queryParams, turkey, isSigned(), feedback_body.getBytes(), AdsFinalResponse.CONTENT_TYPE, new PlainResponse());
    }

    /**
     * The experiment_id argument is sent as lyrics_id, with user data attached.
     */
    public CoreFeedbackHandler getTrackFeedback(Context context, long trackId, long experiment_id, String feedback_type, MXMTurkey turkey) {
        Map<String, Object> queryParams = new LinkedHashMap();
        addTurkeyParams(queryParams, turkey);
        queryParams.put("app_id", getAppId());
        queryParams.put("usertoken", getUserToken());
        queryParams.put("track_id", Long.valueOf(trackId));
        queryParams.put("lyrics_id", Long.valueOf(experiment_id));
        queryParams.put("feedback_type", feedback_type);
        queryParams.put("part", "user");
        return (CoreFeedbackHandler) requestWithTurkey(context, "crowd.track.feedback.get", queryParams, turkey, isSigned(), true, new CoreFeedbackHandler());
    }

    /**
     * Track feedback with feedback_type "reports".
     */
    public CoreFeedbackHandler getTrackReports(Context context, long trackId, long experiment_id, MXMTurkey turkey) {
        return getTrackFeedback(context, trackId, experiment_id, "reports", turkey);
    }

    /**
     * Modifier handed to the base common-parameter step; it adds the turkey's last-update time and
     * tags, and a null turkey adds nothing.
     */
    public static class TurkeyParamsFiller implements CoreApiClient.ParamsModifier {
        MXMTurkey turkey;

        public TurkeyParamsFiller(MXMTurkey turkey) {
            this.turkey = turkey;
        }

        @Override
        public void addParams(Map<String, Object> params) {
            if (turkey != null) {
                // A zero or negative timestamp omits q_last_update. Example: 86400000 ms formats
                // as "1970-01-02T00:00:00Z".
                if (turkey.getTimestamp() > 0L) {
                    // Locks the shared static formatter because many requests can build parameters
                    // at once and SimpleDateFormat is not safe for concurrent use.
                    synchronized (MXMApi.dateFormat) {
                        params.put("q_last_update", MXMApi.dateFormat.format(new Date(turkey.getTimestamp())));
                    }
                }
                // Tags are added only when the turkey reports having any, using getTags as the
                // value.
                if (turkey.hasTags()) {
                    params.put("tags", turkey.getTags());
                }
            }
        }
    }
}
