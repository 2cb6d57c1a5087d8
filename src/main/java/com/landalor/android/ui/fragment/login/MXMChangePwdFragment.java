/*
 * Lets the user set a new password by typing it twice. Each field is re-checked as it changes, and
 * its label is tinted when it fails. A submit from the button or a keyboard action runs both
 * checks through accepts. A failure shows a dialog for the first failed check; otherwise a
 * non-cancelable progress dialog opens and CredentialService.startChangePassword is called. The
 * outcome arrives as a broadcast to resultReceiver, which is registered in onCreate and
 * unregistered in onDestroy. It closes the progress dialog, then either shows the server's error
 * or finishes the host activity.
 */
package com.landalor.android.ui.fragment.login;

import android.app.ProgressDialog;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AlertDialogs;
import app.ui.R;
import app.ui.CredentialService;
import app.ui.FloatLabelLayout;
import app.ui.TypefaceHelper;
import app.ui.LoginActivity;
import app.ui.SmartLockHelper;
import app.ui.ToolbarUtils;
import app.ui.ViewUtils;
import com.landalor.android.model.credential.MXMCoreCredential;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

public class MXMChangePwdFragment extends MXMFragment {

    private EditText passwordEditText;
    private FloatLabelLayout passwordFloat;
    private EditText retypeEditText;
    private FloatLabelLayout retypeFloat;
    private TextView submitButton;
    private String mail;
    /**
     * Created by submitChangePassword and cleared by hideProgressDialog. It is non-null only while
     * a request is pending.
     */
    private ProgressDialog progressDialog;
    private ChangePwdActionListener actionListener = new ChangePwdActionListener();


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // restore the mail from the saved state or get it from the device
        if (savedInstanceState != null) {
            mail = savedInstanceState.getString("com.landalor.android.ui.phone.MXMLoginActivity.MAIL");
        }
        // Used when the saved state held no mail, which includes first creation.
        if (mail == null) {
            mail = LoginActivity.getGoogleAccountEmail(getActivity());
        }

