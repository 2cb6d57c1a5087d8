/*
 * Hosts the sign-in, sign-up and change-password screens and reports the outcome to the activity
 * that started it. Callers use startLogin or startLoginWithTitle, which put the dialog type,
 * action code and analytics source into the intent and start it for result. onCreate reads these
 * back from saved state or the intent, and onCreatePane builds the matching fragment. The action
 * code also drives version bookkeeping in shared preferences: saveLastVersion stores the installed
 * version, and isFirstRun and isAppUpdated compare against it. finishWithSuccess, finishCancelled
 * and onBackPressed log analytics and set the result before the activity ends.
 */
package app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landalor.android.ui.fragment.login.MXMChangePwdFragment;
import com.landalor.android.ui.fragment.login.MXMSignInFragment;
import com.landalor.android.ui.fragment.login.MXMSignUpFragment;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.wnafee.vector.compat.ResourcesCompat;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;

public class LoginActivity extends MxmActivity {
	/**
	 * Enum that indexes dialog types.
	 */
	public enum DialogType {
		/**
		 * The {@link MXMSignInFragment}
		 */
		LOG_IN,
		/**
		 * The {@link MXMSignUpFragment}
		 */
		SIGN_UP,
		/**
		 * The {@link MXMChangePwdFragment}
		 */
		CHANGE_PASSWORD,
	}

	/**
	 * Every extra, source and preference key below is this string with a suffix appended, so the
	 * keys stay distinct from other activities' extras.
	 */
	public static final String INTENT_ACTION = "com.landalor.android.ui.phone.MXMLoginActivity";

	public static final String EXTRA_AUTOFILL_FIELDS = INTENT_ACTION + ".EXTRA_AUTOFILL_FIELDS";
	public static final String DIALOG_TYPE = INTENT_ACTION + ".DIALOG_TYPE";
	public static final String EXTRA_ACTION = INTENT_ACTION + ".EXTRA_ACTION";
	public static final String EXTRA_TITLE = INTENT_ACTION + ".EXTRA_TITLE";

	public static final String EXTRA_ANALYTICS_SOURCE = INTENT_ACTION + ".EXTRA_ANALYTICS_SOURCE";
	public static final String EXTRA_ANALYTICS_CONTEXT = INTENT_ACTION + ".EXTRA_ANALYTICS_CONTEXT";

	/**
	 * SOURCE is the extra key read in finishWithSuccess and also the prefix of each
	 * SOURCE_FLOATING_* value matched there.
	 */
	public static final String SOURCE = INTENT_ACTION + ".SOURCE";
	public static final String SOURCE_FLOATING_FAVS = SOURCE + ".FLOATING_FAVS";
	public static final String SOURCE_FLOATING_FEEDBACK = SOURCE + ".FLOATING_FEEDBACK";
	public static final String SOURCE_FLOATING_ADD_LYRICS = SOURCE + ".FLOATING_ADD_LYRICS";
	public static final String SOURCE_FLOATING_EDIT_LYRICS = SOURCE + ".FLOATING_EDIT_LYRICS";
	public static final String SOURCE_FLOATING_REVIEW_LYRICS = SOURCE + ".FLOATING_REVIEW_LYRICS";
	public static final String SOURCE_FLOATING_TRANSLATE_LYRICS = SOURCE + ".FLOATING_TRANSLATE_LYRICS";
	public static final String SOURCE_FLOATING_SPOTIFY_CONNECT = SOURCE + ".FLOATING_SPOTIFY_CONNECT";

	/**
	 * The preference file and keys hold the last recorded app version. Only saveLastVersion writes
	 * them; isFirstRun and isAppUpdated read them.
	 */
	private static final String SHARE_PREF = INTENT_ACTION + ".SHARE_PREF";
	private static final String SHARE_PREF_LAST_VERSIONNAME = SHARE_PREF + ".SHARE_PREF_LAST_VERSIONNAME";
	private static final String SHARE_PREF_LAST_VERSIONCODE = SHARE_PREF + ".SHARE_PREF_LAST_VERSIONCODE";

