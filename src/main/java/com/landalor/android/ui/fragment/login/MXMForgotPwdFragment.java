/*
 * Collects an email address and requests a password reset for it. The address starts from saved
 * state, then the arguments, then the device's Google account, and it is re-validated on every
 * edit, with the label tinted red when invalid. A submit from the button or a keyboard action
 * shows the loader and calls CredentialService.startForgotPassword. The result broadcast reaches
 * ForgotResultReceiver, registered in onCreate and unregistered in onDestroy. It restores the
 * content, then either writes the server error into the label or shows a toast and dismisses the
 * parent BaseDialogFragment.
 */
package com.landalor.android.ui.fragment.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.R;
import app.ui.BaseDialogFragment;
import app.ui.CredentialService;
import app.ui.FloatLabelLayout;
import app.ui.TypefaceHelper;
import app.ui.LoginActivity;
import app.ui.AppLogger;
import app.ui.ViewUtils;
import com.landalor.android.model.credential.MXMCoreCredential;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

public class MXMForgotPwdFragment extends MXMFragment {

    private EditText emailEditText;
    private FloatLabelLayout emailFloat;
    private TextView doneButton;

    private String mail;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Saved state takes precedence over the arguments, and the Google account email is used
        // only when neither supplies a value.
        if (savedInstanceState != null) {
            mail = savedInstanceState.getString("com.landalor.android.ui.phone.MXMLoginActivity.MAIL");
        } else if (getArguments() != null) {
            mail = getArguments().getString("com.landalor.android.ui.phone.MXMLoginActivity.MAIL");
        }

        if (mail == null) {
            mail = LoginActivity.getGoogleAccountEmail(getActivity());
        }

        // The action string must match the one ForgotResultReceiver checks in onReceive.
        IntentFilter resultFilter = new IntentFilter("CredentialService.RESULT_MXM_FORGOT_PASSWORD");
        // RECEIVER_NOT_EXPORTED, which exists from API 33, keeps other apps' broadcasts from
        // reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(resultReceiver, resultFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(resultReceiver, resultFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // withLoaderVisible(false) starts on the content; showLoader and showContent toggle it
        // later.
        return new Builder()
                .withLayout(R.layout.fragment_mxm_forgot_pwd)
                .withLoaderVisible(false)
                .build(getActivity(), container);

    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        Typeface roboto = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity());

        emailFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_forgot_email_float);
        emailFloat.getLabel().setTypeface(roboto);

        emailEditText = emailFloat.getEditText();
        emailEditText.setTypeface(roboto);
        emailEditText.setOnEditorActionListener(actionListener);
        emailEditText.addTextChangedListener(emailWatcher);
        // The watcher is attached before setText, so prefilling the address already runs
        // validateEmail.
        emailEditText.setText(mail);

        doneButton = (TextView) getContentView().findViewById(R.id.fragment_forgot_done_btn);
        doneButton.setOnClickListener(actionListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        applyTabletPadding();

        // Colors the label for the prefilled address. accepts never opens a dialog here.
        accepts(null);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Any failure while hiding the keyboard is logged and does not stop onStart.
        try {
            ViewUtils.hideKeyboard(getActivity(), emailEditText);
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putString("com.landalor.android.ui.phone.MXMLoginActivity.MAIL", mail);
    }

    // check validity of the email
    private boolean validateEmail() {

        final String email = emailEditText.getText().toString();
        final boolean validEmail = LoginActivity.isValidEmail(email);

        try {
            emailFloat.getLabel().setText(R.string.fragment_forgot_email_hint);
            if (!validEmail) {
                emailFloat.getLabel().setTextColor(Color.RED);
            } else {
                emailFloat.getLabel().setTextColor(
                        getResources().getColor(R.color.mxm_edit_text_hint));
            }

        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }

        return validEmail;
    }

    public void dismissParentDialog() {

        // A missing parent fragment, or one of another type, throws here. That is logged and
        // nothing is dismissed.
        try {
            ((BaseDialogFragment) getParentFragment()).dismiss();
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }
    }

    /**
     * The argument is ignored. Feedback comes only through the label, so callers pass null.
     */
    @Override
    public boolean accepts(Object object) {

        final boolean validEmail = validateEmail();

        return validEmail;
    }

    /**
     * Returns without a request when the address is invalid. showLoader here is undone by
     * showContent in the receiver once the result arrives.
     */
    public void submitForgotPassword() {

        if (!accepts(null)) {
            return;
        }

        showLoader();

        // start the forgot password
        CredentialService.startForgotPassword(getActivity(), emailEditText.getText().toString());
    }

    /**
     * Field initializers run at construction, so these are set before onCreate registers
     * resultReceiver, even though they are declared below it.
     */
    private ForgotActionListener actionListener = new ForgotActionListener();
    private EmailTextWatcher emailWatcher = new EmailTextWatcher();
    private ForgotResultReceiver resultReceiver = new ForgotResultReceiver();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public String getActionBarTitle() {
        // Returns null, so this screen supplies no action bar title.
        return null;
    }

    class ForgotActionListener implements TextView.OnEditorActionListener, View.OnClickListener {

        private ForgotActionListener() {
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.fragment_forgot_done_btn) {
                submitForgotPassword();
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The custom action id, IME_NULL (a hardware Enter) and IME_ACTION_DONE submit the
            // request and consume the event; other actions return false.
            if (actionId == R.id.action_forgot_done || actionId == EditorInfo.IME_NULL
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                submitForgotPassword();
                return true;
            }
            return false;
        }
    }

    class EmailTextWatcher implements TextWatcher {

        private EmailTextWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateEmail();
        }
    }

    class ForgotResultReceiver extends BroadcastReceiver {

        private ForgotResultReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Drops a null intent or any intent whose action is not the forgot-password result.
            if (intent == null || TextUtils.isEmpty(intent.getAction()) ||
                    !"CredentialService.RESULT_MXM_FORGOT_PASSWORD".equals(intent.getAction())) {
                return;
            }

            // Restores the content before handling either outcome, so the loader never stays up
            // after a result.
            showContent();
            MXMCoreCredential credential = (MXMCoreCredential) intent.getParcelableExtra("CredentialService.EXTRA_CREDENTIAL");

            // show the error message in the label
            if (credential.hasError()) {
                String message = credential.getError().getErrorDescription(getActivity());
                // The server message replaces the hint until the next edit, when validateEmail
                // restores it.
                emailFloat.getLabel().setText(message);
                emailFloat.getLabel().setTextColor(Color.RED);

            } else {
                Toast.makeText(getActivity(),
                        R.string.fragment_forgot_success,
                        Toast.LENGTH_SHORT).show();
                // On success the toast is shown first, then the enclosing dialog is closed; if
                // there is none, the failure is only logged.
                dismissParentDialog();
            }
        }

    }

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * Returns the fully qualified class name, with moreCharacters appended when it is non-null,
     * for use as a log tag.
     */
    public static String getTAG(String moreCharacters) {
        if (moreCharacters != null) {
            return MXMForgotPwdFragment.class.getName() + moreCharacters;
        } else {
            return MXMForgotPwdFragment.class.getName();
        }
    }

}
