/*
 * Sends the app's JSON web-service calls over HttpURLConnection, adding a user token and an
 * HMAC-SHA1 URL signature, and parses each reply into a BaseResponse supplied by the caller.
 * requestJson (GET) and sendRequestJson (POST) are the entry points. Each refuses work while the
 * TokenSession is blocked and lets handleBeforeRequest renew a missing token. It then runs getJson
 * or postJson, and handleAfterRequest reacts to renew, captcha and service-timeout replies, with
 * the call repeated once when that step marks the response cached. Failures are not thrown; they
 * become numeric status codes on the response.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.core.api.config.endpoint.MXMEndPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;

public class CoreApiClient {

  private static final String MXM_CORE_LIB_TAG = "MXMCoreApi";
  /**
   * Serializes token renewal so concurrent requests that find no token trigger one renew; the
   * token is checked again inside the lock.
   */
  private final Object tokenLock = new Object();
  private String appId, userToken, packageName, secretKey, captchaId, simCountry;
  private TokenSession session;


  public CoreApiClient(Context context, String appId, String secretKey, String userToken, TokenSession session, boolean isDebug) {
    // Network time is synced first because signUrl and getToken take their dates from NetworkTime.
    NetworkTime.syncTrueTime(context, isDebug);
    this.appId = appId;
    this.secretKey = secretKey;
    this.userToken = userToken;
    this.session = session;
    packageName = context.getPackageName();

    TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service or any exception from it leaves simCountry empty instead of
    // failing construction.
    try {
      simCountry = tMgr.getSimCountryIso();
    } catch (Exception e) {
      simCountry = "";
    }

    // Installs a process-wide default cookie handler backed by a persistent store; each new client
    // replaces the previous default, and cookies are accepted only from the server that set them.
    CookieManager cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    CookieHandler.setDefault(cookieManager);
  }


  public String getAppId() {
    return appId;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getDeviceId(Context context) {
    return DeviceIdProvider.getDeviceId(context, null);
  }

  public String getUserToken() {
    return userToken;
  }

  public String getSimCountry() {
    return simCountry;
  }

  public TokenSession getSession() {
    return session;
  }

  public void setCaptchaId(String id) {
    captchaId = id;
  }

  public void setUserToken(String userToken) {
    this.userToken = userToken;
  }

  /**
   * Default true; getToken and postCaptcha pass it as the signed flag, which makes the request
   * open an HttpsURLConnection.
   */
  protected boolean isSigned() {
    return true;
  }

  public String getCaptchaId() {
    return captchaId;
  }

  /**
   * A null endpoint falls back to the configured default endpoint.
   */
  public String getEndpointUrl(MXMEndPoint endPoint) {
    return endPoint == null ? ConfigManager.getDefaultEndPoint().getWsUrl() : endPoint.getWsUrl();
  }

  /**
   * Substrings of API method names that must not be retried after a forced token renew; empty by
   * default, so any method may be retried.
   */
  public String[] getAuthFailedMethods() {
    return new String[0];
  }

  /**
   * captcha_id is added only when set, and the modifier runs last, so it can add or overwrite any
   * entry, including captcha_id.
   */
  protected void addCommonParams(Map<String, Object> paramsMap, ParamsModifier paramsModifier) {
    if (!TextUtils.isEmpty(getCaptchaId())) {
      paramsMap.put("captcha_id", getCaptchaId());
    }
    if (paramsModifier != null) {
      paramsModifier.addParams(paramsMap);
    }
  }



  /**
   * Calls getJson directly with the status URL: no token, no signature, a plain HTTP connection
   * and 10-second timeouts, and no session-blocked check.
   */
  public StatusResponse fetchStatus(Context context) {
    return (StatusResponse) getJson(context, "http://scripts.example/status", null, null,
        false, false, false, true, new StatusResponse());
  }

  /**
   * Returns true when the caller should attach the user token, that is when the token is empty and
   * the method is neither token.get nor captcha.post. In that case it renews under tokenLock,
   * checking again inside the lock so only the first waiting thread renews; a renew also needs a
   * device id. With a token already present it returns false, and getJson and postJson then do not
   * add usertoken themselves.
   */
  private boolean handleBeforeRequest(Context context, String apiMethod) {
    boolean userTokenIsEmpty = TextUtils.isEmpty(getUserToken());
    boolean urlIsTokenGet = apiMethod.contains("token.get");
    boolean urlIsCaptchaPost = apiMethod.contains("captcha.post");

    AppLogger.info(MXM_CORE_LIB_TAG, "handleBeforeRequest apiMethod -> " + apiMethod +
        " | userTokenEmpty ->  " + userTokenIsEmpty + " | urlIsTokenGet -> " + urlIsTokenGet);

    if (userTokenIsEmpty && !urlIsTokenGet && !urlIsCaptchaPost) {
      synchronized (tokenLock) {
        if (TextUtils.isEmpty(getUserToken())) {
          AppLogger.info(MXM_CORE_LIB_TAG, "handleBeforeRequest requesting new TOKEN");
          if (!TextUtils.isEmpty(getDeviceId(context))) {
            getSession().invalidate();
            getSession().renewToken(false);
            return true;
          }
        }
      }

      // Reached by threads that found the token already filled inside the lock, or when there is
      // no device id; the method still returns true.
      AppLogger.info(MXM_CORE_LIB_TAG, "handleBeforeRequest waited TOKEN_GET apiMethod -> " + apiMethod + " | userToken ->  "
          + (TextUtils.isEmpty(getUserToken()) ? "empty" : "present"));
      return true;
    }
    return false;
  }

  /**
   * The renew and captcha flags are read before applyStatus can change the status code. A forced
   * renew that succeeds, leaves a non-empty token and concerns a method not listed in
   * getAuthFailedMethods marks the response cached. The caller treats that as the signal to repeat
   * the request once.
   */
  private BaseResponse handleAfterRequest(Context context, BaseResponse baseResponse, String apiMethod) {

    final boolean isAuthFailedRenew = baseResponse.isRenew();
    final boolean isCaptcha = baseResponse.isCaptcha();

    // On a service timeout the status URL is queried, and its status replaces this response's code
    // only when the status call itself does not succeed.
    if (baseResponse.getStatusCode().isServiceTimeout()) {
      baseResponse = applyStatus(context, baseResponse);
    }

    if (isAuthFailedRenew) {
      AppLogger.info(MXM_CORE_LIB_TAG, "handleAfterRequest requesting new TOKEN (isAuthFailedRenew)");
      if (!TextUtils.isEmpty(getDeviceId(context))) {
        getSession().invalidate();
        final StatusCode statusCodeObject = getSession().renewToken(true);
        final boolean isProhibitedMethod;
        boolean isMethodPermitted = false;
        String[] authFailMethods = getAuthFailedMethods();
        // Stops at the first listed substring found in apiMethod; with the default empty list the
        // flag stays false.
        for (String authFailedMethod : authFailMethods) {
          isMethodPermitted = apiMethod.contains(authFailedMethod);
          if (isMethodPermitted) {
            break;
          }
        }

        isProhibitedMethod = isMethodPermitted;
        // Example: the renew succeeds, a token is now set and the method is not listed, so cached
        // is true and the request is repeated; if the renew fails or the token stays empty, cached
        // is false.
        baseResponse.setCached(statusCodeObject.isSuccess() && !isProhibitedMethod && !TextUtils.isEmpty(getUserToken()));
        getSession().persist();
      }
    }
    // A captcha response blocks the session until a captcha is solved.
    if (isCaptcha) {
      getSession().requireCaptcha();
    }
    // clear() runs on every path, whatever the flags were.
    baseResponse.clear();

    return baseResponse;
  }

  /**
   * Returns the same response object, changed only when the status call does not succeed.
   */
  private BaseResponse applyStatus(Context context, BaseResponse baseResponse) {
    final StatusResponse statusResponse = fetchStatus(context);
    final StatusCode statusCode = statusResponse.getStatusCode();
    if (!statusCode.isSuccess()) {
      baseResponse.setStatusCode(statusCode);
    }
    return baseResponse;
  }

  /**
   * Builds language_COUNTRY from the default language and the stored country, falling back to the
   * default locale's country; for example, language "it" with stored country "gb" gives "it_GB".
   */
  protected String getLocale(Context context) {
    String pref_country = "";
    pref_country = PrefsMode.getStoredCountry(context);
    if (TextUtils.isEmpty(pref_country)) pref_country = Locale.getDefault().getCountry();
    return Locale.getDefault().getLanguage().toLowerCase() + "_" + pref_country.toUpperCase();
  }

  /**
   * Returns the URL unchanged when signing is off or when any encoding or crypto step throws.
   * Otherwise it computes HmacSHA1 with the secret key over the URL followed by the current
   * network date as year, month and day. The MAC is Base64-encoded, URL-encoded and appended
   * together with the protocol name.
   */
  private String signUrl(String url, boolean signed) {
    String signature = "";
    if (!signed) return url;
    // the signed data carries the current date, the returned url does not
    String signedData = url + new SimpleDateFormat("yMMdd", Locale.US).format(NetworkTime.getCurrentTime());
    Mac mac;

    try {
      byte[] urlBytes = signedData.getBytes("UTF-8");
      byte[] keyBytes = this.secretKey.getBytes("UTF-8");
      mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(keyBytes, "HmacSHA1"));
      mac.update(urlBytes);
      // Flag 0 is Base64.DEFAULT, whose output can contain '+', '/', '=' and a trailing line
      // break, hence the URL encoding.
      signature = URLEncoder.encode(Base64.encodeToString(mac.doFinal(), 0), "UTF-8");
      return url + "&signature=" + signature + "&signature_protocol=sha1";
    } catch (UnsupportedEncodingException e) {
      Log.e("SignTest", "UnsupportedEncodingException", e);
    } catch (NoSuchAlgorithmException e) {
      Log.e("SignTest", "NoSuchAlgorithmException", e);
    } catch (InvalidKeyException e) {
      Log.e("SignTest", "InvalidKeyException", e);
    }
    return url;
  }

  /**
   * Requests a new user token with a GET. The LinkedHashMap keeps insertion order: common params
   * first, then the fixed app and device fields.
   */
  public UserTokenResponse getToken(Context context, MXMEndPoint endPoint, UserTokenResponse userTokenResponse, ParamsModifier paramsModifier) {
    String deviceId = DeviceIdProvider.getDeviceId(context, null);
    // An empty device id returns status 0 before any parameter is built or any request is sent.
    if (TextUtils.isEmpty(deviceId)) {
      userTokenResponse.setStatusCode(0);
      return userTokenResponse;
    }

    Map<String, Object> params = new LinkedHashMap<>();
    addCommonParams(params, paramsModifier);

    // -1 marks a failed package lookup and becomes an empty build_number.
    int versionCode = -1;
    try {
      versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (Exception e) {
      e.printStackTrace();
    }
    params.put("app_id", getAppId());
    params.put("build_number", versionCode == -1 ? "" : String.valueOf(versionCode));
    params.put("guid", deviceId);
    params.put("lang", getLocale(context));
    params.put("model", "manufacturer/" + Build.MANUFACTURER + " brand/" + Build.BRAND + " model/" + Build.MODEL);
    // The timestamp is network time in UTC, written ISO-8601 style with a literal Z.
    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    params.put("timestamp", timestampFormat.format(NetworkTime.getCurrentTime()));

    return (UserTokenResponse) requestJson(context, "token.get", params, endPoint, isSigned(), false, userTokenResponse);
  }

  /**
   * Posts the captcha answer as a JSON body. usertoken is added only when one exists, and since a
   * HashMap is used, parameter order is not kept.
   */
  public CaptchaResponse postCaptcha(Context context, String responseString, MXMEndPoint endPoint, ParamsModifier paramsModifier) {
    Map<String, Object> params = new HashMap<>();
    byte[] serializedBody;
    String response;

    addCommonParams(params, paramsModifier);
    params.put("app_id", getAppId());

    if (!TextUtils.isEmpty(getUserToken())) {
      params.put("usertoken", getUserToken());
    }
    // The answer is inserted verbatim between the quotes and encoded with the platform default
    // charset.
    response = "{\"response\": \"" + responseString + "\"}";
    serializedBody = response.getBytes();

    return (CaptchaResponse) sendRequestJson(context, "captcha.post", params, endPoint, isSigned(), serializedBody, "application/json", new CaptchaResponse());
  }

  /**
   * POST counterpart of requestJson, with the same block check, token handling and single retry.
   */
  public BaseResponse sendRequestJson(Context context, String apiMethod, Map<String, Object> params, MXMEndPoint endPoint,
                                      boolean signed, byte[] serializedBody, String contentType, BaseResponse baseResponse) {

    boolean urlIsTokenGet = apiMethod.contains("token.get");
    boolean urlIsCaptchaPost = apiMethod.contains("captcha.post");

    // A blocked session stops every method except captcha.post and token.get, with status 0 and no
    // network call.
    if (getSession().isBlocked() && !urlIsCaptchaPost && !urlIsTokenGet) {
      baseResponse.setStatusCode(0);
      return baseResponse;
    }

    BaseResponse response;

    boolean isUserTokenRenewRequired = handleBeforeRequest(context, apiMethod);

    response = postJson(context, apiMethod, params, endPoint, isUserTokenRenewRequired, true, signed, serializedBody, contentType, baseResponse);
    response = handleAfterRequest(context, response, apiMethod);

    // At most one retry: the second call always attaches the token and reuses the same response
    // object, and its handleAfterRequest result is returned whatever it marks.
    if (response.isCached()) {
      AppLogger.info(MXM_CORE_LIB_TAG, "handleRequestJSON redoingRequest");
      handleBeforeRequest(context, apiMethod);

      response = postJson(context, apiMethod, params, endPoint, true, true, signed, serializedBody, contentType, response);
      response = handleAfterRequest(context, response, apiMethod);
    }

    return response;
  }

  /**
   * Hook called by postJson after the reply has been parsed; it does nothing here.
   */
  protected void onRequestStarted(HttpURLConnection connection, String apiMethod) {
    // to be overridden
  }

  /**
   * Performs one POST and fills baseResponse. signed only chooses the HttpsURLConnection cast; URL
   * signing follows withSignature, which both callers pass as true. The request is sent only for
   * captcha.post, token.get or when a user token exists; otherwise the status is 706. SSL errors
   * set 709 and other I/O errors set 701, both after draining the error stream; parse and other
   * failures set 703.
   */
  private BaseResponse postJson(Context context, String apiMethod, Map<String, Object> paramsMap, MXMEndPoint endPoint,
                                boolean withToken, boolean withSignature, boolean signed, byte[] serializedBody, String contentType, BaseResponse baseResponse) {
    BufferedReader reader;
    String line;
    URL url = null;
    HttpURLConnection connection = null;
    InputStream responseStream;
    OutputStreamWriter outputStreamWriter;
    OutputStream outputStream;

    // Puts usertoken into the caller's own map, so the entry stays in that map after the call.
    if (withToken) {
      if (paramsMap == null) {
        paramsMap = new LinkedHashMap<>();
      }
      paramsMap.put("usertoken", userToken);
    }

    String wsUrl = signUrl(UrlBuilder.build(getEndpointUrl(endPoint), apiMethod, paramsMap, "json"), withSignature);
    AppLogger.info("sendPostRequestJSON", apiMethod);
    if (!TextUtils.isEmpty(wsUrl) && (wsUrl.contains("captcha.post") || wsUrl.contains("token.get") || !TextUtils.isEmpty(this.userToken))) {
      try {
        url = new URL(wsUrl);
      } catch (MalformedURLException exception) {
        baseResponse.setStatusCode(701);
        return baseResponse;
      }

      try {
        connection = signed ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
        // With isGet false, output is enabled and no timeouts are set, so POSTs keep the
        // connection's default timeouts.
        prepareConnection(context, connection, apiMethod, endPoint, serializedBody.length, false, false, 0, contentType);
        outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
        outputStream = connection.getOutputStream();
        outputStream.write(serializedBody);
        outputStream.flush();
        outputStreamWriter.close();
        outputStream.close();

        // getInputStream sends the request and waits for the reply; an HTTP error status throws
        // here and ends in the IOException branch, so the server date is recorded only on success.
        responseStream = connection.getInputStream();
        NetworkTime.recordServerDate(connection, apiMethod);
        reader = new BufferedReader(new InputStreamReader(responseStream, "utf-8"), 8);
        StringBuilder stringBuilder = new StringBuilder();

        while ((line = reader.readLine()) != null) {
          stringBuilder.append(line).append("\n");
        }
        reader.close();
        responseStream.close();

        baseResponse.parse(stringBuilder.toString());
        onRequestStarted(connection, apiMethod);

      } catch (SSLException ex) {
        drainErrorStream(connection);
        baseResponse.setStatusCode(709);
        return baseResponse;
      } catch (IOException io) {
        drainErrorStream(connection);
        AppLogger.errorWithThrowable(MXM_CORE_LIB_TAG, "sendPostRequestJSON IOException", io);
        baseResponse.setStatusCode(701);
        return baseResponse;
      } catch (JSONException jex) {
        AppLogger.errorWithThrowable(MXM_CORE_LIB_TAG, "sendPostRequestJSON JSONException", jex);
        baseResponse.setStatusCode(703);
        return baseResponse;
      } catch (Exception e) {
        drainErrorStream(connection);
        baseResponse.setStatusCode(703);
        return baseResponse;
      }

    } else {
      baseResponse.setStatusCode(706);
    }

    return baseResponse;
  }

  /**
   * applyTimeouts decides whether getJson sets 10-second connect and read timeouts.
   */
  public BaseResponse requestJson(Context context, String apiMethod, Map<String, Object> paramsMap, MXMEndPoint endPoint,
                                  boolean signed, boolean applyTimeouts, BaseResponse baseResponse) {

    boolean urlIsTokenGet = apiMethod.contains("token.get");
    boolean urlIsCaptchaPost = apiMethod.contains("captcha.post");

    if (getSession().isBlocked() && !urlIsCaptchaPost && !urlIsTokenGet) {
      baseResponse.setStatusCode(0);
      return baseResponse;
    }

    BaseResponse response;

    boolean isUserTokenRenewRequired = handleBeforeRequest(context, apiMethod);

    // The token is attached only when handleBeforeRequest reported that it was needed.
    response = getJson(context, apiMethod, paramsMap, endPoint, isUserTokenRenewRequired, true, signed, applyTimeouts, baseResponse);
    response = handleAfterRequest(context, response, apiMethod);

    if (response.isCached()) {
      AppLogger.info(MXM_CORE_LIB_TAG, "handleRequestJSON redoingRequest");
      handleBeforeRequest(context, apiMethod);

      response = getJson(context, apiMethod, paramsMap, endPoint, true, true, signed, applyTimeouts, response);
      response = handleAfterRequest(context, response, apiMethod);
    }
    return response;
  }

  /**
   * Hook called after a GET reply is parsed, with the raw body text; it does nothing here.
   */
  public void onResponse(Context context, String apiMethod, HttpURLConnection connection, BaseResponse baseResponse, String serializedBody) {
    // do nothing
  }

  /**
   * Performs one GET. The status URL is used verbatim with no token or signature; any other method
   * builds its URL from the endpoint, method and params and then signs it. As in postJson, the
   * request goes out only for the status URL, captcha.post, token.get or when a token is present,
   * otherwise with 706.
   */
  private BaseResponse getJson(Context context, String apiMethod, Map<String, Object> paramsMap, MXMEndPoint endPoint,
                               boolean withToken, boolean withSignature, boolean signed, boolean applyTimeouts, BaseResponse baseResponse) {
    BufferedReader reader;
    String line;
    String wsUrl;
    URL url = null;
    HttpURLConnection connection = null;
    InputStream responseStream;

    if ("http://scripts.example/status".equals(apiMethod)) {
      wsUrl = "http://scripts.example/status";
    } else {
      if (withToken) {
        if (paramsMap == null) {
          paramsMap = new LinkedHashMap<>();
        }
        paramsMap.put("usertoken", userToken);
      }
      wsUrl = signUrl(UrlBuilder.build(getEndpointUrl(endPoint), apiMethod, paramsMap, "json"), withSignature);
    }

    AppLogger.info("sendRequestJSON", apiMethod);
    if (!TextUtils.isEmpty(wsUrl) && ("http://scripts.example/status".equals(wsUrl) || wsUrl.contains("captcha.post") || wsUrl.contains("token.get") || !TextUtils.isEmpty(this.userToken))) {
      try {
        url = new URL(wsUrl);
      } catch (MalformedURLException exception) {
        baseResponse.setStatusCode(701);
        return baseResponse;
      }

      try {
        // Opening the connection and waiting for the response status happen in this block; an HTTP
        // error status makes getInputStream throw and ends in 701.
        connection = signed ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
        prepareConnection(context, connection, apiMethod, endPoint, 0, true, applyTimeouts, 10000, null);

        responseStream = connection.getInputStream();
        NetworkTime.recordServerDate(connection, apiMethod);

      } catch (SSLException ex) {
        drainErrorStream(connection);
        baseResponse.setStatusCode(709);
        return baseResponse;
      } catch (IOException e) {
        drainErrorStream(connection);
        baseResponse.setStatusCode(701);
        return baseResponse;
      } catch (Exception e) {
        drainErrorStream(connection);
        baseResponse.setStatusCode(703);
        return baseResponse;
      }

      // After connecting, read failures give 701 and parse failures 703. Any other exception is
      // printed, and a status that still reads as a success becomes 703.
      try {
        reader = new BufferedReader(new InputStreamReader(responseStream, "utf-8"), 8);
        StringBuilder stringBuilder = new StringBuilder();
        while ((line = reader.readLine()) != null) {
          stringBuilder.append(line).append("\n");
        }
        reader.close();
        responseStream.close();

        baseResponse.parse(stringBuilder.toString());
        onResponse(context, apiMethod, connection, baseResponse, stringBuilder.toString());

      } catch (IOException io) {
        drainErrorStream(connection);
        baseResponse.setStatusCode(701);
      } catch (JSONException jex) {
        baseResponse.setStatusCode(703);
      } catch (Exception e) {
        e.printStackTrace();
        // A failure status that is already set is kept; only a success is turned into 703.
        if (baseResponse.getStatusCode().isSuccess()) {
          baseResponse.setStatusCode(703);
        }
      }
    } else {
      baseResponse.setStatusCode(706);
    }

    return baseResponse;
  }

  /**
   * Sets Content-Type when one is given, the endpoint header, the request method and redirect
   * following, and the timeouts only when setTimeouts is true.
   */
  protected void prepareConnection(Context context, HttpURLConnection connection, String apiMethod, MXMEndPoint endPoint,
                                   int contentLength, boolean isGet, boolean setTimeouts, int timeouts, String contentType) {

    if (!TextUtils.isEmpty(contentType)) {
      connection.setRequestProperty("Content-Type", contentType);
    }
    String serverType;
    // A null endpoint means no x-mxm-endpoint header is sent.
    if (endPoint == null) {
      serverType = "";
    } else {
      serverType = endPoint.getServerType().getType();
    }

    if (!TextUtils.isEmpty(apiMethod) && !TextUtils.isEmpty(serverType)) {
      connection.setRequestProperty("x-mxm-endpoint", serverType);
      AppLogger.debug(MXM_CORE_LIB_TAG, "Preparing connection for " + apiMethod + ", x-mxm-endpoint = " + serverType);
    }

    if (isGet) {
      connection.setDoOutput(false);
      try {
        connection.setRequestMethod("GET");
      } catch (ProtocolException e) {
        e.printStackTrace();
      }
    } else {
      // With doOutput true and no explicit method, HttpURLConnection sends the request as a POST.
      connection.setDoOutput(true);
    }
    connection.setDoInput(true);
    connection.setInstanceFollowRedirects(true);

    if (setTimeouts) {

      connection.setConnectTimeout(timeouts);
      connection.setReadTimeout(timeouts);
    }
  }

  /**
   * Reads any error body to its end and closes it so the connection can be reused. A null
   * connection or a missing error stream returns at once, and any exception is printed and
   * swallowed so callers still set their status.
   */
  private void drainErrorStream(HttpURLConnection connection) {
    if (connection == null) {
      return;
    }

    try {
      InputStream errorStream = connection.getErrorStream();
      if (errorStream == null) {
        return;
      }

      // read and discard the error body
      BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "utf-8"), 8);
      StringBuilder stringBuilder = new StringBuilder();

      String line;
      while ((line = reader.readLine()) != null) {
        stringBuilder.append(line).append("\n");
      }

      errorStream.close();
      reader.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Lets callers add or overwrite request parameters; addCommonParams invokes it after captcha_id
   * is set.
   */
  public interface ParamsModifier {
    void addParams(Map<String, Object> params);
  }

}