	/**
	 * Values for EXTRA_ACTION. The action decides the version bookkeeping in startLogin, the
	 * onboarding analytics events, and the back-button path through canSipLogin, isSignUpAction
	 * and isOnboarding.
	 */
	public static final int ACTION_CREATE_ACCOUNT = 1;
	public static final int ACTION_SIP = 10;
	public static final int ACTION_ONBOARDING = 11;
	public static final int ACTION_AB_TEST_1 = 14;

	/**
	 * Cache for getGoogleAccountEmail, shared by the whole process; once set, the account lookup
	 * is skipped.
	 */
	private static String cachedAccountEmail;

	/**
	 * Checks if the app was open for the first time ever by a sign-in
	 * sharedPreference.
	 * 
	 * @param activity
	 * @return boolean
	 */
	public static boolean isFirstRun(final Activity activity) {
		// if already logged we are surely not in first run
		if (UserAccountManager.hasSelectedAccount(activity))
			return false;
		// if can skip is false we are both in first run or already have
		// accounts (so true)
		if (!MxmApplication.canSkipLogin() && !UserAccountManager.hasSelectedAccount(activity)) {
			return true;
		}
		// Reaching this point means no account is selected and login can be skipped. A missing
		// version name, or the -1 default code, means saveLastVersion never ran, so it counts as a
		// first run. Any exception while reading falls through to false.
		try {
			SharedPreferences sp = activity.getSharedPreferences(SHARE_PREF, ConfigManager.getPrefsMode());
			String apStr = sp.getString(SHARE_PREF_LAST_VERSIONNAME, "");
			int acode = sp.getInt(SHARE_PREF_LAST_VERSIONCODE, -1);
			if (acode < 0 || TextUtils.isEmpty(apStr)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True when no account is selected and one of these holds: login can't be skipped, no version
	 * was saved, or the saved code is below the installed one and the names differ. Example: saved
	 * 41/"3.1" against installed 42/"3.2" gives true; saved 41/"3.2" against installed 42/"3.2"
	 * gives false, because both conditions must hold. A failed package lookup gives false.
	 */
	public static boolean isAppUpdated(final Activity activity) {
		// if already logged we are surely not in first run
		if (UserAccountManager.hasSelectedAccount(activity))
			return false;
		// if can skip is false we are both in first run or already have
		// accounts (so true)
		if (!MxmApplication.canSkipLogin()) {
			return true;
		}
		try {
			SharedPreferences sp = activity.getSharedPreferences(SHARE_PREF, ConfigManager.getPrefsMode());
			String apStr = sp.getString(SHARE_PREF_LAST_VERSIONNAME, "");
			int acode = sp.getInt(SHARE_PREF_LAST_VERSIONCODE, -1);
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			String versionName = pInfo.versionName;
			int versionCode = pInfo.versionCode;
			if (acode < 0 || TextUtils.isEmpty(apStr)) {
				return true;
			}
			if (acode < versionCode && !apStr.equals(versionName))
				return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Records the installed versionName and versionCode, so later isFirstRun and isAppUpdated
	 * calls compare against this version. apply() writes in the background, and failures are only
	 * printed.
	 */
	public static void saveLastVersion(final Activity activity) {
		try {
			SharedPreferences sp = activity.getSharedPreferences(SHARE_PREF, ConfigManager.getPrefsMode());
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			String versionName = pInfo.versionName;
			int versionCode = pInfo.versionCode;
			sp.edit().putString(SHARE_PREF_LAST_VERSIONNAME, versionName).putInt(SHARE_PREF_LAST_VERSIONCODE, versionCode).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Utility method which starts the activity for result.
	 * 
	 * @param activity
	 *            the host activity.
	 * @param title
	 *            the title of the screen
	 * @param extras
	 *            the extras you need to pass.
	 * @param type
	 *            the login dialog
	 * @param action
	 *            the action type of login that callers wants to perform
	 * @param source
	 *            the analytics source of the event
	 */
	public static void startLoginWithTitle(final Activity activity, final String title, Bundle extras, final DialogType type, final int action,
			final String source) {
		// A null bundle is replaced so the title can still travel. A bundle that is passed in gets
		// EXTRA_TITLE written into it in place.
		if (extras == null)
			extras = new Bundle();
		extras.putString(EXTRA_TITLE, title);
		startLogin(activity, extras, type, action, source);
	}

	/**
	 * Utility method which starts the activity for result.
	 * 
	 * @param activity
	 *            the host activity.
	 * @param extras
	 *            the extras you need to pass.
	 * @param type
	 *            the login dialog
	 * @param action
	 *            the action type of login that callers wants to perform
	 * @param source
	 *            the analytics source of the event
	 */
	public static void startLogin(final Activity activity, final Bundle extras, final DialogType type, final int action, final String source) {
		if (activity == null)
			return;
		// Onboarding always records the current version. The SIP action records it only when
		// isAppUpdated reports a change, so isAppUpdated then returns false for this version until
		// the next update.
		if (action == ACTION_ONBOARDING)
			saveLastVersion(activity);
		if (action == ACTION_SIP && isAppUpdated(activity)) {
			saveLastVersion(activity);
		}

		final Intent loginIntent = new Intent(activity, LoginActivity.class);
		// The dialog type travels as its ordinal, and onCreate turns it back through
		// DialogType.values(). Reordering the enum would change what stored values mean.
		loginIntent.putExtra(DIALOG_TYPE, type.ordinal());
		loginIntent.putExtra(EXTRA_ACTION, action);
		loginIntent.putExtra(EXTRA_ANALYTICS_SOURCE, source);
		if (extras != null)
			loginIntent.putExtras(extras);
		// The caller receives request code 206 in its onActivityResult.
		activity.startActivityForResult(loginIntent, 206);
	}

	/**
	 * Logs completion (plus the onboarding event for ACTION_ONBOARDING) and handles
	 * floating-window sources. It then returns RESULT_OK with the launching intent as data, so the
	 * caller gets its own extras back.
	 */
	public static void finishWithSuccess(final LoginActivity activity) {
		if (activity != null) {
			if (activity.getIntent() != null) {
				AnalyticsHelper.logEvent("i:login.completed");
				boolean launchFloating = false;
				int action = activity.getIntent().getIntExtra(EXTRA_ACTION, 0);
				if (action == ACTION_ONBOARDING)
					AnalyticsHelper.logEvent("onboard_login_done");

				// SOURCE is compared with INTENT_ACTION prepended to each floating constant. A
				// match picks the label sent with the floating login_success event; an unmatched
				// value sends no event.
				if (activity.getIntent().hasExtra(LoginActivity.SOURCE)) {
					String loginSource = activity.getIntent().getStringExtra(LoginActivity.SOURCE);
					String checkOnboarding = null;
					if ((LoginActivity.INTENT_ACTION + LoginActivity.SOURCE_FLOATING_FAVS).equals(loginSource)) {
						checkOnboarding = "favourites";
					} else if ((LoginActivity.INTENT_ACTION + LoginActivity.SOURCE_FLOATING_FEEDBACK).equals(loginSource)) {
						checkOnboarding = "feedback";
					} else if ((LoginActivity.INTENT_ACTION + LoginActivity.SOURCE_FLOATING_ADD_LYRICS).equals(loginSource)) {
						checkOnboarding = "add_lyrics";
					} else if ((LoginActivity.INTENT_ACTION + LoginActivity.SOURCE_FLOATING_EDIT_LYRICS).equals(loginSource)) {
						checkOnboarding = "edit_lyrics";
					} else if ((LoginActivity.INTENT_ACTION + LoginActivity.SOURCE_FLOATING_REVIEW_LYRICS).equals(loginSource)) {
						checkOnboarding = "review_lyrics";
					} else if ((LoginActivity.INTENT_ACTION + LoginActivity.SOURCE_FLOATING_TRANSLATE_LYRICS).equals(loginSource)) {
						checkOnboarding = "translate_lyrics";
					} else if ((LoginActivity.INTENT_ACTION + LoginActivity.SOURCE_FLOATING_SPOTIFY_CONNECT).equals(loginSource)) {
						checkOnboarding = "spotify_connect";
						// A follow-up login screen opens only for the streaming-connect source,
						// and only when isServiceSupported(1, activity) returns false.
						launchFloating = true && !StreamingManager.getInstance().isServiceSupported(1, activity);
					}

					if (checkOnboarding != null) {
						AnalyticsHelper.sendEvent("floating", "login_success", checkOnboarding, null);
					}
					// The SIP version record in this method runs only when the intent also carried
					// SOURCE.
					if (activity.canSipLogin()) {
						boolean sip = isAppUpdated(activity);
						if (sip)
							saveLastVersion(activity);
					}
				}
				// A launch from a floating window moves the task to the background before the
				// activity finishes.
				if (activity.getIntent().getBooleanExtra("fromFloating", false)) {
					activity.moveTaskToBack(true);
				}
				if (launchFloating) {
					Intent intent = SpotifyHelper3.createLoginIntent(activity);
					FloatingHelper.launchActivity(activity, intent);
				}

			}
		}

		activity.setResult(Activity.RESULT_OK, activity.getIntent());

		activity.finish();
	}

	/**
	 * Cancels login: it logs the onboarding skip if that applies, then returns RESULT_CANCELED
	 * with the launching intent and finishes. The title view's click handler calls it.
	 */
	public static void finishCancelled(final LoginActivity activity) {
		trackSkip(activity);
		activity.setResult(Activity.RESULT_CANCELED, activity.getIntent());
		activity.finish();
	}

	private static void trackSkip(final LoginActivity activity) {
		Intent intent = null;
		if (activity != null) {
			intent = activity.getIntent();
		}
		// A null activity or intent maps to -1, which matches no action, so nothing is logged.
		int action = (intent != null) ? intent.getIntExtra(EXTRA_ACTION, 0) : -1;
		if (action == ACTION_ONBOARDING) {
			AnalyticsHelper.logEvent("onboard_login_skip");
		}
	}

	/**
	 * Returns the name of the first Google account on the device and caches
	 * it for later calls.
	 * 
	 * @param context
	 * @return String
	 */
	public static String getGoogleAccountEmail(final Context context) {
		if (cachedAccountEmail != null)
			return cachedAccountEmail;
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			if (accounts.length > 0) {
				Account account = accounts[0];

				cachedAccountEmail = account.name;
			}
			// With no accounts the cache stays null and null is returned. The empty string comes
			// only from an exception thrown by the lookup.
			return cachedAccountEmail;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * isNonEmpty and hasText give the same answer: true for any string with at least one
	 * character, even whitespace only.
	 */
	public static boolean isNonEmpty(final String text) {
		return !TextUtils.isEmpty(text);
	}

	public static boolean hasText(final String text) {
		return !TextUtils.isEmpty(text);
	}

	/**
	 * Blank input fails first. Otherwise the length must be 8 to 20 inclusive, so an 8-character
	 * password passes and a 21-character one fails.
	 */
	public static boolean isValidPassword(final String text) {
		if (StringHelper.isBlank(text))
			return false;
		final int length = text.length();
		return length >= 8 && length <= 20;
	}

	/**
	 * Checks if the email is valid (not blank and it's matched with the email
	 * pattern).
	 * 
	 * @param email
	 * @return boolean
	 */
	public static boolean isValidEmail(final String email) {
		if (StringHelper.isBlank(email))
			return false;
		// matches() requires the whole string to fit the platform email pattern, not just part of
		// it.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Set in onCreate from saved state or the intent; the is* and canSipLogin helpers test it.
	 */
	private int action;
	private TextView titleView;
	private boolean autofillFields = false;

	/**
	 * the type of {@link LoginActivity} dialog that will be created.
	 */
	private DialogType dialogType;

	/**
	 * Built once and reused. It is registered in onStart and unregistered in onStop, so it only
	 * receives broadcasts between those calls.
	 */
	private BroadcastReceiver actionConfigReceiver;

	/**
	 * The order matters. The skip event is logged first, and the current login fragment may then
	 * consume the press. A sign-up fragment shown outside a sign-up action pops back normally. A
	 * SIP action that can't skip login opens the home screen instead of returning to the app. In
	 * every other case the caller gets RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		trackSkip(this);
		if (this.getIntent().getBooleanExtra("fromFloating", false)) {
			this.moveTaskToBack(true);
		}
		if (getMXMLoginFragment() != null) {
			if (getMXMLoginFragment().onBackPressed()) {
				return;
			}
		}
		if (!isSignUpAction() && getFragment() instanceof MXMSignUpFragment) {
			super.onBackPressed();
			return;
		}

		if (this.canSipLogin()) {
			if (!MxmApplication.canSkipLogin()) {
				try {
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(startMain);
					return;
				} catch (Exception e) {
					AppLogger.errorWithThrowable("MXMLoginActivity", "Error while exiting the app due to 'can_sip_login'", e);
					return;
				}
			}
		}
		setResult(Activity.RESULT_CANCELED, getIntent());
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// onCreatePane switches on dialogType, so it must be set here. Switching on a null enum
		// throws NullPointerException. Saved state takes precedence over the intent.
		if (savedInstanceState != null) {
			dialogType = DialogType.values()[savedInstanceState.getInt(DIALOG_TYPE, 0)];
			action = savedInstanceState.getInt(EXTRA_ACTION);
		} else if (getIntent() != null) {
			dialogType = DialogType.values()[getIntent().getIntExtra(DIALOG_TYPE, 0)];
			action = getIntent().getIntExtra(EXTRA_ACTION, 0);
			// Missing analytics values default to "other" and "app". The login-shown event fires
			// only on first creation, not after recreation.
			String source = getIntent().getStringExtra(EXTRA_ANALYTICS_SOURCE);
			String context = getIntent().getStringExtra(EXTRA_ANALYTICS_CONTEXT);

			if (TextUtils.isEmpty(source)) {
				source = "other";
			}
			if (TextUtils.isEmpty(context)) {
				context = "app";
			}
			Bundle bundle = new Bundle();
			bundle.putString("source", source);
			bundle.putString("context", context);
			AnalyticsHelper.sendFacebookEvent("i:login.showed", bundle);
		}

		if (action == ACTION_ONBOARDING) {
			AnalyticsHelper.logEvent("onboard_start");
		}

		// Locks to portrait, either way up by sensor, before the base onCreate runs.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		super.onCreate(savedInstanceState);

		try {
			// Inflated without a parent and placed at the right of the action bar. The title
			// starts gone and fully transparent, then fades in after 3000 ms. showTitle later
			// decides whether it is visible, and tapping it cancels login.
			titleView = (TextView) this.getLayoutInflater().inflate(R.layout.activity_login_toolbar, null, false);
			titleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(this));
			titleView.setVisibility(View.GONE);
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishCancelled(LoginActivity.this);
				}
			});

			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			getSupportActionBar().setCustomView(titleView, params);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			titleView.setAlpha(0f);
			titleView.animate().alpha(1f).setStartDelay(3000).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// full screen
		setActionBarOverlay(true);
		setActionBarBackgroundAlpha(0);

	}

	@Override
	public boolean useLightStatusBar() {
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		try {
			if (actionConfigReceiver == null) {
				// When an "actionconfigchanged" broadcast arrives, the title is hidden if login
				// can no longer be skipped. This matches the rule in showTitle.
				actionConfigReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							if (titleView != null && !MxmApplication.canSkipLogin()) {
								titleView.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};

			}
			registerReceiver(actionConfigReceiver, new IntentFilter("actionconfigchanged"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// unregisterReceiver throws if the receiver isn't registered, for example when
			// registration failed in onStart; that exception is swallowed.
			unregisterReceiver(actionConfigReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * Each DialogType constant has its own case, so the null starting value is returned only for a
	 * constant added without one.
	 */
	@Override
	public Fragment onCreatePane() {
		MXMFragment fragment = null;
		switch (dialogType) {
		case LOG_IN:
			fragment = new MXMSignInFragment();
			break;
		case SIGN_UP:
			fragment = new MXMSignUpFragment();
			break;
		case CHANGE_PASSWORD:
			fragment = new MXMChangePwdFragment();
			break;
		}
		return fragment;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		try {
			// On pre-Lollipop devices, color filters are cleared from the back and overflow
			// drawables. Drawables loaded from the same resource share state, so a filter left on
			// them could carry over to other screens.
			if (ViewUtils.isPreLollipop()) {
				getResources().getDrawable(R.drawable.abc_ic_ab_back_material).clearColorFilter();
				getResources().getDrawable(R.drawable.abc_ic_menu_overflow_material).clearColorFilter();
			}
		} catch (Exception e) {
			AppLogger.errorWithThrowable("com.landalor.android.ui.phone.MXMLoginActivity", e.getMessage(), e);
		}

		super.onDestroy();
	}

	/**
	 * Saves the dialog type as an ordinal together with the action. onCreate reads both back in
	 * preference to the intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(EXTRA_AUTOFILL_FIELDS, autofillFields);
		outState.putInt(DIALOG_TYPE, dialogType.ordinal());
		outState.putInt(EXTRA_ACTION, action);
	}

	/**
	 * Forward replacements slide in from the right; the pop animations reverse this when going
	 * back.
	 */
	@Override
	public void onReplaceFragment(FragmentManager fm, FragmentTransaction tx, Fragment fragment) {
		super.onReplaceFragment(fm, tx, fragment);
		tx.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Hides the action bar while an action mode is showing and restores it when the mode finishes.
	 */
	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		super.onSupportActionModeStarted(mode);
		setActionBarVisibile(false);
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		super.onSupportActionModeFinished(mode);
		setActionBarVisibile(true);
	}

	/**
	 * Enables the up arrow and title, hands the back icon to ToolbarUtils.setActionBarBackground,
	 * sets the title font and tints the back icon black. Errors are logged, not thrown.
	 */
	public void applyActionBarStyle() {
		try {
			final Drawable backIcon = ResourcesCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
			final ActionBar actionBar = getSupportActionBar();

			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
			}

			ToolbarUtils.setActionBarBackground(getSupportActionBar(), backIcon);

			TextView title = ToolbarUtils.getTitleView(getMXMActionBar());
			if (title != null) {
				title.setTypeface(TypefaceHelper.FontAsset.GORDITA_MEDIUM.getTypeface(this));
			}

			ViewUtils.tintActionBarBackIcon(this, Color.BLACK);
		} catch (Exception e) {
			AppLogger.errorWithThrowable("com.landalor.android.ui.phone.MXMLoginActivity", e.getMessage(), e);
		}
	}

	/**
	 * Undoes the visible parts of applyActionBarStyle: the background becomes transparent, and the
	 * up arrow and title are disabled.
	 */
	public void clearActionBarStyle() {
		try {
			ToolbarUtils.setActionBarBackground(getSupportActionBar(), new ColorDrawable(Color.TRANSPARENT));
			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowTitleEnabled(false);
			}

		} catch (Exception e) {
			AppLogger.errorWithThrowable("com.landalor.android.ui.phone.MXMLoginActivity", e.getMessage(), e);
		}
	}

	/**
	 * When login can't be skipped, the title stays gone whatever shown says. Returns the view so
	 * callers can change it, or null if it was never inflated or an error occurred.
	 */
	public TextView showTitle(boolean shown) {
		try {
			if (this.titleView == null)
				return null;
			if (!MxmApplication.canSkipLogin()) {
				this.titleView.setVisibility(View.GONE);
			} else {
				this.titleView.setVisibility(shown ? View.VISIBLE : View.GONE);
			}
			return this.titleView;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isOnboarding() {
		return action == ACTION_ONBOARDING;
	}

	public boolean canSipLogin() {
		return action == ACTION_SIP;
	}

	public boolean isSignUpAction() {
		return action == ACTION_CREATE_ACCOUNT;
	}

	public boolean isSpecialAction() {
		return action == ACTION_AB_TEST_1;
	}

	/**
	 * The sign-in screen shows no menu items: the menu filled by the base class is cleared. The
	 * method returns true either way.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (getFragment() instanceof MXMSignInFragment) {
			menu.clear();
			return true;
		}
		return true;
	}
}
