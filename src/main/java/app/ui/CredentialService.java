/*
 * Runs account sign-in work on the service's worker thread. Static start* helpers pack an action
 * and its extras into an intent; onHandleIntent dispatches on that action; and static worker
 * methods call the remote API, record the outcome through UserAccountManager and shared
 * preferences, and broadcast a result intent limited to this app's package. Most paths judge
 * success the same way: a successful status code and a credential without an error. The static
 * lastPostTime and SmartLockHelper's static accountName and accountId carry state across calls, so
 * registerMxmUser must run before tryMxmLogin for those values to be saved.
 */
package app.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMTurkey;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import com.facebook.FacebookSdk;

public class CredentialService extends IntentService {
    static final String ACTION_CREDENTIAL_POST;
    static final String ACTION_MXM_CHANGE_PASSWORD;
    static final String ACTION_MXM_FORGOT_PASSWORD;
    static final String ACTION_MXM_LOGIN;
    static final String ACTION_MXM_LOGOUT;
    static final String ACTION_MXM_REGISTER;
    static final String ACTION_PROCESS_MXM_USER;
    static final String ACTION_REFRESH_GOOGLE_NOW_AUTH;
    public static final String EXTRA_ACCOUNT;
    public static final String EXTRA_ACCOUNT_TYPE;
    public static final String EXTRA_CREDENTIAL;
    public static final String EXTRA_EMAIL;
    public static final String EXTRA_FIRST_NAME;
    public static final String EXTRA_LAST_NAME;
    public static final String EXTRA_PASSWORD;
    public static final String EXTRA_SILENT_MODE;
    public static final String EXTRA_SWITCH_OPERATION;
    public static final String EXTRA_USER;
    public static final String PREF_TEMP_CREDENTIALS_STORAGE;
    public static final String PREF_TEMP_CREDENTIALS_STORAGE_AUTO_LOGIN;
    public static final String RESULT_CREDENTIAL_POST;
    public static final String RESULT_MXM_CHANGE_PASSWORD;
    public static final String RESULT_MXM_FORGOT_PASSWORD;
    public static final String RESULT_MXM_LOGIN;
    public static final String RESULT_MXM_LOGOUT;
    public static final String RESULT_MXM_REGISTER;
    /**
     * Time in milliseconds of the last accepted credential post, used by onHandleIntent to drop
     * repeats; it starts at 0, so the first post is always accepted.
     */
    private static long lastPostTime;

    static {
        lastPostTime = 0;
        PREF_TEMP_CREDENTIALS_STORAGE = "CredentialService.PREF_TEMP_CREDENTIALS_STORAGE";
        // The auto-login key is the storage name plus a suffix; tryMxmLogin spells out the same
        // full string as a literal, so the two must be kept in step.
        PREF_TEMP_CREDENTIALS_STORAGE_AUTO_LOGIN = PREF_TEMP_CREDENTIALS_STORAGE + ".PREF_TEMP_CREDENTIALS_STORAGE_AUTO_LOGIN";
        ACTION_CREDENTIAL_POST = "CredentialService.ACTION_CREDENTIAL_POST";
        ACTION_MXM_LOGIN = "CredentialService.ACTION_MXM_LOGIN";
        ACTION_MXM_REGISTER = "CredentialService.ACTION_MXM_REGISTER";
        ACTION_MXM_FORGOT_PASSWORD = "CredentialService.ACTION_MXM_FORGOT_PASSWORD";
        ACTION_MXM_LOGOUT = "CredentialService.ACTION_MXM_LOGOUT";
        ACTION_MXM_CHANGE_PASSWORD = "CredentialService.ACTION_MXM_CHANGE_PASSWORD";
        ACTION_PROCESS_MXM_USER = "CredentialService.ACTION_PROCESS_MXM_USER";
        ACTION_REFRESH_GOOGLE_NOW_AUTH = "CredentialService.ACTION_REFRESH_GOOGLE_NOW_AUTH";
        RESULT_CREDENTIAL_POST = "CredentialService.RESULT_CREDENTIAL_POST";
        RESULT_MXM_LOGIN = "CredentialService.RESULT_MXM_LOGIN";
        RESULT_MXM_REGISTER = "CredentialService.RESULT_MXM_REGISTER";
        RESULT_MXM_FORGOT_PASSWORD = "CredentialService.RESULT_MXM_FORGOT_PASSWORD";
        RESULT_MXM_LOGOUT = "CredentialService.RESULT_MXM_LOGOUT";
        RESULT_MXM_CHANGE_PASSWORD = "CredentialService.RESULT_MXM_CHANGE_PASSWORD";
        EXTRA_CREDENTIAL = "CredentialService.EXTRA_CREDENTIAL";
        EXTRA_USER = "CredentialService.EXTRA_USER";
        EXTRA_ACCOUNT = "CredentialService.EXTRA_ACCOUNT";
        EXTRA_ACCOUNT_TYPE = "CredentialService.EXTRA_ACCOUNT_TYPE";
        EXTRA_EMAIL = "CredentialService.EXTRA_EMAIL";
        EXTRA_PASSWORD = "CredentialService.EXTRA_PASSWORD";
        EXTRA_FIRST_NAME = "CredentialService.EXTRA_FIRST_NAME";
        EXTRA_LAST_NAME = "CredentialService.EXTRA_LAST_NAME";
        EXTRA_SWITCH_OPERATION = "CredentialService.EXTRA_SWITCH_OPERATION";
        EXTRA_SILENT_MODE = "CredentialService.EXTRA_SILENT_MODE";
    }

