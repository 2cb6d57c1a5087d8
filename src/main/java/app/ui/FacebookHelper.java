/*
 * Runs the Facebook SDK start-up at most once per process and holds callers' callbacks until the
 * SDK reports it is ready. The first initialize call sets the initialized flag, queues its
 * callback and starts the SDK with an SdkInitCallback. When the SDK calls back, sdkReady is set,
 * the queued callbacks run and are cleared, and app events are activated with the cached app id.
 * Later initialize calls run their callback at once if the SDK is ready, or queue it otherwise. If
 * the SDK has no current access token, a token kept in app config is handed over once for a
 * Facebook-backed user, and a preference flag records that this happened.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.landalor.android.model.MXMCoreUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import com.facebook.FacebookSdk;

public class FacebookHelper
{
  private static boolean initialized = false;
  private static boolean sdkReady = false;
  private static String appId = null;

  /**
   * Callbacks added by initialize before sdkReady is set; runPendingCallbacks empties the list.
   */
  private static ArrayList<FacebookSdk.InitializeCallback> pendingCallbacks = new ArrayList<FacebookSdk.InitializeCallback>();

  /**
   * synchronized so that checking and setting initialized, and queueing against sdkReady, happen
   * as one step.
   */
  public static synchronized void initialize(Context context, FacebookSdk.InitializeCallback callback)
  {
    if (initialized)
    {
      if (callback != null)
      {
        if (sdkReady)
          callback.onInitialized();
        else
          pendingCallbacks.add(callback);
      }
      return;
    }
    else
    {
      if (callback != null)
        pendingCallbacks.add(callback);
    }

    // Set before sdkInitialize so that a second call arriving during start-up takes the
    // early-return branch instead of starting the SDK again.
    initialized = true;
    FacebookSdk.sdkInitialize(context.getApplicationContext(), new SdkInitCallback(context));
    
    if (AccessToken.getCurrentAccessToken() == null)
    {
      SharedPreferences sp = context.getSharedPreferences("com.landalor.android.settings.sharedpreferences", ConfigManager.getPrefsMode());
      // hand a previously stored Facebook token to the SDK once
      boolean usedExistingToken = sp.getBoolean("FacebookHelper3.USED_EXISTING_FB_TOKEN_v4_4_0", false);
      
      if (!usedExistingToken)
      {
        String fbToken = getFacebookToken(context);
        if (!TextUtils.isEmpty(fbToken))
        {
          MXMCoreUser currentUser = MXMCoreUser.getInstance(context);
          // The user must exist, have a non-empty account id and be marked as a Facebook user;
          // that account id becomes the token's user id.
          if (currentUser != null && !TextUtils.isEmpty(currentUser.getAccountId()) && currentUser.isFacebookUser())
          {
            AccessToken newToken = new AccessToken(fbToken, getAppId(context), currentUser.getAccountId(), null, null, null, null, null);
            AccessToken.setCurrentAccessToken(newToken);
            
            AccessToken.refreshCurrentAccessTokenAsync();
            
            // The flag is written only after a token was actually set, so a run that finds no
            // token or no suitable user will try again on a later start.
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("FacebookHelper3.USED_EXISTING_FB_TOKEN_v4_4_0", true);
            editor.apply();
          }
        }
      }
    }
  }

  /**
   * If one callback throws, the loop stops and the error is logged; the list is cleared anyway, so
   * callbacks after the failing one never run.
   */
  private static void runPendingCallbacks()
  {
    try
    {
      for (FacebookSdk.InitializeCallback callback : pendingCallbacks)
      {
        callback.onInitialized();
      }
    }
    catch (Exception e)
    {
      AppLogger.errorWithThrowable("FacebookHelper3", "onSDKInited Exception", e);
    }

    pendingCallbacks.clear();

  }

  /**
   * Any exception while reading the config value is swallowed and gives null, which initialize
   * treats like an empty token.
   */
  private static String getFacebookToken(Context context)
  {
    SharedPreferences sp = context.getSharedPreferences("com.landalor.android.settings.sharedpreferences", ConfigManager.getPrefsMode());
    
    try
    {
      // token of the currently logged in facebook account
      return (String) ConfigManager.getValue("mxm_facebook_token");
    }
    catch (Exception e)
    {
    }
    
    return null;
  }

  static class SdkInitCallback implements FacebookSdk.InitializeCallback
  {
    /**
     * Holds the application context weakly, so onInitialized skips activation if it is gone.
     */
    private WeakReference<Context> contextRef;

    SdkInitCallback(Context context)
    {
      if (context != null)
        contextRef = new WeakReference<Context>(context.getApplicationContext());
    }

    @Override
    public void onInitialized()
    {
      sdkReady = true;
      runPendingCallbacks();
      if(contextRef != null && contextRef.get() != null){
        com.facebook.appevents.AppEventsLogger.activateApp(contextRef.get().getApplicationContext(), getAppId(contextRef.get()));
      }

    }
  }

  /**
   * Caches the first non-empty id from BaseApplication; an empty result throws a RuntimeException,
   * which also reaches initialize and onInitialized when they call this.
   */
  public static String getAppId(Context context)
  {
    if (TextUtils.isEmpty(appId))
    {
      appId = BaseApplication.getFacebookAppId();
    }

    if(TextUtils.isEmpty(appId)){
            throw new RuntimeException("Facebook App Id is missing!");
    }

    return appId;
  }
}
