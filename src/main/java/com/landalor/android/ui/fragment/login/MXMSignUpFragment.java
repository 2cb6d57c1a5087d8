/*
 * Runs a sign-up screen that collects a first name, last name, email and password and registers
 * the user in the background. Each field is re-validated as its text changes, which recolors its
 * floating label. Submitting checks all four fields, alerts on the first invalid one, then shows a
 * blocking progress dialog and hands the values to CredentialService.startMxmRegister. The result
 * comes back as a broadcast to resultReceiver, which is registered in onCreate and unregistered in
 * onDestroy; it dismisses the progress dialog and shows either the credential's error or a success
 * dialog that closes the activity. The email in mail survives recreation through the saved-state
 * bundle.
 */
package com.landalor.android.ui.fragment.login;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.landalor.android.model.credential.MXMCoreCredential;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.AlertDialogs;
import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.CredentialService;
import app.ui.AppLogger;
import app.ui.FloatLabelLayout;
import app.ui.LoginActivity;
import app.ui.SafeLinkMovementMethod;
import app.ui.ToolbarUtils;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;

/**
 * Views are bound in ensureContentView, so validators and submit assume that method has already
 * populated the field references.
 */
public class MXMSignUpFragment extends MXMFragment {
    /**
     * Set by submit and cleared by dismissProgress, so it is non-null only while a registration
     * request is showing its dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Seeds the email field and is kept equal to its text by the email ValidationWatcher, so
     * onSaveInstanceState stores the latest typed address.
     */
    private String mail;

    private EditText passwordField;
    private EditText emailField;

    private FloatLabelLayout passwordLayout;
    private FloatLabelLayout emailLayout;

    private TextView signUpButton;
    /**
     * Created in the constructor so one shared instance exists before any view is bound; the
     * button, the sign-in link and the password editor action all route through it.
     */
    private SignUpActionListener clickListener;

    private FloatLabelLayout firstNameLayout;
    private FloatLabelLayout lastNameLayout;
    private EditText firstNameField;
    private EditText lastNameField;

    private TextView termsText;
    private TextView newUserText;
    private TextView signInText;

    /**
     * Stops "signup_showed" from being logged again on every resume; it is saved with the instance
     * state, so recreation does not log it twice either.
     */
    private boolean hasTrackedAnalytics;

