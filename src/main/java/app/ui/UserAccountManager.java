/*
 * Records which kind of login account is selected, stored as an AccountType ordinal in a
 * preferences file named after the app package. The same file holds per-account user details, a
 * Spotify login-attempt flag and the status of the latest credential request. setSelectedAccount
 * changes the selection, onAccountChanged hands credential uploads to CredentialService, and
 * checkLatestCredentialRequest and validateStoredToken decide when to send them again. Sign-out
 * and clearAccountData set the selection to NONE and call clearUserData, which resets several
 * other services. The static loggedIn flag is an in-memory copy that only setSelectedAccount and
 * refreshLoggedIn update.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMCrowdUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountManager
{
  /**
   * Action and extra names are built from the app's package name when the class loads, so other
   * apps using this code get different names.
   */
  public static final String ACTION_USER_INFO_UPDATED = MxmApplication.getOwnPackageName() + ".AccountManager.ACTION_USER_INFO_UPDATED";

  public static final String EXTRA_ACCOUNT_TYPE = MxmApplication.getOwnPackageName() + ".AccountManager.EXTRA_ACCOUNT_TYPE";
  public static final String EXTRA_USER_NAME = MxmApplication.getOwnPackageName() + ".AccountManager.EXTRA_USER_NAME";
  public static final String EXTRA_EMAIL = MxmApplication.getOwnPackageName() + ".AccountManager.EXTRA_EMAIL";

  /**
   * Every preference key below starts with this file name, so keys stay distinct between packages.
   */
  private static final String SP_NAME = MxmApplication.getOwnPackageName() + ".AccountManager.SP_NAME";
  private static final String SP_SELECTED_ACCOUNT = SP_NAME + ".SP_SELECTED_ACCOUNT";
  private static final String SP_USER_NAME = SP_NAME + ".SP_USER_NAME";
  private static final String SP_EMAIL = SP_NAME + ".SP_EMAIL";
  private static final String SP_USER_PICTURE = SP_NAME + ".SP_USER_PICTURE";
  private static final String SP_SPOTIFY_LOGIN_ATTEMPTED = SP_NAME + ".SP_SPOTIFY_LOGIN_ATTEMPTED";

  public static final String SP_CREDENTIAL_REQ_STATUS = SP_NAME + ".SP_CREDENTIAL_REQ_STATUS";
  public static final String SP_CREDENTIAL_REQ_ACCOUNT = SP_NAME + ".SP_CREDENTIAL_REQ_ACCOUNT";

  /**
   * In-memory copy of "an account other than NONE is selected"; it is not read back from
   * preferences until refreshLoggedIn runs.
   */
  private static boolean loggedIn = false;

  /**
   * Uses commit, so the flag is written before this returns; any exception is printed and ignored.
   */
  public static void setSpotifyLoginAttempted(Context c, boolean attempted)
  {
    try
    {
      c.getSharedPreferences(SP_NAME, ConfigManager.getPrefsMode()).edit().putBoolean(SP_SPOTIFY_LOGIN_ATTEMPTED, attempted).commit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns false both when the flag was never written and when reading it fails.
   */
  public static boolean isSpotifyLoginAttempted(Context c)
  {
    try
    {
      return c.getSharedPreferences(SP_NAME, ConfigManager.getPrefsMode()).getBoolean(SP_SPOTIFY_LOGIN_ATTEMPTED, false);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return false;
  }  

  /**
   * The account is stored by ordinal, so the order of AccountType's constants must stay the same
   * for saved values to keep their meaning.
   */
  public static void saveLatestCredentialRequest(Context mContext, AccountType account, int status)
  {
    SharedPreferences.Editor editor = mContext.getSharedPreferences(SP_NAME, ConfigManager.getPrefsMode()).edit();

    editor.putInt(SP_CREDENTIAL_REQ_ACCOUNT, account.ordinal());
    editor.putInt(SP_CREDENTIAL_REQ_STATUS, status);

    AppLogger.info("AccountManager", "updateLatestCredentialRequest account -> " + account.toString() + " | status -> " + status);

    editor.commit();
  }

  /**
   * Returns true only when the saved status is 2, after starting a credential post for the
   * currently selected account; -1 (nothing saved) or any other status returns false with no
   * effect. The status is not cleared, so each call while it is 2 posts again.
   */
  public static boolean checkLatestCredentialRequest(Context mContext)
  {
    SharedPreferences sp = mContext.getSharedPreferences(SP_NAME, ConfigManager.getPrefsMode());
    int req_status = sp.getInt(SP_CREDENTIAL_REQ_STATUS, -1);
   
    AppLogger.info("AccountManager", "checkLatestCredentialRequest req_status -> " + req_status);
    AccountType curAccount = getSelectedAccount(mContext, false);

    if (req_status != -1)
    {
      AccountType latestAccount = AccountType.values()[sp.getInt(SP_CREDENTIAL_REQ_ACCOUNT, AccountType.NONE.ordinal())];

      if (req_status == 2)
      {
        // send credential
        onAccountChanged(mContext, curAccount);   
        return true;
      }
    }

    return false;
  }

  /**
   * Storage of the three values is left to AccountType.saveAccountInfo; the broadcast is limited
   * to this app's package and does not include the picture URL.
   */
  public static void saveUserInfo(Context context, AccountType account, String name, String email, String picUrl)
  {
    account.saveAccountInfo(context, SP_NAME, SP_USER_NAME, name);
    account.saveAccountInfo(context, SP_NAME, SP_EMAIL, email);
    account.saveAccountInfo(context, SP_NAME, SP_USER_PICTURE, picUrl);

    Intent updatedIntent = new Intent(ACTION_USER_INFO_UPDATED);
    updatedIntent.putExtra(EXTRA_ACCOUNT_TYPE, account.ordinal());
    updatedIntent.putExtra(EXTRA_USER_NAME, name);
    updatedIntent.putExtra(EXTRA_EMAIL, email);

    updatedIntent.setPackage(context.getPackageName());
    context.sendBroadcast(updatedIntent);
  }

  public static String getUserName(Context context, AccountType account)
  {
    return account.getAccountInfo(context, SP_NAME, SP_USER_NAME);
  }

  public static String getUserEmail(Context context, AccountType account)
  {
    return account.getAccountInfo(context, SP_NAME, SP_EMAIL);
  }

  /**
   * Clears the provider token first, then forces the selection to NONE and clears user data;
   * unlike clearAccountData, no credential post is started.
   */
  public static void signOut(Context context, AccountType account)
  {
    if (account.equals(AccountType.GOOGLE))
    {
      GoogleLoginHelper.clearGoogleToken();
    }
    else if (account.equals(AccountType.FACEBOOK))
    {
      FacebookLoginHelper.clearToken();
    }
    else if (account.equals(AccountType.MXM))
    {
      // do nothing here
    }

    setSelectedAccount(context, AccountType.NONE, true);
    clearUserData(context);
  }

  /**
   * loggedIn is updated before deciding whether to write, so it follows the requested account even
   * when the write is refused. The write is allowed when force is set, when nothing is selected
   * yet, or when the new value is NONE. Example: current GOOGLE, new FACEBOOK, force false returns
   * false and keeps GOOGLE. A null account throws on every path through the ordinal or equals
   * call.
   */
  public static boolean setSelectedAccount(Context context, AccountType account, boolean force)
  {
    SharedPreferences sp = context.getSharedPreferences(SP_NAME, ConfigManager.getPrefsMode());
    AccountType currentAccount = AccountType.values()[sp.getInt(SP_SELECTED_ACCOUNT, AccountType.NONE.ordinal())];

    loggedIn = (account != null && !account.equals(AccountType.NONE)); 

    if (force || currentAccount.equals(AccountType.NONE) || account.equals(AccountType.NONE))
    {
      SharedPreferences.Editor editor = sp.edit();
      editor.putInt(SP_SELECTED_ACCOUNT, account.ordinal());
      editor.commit();

      return true;
    }

    return false;
  }

  /**
   * Every credential upload in this class starts here, including the upload for NONE made after
   * clearing account data.
   */
  private static void onAccountChanged(Context context, AccountType account)
  {
    CredentialService.startCredentialPost(context, account);
  }

  public static AccountType getSelectedAccount(Context context)
  {
    return getSelectedAccount(context, false);
  }

  /**
   * Returns null only for a null context; with nothing stored the result is NONE.
   */
  public static AccountType getSelectedAccount(Context context, boolean checkToken)
  {
    if (context == null)
      return null;

    SharedPreferences sp = context.getSharedPreferences(SP_NAME, ConfigManager.getPrefsMode());
    AccountType account = AccountType.values()[sp.getInt(SP_SELECTED_ACCOUNT, AccountType.NONE.ordinal())];

    return account;
  }

  public static boolean hasSelectedAccount(Context context)
  {
    AccountType selectedAccount = getSelectedAccount(context);    
    return (selectedAccount != null && !selectedAccount.equals(AccountType.NONE));
  }

  public static boolean isMxmAccount(Context context)
  {
    AccountType selectedAccount = getSelectedAccount(context);
    return (selectedAccount != null && selectedAccount.equals(AccountType.MXM));
  }

  public static boolean isFacebookConnected()
  {
    return FacebookLoginHelper.isLoggedIn();
  }

  public static boolean isGoogleConnected()
  {
    return GoogleLoginHelper.isGoogleLoggedIn();
  }

  /**
   * Starts a credential post when the account differs and refresh is set, or when nothing is
   * selected and the new account is different. Example: NONE to GOOGLE with refresh false posts,
   * GOOGLE to FACEBOOK with refresh false does nothing. The stored selection is not changed here;
   * errors are printed and ignored.
   */
  public static void setAccountIfChanged(Context context, AccountType account, boolean force, boolean refresh)
  {
    try
    {
      AccountType currentAccount = getSelectedAccount(context, false);
      if ((!currentAccount.equals(account) && refresh) || (currentAccount.equals(AccountType.NONE) && !currentAccount.equals(account)))
      {
        onAccountChanged(context, account);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Setting NONE is always allowed even without force, so the selection is cleared before the NONE
   * credential post, the streaming restart and the core user reset.
   */
  public static void clearAccountData(Context context, AccountType accountToLogOff)
  {
    setSelectedAccount(context, AccountType.NONE, false);
    onAccountChanged(context, AccountType.NONE);
    StreamingManager.getInstance().startAll(context);
    MXMCoreUser.getInstance(context).resetUser(context);
    clearUserData(context);
  }

  /**
   * All steps share one try block, so the first step that throws causes every step after it to be
   * skipped.
   */
  public static void clearUserData(Context context)
  {
    try
    {
      InappHelper.startTrial(context);
      SpotifyHelper.clearState(context, true, true, true, true, true);
      GcmHelper.unregister(context);
      GcmHelper.register(context, false, true);
      TrackActionsManager.flushTrackActionCache();
      AnalyticsHelper.clearSession();
      MXMCrowdUser.clearPreferences(context);
      MXMCoreUser currentUser = MXMCoreUser.getInstance(context);

      if (currentUser != null)
      {
        currentUser.setCrowdUser(null);
      }
    }
    catch (Exception ex)
    {
      // failures during cleanup are logged, not rethrown
      AppLogger.warnWithThrowable("AccountManager", "Problem running cleanup after logout", ex);
    }
  }

  /**
   * Does nothing when offline, or when checkLatestCredentialRequest has already started a post.
   */
  public static void validateStoredToken(Context context)
  {
    if (!NetworkUtils.isNetworkConnected(context))
      return;

    if (checkLatestCredentialRequest(context))
      return;

    SharedPreferences preferences = context.getSharedPreferences("com.landalor.android.settings.sharedpreferences", ConfigManager.getPrefsMode());

    AccountType account = getSelectedAccount(context, true);
    // For Facebook, a logged-in session is checked against the stored token, and an ended session
    // clears all account data.
    if (account.equals(AccountType.FACEBOOK))
    {
      if (FacebookLoginHelper.isLoggedIn())
      {
        String token = preferences.getString("CHECK_USER_FACEBOOK_TOKEN", null);

        if (!StringHelper.isBlank(token))
        {
          // The part before the first separator is compared with user_token, e.g.
          // "abc#MXMSPLIT#xyz" gives "abc". A token made only of the separator splits to an empty
          // array and is skipped by the length check.
          String[] splitToken = token.split("#MXMSPLIT#");

          if (splitToken != null && splitToken.length > 0)
          {
            if (!splitToken[0].equals(ConfigManager.getValue("user_token")))
            {
              onAccountChanged(context, account);
            }
          }
        }
      }
      else
      {
        clearAccountData(context, account);
      }
    }
    else if (account.equals(AccountType.GOOGLE))
    {
      // The Google branch does not check whether a session is active, and never clears account
      // data.
      String token = preferences.getString("CHECK_USER_GPLUS_TOKEN", null);

      if (!StringHelper.isBlank(token))
      {
        String[] splitToken = token.split("#MXMSPLIT#");

        if (splitToken != null && splitToken.length > 0)
        {
          if (!splitToken[0].equals(ConfigManager.getValue("user_token")))
          {
            onAccountChanged(context, account);
          }
        }
      }
    }
  }

  /**
   * Returns an array with at most one {"credential": {...}} entry; the array is empty for other
   * account types or when the matching token is blank. The Facebook entry sends the expiry value
   * under refresh_token and also includes the app id.
   */
  public static JSONArray getCredentialList(Context context, AccountType account) throws JSONException
  {
    JSONArray jsonArray = new JSONArray();
    JSONObject outerCredential = new JSONObject();
    AppLogger.info("AccountManager", "getCredentialList requested for account -> " + account.toString());

    if (account.equals(AccountType.FACEBOOK))
    {
      // add it if we have it
      if (!StringHelper.isBlank((String) ConfigManager.getValue("mxm_facebook_token")))
      {
        JSONObject innerCredential = new JSONObject();
        innerCredential.put("type", "fb");
        innerCredential.put("auth_token", (String) ConfigManager.getValue("mxm_facebook_token"));
        innerCredential.put("refresh_token", ConfigManager.getValue("mxm_facebook_token_expires"));
        innerCredential.put("application", FacebookLoginHelper.getAppId(context));
        outerCredential.put("credential", innerCredential);
        jsonArray.put(outerCredential);
      }
    }
    else if (account.equals(AccountType.GOOGLE))
    {
      if (!StringHelper.isBlank((String) ConfigManager.getValue("mxm_gplus_token")))
      {
        JSONObject innerCredential = new JSONObject();
        innerCredential.put("type", "g2");
        innerCredential.put("auth_token", (String) ConfigManager.getValue("mxm_gplus_token"));
        outerCredential.put("credential", innerCredential);
        jsonArray.put(outerCredential);
      }
    }

    return jsonArray;
  }

  /**
   * Produces "fb:<accountId>" or "g2:<accountId>", or an empty string when the account type has no
   * matching non-blank token.
   */
  public static String buildCredentialString(Context context)
  {
    AccountType account = getSelectedAccount(context);

    StringBuilder sb = new StringBuilder();

    if (account.equals(AccountType.FACEBOOK))
    {
      // add it if we have it
      if (!StringHelper.isBlank((String) ConfigManager.getValue("mxm_facebook_token")))
      {
        sb.append("fb").append(":").append(MXMCoreUser.getInstance(context).getAccountId());
      }
    }
    else if (account.equals(AccountType.GOOGLE))
    {
      if (!StringHelper.isBlank((String) ConfigManager.getValue("mxm_gplus_token")))
      {
        sb.append("g2").append(":").append(MXMCoreUser.getInstance(context).getAccountId());
      }
    }

    return sb.toString();
  }

  public static Dialog showLogoutConfirmDialog(Activity context, final AccountType account, String accountUsername, final DialogInterface.OnClickListener mListener)
  {
    return buildConfirmDialog(context, account, accountUsername,
        R.string.dialog_confirm_logout_title,
        R.string.dialog_confirm_logout_msg,
        R.string.dialog_confirm_logout_positive,
        R.string.dialog_confirm_logout_negative,
        mListener);
  }

  /**
   * Returns null without showing anything for a null activity or a blank username; when offline it
   * first shows a random no-connection message.
   */
  private static Dialog buildConfirmDialog(Activity context, final AccountType account, String accountUsername,
      int titleString, int messageString, int positiveLabel, int negativeLabel, final DialogInterface.OnClickListener mListener)
  {
    if (context == null)
    {
      return null;
    }
    else if (StringHelper.isBlank(accountUsername))
    {
      return null;
    }
    else if (!NetworkUtils.isNetworkConnected(context))
    {
      Toast.makeText(context, ConfigManager.getRandomStringItem(context, R.array.mxm_error_noconnection), Toast.LENGTH_SHORT).show();
      return null;
    }
    else
    {
      final Dialog dialog = new Dialog(context, R.style.Dialog_MXM_ConfirmAccount);
      dialog.setContentView(R.layout.dialog_account_confirm);

      UiUtils.setStatusBarTranslucent(context, dialog.getWindow(), true);

      final View.OnClickListener click = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          int id = v.getId();

          // The positive button reports BUTTON_POSITIVE, while the change-password button reports
          // its own view id as the which value, so listeners tell the two apart by comparing
          // against that id.
          if (id == R.id.dialog_account_confirm_btn_positive)
          {
            if (mListener != null)
              mListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            dialog.dismiss();
          }
          else if (id == R.id.dialog_account_confirm_btn_changepassword)
          {
            if (mListener != null)
              mListener.onClick(dialog, R.id.dialog_account_confirm_btn_changepassword);
            dialog.dismiss();
          }
        }
      };

      Typeface tp = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(context);
      Typeface tpm = TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(context);

      ViewGroup rootMainLayout = (ViewGroup) dialog.findViewById(R.id.dialog_account_confirm_root);

      // Only a screen that is not large and is in landscape gets resized, to 70% of the display
      // width, e.g. 1920 px becomes 1344 px; large screens keep the layout's own size.
      if (UiUtils.isLargeScreen(context) || UiUtils.isLandscape(context))
      {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (!UiUtils.isLargeScreen(context))
        {
          if (rootMainLayout != null && rootMainLayout.getLayoutParams() != null)
          {
            rootMainLayout.getLayoutParams().width = (int) (UiUtils.isLandscape(context) ? metrics.widthPixels * 0.7 : metrics.widthPixels * 0.8);
            rootMainLayout.getLayoutParams().height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
          }
        }
      }

      TextView title = (TextView) rootMainLayout.findViewById(R.id.dialog_account_confirm_title);
      title.setTypeface(tp);
      title.setText(titleString);

      TextView msg = (TextView) rootMainLayout.findViewById(R.id.dialog_account_confirm_msg);
      msg.setTypeface(tp);
      msg.setText(messageString);

      TextView changePass = (TextView) rootMainLayout.findViewById(R.id.dialog_account_confirm_btn_changepassword);
      changePass.setTypeface(tpm);
      // The change-password button is hidden here, so only the positive button can normally be
      // tapped.
      changePass.setVisibility(View.GONE);
      changePass.setOnClickListener(click);

      TextView positive = (TextView) rootMainLayout.findViewById(R.id.dialog_account_confirm_btn_positive);
      positive.setOnClickListener(click);
      positive.setTypeface(tpm);
      positive.setText(positiveLabel);

      dialog.show();

      return dialog;
    }
  }

  /**
   * Recomputes loggedIn from the stored selection, for example after the process restarts.
   */
  public static void refreshLoggedIn(Context context)
  {
    loggedIn = hasSelectedAccount(context);
  }

  /**
   * Returns false in a new process until setSelectedAccount or refreshLoggedIn has run.
   */
  public static boolean isLoggedIn()
  {
    return loggedIn;
  }
}
