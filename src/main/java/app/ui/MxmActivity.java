/*
 * Provides the shared base activity for the app's screens. It binds to the media playback service
 * on every start and unbinds on every stop. While started it listens for update, redeem, like and
 * captcha broadcasts, and on each resume it opens at most one startup prompt. Service callbacks
 * reach it through ServiceConnectionHandler, which stores the service in mService and passes
 * connect and disconnect events on to the connections added with registerServiceConnection. The
 * nested receivers, runnable and callbacks hold the activity only through weak references, and the
 * back-key flag set in onKeyDown is read in onStop to decide whether the playback session is
 * released and the floating view reopened.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.login.LoginResult;
import com.landalor.android.activities.LyricsActivity;
import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMConfigError;
import com.landalor.android.ui.fragment.MarketFragment;
import com.landalor.android.ui.fragment.mxm.MXMLoginFragment;
import com.landalor.android.ui.lockscreen.LockscreenManager;
import com.landalor.android.widget.chromecast.ChromecastActionProviderEx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

/**
 * Base class for the MXM activities.
 */
@SuppressLint("NewApi")
public abstract class MxmActivity
  extends MxmBaseActivity
{
  public static final String IS_FROM_ALBUM_DETAIL = "is_from_album_detail";
  public static final String IS_FROM_NOWPLAYING_BAR = "is_from_nowplaying_bar";
  private static final String TAG = "MXMActivity";
  /**
   * Static, so its value is shared by every instance of every subclass. reopenFloating passes it
   * on when reopening and then resets it to false.
   */
  public static boolean reopenFloatingMinimized;
  /**
   * Static and shared across screens. onStart sets it only when the launching intent has the
   * "fromFloating" extra, and reopenFloating clears it after one use.
   */
  public static boolean reopenFloatingOnExit;
  /**
   * The key is the canonical class name plus a suffix. onResume reads it, clears the whole
   * fragment back stack, then writes false back into the intent so a later resume of the same
   * intent does not clear the stack again.
   */
  public static final String EXTRA_CLEAR_FRAGMENT_BACK_STACK = MxmActivity.class.getCanonicalName()
      + ".EXTRA_CLEAR_FRAGMENT_BACK_STACK";
  /**
   * Assigned only in initInterstitial, and only when hasInterstitial is true. showInterstitial
   * checks the same flag before it passes this on, so a null value is never handed to the manager
   * from there.
   */
  private InterstitialCallback interstitialCallback;
  private ChromecastActionProviderEx mChromecastActionProvider;
  private FacebookLoginHelper mFacebookHelper;
  /**
   * In every onPause it is dismissed if it is showing and then set to null, so no such dialog
   * survives a pause.
   */
  private DialogBuilder mLocalNotificationAlertDialog;
  /**
   * Set by ServiceConnectionHandler on connect and set to null on disconnect, so null means no
   * live connection. registerServiceConnection uses it to replay the connection to late
   * registrants.
   */
  protected IMediaPlaybackService mService;
  protected ComponentName mServiceComponentName;
  /**
   * Created lazily by the first registerServiceConnection call. Each connection appears in it at
   * most once.
   */
  protected ArrayList<ServiceConnection> mServiceConnections;
  /**
   * Non-null while the purchase failure dialog is open, which stops a second dialog from being
   * built. Both of its buttons and onDestroy set it back to null.
   */
  private Dialog mSubscriptionsAuthFailedDialog;
  /**
   * Binding token from bindToService. onStop unbinds it, onResume rebinds only when it is null,
   * and a service disconnect sets it to null.
   */
  protected SpotifyHelper.PlaybackBinding mToken;
  /**
   * Built lazily by InterstitialCallback.getMinimizedHost and then reused for all later calls.
   */
  protected ViewGroup minInterstitialContainer;
  /**
   * Holds the flag from the last startActivity(Intent, boolean) call, so onBackPressed uses the
   * same slide or fade style as the forward navigation.
   */
  private boolean overrideDefaultTransitions;
  protected ServiceConnectionHandler osc = new ServiceConnectionHandler(this);
  /**
   * Registered in onStart and unregistered in onStop, so its broadcasts are handled only while the
   * activity is started.
   */
  private final CommonBroadcastReceiver mCommonBroadcastReceiver = new CommonBroadcastReceiver(this);
  /**
   * Registered in onResume and unregistered in onPause, so purchase results are handled only while
   * the activity is in the foreground.
   */
  private final PurchaseResultReceiver mReceiptPostReceiver = new PurchaseResultReceiver(this);
  private boolean isBackPressed = false;
  /**
   * Set to true when an update dialog is shown and back to false by that dialog's dismiss
   * listener. This keeps onResume and the update broadcast from stacking a second dialog.
   */
  private boolean isUpgradeDialogShown = false;
  AppIndexHelper appIndex = new AppIndexHelper();
  private boolean mIsFromDeepLink = false;

  /**
   * Reads the deep-link flag before anything else uses isFromDeepLink, because onResume relies on
   * it to skip startup prompts. initInterstitial also runs here, so the callback exists before any
   * showInterstitial call.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The orientation is set before super.onCreate so the layout is built
    // for the free orientation.
    if (ViewUtils.isTablet(this))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    super.onCreate(savedInstanceState);
    // Handles the launch intent. onNewIntent uses the two-argument form with true for intents that
    // arrive later.
    MxmApplication.handleIntent(getIntent());
    if (getIntent() != null)
      this.mIsFromDeepLink = getIntent().getBooleanExtra("MXMActionCatcherActivity.EXTRA_FROM_DEEPLINKING", false);
    // The listener forwards Facebook login success, cancel and error to the three onFacebookLogin
    // methods below, which hand them to the current login fragment.
    this.mFacebookHelper = new FacebookLoginHelper(this, new FacebookLoginListener());
    // The hardware volume keys control media volume. It is set
    // again in onResume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    System.gc();
    RatingHelper.incrementLaunchCount(this);
    GcmHelper.register(this, true, false);
    initInterstitial();
    AppStartTracker.track(this);
  }

  /**
   * onRestart runs only when a stopped activity comes back, just before onStart. The interstitial
   * manager therefore hears about a return, not a first launch.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    AppLogger.debug("MXMActivity", "onRestart()");
    InterstitialManager.onRestart(this);
  }

  @Override
  public void onStart()
  {
    // Binds on every start, before super.onStart. onStop releases the same token with unbind, so
    // each start and stop pair holds one binding. Connection events arrive through osc.
    this.mToken = SpotifyHelper.bindToService(this, this.osc);
    super.onStart();
    // Only subclasses that report a standard lyrics controller lifecycle send the client-started
    // notice. A RemoteException is logged and the start continues.
    if (hasStandardLyricsControllerLifecycle())
    {
      IMediaPlaybackService service = SpotifyHelper.getService();
      if (service != null)
      {
        try
        {
          service.notifyClientStarted(getMasterSourceForController().getValue());
        }
        catch (RemoteException e)
        {
          e.printStackTrace();
        }
      }
    }
    // The extra overrides the static flag only when it is present. An intent without it leaves the
    // value set by an earlier screen.
    if ((getIntent() != null) && (getIntent().hasExtra("fromFloating")))
      reopenFloatingOnExit = getIntent().getBooleanExtra("fromFloating", false);
    AnalyticsHelper.handlePushIntent(getIntent());
    // CommonBroadcastReceiver dispatches on these four actions. Any other action would reach its
    // branch chain and match nothing.
    IntentFilter filter = new IntentFilter();
    filter.addAction("MXMUpdate.ACTION_APP_UPDATE_CHANGED");
    filter.addAction(ReceiptService.ACTION_DONE_REDEEM_FROM_CATCHER);
    filter.addAction("FacebookLikeUtils.ACTION_CHECK_FACEBOOK_LIKE");
    filter.addAction("CaptchaUtilsshow_dialo");
    registerReceiver(this.mCommonBroadcastReceiver, filter);
    InterstitialManager.onScreenOpen(this);
  }

  /**
   * Runs a fixed order of steps: captcha reset, purchase receiver registration, volume stream,
   * rebinding when the token was lost, foreground state, update dialog, back-stack clearing,
   * auto-login, permission tracking, and finally at most one startup prompt. Each risky block has
   * its own try, so a failure in one block does not skip the blocks after it.
   */
  @Override
  public void onResume()
  {
    // A captcha dialog marked as shown is treated as handled once the user is back on screen, so
    // its notification is reset and the flag is cleared.
    if (CaptchaUtils.isDialogShown())
    {
      CaptchaUtils.resetNotification();
      CaptchaUtils.setDialogShown(false);
    }
    registerReceiver(this.mReceiptPostReceiver, new IntentFilter(ReceiptService.ACTION_DONE_RECEIPT));
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // mToken is null after onServiceDisconnected, and this rebinds. After a normal onStart it is
    // already set, so no second binding is made.
    if (this.mToken == null)
      this.mToken = SpotifyHelper.bindToService(this, this.osc);
    // Cleared so that a back press from an earlier visit is not counted by a later onStop.
    this.isBackPressed = false;
    // Ordinary screens mark the app as being in the foreground. The external notification and
    // lyrics screens skip this, and so does the case where the helper already reports the app as
    // sent to background.
    if ((!(this instanceof ExternalNotificationActivity)) && (!(this instanceof LyricsActivity)) && (!SpotifyHelper.isSentToBackground(this)))
      SpotifyHelper.updateBackgroundState(this, false);
    com.landalor.android.appwidget.AppWidgetController.notifyAppOpen(this);
    super.onResume();
    UserAccountManager.validateStoredToken(this);
    // showUpdateDialog returns a dialog or null. It is shown only when it is non-null and no
    // update dialog is already open, which is the same test UpgradeDialogRunnable applies.
    AlertDialog upgradeDialog = MxmApplication.showUpdateDialog(this, new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        MxmActivity.this.isUpgradeDialogShown = false;
      }
    });
    if ((upgradeDialog != null) && (!this.isUpgradeDialogShown))
    {
      this.isUpgradeDialogShown = true;
      upgradeDialog.show();
    }
    if (getIntent().getBooleanExtra(EXTRA_CLEAR_FRAGMENT_BACK_STACK, false))
    {
      // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving only the base fragment
      // state.
      getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      getIntent().putExtra(EXTRA_CLEAR_FRAGMENT_BACK_STACK, false);
    }
    try
    {
      // Auto-login needs all three conditions: the stored auto-login flag, the sent-to-background
      // flag written by onStop, and no selected account. The background flag is reset to false
      // whatever the outcome, so a later resume without a new trip to the background does not try
      // again.
      SharedPreferences preferences = getSharedPreferences("CredentialService.PREF_TEMP_CREDENTIALS_STORAGE", ConfigManager.getPrefsMode());
      boolean sentToBackground = preferences.getBoolean("CredentialService.PREF_TEMP_CREDENTIALS_STORAGE.PREF_TEMP_CREDENTIALS_STORAGE_SENT_TO_BG", false);
      if ((preferences.getBoolean("CredentialService.PREF_TEMP_CREDENTIALS_STORAGE.PREF_TEMP_CREDENTIALS_STORAGE_AUTO_LOGIN", false)) && (sentToBackground) && (!UserAccountManager.hasSelectedAccount(this)))
        CredentialService.tryMxmLogin(this);
      preferences.edit().putBoolean("CredentialService.PREF_TEMP_CREDENTIALS_STORAGE.PREF_TEMP_CREDENTIALS_STORAGE_SENT_TO_BG", false).apply();
    }
    catch (Exception e)
    {
      // Failures while reading preferences or logging in are logged, and the resume continues.
      AppLogger.errorWithThrowable("MXMActivity", e.getMessage(), e);
    }
    LockScreenActivity.setLockscreenCreated(this, false);
    try
    {
      // Each permission is checked in its own try, so a failure for one does not skip the others.
      // The isEnableAlreadyNotified guard limits tracking to the first time each permission is
      // seen as enabled.
      if ((NotificationListenerHelper.isNotificationListenerSupported()) && (!FloatingPermissionService.Permission.NOTIFICATION_LISTENER.isEnableAlreadyNotified(this)) && (NotificationListenerHelper.isNotificationListenerEnabledSafely(this)))
        FloatingPermissionService.trackEnabled(this, FloatingPermissionService.Permission.NOTIFICATION_LISTENER, FloatingPermissionService.Entrypoint.OTHER, FloatingPermissionService.Feature.UNKOWN);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      if ((PermissionsHelper.isMarshmallowOrLater()) && (!FloatingPermissionService.Permission.DRAW_OVER.isEnableAlreadyNotified(this)) && (PermissionsHelper.canDrawOverlay(this)))
        FloatingPermissionService.trackEnabled(this, FloatingPermissionService.Permission.DRAW_OVER, FloatingPermissionService.Entrypoint.OTHER, FloatingPermissionService.Feature.UNKOWN);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      if ((PermissionsHelper.hasPhoneStatePermission(this)) && (!FloatingPermissionService.Permission.PHONE.isEnableAlreadyNotified(this)))
        FloatingPermissionService.trackEnabled(this, FloatingPermissionService.Permission.PHONE, FloatingPermissionService.Entrypoint.OTHER, FloatingPermissionService.Feature.UNKOWN);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Set to 1 when this activity is itself one of the prompt screens, so a prompt never opens
    // another prompt on top of itself.
    int isPromptActivity;
    if ((!(this instanceof LoginActivity)) && (!(this instanceof FloatingPermissionActivity)) && (!(this instanceof WhatsNewActivity)) && (!(this instanceof SpotifyConnectActivity)))
      isPromptActivity = 0;
    else
      isPromptActivity = 1;
    // At most one startup prompt: first-run login, update login, floating permission, what's new, then share the love
    try
    {
      int skipPrompts;
      // Set to 1 in click-free mode or when the screen was opened from a deep link; every prompt
      // below then stays closed.
      if ((!MxmApplication.isClickFree()) && (!isFromDeepLink()))
        skipPrompts = 0;
      else
        skipPrompts = 1;
      boolean firstRunLoginShown = false;
      // The first-run login uses request code 11, and the update login below uses 10, so
      // onActivityResult can tell the two apart.
      if ((AppLauncher.isLyrifyActive()) && (skipPrompts == 0) && (0 == 0) && (isPromptActivity == 0) && (LoginActivity.isFirstRun(this)))
      {
        LoginActivity.startLogin(this, null, LoginActivity.DialogType.LOG_IN, 11, "install");
        firstRunLoginShown = true;
      }
      // Each later step requires all earlier flags to be false. For example, if this is not the
      // first run but the app was updated, the update login opens, and the floating permission,
      // what's new and share-the-love steps are all skipped on this resume.
      boolean promptShown = firstRunLoginShown | false;
      boolean updateLoginShown = false;
      if ((AppLauncher.isLyrifyActive()) && (skipPrompts == 0) && (!promptShown) && (isPromptActivity == 0) && (LoginActivity.isAppUpdated(this)))
      {
        LoginActivity.startLogin(this, null, LoginActivity.DialogType.LOG_IN, 10, "install");
        updateLoginShown = true;
      }
      boolean loginShown = promptShown | updateLoginShown;
      boolean floatingPermissionShown = false;
      if ((skipPrompts == 0) && (!loginShown) && (isPromptActivity == 0) && (FloatingPermissionActivity.shouldShow(this)))
      {
        // The flag takes the value launch returns, but markAlreadyShown runs either way. So a
        // launch that returns false still counts as shown for the future, and what's new can still
        // open on this same resume.
        floatingPermissionShown = FloatingPermissionActivity.launch(this, FloatingPermissionService.Entrypoint.UPDATE);
        FloatingPermissionActivity.markAlreadyShown(this);
      }
      boolean anyShown = loginShown | floatingPermissionShown;
      boolean whatsNewShown = false;
      if ((skipPrompts == 0) && (!anyShown) && (isPromptActivity == 0) && (WhatsNewActivity.isEligibleForWhatsNew(this)))
      {
        WhatsNewActivity.markShownAndOpen(this);
        whatsNewShown = true;
      }
      // Share-the-love is the last fallback. showIfNeeded makes its own decision about whether to
      // display anything.
      if ((skipPrompts == 0) && (!(anyShown | whatsNewShown)) && (isPromptActivity == 0))
        ShareTheLoveManager.showIfNeeded(this);
    }
    catch (Exception e)
    {
      // An exception here ends the prompt chain for this resume, and the remaining prompts get
      // another chance on the next resume.
      e.printStackTrace();
    }
    if (LockscreenManager.isLockscreenEnabled(this))
      AnalyticsHelper.logLockscreenStatus(this);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    // When focus returns and the helper does not report the app as sent to background, the state
    // is set to foreground again. This is the same call onResume makes.
    if ((hasFocus) && (!SpotifyHelper.isSentToBackground(this)))
      SpotifyHelper.updateBackgroundState(this, false);
  }

  @Override
  public void onPause()
  {
    try
    {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
      // The exception is swallowed so the pause always completes.
      unregisterReceiver(this.mReceiptPostReceiver);
    }
    catch (Exception e)
    {
    }
    if ((this.mLocalNotificationAlertDialog != null) && (this.mLocalNotificationAlertDialog.isShowing()))
      this.mLocalNotificationAlertDialog.dismiss();
    this.mLocalNotificationAlertDialog = null;
    super.onPause();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // The interstitial is dismissed and the common receiver is removed, which pairs with the
    // registration in onStart.
    InterstitialManager.dismiss(this);
    unregisterReceiver(this.mCommonBroadcastReceiver);
    IMediaPlaybackService service = SpotifyHelper.getService();
    if (service != null)
    {
      try
      {
        service.notifyClientStopped(getMasterSourceForController().getValue());
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
      }
    }
    // Releases the binding made in onStart. mToken keeps its old value until onStart assigns a new
    // one.
    SpotifyHelper.unbind(this.mToken);
    // Everything below runs only while the helper says the service should be kept alive.
    if (ViewUtils.shouldKeepServiceAlive())
    {
      // Read once so that both branches below act on the same value.
      boolean sentToBackground = SpotifyHelper.isSentToBackground(this);
      // For ordinary screens that were not sent to background, playback is stopped on KitKat and
      // later when mService reports that it is playing. A RemoteException from that query is
      // ignored.
      if ((!(this instanceof ExternalNotificationActivity)) && (!(this instanceof LyricsActivity)) && (!sentToBackground))
      {
        try
        {
          if ((UiUtils.isApiAtLeast(Build.VERSION_CODES.KITKAT)) && (this.mService != null) && (this.mService.isPlayingNow()))
            SpotifyHelper.stopIfPlaying(this);
        }
        catch (RemoteException e)
        {
        }
        // The session is released only after a back press with at most one session counted. With
        // two or more sessions it is kept.
        if ((this.isBackPressed) && (SpotifyHelper.getSessionCount(this) <= 1))
          SpotifyHelper.releaseSession(this);
      }
      // Going to background stores the flag that onResume's auto-login check reads, tells the
      // widgets, and may reopen the floating view.
      if (sentToBackground)
      {
        getSharedPreferences("CredentialService.PREF_TEMP_CREDENTIALS_STORAGE", ConfigManager.getPrefsMode()).edit().putBoolean("CredentialService.PREF_TEMP_CREDENTIALS_STORAGE.PREF_TEMP_CREDENTIALS_STORAGE_SENT_TO_BG", true).apply();
        com.landalor.android.appwidget.AppWidgetController.notifyAppBackground(this);
        reopenFloating();
      }
      else if ((this.isBackPressed) && (SpotifyHelper.getSessionCount(this) <= 1))
      {
        reopenFloating();
      }
    }
    AnalyticsHelper.sendAnalyticsOnStop(this);
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    AppLogger.debug("MXMActivity", "onNewIntent");
    // getIntent still returns the launch intent, because setIntent is not called here, so onStart
    // and onResume keep reading the original extras.
    MxmApplication.handleIntent(intent, true);
    super.onNewIntent(intent);
  }

  @Override
  public void onDestroy()
  {
    // Removes the back-stack listener this activity was registered as. mRoot is cleared before
    // super.onDestroy, and the Facebook helper is cleared after it.
    getSupportFragmentManager().removeOnBackStackChangedListener(this);
    if (this.mSubscriptionsAuthFailedDialog != null)
    {
      this.mSubscriptionsAuthFailedDialog.dismiss();
      this.mSubscriptionsAuthFailedDialog = null;
    }
    this.mRoot = null;
    super.onDestroy();
    this.mFacebookHelper = null;
    BaseApplication application = BaseApplication.getInstance();
    // The lyrics cache is unsubscribed only when the application instance exists.
    if (application != null)
      application.getLyricsCache().unsubscribe(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // The toolbar padding is recomputed before super handles the new configuration.
    updateToolbarNavigationPadding();
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result is first offered to the share manager. The branch below then looks for a
    // Facebook like result.
    ShareManager.onFacebookActivityResult(this, requestCode, resultCode, data);
    // A result carrying platform result args with object_is_liked set to true is recorded as a
    // like and logged three ways. Any other result, including a null one, goes to the else branch.
    if ((data != null) && (data.hasExtra("com.facebook.platform.protocol.RESULT_ARGS")) && (data.getExtras() != null))
    {
      Bundle resultArgs = data.getExtras().getBundle("com.facebook.platform.protocol.RESULT_ARGS");
      if ((resultArgs != null) && (resultArgs.getBoolean("object_is_liked")))
      {
        FacebookLikeUtils.setUserDidLike(this);
        AnalyticsHelper.logLikeAction(this, "i:facebook.like.dialog.yes");
        AnalyticsHelper.logEvent("i:facebook.like.dialog.yes");
        Bundle params = new Bundle();
        params.putString("context", "app_tip");
        AnalyticsHelper.logEvent("facebook_like_dialog_yes", params);
      }
    }
    else
    {
      try
      {
        // Only request code 375 with a selected account, and a version name starting with the
        // prefix tested here, opens the default profile. A failed package lookup or a null version
        // name is caught and logged.
        if ((requestCode == 375) && (UserAccountManager.hasSelectedAccount(this)) && (getPackageManager().getPackageInfo(getPackageName(), 0).versionName.startsWith("6.6.")))
          ProfileGamificationActivity.startProfileDefault(this);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The flag is reset in onResume and read in onStop to decide on
    // session release and reopening the floating view.
    if (keyCode == KeyEvent.KEYCODE_BACK)
      this.isBackPressed = true;
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    int keyCode = event.getKeyCode();
    int action = event.getAction();
    // The hardware menu key toggles the
    // toolbar overflow, and the event is consumed.
    if ((keyCode == KeyEvent.KEYCODE_MENU) && (action == KeyEvent.ACTION_UP) && (this.mToolbar != null))
    {
      if (this.mToolbar.isOverflowMenuShowing())
        this.mToolbar.dismissPopupMenus();
      else
        this.mToolbar.showOverflowMenu();
      return true;
    }
    // Volume keys that the cast manager handles are consumed and do not reach the default
    // handling.
    if (ChromecastManager.getInstance().handleVolumeKey(event))
      return true;
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void onReplaceFragment(FragmentManager fragmentManager, FragmentTransaction transaction, Fragment fragment)
  {
    super.onReplaceFragment(fragmentManager, transaction, fragment);
    // The interstitial manager sees the transition as a pair of fragment classes, from the current
    // one to the new one. This happens only when interstitials are enabled and both fragments are
    // non-null.
    if ((hasInterstitial()) && (getFragment() != null) && (fragment != null))
      InterstitialManager.onFragmentTransition(this, getFragment().getClass(), fragment.getClass());
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    LockscreenManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
  }

  @Override
  public void onBackPressed()
  {
    // A shown interstitial consumes the back press, and no navigation happens.
    if (InterstitialManager.tryShow(this))
      return;
    try
    {
      // Exceptions from the default back handling are logged, and the transition animation below
      // is still applied.
      super.onBackPressed();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    if (this.overrideDefaultTransitions)
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    else
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

  /**
   * Returns the current fragment only when it is a login fragment, and null otherwise. The three
   * Facebook methods below therefore drop results when another fragment is on screen.
   */
  public MXMLoginFragment getMXMLoginFragment()
  {
    try
    {
      Fragment fragment = getFragment();
      if ((fragment != null) && ((fragment instanceof MXMLoginFragment)))
        return (MXMLoginFragment)fragment;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public void onFacebookLoginSuccess(LoginResult loginResult)
  {
    MXMLoginFragment loginFragment = getMXMLoginFragment();
    if (loginFragment != null)
      loginFragment.onFacebookSessionChanged(loginResult);
  }

  public void onFacebookLoginCancel()
  {
    MXMLoginFragment loginFragment = getMXMLoginFragment();
    if (loginFragment != null)
      loginFragment.onFacebookLoginCancel();
  }

  public void onFacebookLoginError(FacebookException error)
  {
    MXMLoginFragment loginFragment = getMXMLoginFragment();
    if (loginFragment != null)
      loginFragment.onFacebookLoginError(error);
  }

  /**
   * Reopens the floating view once using the stored minimized flag, then clears both static flags.
   * When no reopen was requested and no floating view is showing, it runs the checkForUltron check
   * instead.
   */
  private void reopenFloating()
  {
    if (reopenFloatingOnExit)
    {
      FloatingHelper.reopenMinimized(getApplicationContext(), reopenFloatingMinimized);
      reopenFloatingOnExit = false;
      reopenFloatingMinimized = false;
    }
    else if (!FloatingHelper.isShowing())
    {
      UltronHelper.checkForUltron(getApplicationContext());
    }
  }

  @Override
  protected ViewGroup initLayout()
  {
    // Returns mRoot rather than the value that super.initLayout returns.
    super.initLayout();
    return this.mRoot;
  }

  @Override
  protected ViewGroup initContentRoot()
  {
    // Inflated with a null parent, so the root's layout params from XML are not applied until the
    // view is added to a parent.
    this.mContentRoot = ((ViewGroup)getLayoutInflater().inflate(getContentRootLayoutId(), null));
    return this.mContentRoot;
  }

  /**
   * Duplicate registrations are ignored. When the service is already connected, a new connection
   * is told at once with the stored name and binder, so late registrants do not miss the event.
   * The return value reports whether a binding token exists, not whether the service is connected.
   */
  public boolean registerServiceConnection(ServiceConnection connection)
  {
    if (this.mServiceConnections == null)
      this.mServiceConnections = new ArrayList<>();
    if (!this.mServiceConnections.contains(connection))
    {
      this.mServiceConnections.add(connection);
      if (this.mService != null)
        connection.onServiceConnected(this.mServiceComponentName, this.mService.asBinder());
    }
    return this.mToken != null;
  }

  public void unregisterServiceConnection(ServiceConnection connection)
  {
    if (this.mServiceConnections == null)
      return;
    this.mServiceConnections.remove(connection);
  }

  public IMediaPlaybackService getService()
  {
    return this.mService;
  }

  public void showPurchaseActivationFaildDialog()
  {
    showSubscriptionsAuthFailedDialog(R.string.dialog_purchase_activation_failed_title, R.string.dialog_purchase_activation_failed_msg);
  }

  public void showPurchaseRestoreFaildDialog()
  {
    showSubscriptionsAuthFailedDialog(R.string.dialog_purchase_restore_failed_title, R.string.dialog_purchase_restore_failed_msg);
  }

  /**
   * Shows at most one failure dialog at a time, and none when there is no current fragment. On the
   * market screen the dialog can be cancelled and OK only closes it. Elsewhere it cannot be
   * cancelled, and the positive button opens the store from the menu source.
   */
  private void showSubscriptionsAuthFailedDialog(int titleId, int messageId)
  {
    if (this.mSubscriptionsAuthFailedDialog == null)
    {
      DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
      Fragment fragment = getFragment();
      if (fragment == null)
        return;
      final boolean isMarket = fragment instanceof MarketFragment;
      builder.setTitle(titleId);
      builder.setMessage(messageId);
      builder.setCancelable(isMarket);
      builder.setPositiveButton(isMarket ? android.R.string.ok : R.string.dialog_purchase_button, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          if (!isMarket)
            StoreActivity.open(MxmActivity.this, StoreActivity.StoreSource.MENU);
          dialog.dismiss();
          MxmActivity.this.mSubscriptionsAuthFailedDialog = null;
        }
      });
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
          MxmActivity.this.mSubscriptionsAuthFailedDialog = null;
        }
      });
      this.mSubscriptionsAuthFailedDialog = builder.create();
      this.mSubscriptionsAuthFailedDialog.show();
    }
  }

  public FacebookLoginHelper getFacebook()
  {
    return this.mFacebookHelper;
  }

  public View getInterstitialView()
  {
    return this.minInterstitialContainer;
  }

  /**
   * Returns false here, so initInterstitial, showInterstitial and onReplaceFragment do nothing
   * until a subclass overrides this to return true.
   */
  public boolean hasInterstitial()
  {
    return false;
  }

  private void initInterstitial()
  {
    if (!hasInterstitial())
      return;
    this.interstitialCallback = newInterstitialCallback();
  }

  /**
   * Factory that subclasses can override to supply their own callback. It is called only from
   * initInterstitial.
   */
  protected InterstitialCallback newInterstitialCallback()
  {
    return new InterstitialCallback(this);
  }

  public void showInterstitial(InterstitialManager.InterstitialType trigger)
  {
    if (!hasInterstitial())
      return;
    InterstitialManager.show(this, trigger, this.interstitialCallback);
  }

  /**
   * Does nothing until getMinimizedHost has created the container. Each call resets the bottom
   * padding to margin_large and moves the container by translationY; getMinimizedHost calls it
   * with 0.
   */
  void updateMinimizedInterstitialPosition(float translationY)
  {
    if (this.minInterstitialContainer == null)
      return;
    int bottomPadding = getResources().getDimensionPixelSize(R.dimen.margin_large);
    this.minInterstitialContainer.setPadding(this.minInterstitialContainer.getPaddingLeft(), this.minInterstitialContainer.getPaddingTop(), this.minInterstitialContainer.getPaddingRight(), bottomPadding);
    this.minInterstitialContainer.setTranslationY(translationY);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The home button goes through onBackPressed, so it gets the same interstitial check and
    // animation as the back key.
    if (item.getItemId() == android.R.id.home)
    {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The flag is stored so a later back press reuses the same animation style.
   * overridePendingTransition must follow startActivity immediately to affect that launch.
   */
  public void startActivity(Intent intent, boolean overrideDefaultTransitions)
  {
    super.startActivity(intent);
    this.overrideDefaultTransitions = overrideDefaultTransitions;
    if (this.overrideDefaultTransitions)
    {
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      return;
    }
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

  @Override
  public void startActivity(Intent intent)
  {
    // A plain start uses the fade animation and also resets the stored flag to false.
    startActivity(intent, false);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode)
  {
    // Always fades, and leaves the stored transition flag unchanged.
    super.startActivityForResult(intent, requestCode);
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

  @Override
  public ActivityManager.TaskDescription getCustomTaskDescription(int color)
  {
    // A custom task description is provided only while isLyrifyActive is true, and null is
    // returned otherwise.
    if (AppLauncher.isLyrifyActive())
      return super.getCustomTaskDescription(color);
    return null;
  }

  public AppIndexHelper getAppIndexUtils()
  {
    return this.appIndex;
  }

  public void setChromecastActionProvider(Menu menu)
  {
    // The menu must contain menu_media_route with a ChromecastActionProviderEx provider, or the
    // cast throws ClassCastException. The provider is also handed to the cast manager.
    this.mChromecastActionProvider = ((ChromecastActionProviderEx)MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_media_route)));
    ChromecastManager.getInstance().setActionProvider(this.mChromecastActionProvider);
  }

  public void setChromecastActionProviderVisibility(boolean visible)
  {
    // Does nothing until setChromecastActionProvider has run.
    if (this.mChromecastActionProvider != null)
      this.mChromecastActionProvider.setIsVisible(visible);
  }

  public boolean isFromDeepLink()
  {
    return this.mIsFromDeepLink;
  }

  @Override
  protected void refreshUserToken()
  {
    AppTokenHelper.getOrReplaceInstance().refreshToken(this, true, true);
  }

  @Override
  protected boolean isAdsFreeEnabled()
  {
    return InappHelper.isAdsFree();
  }

  @Override
  public boolean useLightStatusBar()
  {
    // The status bar is light only when super allows it and MiuiDetector.isMiui returns false.
    return (super.useLightStatusBar()) && (!MiuiDetector.isMiui(this));
  }

  /**
   * Shows the update dialog with the same guard as onResume. It is posted to the UI thread by
   * CommonBroadcastReceiver, and it does nothing if the activity has been collected.
   */
  static class UpgradeDialogRunnable
    implements Runnable
  {
    private WeakReference<MxmActivity> activityRef;

    UpgradeDialogRunnable(MxmActivity activity)
    {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void run()
    {
      final MxmActivity activity = this.activityRef.get();
      if (activity != null)
      {
        AlertDialog dialog = MxmApplication.showUpdateDialog(activity, new DialogInterface.OnDismissListener()
        {
          @Override
          public void onDismiss(DialogInterface dialogInterface)
          {
            activity.isUpgradeDialogShown = false;
          }
        });
        if ((dialog != null) && (!activity.isUpgradeDialogShown))
        {
          activity.isUpgradeDialogShown = true;
          dialog.show();
        }
      }
    }
  }

  /**
   * Dispatches on the action string. A null intent, a null action or a collected activity makes it
   * return without doing anything.
   */
  static class CommonBroadcastReceiver extends BroadcastReceiver
  {
    private WeakReference<MxmActivity> activityRef;

    CommonBroadcastReceiver(MxmActivity activity)
    {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      MxmActivity activity = this.activityRef.get();
      if ((intent != null) && (intent.getAction() != null) && (activity != null))
      {
        if (intent.getAction().equals("MXMUpdate.ACTION_APP_UPDATE_CHANGED"))
        {
          activity.runOnUiThread(new UpgradeDialogRunnable(activity));
        }
        else if (intent.getAction().equals(ReceiptService.ACTION_DONE_REDEEM_FROM_CATCHER))
        {
          boolean success = intent.getBooleanExtra(ReceiptService.EXTRA_STATUS, false);
          // The status code defaults to 200 when absent. Success needs the status extra to be true
          // and either no config error or one without a sub-code.
          int statusCode = intent.getIntExtra(ReceiptService.EXTRA_STATUS_CODE, 200);
          MXMConfigError configError = (MXMConfigError)intent.getParcelableExtra(ReceiptService.EXTRA_ERROR);
          if ((success) && ((configError == null) || (!configError.hasSubCode())))
          {
            String text = activity.getString(R.string.dialog_redeem_success_text1) + " " + activity.getString(R.string.dialog_redeem_success_text2);
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
          }
          else
          {
            String message;
            // The first matching check chooses the message, so being offline always gives the
            // no-connection text. Example: failure while connected with a code that matches no
            // check gives dialog_redeem_invalid.
            if (!NetworkUtils.isNetworkConnected(activity))
              message = ConfigManager.getRandomStringItem(activity, R.array.mxm_error_noconnection);
            else if (StatusCode.isServiceGeneric(statusCode))
              message = ConfigManager.getRandomStringItem(activity, R.array.mxm_error_service_generic);
            else if (StatusCode.isServiceNotAvailable(statusCode))
              message = ConfigManager.getRandomStringItem(activity, R.array.mxm_error_service_notavailable);
            else if (StatusCode.isServiceNotAvailableWithoutRetry(statusCode))
              message = ConfigManager.getRandomStringItem(activity, R.array.mxm_error_service_notavailable);
            else if (StatusCode.isApiTimeout(statusCode))
              message = activity.getString(R.string.mxm_error_api_timeout);
            else if (StatusCode.isGenericError(statusCode))
              message = ConfigManager.getRandomStringItem(activity, R.array.mxm_error_api_generic);
            else if (StatusCode.isApiNotAvailable(statusCode))
              message = ConfigManager.getRandomStringItem(activity, R.array.mxm_error_api_notavailable);
            else if (StatusCode.isServiceTimeout(statusCode))
              message = ConfigManager.getRandomStringItem(activity, R.array.mxm_error_service_timeout);
            else if (StatusCode.isConnectionSsl(statusCode))
              message = activity.getString(R.string.mxm_error_connection_ssl);
            else if (StatusCode.isMaintenance(statusCode))
              message = ConfigManager.getRandomStringItem(activity, R.array.mxm_error_maintenance);
            else
              message = activity.getString(R.string.dialog_redeem_invalid);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
          }
        }
        else if ("FacebookLikeUtils.ACTION_CHECK_FACEBOOK_LIKE".equals(intent.getAction()))
        {
          // The like prompt is skipped in click-free mode.
          if (!MxmApplication.isClickFree())
            FacebookLikeUtils.show(activity, false, false, false, null);
        }
        else if ("CaptchaUtilsshow_dialo".equals(intent.getAction()))
        {
          try
          {
            // Errors from showing the captcha dialog are logged and the broadcast is dropped.
            CaptchaUtils.showCaptchaDialog(activity);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        return;
      }
    }
  }

  /**
   * An inner class, so each callback forwards to the owning activity's methods.
   */
  class FacebookLoginListener
    implements FacebookCallback<LoginResult>
  {
    private FacebookLoginListener()
    {
    }

    @Override
    public void onSuccess(LoginResult loginResult)
    {
      MxmActivity.this.onFacebookLoginSuccess(loginResult);
    }

    @Override
    public void onCancel()
    {
      MxmActivity.this.onFacebookLoginCancel();
    }

    @Override
    public void onError(FacebookException error)
    {
      MxmActivity.this.onFacebookLoginError(error);
    }
  }

  static class PurchaseResultReceiver extends BroadcastReceiver
  {
    private WeakReference<MxmActivity> activityRef;

    PurchaseResultReceiver(MxmActivity activity)
    {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      MxmActivity activity = this.activityRef.get();
      if (activity != null)
      {
        // The status defaults to true, so a broadcast without it counts as success and shows
        // nothing. A dialog appears only when the purchase failed and billing is not available.
        boolean success = intent.getBooleanExtra(ReceiptService.EXTRA_STATUS, true);
        boolean fromRestore = intent.getBooleanExtra(ReceiptService.EXTRA_FROM_RESTORE, false);
        if ((!success) && (!InappHelper.isBillingAvailable()))
        {
          if (fromRestore)
          {
            activity.showPurchaseRestoreFaildDialog();
            return;
          }
          activity.showPurchaseActivationFaildDialog();
        }
      }
    }
  }

  /**
   * The single connection that osc passes to every bind call. It stores the service on the
   * activity and relays each event to the registered connections.
   */
  static class ServiceConnectionHandler
    implements ServiceConnection
  {
    private WeakReference<MxmActivity> activityRef;

    ServiceConnectionHandler(MxmActivity activity)
    {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      MxmActivity activity = this.activityRef.get();
      if (activity != null)
      {
        activity.mServiceComponentName = componentName;
        // The typed interface is kept for the activity, while each registered connection receives
        // the raw binder. A NullPointerException from one connection is swallowed so the rest are
        // still told.
        activity.mService = IMediaPlaybackService.Stub.asInterface(binder);
        if (activity.mServiceConnections != null)
        {
          for (ServiceConnection connection : activity.mServiceConnections)
          {
            try
            {
              connection.onServiceConnected(componentName, binder);
            }
            catch (NullPointerException e)
            {
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
      MxmActivity activity = this.activityRef.get();
      if (activity != null)
      {
        if (activity.mServiceConnections != null)
        {
          for (ServiceConnection connection : activity.mServiceConnections)
          {
            try
            {
              connection.onServiceDisconnected(componentName);
            }
            catch (NullPointerException e)
            {
            }
          }
          SpotifyHelper.setService((IMediaPlaybackService)null);
        }
        // Clearing these stops registerServiceConnection from replaying a dead service. The null
        // mToken makes the next onResume bind again.
        activity.mServiceComponentName = null;
        activity.mService = null;
        activity.mToken = null;
      }
    }
  }

  /**
   * Supplies the host view for the minimized interstitial and logs the other ad events.
   */
  protected static class InterstitialCallback
    implements InterstitialManager.InterstitialCallback
  {
    WeakReference<MxmActivity> activityRef;

    InterstitialCallback(MxmActivity activity)
    {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public ViewGroup getMinimizedHost()
    {
      // Returns null when the activity has been collected or no parent is found. A later call then
      // tries again, because the container stays null.
      MxmActivity activity = this.activityRef.get();
      if (activity == null)
        return null;
      if (activity.minInterstitialContainer == null)
      {
        ViewGroup parent = null;
        if (activity.getRoot() != null)
        {
          // The content root is searched first, with the content view as a fallback.
          parent = (ViewGroup)activity.getRoot().findViewById(R.id.mxm_activity_content_root);
          if (parent == null)
            parent = (ViewGroup)activity.getRoot().findViewById(R.id.mxm_activity_content);
        }
        if (parent != null)
        {
          activity.minInterstitialContainer = new FrameLayout(activity);
          activity.minInterstitialContainer.setId(R.id.dashboard_activity_minimized_interstitial_container);
          // Clipping is turned off so the interstitial can draw outside the padding and bounds.
          // The container is full width, fits its content in height and sits at the bottom of the
          // parent.
          activity.minInterstitialContainer.setClipToPadding(false);
          activity.minInterstitialContainer.setClipChildren(false);
          FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
          layoutParams.gravity = Gravity.BOTTOM;
          parent.addView(activity.minInterstitialContainer, layoutParams);
          activity.updateMinimizedInterstitialPosition(0.0F);
        }
      }
      return activity.minInterstitialContainer;
    }

    @Override
    public void onAdCreated(InterstitialManager.InterstitialView interstitial)
    {
      // This callback and the two below only write debug log entries.
      AppLogger.debug("InterstitialManager", "MXMActivity.onInterstitialShowed");
    }

    @Override
    public void onAdMinimized(InterstitialManager.InterstitialView interstitial)
    {
      AppLogger.debug("InterstitialManager", "MXMActivity.onInterstitialMinimized");
    }

    @Override
    public void onAdDismissed()
    {
      AppLogger.debug("InterstitialManager", "MXMActivity.onInterstitialDestroyed");
    }
  }
}