    public MXMSignUpFragment() {
        clickListener = new SignUpActionListener();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setHasOptionsMenu(true);
        // Saved state takes precedence over arguments, so an address edited before rotation is not
        // reset to the value the screen was opened with.
        if (savedInstance != null) {
            // load previously saved data
            mail = savedInstance
                    .getString("com.landalor.android.ui.phone.MXMLoginActivity.MAIL");
            hasTrackedAnalytics = savedInstance
                    .getBoolean("hasTrackedAnalytics");
        } else if (getArguments() != null) {
            mail = getArguments()
                    .getString("com.landalor.android.ui.phone.MXMLoginActivity.MAIL");
        }
        // Falls back to the device's Google account address only when neither bundle supplied one.
        if (mail == null) {
            mail = LoginActivity.getGoogleAccountEmail(getActivity());
        }

        // Must stay paired with the unregisterReceiver call in onDestroy; Android throws
        // IllegalArgumentException when unregistering a receiver that was never registered.
        getActivity().registerReceiver(resultReceiver, new IntentFilter(
                "CredentialService.RESULT_MXM_REGISTER"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        // Only inflates the layout; the individual widgets are looked up later in
        // ensureContentView.
        return new Builder().withLayout(
                R.layout.fragment_mxm_singup)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();
        Typeface typeFace = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity());

        // initialize first name controls
        firstNameLayout = (FloatLabelLayout) getView()
                .findViewById(
                        R.id.fragment_signup_firstname_float);
        firstNameLayout.getLabel().setTypeface(typeFace);
        firstNameField = firstNameLayout.getEditText();
        firstNameField.setTypeface(typeFace);
        // The constructor argument selects the branch in ValidationWatcher.afterTextChanged: 2
        // validates the first name, 3 the last name, 1 the email, 0 the password.
        firstNameField.addTextChangedListener(new ValidationWatcher(2));

        // initialize last name controls
        lastNameLayout = (FloatLabelLayout) getView()
                .findViewById(R.id.fragment_signup_lastname_float);
        lastNameLayout.getLabel().setTypeface(typeFace);
        lastNameField = lastNameLayout.getEditText();
        lastNameField.setTypeface(typeFace);
        lastNameField.addTextChangedListener(new ValidationWatcher(3));

        // initialize email controls
        emailLayout = (FloatLabelLayout) getView().findViewById(
                R.id.fragment_signup_email_float);
        emailLayout.getLabel().setTypeface(typeFace);
        emailField = emailLayout.getEditText();
        emailField.setTypeface(typeFace);
        // The text is set before the watcher is attached, so prefilling the address neither
        // triggers validation nor rewrites mail.
        emailField.setText(mail);
        emailField.addTextChangedListener(new ValidationWatcher(1));

        // initialize password controls
        passwordLayout = (FloatLabelLayout) getView().findViewById(
                R.id.fragment_signup_pwd_float);
        passwordLayout.getLabel().setTypeface(typeFace);
        passwordField = passwordLayout.getEditText();
        passwordField.setTypeface(typeFace);
        // Lets the keyboard's action key on the password field submit the form through
        // SignUpActionListener.onEditorAction.
        passwordField.setOnEditorActionListener(clickListener);
        passwordField.addTextChangedListener(new ValidationWatcher(0));

        // initialize sign up button
        signUpButton = (TextView) getView().findViewById(
                R.id.fragment_signup_btn);
        signUpButton.setOnClickListener(clickListener);

        // initialize terms text
        termsText = (TextView) getView().findViewById(
                R.id.fragment_signup_terms);
        termsText.setTypeface(typeFace);
        termsText.setMovementMethod(SafeLinkMovementMethod.getInstance());

        newUserText = (TextView) getView().findViewById(
                R.id.fragment_signup_new_user);
        newUserText.setTypeface(typeFace);
        signInText = (TextView) getView().findViewById(
                R.id.fragment_signup_singin);
        signInText.setTypeface(typeFace);

        SpannableString content = new SpannableString(signInText.getText());
        // The span covers the whole text, from 0 to its length, so the entire sign-in link is
        // underlined.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        signInText.setText(content);

        signInText.setOnClickListener(clickListener);

        // keep the content below the toolbar (and the status bar when it is transparent)
        int padding = ToolbarUtils.getActionBarSize(getActivity());
        if (getHostActivity().isStatusBarTransparent()) {
            padding += ViewUtils.getStatusBarHeight(getActivity());
        }

        setAllPadding(0, padding, 0, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Passing null rather than signUpButton runs all four validators to color the labels but
        // never shows an error alert.
        accepts(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged once here rather than in onCreate, so the event fires when the screen is first
        // actually shown.
        if (!hasTrackedAnalytics) {
            AnalyticsHelper
                    .logEvent("signup_showed");
            hasTrackedAnalytics = true;
        }
        ToolbarUtils.setTitle(getHostActivity(),
                getActionBarTitle());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard for every field; any exception is logged so it cannot interrupt the
        // pause.
        try {
            ViewUtils.hideKeyboard(getActivity(),
                    emailField);
            ViewUtils.hideKeyboard(getActivity(),
                    passwordField);
            ViewUtils.hideKeyboard(getActivity(),
                    firstNameField);
            ViewUtils.hideKeyboard(getActivity(),
                    lastNameField);
        } catch (Exception ex) {
            AppLogger.errorWithThrowable(getTAG(),
                    ex.getMessage(),
                    ex);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the result receiver and dismisses any open progress dialog before the
        // fragment is torn down.
        getActivity().unregisterReceiver(resultReceiver);
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads, so the email is restored on recreation.
        outState.putString(
                "com.landalor.android.ui.phone.MXMLoginActivity.MAIL", mail);
        outState.putBoolean("hasTrackedAnalytics", hasTrackedAnalytics);
    }
    
    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // Ignores null intents and intents without an action before comparing the action
            // string.
            if (intent != null
                    && !TextUtils.isEmpty(intent.getAction())) {
                if ("CredentialService.RESULT_MXM_REGISTER"
                        .equals(intent.getAction())) {
                    // The dialog is dismissed before branching, so both the error and the success
                    // path end the blocking progress.
                    dismissProgress();
                    MXMCoreCredential credential = (MXMCoreCredential) intent
                            .getParcelableExtra("CredentialService.EXTRA_CREDENTIAL");
                    // The credential parcelled by the service carries either an error, whose
                    // description is shown, or success.
                    if (credential.hasError()) {
                        AlertDialogs.showAlertDialog(getActivity(),
                                getString(R.string.dialog_mxm_signup_error_title),
                                credential.getError().getErrorDescription(getActivity()),
                                getString(android.R.string.ok),
                                null,
                                null);
                    } else {
                        // The submit event is logged only for a successful registration, not for
                        // every attempt.
                        AnalyticsHelper
                                .logEvent("signup_submit");
                        AlertDialogs.showAlertDialog(
                                getActivity(),
                                    getString(R.string.dialog_mxm_signup_success_title),
                                getString(R.string.dialog_mxm_signup_success_msg),
                                getString(android.R.string.ok),
                                null,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // close the screen
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                    }
                                });
                    }
                }
            }
        }
    };

