/*
 * Drives a two-panel sign-in screen. The login panel offers Facebook, Google, sign-up and a link
 * to an email/password form, and the form slides in from the right while the login panel slides
 * out to the left. uiStatus (0 login panel, 1 form) is restored from saved state or the launching
 * intent and applied without animation in onResume, and back from the form returns to the login
 * panel. Opening the form asks SmartLockHelper for stored credentials to prefill the fields, with
 * resolution results coming back through onActivityResult. Email sign-in starts CredentialService,
 * and its result broadcast reaches credentialReceiver2, which on success may save the credential
 * and then ends in openMainActivity.
 */
package com.landalor.android.ui.fragment.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.landalor.android.model.credential.MXMCoreCredential;
import com.landalor.android.model.user.MXMCoreAccount;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mxm.MXMLoginFragment;
import com.landalor.android.ui.pager.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import app.ui.AccountType;
import app.ui.AlertDialogs;
import app.ui.R;
import app.ui.ColorUtils;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import app.ui.CredentialService;
import app.ui.AppLogger;
import app.ui.FloatLabelLayout;
import app.ui.ForgotPwdDialog;
import app.ui.LoginActivity;
import app.ui.MxmActivity;
import app.ui.NetworkUtils;
import app.ui.GcmHelper;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import android.support.v4.app.FragmentPagerAdapter;
import app.ui.SmartLockHelper;
import app.ui.SpotifyHelper;
import app.ui.ToolbarUtils;
import app.ui.ViewUtils;

public class MXMSignInFragment extends MXMLoginFragment {

    /**
     * Created in onCreate and disconnected in onStop; it asks for stored credentials when the form
     * panel opens and saves them after a successful email login.
     */
    private SmartLockHelper credentialManager;
    private EditText emailEdit;
    private EditText passwordEdit;
    /**
     * Mirrors the email field: the email watcher rewrites it on every edit, so saved state,
     * sign-up and forgot-password all see what the user typed.
     */
    private String mailAddress;
    private ViewGroup loginLayout;
    private ViewGroup musixmatchLayout;
    /**
     * Each animator is non-null only while its slide runs, so a new transition can cancel it and
     * start from the view's current translation.
     */
    private ViewPropertyAnimator loginLayoutAnimator;
    private ViewPropertyAnimator musixmatchLayoutAnimator;
    /**
     * Non-null only between signIn showing the progress dialog and dismissProgress clearing it.
     */
    private ProgressDialog accountSwitchDialog;

    private FloatLabelLayout emailFloatingLabel;
    private FloatLabelLayout passwordFloatingLabel;
    private TextView forgotPasswordView;
    private TextView signInButton;
    private ViewGroup facebookButtonsLayout;
    private TextView facebookButton;
    private ViewGroup googleButtonsLayout;
    private TextView googleButton;
    private TextView signInLink;
    private TextView signUpButton;
    private ImageView backgroundImage;
    private ViewPager viewPager;
    private View introSliderContainer;
    /**
     * Pager index kept outside the ViewPager so it survives a rebuild of the slider and is
     * restored with setCurrentItem.
     */
    private int currentPage;
    /**
     * Used as the key for both the saved-instance bundle and the launching intent extra, so a
     * caller can open the screen straight on the form panel with value 1.
     */
    private static final String EXTRA_UI_STATUS = "MXMSignInFragment.EXTRA_UI_STATUS";
    /**
     * Request code for the credential-request resolution; onActivityResult treats it and 501 as
     * credential pickers and 500 as the save resolution.
     */
    private static final int REQUEST_CREDENTIALS = 502;
    private SignInClickListener clickListener = new SignInClickListener();
    // 0: login panel, 1: sign-in form
    private int uiStatus = 0;