    public CredentialService() {
        super("CredentialService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound, so every request arrives
        // through onHandleIntent.
        return null;
    }

    public static void repairFacebookEmailFlag(Context context) {
        // Without a network connection nothing is written, so the check runs again on a later
        // call.
        if (NetworkUtils.isNetworkConnected(context)) {
            SharedPreferences settings = context.getSharedPreferences(PREF_TEMP_CREDENTIALS_STORAGE, ConfigManager.getPrefsMode());
            // Runs only until the flag has been stored once
            if (!settings.contains("fb_ingest_email")) {
                if (UserAccountManager.hasSelectedAccount(context) && UserAccountManager.isFacebookConnected()) {
                    AppLogger.debug("CredentialService", "****** RUNNING AN EXTRA credential.post TO FIX SERVER SIDE MISSING DATA ON FACEBOOK ACCOUNTS ******");
                    // The post is queued as an intent to this service rather than run on the
                    // caller's thread.
                    startCredentialPost(context, AccountType.FACEBOOK);
                }
                // The flag is stored whether or not a post was queued, so an account that is not
                // Facebook-connected at this point is not checked again.
                context.getSharedPreferences(PREF_TEMP_CREDENTIALS_STORAGE, ConfigManager.getPrefsMode()).edit().putBoolean("fb_ingest_email", true).apply();
            }
        }
    }

    public static CredentialResponseHandler postCredential(Context context, AccountType type, boolean merge, boolean silent) {
        if (type.equals(AccountType.GOOGLE)) {
        }
        // Marks the request for this type with state 0 before sending. broadcastCredentialResult
        // later overwrites it with 1 on success or on a credential error, or with 2 on a failed
        // status.
        UserAccountManager.saveLatestCredentialRequest(context, type, 0);
        JSONArray credentialList = null;
        try {
            // A JSONException leaves credentialList null, and the request is still sent with that
            // value.
            credentialList = UserAccountManager.getCredentialList(context, type);
        } catch (JSONException e) {
        }
        CredentialResponseHandler credentialResponseHandler = MxmApplication.getApi().sendCredentialList(context, type, credentialList, new MXMTurkey(RequestPriority.FOREGROUND));
        boolean success = credentialResponseHandler.getStatusCode().isSuccess() && !credentialResponseHandler.getCredential().hasError();
        if (success) {
            // OAuth tokens are fetched only when the post is not silent and the type is not NONE.
            refreshUserSession(context, !silent, type.isNone());
        }
        // fetchRemoteConfig is always true on this path, and merge is passed on as the isSwitching
        // flag.
        return broadcastCredentialResult(context, true, merge, silent, credentialResponseHandler, type, RESULT_CREDENTIAL_POST);
    }

    private static void saveUserTokens(Context context, boolean fetchRemoteConfig, boolean isSwitching, AccountType accountType, String userName) {
        UserAccountManager.saveUserInfo(context, accountType, userName, null, null);
        UserAccountManager.saveLatestCredentialRequest(context, accountType, 1);
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.landalor.android.settings.sharedpreferences", ConfigManager.getPrefsMode());
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        // Each stored value joins the current user_token and a per-network token with the literal
        // #MXMSPLIT#; for example, tokens abc and def are stored as abc#MXMSPLIT#def.
        preferencesEditor.putString("CHECK_USER_FACEBOOK_TOKEN", new StringBuilder(String.valueOf(ConfigManager.getValue("user_token"))).append("#MXMSPLIT#").append(ConfigManager.getValue("mxm_facebook_token")).toString());
        preferencesEditor.putString("CHECK_USER_GPLUS_TOKEN", new StringBuilder(String.valueOf(ConfigManager.getValue("user_token"))).append("#MXMSPLIT#").append(ConfigManager.getValue("mxm_gplus_token")).toString());
        preferencesEditor.commit();
        // The account becomes selected only when none is selected yet or the caller is switching,
        // so an existing selection survives a plain post.
        if (UserAccountManager.getSelectedAccount(context, false).equals(AccountType.NONE) || isSwitching) {
            UserAccountManager.setSelectedAccount(context, accountType, true);
        }
        // Session data and push registration are refreshed only for a real account and only when
        // fetchRemoteConfig is set. The ACTION_PROCESS_MXM_USER path passes false and skips both.
        if (!accountType.equals(AccountType.NONE) && fetchRemoteConfig) {
            resetSessionData(context);
            GcmHelper.register(context, false, true);
        }
    }

    private static void resetSessionData(Context context) {
        // The fetch flags are reset before the four profile fetches are started.
        CrowdProfileHelper.initFetchFlags(context);
        CrowdProfileHelper.getProfileScore(context);
        CrowdProfileHelper.getProfileActivity(context);
        CrowdProfileHelper.getFavourites(context);
        CrowdProfileHelper.getMusicIdHistory(context);
    }

    private static void applyAccountState(Context context, AccountType accountType) {
        // Used on a credential error: the request is still marked with state 1, and the account of
        // that type is then signed out locally.
        UserAccountManager.saveLatestCredentialRequest(context, accountType, 1);
        UserAccountManager.signOut(context, accountType);
    }

    private static CredentialResponseHandler broadcastCredentialResult(Context context, boolean fetchRemoteConfig, boolean isSwitching, boolean isSilentMode, CredentialResponseHandler credentialResponseHandler, AccountType accountType, String action) {
        boolean success = credentialResponseHandler.getStatusCode().isSuccess() && !credentialResponseHandler.getCredential().hasError();
        // The login source is overwritten with the requested type before the branches run, so the
        // getLoginSource calls below return accountType.
        credentialResponseHandler.getCredential().setLoginSource(accountType);
        if (success) {
            saveUserTokens(context, fetchRemoteConfig, isSwitching, credentialResponseHandler.getCredential().getLoginSource(), credentialResponseHandler.getCredential().getAccount().getName());
        } else if (credentialResponseHandler.getCredential().hasError()) {
            applyAccountState(context, credentialResponseHandler.getCredential().getLoginSource());
        } else if (!credentialResponseHandler.getStatusCode().isSuccess()) {
            UserAccountManager.saveLatestCredentialRequest(context, accountType, 2);
        }
        // The broadcast is sent in every outcome and carries the credential plus the switch and
        // silent flags.
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.putExtra(EXTRA_CREDENTIAL, credentialResponseHandler.getCredential());
        broadcastIntent.putExtra(EXTRA_SWITCH_OPERATION, isSwitching);
        broadcastIntent.putExtra(EXTRA_SILENT_MODE, isSilentMode);
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
        return credentialResponseHandler;
    }

    /**
     * Registers an MXM account. On success the auto-login flag is set. The email and password
     * are also held in SmartLockHelper's static fields until tryMxmLogin consumes and clears them.
     */
    public static final CredentialResponseHandler registerMxmUser(Context context, String firstName, String lastName, String email, String password) {
        AccountType accountType = AccountType.MXM;
        CredentialResponseHandler credentialResponseHandler = MxmApplication.getApi().signUp(context, firstName, lastName, email, password);
        boolean success = credentialResponseHandler.getStatusCode().isSuccess() && !credentialResponseHandler.getCredential().hasError();
        credentialResponseHandler.getCredential().setLoginSource(accountType);
        if (success) {
            // The auto-login flag set here is cleared again by tryMxmLogin after a successful
            // token fetch.
            SharedPreferences.Editor editor = context.getSharedPreferences(PREF_TEMP_CREDENTIALS_STORAGE, ConfigManager.getPrefsMode()).edit();
            SmartLockHelper.accountName = email;
            SmartLockHelper.accountId = password;
            editor.putBoolean(PREF_TEMP_CREDENTIALS_STORAGE_AUTO_LOGIN, true);
            editor.commit();
            refreshUserSession(context, true, false);
        }
        Intent broadcastIntent = new Intent(RESULT_CREDENTIAL_POST);
        broadcastIntent.putExtra(EXTRA_CREDENTIAL, credentialResponseHandler.getCredential());
        broadcastIntent.putExtra(EXTRA_SWITCH_OPERATION, false);
        // setAction replaces the action given to the constructor, so receivers see
        // RESULT_MXM_REGISTER. No silent-mode extra is added.
        broadcastIntent.setAction(RESULT_MXM_REGISTER);
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
        return credentialResponseHandler;
    }

    public static final CredentialResponseHandler loginMxmUser(Context context, String identifier, String password, boolean switchOperation) {
        AccountType accountType = AccountType.MXM;
        CredentialResponseHandler credentialResponseHandler = MxmApplication.getApi().login(context, identifier, password);
        boolean success = credentialResponseHandler.getStatusCode().isSuccess() && !credentialResponseHandler.getCredential().hasError();
        credentialResponseHandler.getCredential().setLoginSource(accountType);
        if (success) {
            // Stores the server's account name and picture, and stores the identifier the user
            // typed in the email field.
            UserAccountManager.saveUserInfo(context, AccountType.MXM, credentialResponseHandler.getCredential().getAccount().getName(), identifier, credentialResponseHandler.getCredential().getAccount().getUserPicture());
            // This applies the same selection rule as saveUserTokens: the account is selected only
            // when none is selected yet or the caller is switching.
            if (UserAccountManager.getSelectedAccount(context, false).equals(AccountType.NONE) || switchOperation) {
                UserAccountManager.setSelectedAccount(context, credentialResponseHandler.getCredential().getLoginSource(), true);
            }
            // Unlike saveUserTokens, these refreshes always run on success; no fetchRemoteConfig
            // flag gates them.
            GcmHelper.register(context, false, true);
            resetSessionData(context);
            refreshUserSession(context, true, false);
            SmartLockHelper.buildCredential(context, identifier, password);
        }
        Intent broadcastIntent = new Intent(RESULT_CREDENTIAL_POST);
        broadcastIntent.putExtra(EXTRA_CREDENTIAL, credentialResponseHandler.getCredential());
        broadcastIntent.putExtra(EXTRA_SWITCH_OPERATION, switchOperation);
        // As in registerMxmUser, the final action is the one set here, RESULT_MXM_LOGIN.
        broadcastIntent.setAction(RESULT_MXM_LOGIN);
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
        return credentialResponseHandler;
    }

    public static final CredentialResponseHandler forgotMxmPassword(Context context, String identifier) {
        // No local state changes; the result is only broadcast, with the switch flag fixed to
        // false.
        CredentialResponseHandler credentialResponseHandler = MxmApplication.getApi().forgotPassword(context, identifier);
        Intent broadcastIntent = new Intent(RESULT_MXM_FORGOT_PASSWORD);
        broadcastIntent.putExtra(EXTRA_CREDENTIAL, credentialResponseHandler.getCredential());
        broadcastIntent.putExtra(EXTRA_SWITCH_OPERATION, false);
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
        return credentialResponseHandler;
    }

    public static final CredentialResponseHandler changeMxmPassword(Context context, String oldPassword, String newPassword) {
        CredentialResponseHandler credentialResponseHandler = MxmApplication.getApi().changePassword(context, oldPassword, newPassword);
        // Only the status code is checked here, not the credential's error flag.
        if (credentialResponseHandler.getStatusCode().isSuccess()) {
            // The first argument passed to buildCredential is the oldPassword parameter, which
            // onHandleIntent fills with the stored MXM email.
            SmartLockHelper.buildCredential(context, oldPassword, newPassword);
        }
        Intent intent = new Intent(RESULT_MXM_CHANGE_PASSWORD);
        intent.putExtra(EXTRA_CREDENTIAL, credentialResponseHandler.getCredential());
        intent.putExtra(EXTRA_SWITCH_OPERATION, false);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        return credentialResponseHandler;
    }

    public static final CredentialResponseHandler logoutMxmUser(Context context) {
        // No local account state is changed here; the API result is only broadcast.
        CredentialResponseHandler credentialResponseHandler = MxmApplication.getApi().logout(context);
        Intent broadcastIntent = new Intent(RESULT_MXM_LOGOUT);
        broadcastIntent.putExtra(EXTRA_CREDENTIAL, credentialResponseHandler.getCredential());
        broadcastIntent.putExtra(EXTRA_SWITCH_OPERATION, false);
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
        return credentialResponseHandler;
    }

    private void refreshConfig(boolean isSilentMode) {
        try {
            // get() blocks the calling thread until the task finishes, so the config fetch
            // completes before onHandleIntent moves on. Interruption and task failure are logged
            // and then swallowed.
            new GetConfigTask(isSilentMode).execute(new Context[]{this}).get();
        } catch (InterruptedException ie) {
            AppLogger.errorWithThrowable("CredentialService", "refreshConfig InterruptedException", ie);
        } catch (ExecutionException ee) {
            AppLogger.errorWithThrowable("CredentialService", "refreshConfig ExecutionException", ee);
        }
    }

    private static void refreshUserSession(Context context, boolean condition, boolean anyNewer) {
        // The token response is not used here; the call is made only for its effect on the
        // session.
        if (condition && !anyNewer) {
            MxmApplication.getApi().getUserOauthTokens(context, new MXMTurkey(RequestPriority.FOREGROUND));
        }
    }

    @Override
    protected void onHandleIntent(Intent anyNewer) {
        // Intents with no action are ignored. Silent mode defaults to false for every action.
        if (anyNewer != null && !TextUtils.isEmpty(anyNewer.getAction())) {
            String action = anyNewer.getAction();
            boolean isSilentMode = anyNewer.getBooleanExtra(EXTRA_SILENT_MODE, false);
            if (ACTION_CREDENTIAL_POST.equals(action)) {
                // Ignore repeated credential posts within 500 ms
                if (System.currentTimeMillis() > lastPostTime + 500) {
                    // Example: after a post at 10,000 ms, a request at 10,400 ms is dropped. A
                    // request at 10,501 ms is accepted and moves lastPostTime to its own time.
                    lastPostTime = System.currentTimeMillis();
                    int accountTypeValue = anyNewer.getIntExtra(EXTRA_ACCOUNT_TYPE, 0);
                    boolean isSwitching = anyNewer.getBooleanExtra(EXTRA_SWITCH_OPERATION, false);
                    // The ordinal sent by startCredentialPost is mapped back through values(). The
                    // default 0 selects the first constant, and an out-of-range value throws
                    // ArrayIndexOutOfBoundsException.
                    AccountType accountType = AccountType.values()[accountTypeValue];
                    postCredential(getApplicationContext(), AccountType.values()[accountTypeValue], isSwitching, isSilentMode);
                    // On this path the config is refreshed whether or not the post succeeded.
                    refreshConfig(true);
                }
            } else if (ACTION_MXM_LOGIN.equals(action)) {
                boolean isSwitchOperation = anyNewer.getBooleanExtra(EXTRA_SWITCH_OPERATION, false);
                CredentialResponseHandler credentialResponseHandler = loginMxmUser(this, anyNewer.getStringExtra(EXTRA_EMAIL), anyNewer.getStringExtra(EXTRA_PASSWORD), isSwitchOperation);
                if (credentialResponseHandler.getStatusCode().isSuccess() && !credentialResponseHandler.getCredential().hasError()) {
                    // After a login, the config is refreshed only when the login succeeded.
                    refreshConfig(true);
                }
            } else if (ACTION_MXM_REGISTER.equals(action)) {
                // The extras hold values in the order startMxmRegister wrote them, not by their
                // key names. For example, EXTRA_EMAIL carries the first name, which arrives here
                // as registerMxmUser's firstName argument.
                registerMxmUser(this, anyNewer.getStringExtra(EXTRA_EMAIL), anyNewer.getStringExtra(EXTRA_PASSWORD), anyNewer.getStringExtra(EXTRA_FIRST_NAME), anyNewer.getStringExtra(EXTRA_LAST_NAME));
                refreshConfig(true);
            } else if (ACTION_MXM_FORGOT_PASSWORD.equals(action)) {
                forgotMxmPassword(this, anyNewer.getStringExtra(EXTRA_EMAIL));
            } else if (ACTION_MXM_LOGOUT.equals(action)) {
                logoutMxmUser(this);
            } else if (ACTION_MXM_CHANGE_PASSWORD.equals(action)) {
                // The stored MXM email is passed in the oldPassword slot, and the new password
                // comes from the intent.
                changeMxmPassword(this, UserAccountManager.getUserEmail(this, AccountType.MXM), anyNewer.getStringExtra(EXTRA_PASSWORD));
            } else if (ACTION_PROCESS_MXM_USER.equals(action)) {
                MXMCoreUser mxmCoreUser = (MXMCoreUser) anyNewer.getParcelableExtra(EXTRA_USER);
                // A missing user, or one with an empty account id, takes the local logout branch.
                // A Facebook session is logged out once its SDK has initialised, and a connected
                // Google session has its token cleared.
                if (mxmCoreUser == null || TextUtils.isEmpty(mxmCoreUser.getAccountId())) {
                    AccountType selectedAccount = UserAccountManager.getSelectedAccount(this);
                    if (selectedAccount.isFacebook()) {
                        try {
                            // The connection check and the logout run only inside the callback,
                            // after initialisation completes. Initialisation errors are logged and
                            // dropped.
                            FacebookSdk.InitializeCallback listener = new FacebookSdk.InitializeCallback() {
                                @Override
                                public void onInitialized() {
                                    if (UserAccountManager.isFacebookConnected()) {
                                        FacebookLoginHelper.logOut(CredentialService.this.getApplicationContext());
                                    }
                                }
                            };
                            FacebookHelper.initialize(this, listener);
                        } catch (Exception e) {
                            AppLogger.errorWithThrowable("CredentialService", "ACTION_PROCESS_MXM_USER Exception", e);
                        }
                    } else if (selectedAccount.isGooglePlus() && UserAccountManager.isGoogleConnected()) {
                        GoogleLoginHelper.clearGoogleToken();
                    }
                } else {
                    AccountType from = UserAccountManager.getSelectedAccount(this);
                    if (!from.equals(AccountType.NONE)) {
                        // Tokens are fetched for any selected account, but only Facebook and
                        // Google results are saved. With both flags false, no session reset or
                        // push registration runs, and the selection changes only if
                        // getSelectedAccount(context, false) reports NONE.
                        AccountResponse accountResponse = MxmApplication.getApi().getUserOauthTokens(this, new MXMTurkey(RequestPriority.FOREGROUND));
                        if (from.isFacebook() || from.isGooglePlus()) {
                            if (accountResponse.getAccount() != null && accountResponse.getAccount().getStatus().isSuccess() && accountResponse.getAccount().getUser() != null) {
                                saveUserTokens(this, false, false, accountResponse.getAccount().getUser().getProfile().getAccountType(), accountResponse.getAccount().getUser().getName());
                            } else {
                                return;
                            }
                        }
                    }
                }
            } else if (ACTION_REFRESH_GOOGLE_NOW_AUTH.equals(action)) {
                // The whole flow runs only when Play Services are available, and any exception
                // inside it is logged and dropped.
                if (GoogleNowUtils.isPlayServicesAvailable(this)) {
                    try {
                        AppLogger.info("GoogleNowUtils", "Requesting auth token");
                        CoreOauthTokenHandler coreOauthTokenHandler = MxmApplication.getApi().getOauthToken(this, "googlenow", new MXMTurkey(RequestPriority.FOREGROUND));
                        AppLogger.info("GoogleNowUtils", "result -> " + coreOauthTokenHandler.getStatusCode());
                        // A new auth code is sought only when the server answered successfully and
                        // its token is invalid or has no access token.
                        if (coreOauthTokenHandler.getOauthToken().getStatusCode().isSuccess() && (coreOauthTokenHandler.getOauthToken().isInvalid() || !coreOauthTokenHandler.getOauthToken().hasAccessToken())) {
                            AccountLink accountLink;
                            AppLogger.info("GoogleNowUtils", "Requesting auth token");
                            if (GoogleNowUtils.isRequestedToday(this)) {
                                AppLogger.info("GoogleNowUtils", "Request already done for today!");
                                return;
                            }
                            accountLink = GoogleNowUtils.requestAuthCode(this);
                            // This allows at most one auth-code request per day: the day is marked
                            // right after requesting, even when the request then fails.
                            GoogleNowUtils.markRequested(this);
                            if (accountLink == null || !accountLink.isEnabled()) {
                                AppLogger.info("CredentialService", "Request failed -> " + (accountLink != null ? accountLink.getToken() : null));
                                return;
                            }
                            // When the link has a name, the existing grant is revoked and the
                            // server token deleted. A fresh code is requested only if revocation
                            // succeeded; otherwise the earlier link is kept and checked below.
                            if (accountLink.hasName()) {
                                AppLogger.info("GoogleNowUtils", "Revoking access_token");
                                ActionState revokeToken = GoogleNowUtils.revokeAuthCode(this, accountLink);
                                MxmApplication.getApi().deleteOauthToken(this, "googlenow", new MXMTurkey(RequestPriority.FOREGROUND));
                                if (revokeToken.isActive()) {
                                    AppLogger.info("GoogleNowUtils", "Successfully revoked Google Now access_token");
                                    accountLink = GoogleNowUtils.requestAuthCode(this);
                                } else {
                                    AppLogger.info("GoogleNowUtils", "Unable to REVOKE Google Now access_token");
                                }
                            }
                            // The final link must have a URL, which is posted to the server with
                            // an empty string in the preceding argument; the server's hint is then
                            // logged.
                            if (accountLink == null || !accountLink.hasUrl()) {
                                AppLogger.info("GoogleNowUtils", "Unable to get Google Now authCode");
                                return;
                            }
                            AppLogger.info("GoogleNowUtils", "Successfully got Google Now  authCode");
                            AppLogger.info("GoogleNowUtils", "MXM Answer -> " + MxmApplication.getApi().postOauthToken(this, "googlenow", "", accountLink.getUrl(), new MXMTurkey(RequestPriority.FOREGROUND)).getHint());
                        }
                    } catch (Exception e2) {
                        AppLogger.errorWithThrowable("CredentialService", "ACTION_REFRESH_GOOGLE_NOW_AUTH Exception", e2);
                    }
                }
            }
        }
    }

    public static void startCredentialPost(Context context, AccountType accountType) {
        Intent credentialPostIntent = new Intent(context, CredentialService.class);
        credentialPostIntent.setAction(ACTION_CREDENTIAL_POST);
        // The type travels as its ordinal, so reordering the AccountType constants changes what
        // onHandleIntent decodes.
        credentialPostIntent.putExtra(EXTRA_ACCOUNT_TYPE, accountType.ordinal());
        credentialPostIntent.putExtra(EXTRA_SWITCH_OPERATION, false);
        context.startService(credentialPostIntent);
    }

    public static void startMxmLogin(Context context, String identifier, String password) {
        Intent credentialPostIntent = new Intent(context, CredentialService.class);
        credentialPostIntent.setAction(ACTION_MXM_LOGIN);
        credentialPostIntent.putExtra(EXTRA_EMAIL, identifier);
        credentialPostIntent.putExtra(EXTRA_PASSWORD, password);
        // This helper always sends false for switching.
        credentialPostIntent.putExtra(EXTRA_SWITCH_OPERATION, false);
        context.startService(credentialPostIntent);
    }

    public static void startMxmRegister(Context context, String firstName, String lastName, String email, String password) {
        Intent credentialPostIntent = new Intent(context, CredentialService.class);
        credentialPostIntent.setAction(ACTION_MXM_REGISTER);
        // Each value is written under a key named for a different field. onHandleIntent reads them
        // back in the same positional order, so the two must be changed together.
        credentialPostIntent.putExtra(EXTRA_EMAIL, firstName);
        credentialPostIntent.putExtra(EXTRA_PASSWORD, lastName);
        credentialPostIntent.putExtra(EXTRA_FIRST_NAME, email);
        credentialPostIntent.putExtra(EXTRA_LAST_NAME, password);
        context.startService(credentialPostIntent);
    }

    public static void startForgotPassword(Context context, String identifier) {
        Intent credentialPostIntent = new Intent(context, CredentialService.class);
        credentialPostIntent.setAction(ACTION_MXM_FORGOT_PASSWORD);
        credentialPostIntent.putExtra(EXTRA_EMAIL, identifier);
        context.startService(credentialPostIntent);
    }

    public static void startChangePassword(Context context, String password) {
        Intent credentialPostIntent = new Intent(context, CredentialService.class);
        credentialPostIntent.setAction(ACTION_MXM_CHANGE_PASSWORD);
        // Only the new password is sent; onHandleIntent fills the other argument from stored
        // account data.
        credentialPostIntent.putExtra(EXTRA_PASSWORD, password);
        context.startService(credentialPostIntent);
    }

    public static void startProcessUser(Context context, MXMCoreUser user) {
        Intent intent = new Intent(context, CredentialService.class);
        intent.setAction(ACTION_PROCESS_MXM_USER);
        intent.putExtra(EXTRA_USER, user);
        // Requests started here always run in silent mode.
        intent.putExtra(EXTRA_SILENT_MODE, true);
        context.startService(intent);
    }

    public static void startGoogleNowAuth(Context context) {
        Intent intent = new Intent(context, CredentialService.class);
        intent.setAction(ACTION_REFRESH_GOOGLE_NOW_AUTH);
        context.startService(intent);
    }

    public static void tryMxmLogin(final Context context) {
        // The work runs on a new plain thread, so the caller returns at once and learns the
        // outcome only from the broadcast.
        new Thread("Thread - " + CredentialService.class.getName() + " ~ tryMXMLogin") {
            @Override
            public void run() {
                AccountResponse accountResponse = MxmApplication.getApi().getUserOauthTokens(context, new MXMTurkey(RequestPriority.FOREGROUND));
                if (accountResponse.getStatusCode().isSuccess()) {
                    UserAccountManager.saveUserInfo(context, AccountType.MXM, accountResponse.getAccount().getUser().getName(), accountResponse.getAccount().getUser().getProfile().getEmail(), accountResponse.getAccount().getUser().getProfile().getPicture());
                    if (UserAccountManager.getSelectedAccount(context, false).equals(AccountType.NONE)) {
                        UserAccountManager.setSelectedAccount(context, AccountType.MXM, true);
                    }
                    // These literal strings match RESULT_CREDENTIAL_POST, EXTRA_ACCOUNT,
                    // EXTRA_SWITCH_OPERATION, RESULT_MXM_LOGIN and the auto-login key, so changing
                    // a constant needs the same change here. The extra holds the account, not a
                    // credential.
                    Intent broadcastIntent = new Intent("CredentialService.RESULT_CREDENTIAL_POST");
                    broadcastIntent.putExtra("CredentialService.EXTRA_ACCOUNT", accountResponse.getAccount());
                    broadcastIntent.putExtra("CredentialService.EXTRA_SWITCH_OPERATION", false);
                    broadcastIntent.setAction("CredentialService.RESULT_MXM_LOGIN");
                    broadcastIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(broadcastIntent);
                    // Clears the auto-login flag that registerMxmUser set.
                    context.getSharedPreferences("CredentialService.PREF_TEMP_CREDENTIALS_STORAGE", ConfigManager.getPrefsMode()).edit().putBoolean("CredentialService.PREF_TEMP_CREDENTIALS_STORAGE.PREF_TEMP_CREDENTIALS_STORAGE_AUTO_LOGIN", false).commit();
                    // Values left by registerMxmUser are used once and then cleared, so a later
                    // login does not save them again.
                    if (SmartLockHelper.isSmartLockAvailable(context) && !TextUtils.isEmpty(SmartLockHelper.accountId) && !TextUtils.isEmpty(SmartLockHelper.accountName)) {
                        SmartLockHelper.buildCredential(context, SmartLockHelper.accountName, SmartLockHelper.accountId);
                        SmartLockHelper.setPendingSave(true);
                        SmartLockHelper.accountName = null;
                        SmartLockHelper.accountId = null;
                        // The fields are nulled before this broadcast, so handlers see them
                        // already cleared.
                        SmartLockHelper.broadcastCredentialToHandle(context);
                    }
                }
            }
        }.start();
    }
}