    /**
     * Returns true only when LoginActivity.isNonEmpty accepts the trimmed-or-not raw text; the
     * label is colored with the hard-coded error color when invalid and the hint color otherwise.
     * If an exception occurs, the result stays false.
     */
    private boolean validateFirstName() {
        boolean firstNameValid = false;
        try {
            firstNameValid = LoginActivity.isNonEmpty(firstNameField.getText()
                    .toString());
            if (!firstNameValid) {
                firstNameLayout.getLabel().setTextColor(
                        Color.parseColor("#E14B3E"));

            } else {
                firstNameLayout.getLabel().setTextColor(
                getResources().getColor(
                                R.color.mxm_edit_text_hint));
                // no error
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstNameValid;
    }

    /**
     * Same pattern as validateFirstName but uses LoginActivity.hasText as the test.
     */
    private boolean validateLastName() {
        boolean lastNameValid = false;
        try {
            lastNameValid = LoginActivity.hasText(lastNameField.getText().toString());
            if (!lastNameValid) {
                lastNameLayout.getLabel().setTextColor(
                        Color.parseColor("#E14B3E"));
            } else {
                lastNameLayout.getLabel().setTextColor(
                getResources().getColor(
                                R.color.mxm_edit_text_hint));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastNameValid;
    }

    /**
     * Uses LoginActivity.isValidEmail on the raw field text and recolors the email label the same
     * way as the name validators.
     */
    private boolean validateEmail() {
        boolean emailValid = false;
        try {
            emailValid = LoginActivity.isValidEmail(emailField.getText().toString());
            if (!emailValid) {
                emailLayout.getLabel().setTextColor(
                        Color.parseColor("#E14B3E"));
            } else {
                emailLayout.getLabel().setTextColor(
                getResources().getColor(
                                R.color.mxm_edit_text_hint));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emailValid;
    }

    /**
     * Replaces this fragment in the host activity with the sign-in screen.
     */
    public void switchToSignIn() {
        getHostActivity().switchContent(MXMSignInFragment.class);
    }

    /**
     * Besides recoloring the label, an invalid password puts the error drawable in the right-hand
     * compound drawable slot, and a valid one clears all four slots. Only
     * Resources.NotFoundException is caught here.
     */
    private boolean validatePassword() {
        boolean signInValid = false;
        try {
            // check password
            signInValid = LoginActivity.isValidPassword(passwordField.getText().toString());
            if (!signInValid) {
                passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.edit_text_error, 0);
                passwordLayout.getLabel().setTextColor(
                        Color.parseColor("#E14B3E"));
            } else {
                // no error
                passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                        0);
                passwordLayout.getLabel().setTextColor(
                getResources().getColor(
                                R.color.mxm_edit_text_hint));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return signInValid;
    }

    class SignUpActionListener implements View.OnClickListener,
            TextView.OnEditorActionListener {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // Dispatches by view id, since one listener serves both the sign-up button and the
            // sign-in link; other ids are ignored.
            if (viewId == R.id.fragment_signup_btn) {
                submit();
            } else if (viewId == R.id.fragment_signup_singin) {
                switchToSignIn();
            }
        }

        @Override
        public boolean onEditorAction(TextView v,
                                      int actionId,
                                      KeyEvent event) {
            // Returning true consumes the action; IME_NULL covers the hardware Enter key, and any
            // other action falls through so default handling still applies.
            if (actionId == R.id.action_signup
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_NULL) {
                submit();
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean accepts(Object arg) {
        // All four validators run before any check, so every label is recolored even when an
        // earlier field is already invalid.
        boolean firstNameValid = validateFirstName();
        boolean lastNameValid = validateLastName();
        boolean passwordValid = validatePassword();
        boolean emailValid = validateEmail();

        // Alerts only when called from submit; the first failing field in the order first name,
        // last name, email, password picks the message. For example, a valid first name with an
        // empty last name and a bad email shows only the last-name message.
        if (arg == signUpButton) {
            int stringId = -1;
            if (!firstNameValid) {
                stringId = R.string.sign_up_error_first_name;
            } else if (!lastNameValid) {
                stringId = R.string.sign_up_error_last_name;
            } else if (!emailValid) {
                stringId = R.string.sign_up_error_email;
            } else if (!passwordValid) {
                stringId = R.string.sign_up_error_password_length;
            }

            if (stringId != -1) {
                AlertDialogs
                        .showAlertDialog(getActivity(),
                                        getString(R.string.dialog_mxm_signup_error_title),
                                getString(stringId),
                                getString(android.R.string.ok),
                                null,
                                null);
            }
        }
        // Valid only when all four fields pass.
        return passwordValid && emailValid && firstNameValid && lastNameValid;
    }

    public void submit() {
        try {
            // Nothing is shown or sent when validation fails; accepts has already shown the alert.
            if (!accepts(signUpButton)) {
                return;
            }

            // Indeterminate and not cancelable, so the user waits until resultReceiver dismisses
            // it; the message shown is the resource string set last.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("signing up in with Acme");
            progressDialog.setTitle(R.string.fragment_settings_account_switch_progress_msg);
            progressDialog
                    .setMessage(getActivity()
                            .getString(
                                    R.string.fragment_settings_account_switch_progress_msg));
            progressDialog.show();

            // Names are trimmed and runs of spaces collapsed, so "  Ann   Marie " becomes "Ann
            // Marie"; email and password are sent exactly as typed.
            String firstName = firstNameField.getText().toString().trim()
                    .replaceAll(" +", " ");
            String lastName = lastNameField.getText().toString().trim()
                    .replaceAll(" +", " ");

            // Starts the registration request; its result arrives asynchronously as the broadcast
            // handled by resultReceiver.
            CredentialService.startMxmRegister(getActivity(),
                    firstName,
                    lastName,
                    emailField.getText().toString(),
                            passwordField.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call repeatedly: the reference is cleared after dismissal, so later calls do
     * nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // field index: 0 password, 1 email, 2 first name, 3 last name
    class ValidationWatcher implements TextWatcher {
        /**
         * Fixed at construction; selects which validator afterTextChanged runs.
         */
        private int fieldIndex;

        public ValidationWatcher(int index) {
            fieldIndex = index;
        }

        @Override
        public void beforeTextChanged(CharSequence s,
                                      int start,
                                      int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s,
                                  int start,
                                  int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // An index outside 0 to 3 matches no case and does nothing; only the email case also
            // updates mail.
            switch (fieldIndex) {
            case 0:
                validatePassword();
                break;
            case 1:
                mail = editable.toString();
                validateEmail();
                break;
            case 2:
                validateFirstName();
                break;
            case 3:
                validateLastName();
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clearing after the superclass call removes any items added so far, leaving this screen
        // with an empty options menu.
        menu.clear();
    }

    @Override
    public String getActionBarTitle() {
        // Used by onResume to set the toolbar title.
        return getString(R.string.fragment_signup_title);
    }

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * Appends the suffix to the class name when given, so getTAG("X") yields the class name
     * followed by "X"; null yields the bare class name.
     */
    public static String getTAG(String suffix) {
        if (suffix != null) {
            return MXMSignUpFragment.class.getName() + suffix;
        } else {
            return MXMSignUpFragment.class.getName();
        }
    }
}