    /**
     * Sets up the credential helper, the starting panel and the prefilled email, then registers
     * the receiver for login results; onDestroy unregisters it, so the two must stay paired.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        credentialManager = new SmartLockHelper(getHostActivity());

        // Saved state wins over the intent, so after a rotation the panel the user was on is kept;
        // with neither present uiStatus stays 0.
        if (savedInstanceState != null) {
            uiStatus = savedInstanceState.getInt(EXTRA_UI_STATUS);
        } else if (getActivity().getIntent() != null) {
            uiStatus = getActivity().getIntent().getIntExtra(EXTRA_UI_STATUS, 0);
        }
        setAnimationEnabled(true);
        // A saved email takes precedence; only if none was saved does the Google account email
        // from LoginActivity prefill the field.
        if (savedInstanceState != null) {
            mailAddress = savedInstanceState.getString("com.landalor.android.ui.phone.MXMLoginActivity.MAIL");
        }
        if (mailAddress == null) {
            mailAddress = LoginActivity.getGoogleAccountEmail(getActivity());
        }

        // Both actions are sent by CredentialService: one carries the login outcome, the other
        // only needs the progress dialog dismissed.
        IntentFilter i = new IntentFilter();
        i.addAction("CredentialService.RESULT_MXM_LOGIN");
        i.addAction("CredentialService.RESULT_CREDENTIAL_POST");
        getActivity().registerReceiver(credentialReceiver2, i);
    }

    /**
     * The layout is built with the loader hidden, so content shows at once unless
     * requestStoredCredentials later calls showLoader.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return new MXMFragment.Builder()
                .withLoaderVisible(false)
                .withLayout(R.layout.fragment_mxm_signin)
                .build(getActivity(), container);
    }

    /**
     * Looks up and wires every view of both panels; the form fields must exist before
     * onActivityCreated calls accepts, which reads them.
     */
    @Override
    public void ensureContentView() {
        super.ensureContentView();

        loginLayout = (ViewGroup) getContentView().findViewById(R.id.fragment_signin_layout);
        TextView messageView = (TextView) loginLayout.findViewById(R.id.fragment_singin_msg);
        // A title passed in the launching intent replaces the default message; an empty or missing
        // extra keeps the layout's text.
        String message = getActivity().getIntent().getStringExtra("com.landalor.android.ui.phone.MXMLoginActivity.EXTRA_TITLE");
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        facebookButtonsLayout = (ViewGroup) loginLayout.findViewById(R.id.account_buttons_facebook_layout);
        facebookButton = (TextView) loginLayout.findViewById(R.id.account_buttons_facebook);
        facebookButton.setOnClickListener(clickListener);
        facebookButtonsLayout.setOnClickListener(clickListener);
        // Re-applies the button's own text; if that throws, the long Facebook label is set
        // instead. The Google button below follows the same pattern.
        try {
            facebookButton.setText(facebookButton.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            facebookButton.setText(R.string.fragment_login_fb_button_long);
        }
        googleButtonsLayout = (ViewGroup) loginLayout.findViewById(R.id.account_buttons_google_layout);
        googleButton = (TextView) loginLayout.findViewById(R.id.account_buttons_google);
        googleButton.setOnClickListener(clickListener);
        googleButtonsLayout.setOnClickListener(clickListener);
        // Without Play Services the whole Google row is hidden, so it cannot be tapped; the click
        // handler checks availability again before signing in.
        googleButtonsLayout.setVisibility(!GcmHelper.isPlayServicesAvailable(getActivity().getApplicationContext(), false) ? View.GONE
                : View.VISIBLE);
        try {
            googleButton.setText(googleButton.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            googleButton.setText(R.string.fragment_login_google_button_long);
        }
        signUpButton = (TextView) loginLayout.findViewById(R.id.fragment_signin_signup);
        signUpButton.setOnClickListener(clickListener);
        signInLink = (TextView) loginLayout.findViewById(R.id.fragment_signin_singin);
        signInLink.setOnClickListener(clickListener);

        musixmatchLayout = (ViewGroup) getContentView().findViewById(R.id.fragment_signin_musixmatch_layout);
        // Pushes the form below the toolbar. Example: with a 16 px margin, a 56 px action bar and
        // a transparent 24 px status bar, topMargin becomes 16 + 56 + 24 = 96 px.
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) musixmatchLayout.getLayoutParams();
        layoutParams.topMargin += ToolbarUtils.getActionBarSize(getActivity());
        if (getHostActivity().isStatusBarTransparent()) {
            layoutParams.topMargin += ViewUtils.getStatusBarHeight(getActivity());
        }
        emailFloatingLabel = (FloatLabelLayout) musixmatchLayout.findViewById(R.id.fragment_signin_email_float);
        emailEdit = emailFloatingLabel.getEditText();
        // The watcher is attached before setText, so setting the prefilled email fires it, stores
        // the text in mailAddress and colors the label; a null mailAddress leaves the field empty
        // and mailAddress becomes "".
        emailEdit.addTextChangedListener(new FieldTextWatcher(1));
        emailEdit.setText(mailAddress);
        passwordFloatingLabel = (FloatLabelLayout) musixmatchLayout.findViewById(R.id.fragment_signin_pwd_float);
        passwordEdit = passwordFloatingLabel.getEditText();
        // The password field's IME action goes to SignInClickListener.onEditorAction, so pressing
        // done or enter submits the form.
        passwordEdit.setOnEditorActionListener(clickListener);
        passwordEdit.addTextChangedListener(new FieldTextWatcher(0));
        signInButton = (TextView) musixmatchLayout.findViewById(R.id.fragment_signin_btn);
        signInButton.setOnClickListener(clickListener);
        forgotPasswordView = (TextView) musixmatchLayout.findViewById(R.id.fragment_signin_forgot_password);
        // The span covers from 0 to the text length, underlining the whole forgot-password label.
        final SpannableString content = new SpannableString(forgotPasswordView.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        forgotPasswordView.setText(content);
        forgotPasswordView.setOnClickListener(clickListener);
        introSliderContainer = getContentView().findViewById(R.id.intro_slider_container);
    }

    /**
     * Passing null runs both validators so the field labels show their valid or invalid color at
     * start, but no alert appears because only signInButton triggers one.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        accepts(null);
    }

    /**
     * Handles the three request codes: REQUEST_CREDENTIALS and 501 return a chosen credential to
     * fill the form, while 500 follows the save resolution started in storeCredential.
     */
    @Override
    public void onActivityResult(int best, int resultCode, Intent data) {
        super.onActivityResult(best, resultCode, data);
        if (best == REQUEST_CREDENTIALS || best == 501) {
            showContent();

            // Tells rememberCredential whether the result came from code 501 rather than from the
            // credential request.
            boolean isSave = best == 501;
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the credential is read from the data intent and remembered; its id
                // fills the email field.
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                SmartLockHelper.rememberCredential(getActivity(), credential, isSave);
                emailEdit.setText(credential.getId());
                // A credential may carry only an id, so the password field is left alone when no
                // password came back.
                if (!TextUtils.isEmpty(credential.getPassword())) {
                    passwordEdit.setText(credential.getPassword());
                }
            }
            // Cleared whatever the result code, so a cancelled picker does not leave the helper
            // marked as resolving.
            SmartLockHelper.setResolving(false);

        } else if (best == 500) {
            // Whether or not the save was accepted, login already succeeded, so the flow continues
            // to the main screen.
            SmartLockHelper.setResolving(false);
            openMainActivity();
        }
    }

    /**
     * Applies the current panel without animation, which also covers the first display and
     * returning from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        showPanel(uiStatus, false);
    }

    /**
     * Disconnects the credential helper each time the fragment stops; requestStoredCredentials
     * runs again whenever the form panel is shown.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (credentialManager != null) {
            credentialManager.disconnect(getActivity());
        }
    }

    /**
     * Clears the requesting flag, unregisters the receiver registered in onCreate and dismisses
     * any progress dialog so it is not left attached to a dying activity.
     */
    @Override
    public void onDestroy() {
        SmartLockHelper.setRequesting(false);
        getActivity().unregisterReceiver(credentialReceiver2);
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Saves the typed email and the current panel under the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("com.landalor.android.ui.phone.MXMLoginActivity.MAIL", mailAddress);
        outState.putInt(EXTRA_UI_STATUS, uiStatus);
    }

    /**
     * From the form panel, back slides to the login panel and consumes the event; otherwise the
     * parent decides.
     */
    @Override
    public boolean onBackPressed() {
        if (uiStatus == 1) {
            showPanel(0, true);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Switches to panel 0 (login) or 1 (form), animating only when fromOtherPanel is true; any
     * other value does nothing. Toolbar and background changes apply only when hosted by
     * LoginActivity.
     */
    private void showPanel(final int aUIStatus, final boolean fromOtherPanel) {
        if (aUIStatus == 0) {
            animateToLogin(fromOtherPanel);
            if (getActivity() instanceof LoginActivity) {
                final LoginActivity heroFragmentActivity = (LoginActivity) getHostActivity();
                heroFragmentActivity.clearActionBarStyle();
                ToolbarUtils.setTitle(getHostActivity(), "");
                // Picks exactly one background: a special action shows the first-install image, a
                // first run or app update shows the intro slider, and any other case shows the
                // not-first-install image with a close label.
                if (heroFragmentActivity.isSpecialAction()) {
                    heroFragmentActivity.showTitle(true);
                    showFirstInstallBackground();
                } else if (shouldShowIntroSlider(heroFragmentActivity)) {
                    heroFragmentActivity.showTitle(true);
                    showIntroSlider();
                } else {
                    heroFragmentActivity.showTitle(false);
                    showNotFirstInstallBackground();
                }
                ToolbarUtils.setTitle(getHostActivity(), "");
            }
        } else if (aUIStatus == 1) {
            animateToSignIn(fromOtherPanel);

            if (getActivity() instanceof LoginActivity) {
                final LoginActivity heroFragmentActivity = (LoginActivity) getHostActivity();
                heroFragmentActivity.applyActionBarStyle();
                heroFragmentActivity.showTitle(false);
                ToolbarUtils.setTitle(getHostActivity(), getActionBarTitle());
                // Stored credentials are requested each time the form panel is shown inside
                // LoginActivity.
                requestStoredCredentials();
            }
        }
    }

    /**
     * Shows the returning-user background, hides the first-install message and slider, and styles
     * the title view as a fully opaque close label, cancelling any fade still running on it.
     */
    private void showNotFirstInstallBackground() {
        backgroundImage = (ImageView) loginLayout.findViewById(R.id.fragment_signin_login_bg_not_first_install);
        backgroundImage.setVisibility(View.VISIBLE);
        getContentView().findViewById(R.id.fragment_singin_msg).setVisibility(View.GONE);
        introSliderContainer.setVisibility(View.GONE);

        if (getActivity() instanceof LoginActivity) {
            TextView closeView = ((LoginActivity) getHostActivity()).showTitle(true);
            if (closeView != null) {
                closeView.setText(getString(R.string.close));
                closeView.setTextColor(ColorUtils.getColor(getActivity(), R.color.steel));
                closeView.setAlpha(1);
                closeView.animate().cancel();
            }
        }
    }

    /**
     * Shows the first-install background and hides the returning-user message and the slider.
     */
    private void showFirstInstallBackground() {
        backgroundImage = (ImageView) loginLayout.findViewById(R.id.fragment_signin_login_bg);
        backgroundImage.setVisibility(View.VISIBLE);
        getContentView().findViewById(R.id.fragment_singin_msg_not_first_install).setVisibility(View.GONE);
        introSliderContainer.setVisibility(View.GONE);
    }

    /**
     * True on a first run or after an app update, as reported by LoginActivity.
     */
    private boolean shouldShowIntroSlider(final LoginActivity heroFragmentActivity) {
        return LoginActivity.isAppUpdated(heroFragmentActivity) || LoginActivity.isFirstRun(heroFragmentActivity);
    }

    /**
     * Hides both backgrounds' messages and the first-install image, shows the slider and builds
     * the pager the first time.
     */
    private void showIntroSlider() {
        backgroundImage = (ImageView) loginLayout.findViewById(R.id.fragment_signin_login_bg);
        backgroundImage.setVisibility(View.GONE);
        getContentView().findViewById(R.id.fragment_singin_msg).setVisibility(View.GONE);
        getContentView().findViewById(R.id.fragment_singin_msg_not_first_install).setVisibility(View.GONE);
        introSliderContainer.setVisibility(View.VISIBLE);

        // The pager is built once per fragment view; showSignUp sets viewPager to null so it is
        // rebuilt when the user comes back. Without an activity there are no resources to build it
        // with.
        if (viewPager != null || getActivity() == null) {
            return;
        }
        viewPager = (ViewPager) introSliderContainer.findViewById(R.id.view_pager);
        final List<Fragment> slides = new ArrayList<>();
        // With three slides and a limit of 3, every slide page stays alive while swiping.
        viewPager.setOffscreenPageLimit(3);
        slides.add(LoginSliderItemFragment.newInstance(R.drawable.ic_login_step_one, R.string.string_login_step_one));
        slides.add(LoginSliderItemFragment.newInstance(R.drawable.ic_login_step_two, R.string.string_login_step_two));
        slides.add(LoginSliderItemFragment.newInstance(R.drawable.ic_login_step_three, R.string.string_login_step_three));

        // Serves the three slide fragments by index through the child fragment manager, so the
        // slides belong to this fragment.
        final FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Starts true if the pager is rebuilt while currentPage is 2, so the title stays
            // visible until the pager settles elsewhere.
            boolean returningFromSignUp = currentPage == 2;

            // Fades pager_bg across the move between pages 1 and 2 and shows the title only at
            // rest, on page 2, or while coming back from page 2.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Example: scrolling from page 1 halfway to page 2 gives positionOffset 0.5, so
                // alpha is 1 - 0.5 = 0.5; at rest on page 2 the offset is 0 and alpha becomes 0.
                if (position == 1) {
                    introSliderContainer.findViewById(R.id.pager_bg).setAlpha(1 - positionOffset);
                } else if (position == 2) {
                    introSliderContainer.findViewById(R.id.pager_bg).setAlpha(positionOffset);
                }
                ((LoginActivity) getHostActivity()).showTitle(
                        currentPage == 2 || returningFromSignUp || positionOffset == 0 || positionOffset == 1);
            }

            // The close label is steel on page 2 and white on the other pages, matching the
            // background fade.
            @Override
            public void onPageSelected(int position) {
                TextView closeView = ((LoginActivity) getHostActivity()).showTitle(true);
                if (closeView != null) {
                    closeView.setTextColor(ColorUtils.getColor(getActivity(), position == 2 ? R.color.steel : R.color.white));
                }
                // Must be computed before currentPage is overwritten, since it compares the old
                // page 2 with the new page 1.
                returningFromSignUp = (currentPage == 2 && position == 1);
                currentPage = position;
            }

            // Once scrolling stops on any page but 2, the return-from-page-2 state ends, so later
            // swipes hide the title mid-drag again.
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE && currentPage != 2) {
                    returningFromSignUp = false;
                }
            }
        });

        CirclePageIndicator indicator = (CirclePageIndicator) getContentView().findViewById(R.id.signin_indicator);
        indicator.setViewPager(viewPager);
        indicator.setStrokeColor(ViewUtils.withAlpha(ColorUtils.getColor(getActivity(), R.color.grapefruit_two), 0.1f));
        // Reopens the slider on the page last selected, or page 0 the first time.
        viewPager.setCurrentItem(currentPage);
    }

    /**
     * Asks the credential helper for a stored login to prefill the form; offline or without
     * credential support it just shows the content.
     */
    private void requestStoredCredentials() {
        if (!NetworkUtils.isNetworkConnected(getActivity()) || !SmartLockHelper.isSmartLockAvailable(getContext())) {
            showContent();
            return;
        }
        // The loader is not shown again while a request is already in flight, so repeated panel
        // switches do not stack it.
        if(!SmartLockHelper.isRequesting()) {
            showLoader();
        }
        // The result is cast to CredentialRequestResult, so this callback must only be given to
        // requestCredentials.
        credentialManager.requestCredentials(getActivity(), new ResultCallback() {
            @Override
            public void onResult(Result result) {
                handleResult((CredentialRequestResult) result);
            }

            public void handleResult(CredentialRequestResult result) {
                showContent();

                // A successful request remembers the credential without saving it and fills both
                // fields.
                if (result.getStatus()
                        .isSuccess()) {
                    SmartLockHelper.rememberCredential(getActivity(), result.getCredential(), false);
                    emailEdit.setText(result.getCredential()
                            .getId());
                    passwordEdit.setText(result.getCredential()
                            .getPassword());
                } else {
                    Status status = result.getStatus();
                    // No stored credential for this user: the form stays as it is.
                    if (status.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                        showContent();
                        Log.d("MXMSignInFragment", "requestCredentials: ignoring hint.");
                    } else if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        // Starts the system resolution; its outcome arrives in onActivityResult
                        // with REQUEST_CREDENTIALS. If it cannot start, the content is shown right
                        // away.
                        if (!credentialManager.resolveResult(getActivity(), status, REQUEST_CREDENTIALS)) {
                            showContent();
                        }
                    } else {
                        Log.w("MXMSignInFragment", "Unexpected status code: " + status.getStatusCode());
                        showContent();
                    }
                }
            }
        });
    }

    /**
     * Brings the login panel to the front and the form out, then sets uiStatus to 0.
     */
    private void animateToLogin(final boolean fromOtherPanel) {
        // Already at rest on the login panel inside LoginActivity: only the title is cleared and
        // no animation or state change happens.
        if ((getActivity() instanceof LoginActivity && ViewUtils.isApiAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && loginLayout.getVisibility() == View.VISIBLE && loginLayout.getTranslationX() == 0)) {
            ToolbarUtils.setTitle(getHostActivity(), "");
            return;
        }
        try {
            // Hides the keyboard for both fields; any exception is logged so the panel switch
            // still proceeds.
            ViewUtils.hideKeyboard(getActivity(), emailEdit);
            ViewUtils.hideKeyboard(getActivity(), passwordEdit);
        } catch (final Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }

        // Animated path: the login panel slides in from the left over 300 ms while the form slides
        // out to the right.
        if (fromOtherPanel && !ViewUtils.isPreHoneycomb()) {
            float translationX = -ViewUtils.getScreenWidth(getActivity());
            // If a slide was interrupted, the panel continues from where it stopped instead of
            // jumping back off screen. Example: screen width 1080 but stopped at -400, so it
            // animates -400 to 0 rather than -1080 to 0.
            if (loginLayoutAnimator != null) {
                loginLayoutAnimator.cancel();
                loginLayoutAnimator = null;
                translationX = loginLayout.getTranslationX();
            }
            loginLayout.setTranslationX(translationX);
            loginLayoutAnimator = loginLayout.animate();
            loginLayoutAnimator.translationX(0);
            loginLayoutAnimator.setDuration(300);
            loginLayoutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            loginLayoutAnimator.setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    loginLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    loginLayoutAnimator = null;
                    // Content is shown only when the slide ends; the non-animated path shows it at
                    // once.
                    showContent();
                }
            });
            loginLayoutAnimator.start();

            if (musixmatchLayoutAnimator != null) {
                musixmatchLayoutAnimator.cancel();
                musixmatchLayoutAnimator = null;
            }
            musixmatchLayoutAnimator = musixmatchLayout.animate();
            // Moves the form right by its own width, then marks it GONE so it no longer takes
            // touches.
            musixmatchLayoutAnimator.translationX(musixmatchLayout.getWidth());
            musixmatchLayoutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            musixmatchLayoutAnimator.setDuration(300);
            musixmatchLayoutAnimator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    musixmatchLayout.setVisibility(View.GONE);
                    musixmatchLayoutAnimator = null;
                }
            });
            musixmatchLayoutAnimator.start();
        } else {
            // Instant switch, used from onResume and before Honeycomb.
            loginLayout.setVisibility(View.VISIBLE);
            musixmatchLayout.setVisibility(View.GONE);
            showContent();
        }
        uiStatus = 0;

        // Leaving the form ends any credential request state, so the next visit to the form shows
        // the loader again.
        SmartLockHelper.setRequesting(false);
    }


    /**
     * Mirror of animateToLogin for the form panel; it sets uiStatus to 1 and, unlike
     * animateToLogin, does not check the host activity type before its early return.
     */
    private void animateToSignIn(final boolean fromOtherPanel) {
        // Already at rest on the form: nothing to do.
        if ((ViewUtils.isApiAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && musixmatchLayout.getVisibility() == View.VISIBLE && musixmatchLayout.getTranslationX() == 0)) {
            return;
        }

        if (fromOtherPanel && !ViewUtils.isPreHoneycomb()) {
            // The form enters from the right edge, or from its current translation if a previous
            // slide was cancelled.
            float translationX = ViewUtils.getScreenWidth(getActivity());
            if (musixmatchLayoutAnimator != null) {
                musixmatchLayoutAnimator.cancel();
                musixmatchLayoutAnimator = null;
                translationX = musixmatchLayout.getTranslationX();
            }
            musixmatchLayout.setTranslationX(translationX);
            musixmatchLayoutAnimator = musixmatchLayout.animate();
            musixmatchLayoutAnimator.translationX(0);
            musixmatchLayoutAnimator.setDuration(300);
            musixmatchLayoutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            musixmatchLayoutAnimator.setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    musixmatchLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    musixmatchLayoutAnimator = null;
                }
            });
            musixmatchLayoutAnimator.start();

            if (loginLayoutAnimator != null) {
                loginLayoutAnimator.cancel();
                loginLayoutAnimator = null;
            }
            loginLayoutAnimator = loginLayout.animate();
            // The login panel leaves to the left by its own width and becomes GONE at the end.
            loginLayoutAnimator.translationX(-loginLayout.getWidth());
            loginLayoutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            loginLayoutAnimator.setDuration(300);
            loginLayoutAnimator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    loginLayout.setVisibility(View.GONE);
                    loginLayoutAnimator = null;
                }
            });
            loginLayoutAnimator.start();
        } else {
            // Instant switch with no keyboard handling or content reveal.
            musixmatchLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
        }
        uiStatus = 1;
    }

    /**
     * Checks the email with LoginActivity.isValidEmail, colors the floating label with the error
     * color or the normal hint color, and returns the result.
     */
    private boolean validateEmail() {
        final boolean validEmail = LoginActivity.isValidEmail(emailEdit.getText()
                .toString());
        if (!validEmail) {
            emailFloatingLabel.getLabelView()
                    .setTextColor(Color.parseColor("#E14B3E"));
        } else {
            emailFloatingLabel.getLabelView()
                    .setTextColor(getResources().getColor(R.color.mxm_edit_text_hint));
        }
        return validEmail;
    }

    /**
     * Same as validateEmail for the password, using LoginActivity.isValidPassword.
     */
    private boolean validatePassword() {
        final boolean validPassword = LoginActivity.isValidPassword(passwordEdit.getText()
                .toString());
        if (!validPassword) {
            passwordFloatingLabel.getLabelView()
                    .setTextColor(Color.parseColor("#E14B3E"));
        } else {
            passwordFloatingLabel.getLabelView()
                    .setTextColor(getResources().getColor(R.color.mxm_edit_text_hint));
        }
        return validPassword;
    }

    /**
     * Opens the sign-up screen inside LoginActivity, passing the email only when it is valid;
     * outside LoginActivity nothing happens.
     */
    public void showSignUp() {
        if (getHostActivity() instanceof LoginActivity) {
            final Bundle bundle = new Bundle();
            if (validateEmail()) {
                bundle.putString("com.landalor.android.ui.phone.MXMLoginActivity.MAIL", mailAddress);
            }

            LoginActivity loginActivity = ((LoginActivity) getHostActivity());
            loginActivity.switchContent(MXMSignUpFragment.class, bundle);
            loginActivity.applyActionBarStyle();
            loginActivity.showTitle(false);
            // Drops the pager so showIntroSlider rebuilds it against fresh views on return.
            viewPager = null;
        }
    }

    /**
     * Opens the forgot-password dialog, prefilled with the email only when it validates.
     */
    public void showForgotPassword() {
        final Bundle args = new Bundle();
        if (validateEmail()) {
            args.putString("com.landalor.android.ui.phone.MXMLoginActivity.MAIL", mailAddress);
        }
        ForgotPwdDialog.show(getHostActivityOf(MxmActivity.class), args);
    }

    /**
     * Runs both validators every time, so both labels update, and shows an alert only when called
     * for signInButton. Returns true only when email and password are both valid.
     */
    @Override
    public boolean accepts(final Object aObject) {
        // Both calls run before the check, so neither label is skipped as a short-circuit &&
        // would.
        boolean validPassword = validatePassword();
        boolean validEmail = validateEmail();
        if (aObject == signInButton) {
            // -1 means no error; the email error wins, so an invalid email and password show only
            // the email message.
            int errorMessageResId = -1;
            if (!validEmail) {
                errorMessageResId = R.string.sign_up_error_email;
            } else if (!validPassword) {
                errorMessageResId = R.string.sign_up_error_password_length;
            }
            if (errorMessageResId != -1) {
                AlertDialogs.showAlertDialog(getActivity(), getString(R.string.dialog_mxm_signin_error_title),
                        getString(errorMessageResId), getString(android.R.string.ok), null, null);
            }
        }
        return (validPassword && validEmail);
    }

    /**
     * Stops if the form is invalid, otherwise shows a non-cancellable progress dialog and starts
     * the login. The dialog stays until credentialReceiver2 or onDestroy dismisses it.
     */
    public void signIn() {
        if (!accepts(signInButton)) {
            return;
        }
        accountSwitchDialog = new ProgressDialog(getActivity());
        accountSwitchDialog.setIndeterminate(true);
        accountSwitchDialog.setCancelable(false);
        accountSwitchDialog.setTitle(R.string.fragment_settings_account_switch_progress_msg);
        accountSwitchDialog.setMessage(getActivity().getString(R.string.fragment_settings_account_switch_progress_msg));
        accountSwitchDialog.show();
        // The login runs in CredentialService; its outcome comes back only through the
        // RESULT_MXM_LOGIN broadcast.
        CredentialService.startMxmLogin(getActivity(), emailEdit.getText()
                .toString(), passwordEdit.getText()
                .toString());
    }

    /**
     * Receives CredentialService results while the fragment exists, between registration in
     * onCreate and removal in onDestroy.
     */
    BroadcastReceiver credentialReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                final String action = intent.getAction();
                // The credential extra takes precedence: an error shows an alert, otherwise the
                // credential is stored. Without it, a successful account status also proceeds.
                if ("CredentialService.RESULT_MXM_LOGIN".equals(action)) {
                    dismissProgress();
                    MXMCoreAccount account = intent.getParcelableExtra("CredentialService.EXTRA_ACCOUNT");
                    MXMCoreCredential credential = intent.getParcelableExtra("CredentialService.EXTRA_CREDENTIAL");
                    // If both extras are missing or the account failed, only the progress dialog
                    // is dismissed and the user stays on the form.
                    if (credential != null) {
                        if (credential.hasError()) {
                            AlertDialogs.showAlertDialog(getActivity(), getString(R.string.dialog_mxm_signin_error_title),
                                    credential.getError()
                                            .getErrorDescription(getActivity()), getString(android.R.string.ok), null, null);
                        } else {
                            storeCredential();
                        }
                    } else if (account != null && account.getStatus()
                            .isSuccess()) {
                        storeCredential();
                    }
                } else if ("CredentialService.RESULT_CREDENTIAL_POST".equals(action)) {
                    // This result only closes the progress dialog; it does not open the main
                    // screen.
                    AppLogger.info(getTAG(), "RESULT_CREDENTIAL_POST dismissDialog");
                    dismissProgress();
                }
            }
        }
    };

    /**
     * Offers the built credential to the credential helper when it has one and the service is
     * available, then opens the main screen.
     */
    private void storeCredential() {
        dismissProgress();
        // Without a built credential or credential support, the save is skipped and the main
        // screen opens at once.
        if (SmartLockHelper.hasBuiltCredential() && SmartLockHelper.isSmartLockAvailable(getActivity())) {
            credentialManager.saveCredential(getActivity(), new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    if (result.getStatus()
                            .isSuccess()) {
                        AppLogger.info("MXMSignInFragment", "storeMXMCredential Credentials saved");
                        openMainActivity();
                    } else {
                        // A failed save may need user confirmation: the resolution uses request
                        // code 500, and onActivityResult opens the main screen when it returns. If
                        // no resolution starts, the main screen opens here.
                        if (!credentialManager.resolveResult(getActivity(), result.getStatus(), 500)) {
                            openMainActivity();
                        }
                    }
                }
            });
        } else {
            openMainActivity();
        }
    }

    /**
     * Safe to call repeatedly: the dialog is dismissed once and the field cleared.
     */
    private void dismissProgress() {
        if (accountSwitchDialog != null) {
            accountSwitchDialog.dismiss();
            accountSwitchDialog = null;
        }
    }

    /**
     * Finishes LoginActivity with success when it is the host, printing any exception, and then
     * calls SpotifyHelper.launch whatever the host was.
     */
    public void openMainActivity() {
        try {
            if (getActivity() instanceof LoginActivity) {
                LoginActivity.finishWithSuccess((LoginActivity) getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SpotifyHelper.launch(getContext(), true, false, false, false, false);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.fragment_signin_title);
    }

    /**
     * Tag used for this fragment's log lines.
     */
    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * The class name, with extraTag appended when it is not null. Example: getTAG("X") returns the
     * full class name followed by "X".
     */
    public static String getTAG(String extraTag) {
        return extraTag != null ? MXMSignInFragment.class.getName() + extraTag : MXMSignInFragment.class.getName();
    }

    // =============================================================================================================================================
    //
    // MXM LOGIN FRAGMENT
    //
    // =============================================================================================================================================

    @Override
    public void onLoginCanceled() {
    }

    /**
     * Shows the credential-post error toast naming the Google account type, posted to the UI
     * thread because the callback may arrive on another thread.
     */
    @Override
    public void onGoogleSignedIn() {
        getActivity()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view may be gone by the time the runnable runs, in which case no
                        // toast is shown.
                        if (getContentView() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(),
                                getActivity()
                                        .getString(R.string.fragment_settings_account_credential_post_error,
                                                AccountType.GOOGLE.toString()), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    /**
     * Same toast, naming the login source carried by the credential.
     */
    @Override
    public void onCredentialResult(final MXMCoreCredential cred) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getContentView() == null) {
                    return;
                }
                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.fragment_settings_account_credential_post_error, cred.getLoginSource()
                                .toString()), Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Same toast, naming the Facebook account type.
     */
    @Override
    public void onAccountChanged() {
        getActivity()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getContentView() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(),
                                getActivity()
                                        .getString(R.string.fragment_settings_account_credential_post_error, AccountType.FACEBOOK
                                                .toString()), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    /**
     * A refreshed login state continues straight to the main screen, as does onFacebookLoggedIn
     * below.
     */
    @Override
    public void onLoginStateRefreshed() {
        openMainActivity();
    }

    /**
     * These connection and account callbacks do nothing on this screen.
     */
    @Override
    public void onMxmRegistered() {
    }

    @Override
    public void onFacebookLoggedIn() {
        openMainActivity();
    }

    @Override
    public void onGoogleSignOut() {
    }

    @Override
    public void onConnectionSuspended(final int cause) {
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(final Bundle connectionHint) {
    }

    @Override
    public void onMxmSignedOut() {
    }

    /**
     * Any provider other than MXM counts as a finished sign-in; MXM logins go through
     * credentialReceiver2 instead.
     */
    @Override
    public void onProviderChanged(final AccountType accountType) {
        if (accountType != AccountType.MXM) {
            openMainActivity();
        }
    }

    @Override
    public void onOtherProviderSelected() {
    }

    /**
     * Revalidates a field after every edit, so the label color tracks the text live.
     */
    class FieldTextWatcher implements TextWatcher {

        // 0: password field, 1: email field
        private int mode;

        public FieldTextWatcher(int aMode) {
            this.mode = aMode;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Email mode also copies the text into mailAddress; other modes than 0 and 1 do nothing.
         */
        @Override
        public void afterTextChanged(Editable s) {
            switch (mode) {
                case 1:
                    mailAddress = s.toString();
                    validateEmail();
                    break;
                case 0:
                    validatePassword();
                    break;
            }
        }
    }

    /**
     * One instance handles clicks for every button on both panels and the password field's IME
     * action.
     */
    class SignInClickListener implements View.OnClickListener, TextView.OnEditorActionListener {

        private SignInClickListener() {
        }

        /**
         * Dispatches on view id; the Facebook and Google buttons and their surrounding rows lead
         * to the same handler, and unknown ids are ignored.
         */
        @Override
        public void onClick(final View viewClicked) {
            final int controlId = viewClicked.getId();
            if (controlId == R.id.fragment_signin_forgot_password) {
                showForgotPassword();
            } else if (controlId == R.id.fragment_signin_singin) {
                showPanel(1, true);
            } else if (controlId == R.id.fragment_signin_signup) {
                showSignUp();
            } else if (controlId == R.id.fragment_signin_btn) {
                signIn();
            } else if (controlId == R.id.account_buttons_facebook || controlId == R.id.account_buttons_facebook_layout) {
                onFacebookSignInClicked();
            } else if (controlId == R.id.account_buttons_google || controlId == R.id.account_buttons_google_layout) {
                // Availability is checked again at click time with its second argument set to
                // true; sign-in starts only when it returns true.
                if (GcmHelper.isPlayServicesAvailable(getActivity(), true)) {
                    onGooglePlusSignInClicked();
                }
            }
        }

        /**
         * The custom sign-in action, IME done and IME_NULL (as sent for a hardware enter key) all
         * submit and consume the event; other actions fall through to the default handling.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == R.id.action_signin || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                signIn();
                return true;
            }
            return false;
        }
    }
}