        //register the BroadcastReceiver
        IntentFilter resultFilter = new IntentFilter("CredentialService.RESULT_MXM_CHANGE_PASSWORD");
        // The overload taking RECEIVER_NOT_EXPORTED exists from API 33. The flag limits delivery
        // to broadcasts from this app, which CredentialService's result needs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(resultReceiver, resultFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(resultReceiver, resultFilter);
        }
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new Builder()
                .withLayout(R.layout.fragment_mxm_change_pwd)
                .build(getActivity(), container);

    }

    @Override
    public void ensureContentView() {

        super.ensureContentView();

        // On large screens the scroll view wraps its content and is centered instead of filling
        // the parent. Each LayoutParams type centers differently: gravity for Frame and Linear, a
        // rule for Relative. Any other type is left unchanged.
        if (ViewUtils.isLargeScreen(getActivity())) {
            ScrollView view = (ScrollView) getContentView();
            view.setFillViewport(false);
            if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }

        }

        // The top padding moves the form below the action bar, plus the status bar when that is
        // transparent. For example, a 56 px bar and a 24 px status bar add 80 px to the existing
        // top padding.
        int firstPadding = ToolbarUtils.getActionBarSize(getActivity());
        int lastPadding = getHostActivity().isStatusBarTransparent()
                ? firstPadding + ViewUtils.getStatusBarHeight(getActivity()) :
                firstPadding;
        getContentView().setPadding(
                getContentView().getPaddingLeft(),
                getContentView().getPaddingTop() + lastPadding,
                getContentView().getPaddingRight(),
                getContentView().getPaddingBottom());

        Typeface roboto = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity());

        // new password
        passwordFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_change_pwd_pwd_float);
        passwordFloat.getLabel().setTypeface(roboto);
        // retype pwd
        retypeFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_change_pwd_retype_pwd_float);
        retypeFloat.getLabel().setTypeface(roboto);

        // Both fields share one action listener. Each gets its own watcher, whose mode, 0 or 1,
        // picks the check to re-run.
        passwordEditText = passwordFloat.getEditText();
        passwordEditText.setTypeface(roboto);
        passwordEditText.setOnEditorActionListener(actionListener);
        passwordEditText.addTextChangedListener(new PasswordTextWatcher(0));

        retypeEditText = retypeFloat.getEditText();
        retypeEditText.setTypeface(roboto);
        retypeEditText.setOnEditorActionListener(actionListener);
        retypeEditText.addTextChangedListener(new PasswordTextWatcher(1));
        // Change pwd button
        submitButton = (TextView) getContentView().findViewById(R.id.fragment_change_pwd_btn);
        submitButton.setOnClickListener(actionListener);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Passing null runs both checks so the labels show their starting state, but it never
        // opens the error dialog, which only a submitButton argument triggers.
        accepts(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ToolbarUtils.setTitle(getHostActivity(), getActionBarTitle());
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate. The dialog is hidden so it does not outlive the
        // fragment if no result arrived.
        getActivity().unregisterReceiver(resultReceiver);
        // dismiss a progress dialog that is still showing
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putString("com.landalor.android.ui.phone.MXMLoginActivity.MAIL", mail);
    }

    /**
     * Applies LoginActivity.isValidPassword to the first field. It tints the label with the error
     * color or restores the hint color, and returns the result.
     */
    private boolean validatePassword() {

        final String pwd = passwordEditText.getText().toString();
        final boolean validPassword = LoginActivity.isValidPassword(pwd);

        if (!validPassword) {
            passwordFloat.getLabel().setTextColor(Color.parseColor("#E14B3E"));
        } else {
            passwordFloat.getLabel().setTextColor(getResources().getColor(R.color.mxm_edit_text_hint));
        }

        return validPassword;
    }

    /**
     * Passes only when the retype meets the same password rule and equals the first field exactly;
     * for example, "abc123" against "abc124" fails. Edits to the first field do not re-run this
     * check, so the retype label keeps its color until the retype changes or accepts runs.
     */
    private boolean validateRetype() {

        final String pwd = passwordEditText.getText().toString();
        final String confirm = retypeEditText.getText().toString();
        final boolean validPassword = LoginActivity.isValidPassword(confirm) && pwd.equals(confirm);

        if (!validPassword) {
            retypeFloat.getLabel().setTextColor(Color.parseColor("#E14B3E"));
        } else {
            retypeFloat.getLabel().setTextColor(getResources().getColor(R.color.mxm_edit_text_hint));
        }

        return validPassword;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.fragment_change_pwd_title);
    }

    /**
     * Both checks always run first so both labels are updated whatever the argument. The dialog
     * appears only for submitButton, and the length message takes priority over the retype
     * message. Returns true only when both checks pass.
     */
    @Override
    public boolean accepts(Object object) {

        final boolean validFirst = validatePassword();
        final boolean validSecond = validateRetype();

        if (object == submitButton) {

            // show an error dialog for the first failed check
            int stringId = -1;
            if (!validFirst) {
                stringId = R.string.sign_up_error_password_length;
            } else if (!validSecond) {
                stringId = R.string.sign_up_error_password_retype;
            }
            if (stringId != -1) {
                AlertDialogs.showAlertDialog(getActivity(),
                        getString(R.string.dialog_mxm_change_pwd_error_title),
                        getString(stringId),
                        getString(android.R.string.ok),
                        null, null);
            }

        }
        return (validFirst && validSecond);
    }

    /**
     * Does nothing if a check fails, since accepts has already shown the dialog. The progress
     * dialog cannot be cancelled, so it stays up until the result broadcast or onDestroy dismisses
     * it. The password sent is the first field's text.
     */
    public void submitChangePassword() {

        if (!accepts(submitButton)) {
            return;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.fragment_settings_account_switch_progress_msg);
        progressDialog.setMessage(getActivity().getString(R.string.fragment_settings_account_switch_progress_msg));
        progressDialog.show();
        // start the change password
        CredentialService.startChangePassword(getActivity(), passwordEditText.getText().toString());
    }

    /**
     * Safe to call repeatedly: the null check and reset make a second call a no-op.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignores a null intent or one whose action is not the change-password result, even
            // though the filter already restricts it.
            if (intent == null || TextUtils.isEmpty(intent.getAction()) ||
                    !"CredentialService.RESULT_MXM_CHANGE_PASSWORD".equals(intent.getAction())) {
                return;
            }

            // dismiss the progress dialog
            hideProgressDialog();

            final MXMCoreCredential mxmCredential = (MXMCoreCredential) intent.getParcelableExtra("CredentialService.EXTRA_CREDENTIAL");

            // On error the screen stays open so the user can retry. On success the activity is
            // finished, which also ends this fragment.
            if (mxmCredential.hasError()) {
                // error on change pwd
                AlertDialogs.showAlertDialog(getActivity(),
                        getString(R.string.dialog_mxm_change_pwd_error_title),
                        mxmCredential.getError().getErrorDescription(getActivity()),
                        getString(android.R.string.ok),
                        null, null);
            } else {

                // success, set the pending save flag
                SmartLockHelper.setPendingSave(true);
                // success, then close the screen
                Toast.makeText(getActivity(), R.string.fragment_change_password_success, Toast.LENGTH_SHORT).show();
                getActivity().finish();

            }
        }
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the menu, so this screen shows no options.
        menu.clear();
    }

    /**
     * Routes both the button click and the keyboard action to submitChangePassword.
     */
    class ChangePwdActionListener implements TextView.OnEditorActionListener, View.OnClickListener {

        private ChangePwdActionListener() {
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.fragment_change_pwd_btn) {
                submitChangePassword();
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // The custom action id, IME_NULL (a hardware Enter) and IME_ACTION_DONE all submit.
            // Returning true consumes the event; any other action returns false so the default
            // handling runs.
            if (actionId == R.id.action_change_pwd || actionId == EditorInfo.IME_NULL
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                submitChangePassword();
                return true;
            }
            return false;
        }
    }

    class PasswordTextWatcher implements TextWatcher {

        /**
         * Fixed at construction. Values other than 0 or 1 make afterTextChanged do nothing.
         */
        private int mode; // 0 -> password, 1 -> retype

        public PasswordTextWatcher(int mode) {
            this.mode = mode;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (mode) {
                case 0:
                    validatePassword();
                    break;
                case 1:
                    validateRetype();
                    break;

                default:
                    break;
            }
        }
    }


    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * Returns the fully qualified class name, with moreCharacters appended when it is non-null;
     * getTAG("#2") ends in "MXMChangePwdFragment#2".
     */
    public static String getTAG(String moreCharacters) {
        if (moreCharacters != null) {
            return MXMChangePwdFragment.class.getName() + moreCharacters;
        } else {
            return MXMChangePwdFragment.class.getName();
        }
    }

}
