/*
 * Lets the current user edit their profile. MXM accounts see name and password fields, and other
 * accounts see their username and sign-in provider; both get an activity-privacy switch. Views are
 * bound in ensureContentView and filled by fillForm, which reads them, so binding must come first.
 * Live FieldWatcher checks recolor labels, and submitChanges starts one ProfileEditService request
 * per changed setting, counting them in pendingRequests and showing a loading dialog.
 * ServiceResultReceiver counts results down and, at zero, dismisses the dialog after a minimum
 * delay and usually closes the screen. The receiver stays registered while requests are
 * outstanding, even across onStop.
 */
package com.landalor.android.ui.fragment.profile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.user.MXMCoreAccount;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.lang.ref.WeakReference;

import app.ui.AlertDialogs;
import app.ui.R;
import app.ui.BaseDialogFragment;
import app.ui.ColorUtils;
import android.support.v4.content.res.ResourcesCompat;
import app.ui.FloatLabelLayout;
import app.ui.TypefaceHelper;
import app.ui.LoginActivity;
import app.ui.WeakHandler;
import app.ui.ProfileEditService;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import app.ui.ViewUtils;

/**
 * Holds the form views, the loaded user and account, and the count of outstanding service
 * requests. The view fields are null until ensureContentView binds them, and the methods that
 * touch them assume it has run.
 */
public class ProfileEditFragment extends MXMFragment {

    /**
     * Current user, read once in onCreate. When it is null, fillForm returns early and the
     * account-type checks fall through to their exception path.
     */
    private MXMCoreUser user;
    /**
     * Stored account loaded from preferences. It is null until loaded, and submitChanges does
     * nothing while it is null. Its private flag is the baseline the switch is compared with.
     */
    private MXMCoreAccount account;

    /**
     * Handler for the delayed dismiss, replaced by a new one on each dismissLoadingDialog call.
     */
    private WeakHandler delayedTask;
    /**
     * Number of service requests started but not yet answered by a broadcast. It rises once per
     * startService and falls once per received result. It is saved and restored across recreation;
     * at zero, onStop may unregister the receiver and the loading dialog is dismissed.
     */
    private int pendingRequests;

    private FloatLabelLayout usernameFloat;
    private EditText usernameEdit;
    private TextView loggedWithText;
    private FloatLabelLayout firstNameFloat;
    private EditText firstNameEdit;
    private FloatLabelLayout lastNameFloat;
    private EditText lastNameEdit;
    private FloatLabelLayout pwdFloat;
    private EditText pwdEdit;
    private FloatLabelLayout retypePwdFloat;
    private EditText retypePwdEdit;
    private SwitchCompat activityCheckbox;
    private TextView activityText;
    private TextView submitButton;

    private LoadingDialogFragment loadingDialog;

    /**
     * One shared listener handles the submit click, the keyboard action on both password fields
     * and the activity switch.
     */
    private ActionListener actionListener = new ActionListener();

    @Override
    public String getActionBarTitle() {
        // If the string resource cannot be found, the stack trace is logged and null is returned.
        try {
            return getContext().getString(R.string.actionbar_title_profile_edit);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here so that fillForm, which runs later, can use it. A null user
        // leaves the form as laid out.
        user = MXMCoreUser.getInstance(getActivity());

        // Restoring the count lets results for requests made before recreation still bring it back
        // to zero.
        if (savedInstanceState != null) {
            pendingRequests = savedInstanceState.getInt("pendingRequests");
        }

        // The menu is requested only so onCreateOptionsMenu can clear it.
        setHasOptionsMenu(true);
    }

    /**
     * Constructs the content view for the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_profile_edit through the base class builder; the views inside are
        // bound later in ensureContentView.
        return new Builder()
                .withLayout(R.layout.fragment_profile_edit)
                .build(getActivity(), container);
    }

    /**
     * Setup views.
     */
    @Override
    public void ensureContentView() {
        // The base class must set up the content view first, since everything below reads
        // getContentView().
        super.ensureContentView();

        // The layout root must be a ScrollView or this cast throws.
        ScrollView view = (ScrollView) getContentView();

        // On large screens the scroll view stops stretching its content, shrinks to its content
        // height and is centered in its parent. Each parent type has its own LayoutParams class,
        // so frame, relative and linear parents are handled separately, and any other parent keeps
        // its params.
        if(ViewUtils.isLargeScreen(getActivity())) {
            view.setFillViewport(false);
            if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lpFrame = (FrameLayout.LayoutParams) view.getLayoutParams();
                lpFrame.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                lpFrame.gravity = Gravity.CENTER;
            } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lpRelative = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lpRelative.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                lpRelative.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lpLinear = (LinearLayout.LayoutParams) view.getLayoutParams();
                lpLinear.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                lpLinear.gravity = Gravity.CENTER;
            }
        }

        // With a transparent status bar, the first child's top margin grows by the status bar
        // height so the content does not sit under it. That child's params must be
        // MarginLayoutParams.
        if (getHostActivity().isStatusBarTransparent()) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getChildAt(0).getLayoutParams();
            lp.topMargin += ViewUtils.getStatusBarHeight(getActivity());
        }

        // The same Roboto typeface is applied to every label, edit field and text view below.
        Typeface tf = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity());

        usernameFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_profile_edit_username_float);
        // Each floating label is shown in upper case by rewriting its current text once here.
        usernameFloat.getLabel().setText(usernameFloat.getLabel().getText().toString().toUpperCase());
        usernameFloat.getLabel().setTypeface(tf);
        usernameEdit = usernameFloat.getEditText();
        usernameEdit.setTypeface(tf);

        loggedWithText = (TextView) getContentView().findViewById(R.id.fragment_profile_edit_logged_with);
        loggedWithText.setTypeface(tf);

        firstNameFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_profile_edit_firstname_float);
        firstNameFloat.getLabel().setText(firstNameFloat.getLabel().getText().toString().toUpperCase());
        firstNameFloat.getLabel().setTypeface(tf);
        firstNameEdit = firstNameFloat.getEditText();
        firstNameEdit.setTypeface(tf);
        // Each name and password field revalidates on every change, so its label color follows the
        // text live.
        firstNameEdit.addTextChangedListener(new FieldWatcher(FieldWatcher.FIRST_NAME_FIELD));

        lastNameFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_profile_edit_lastname_float);
        lastNameFloat.getLabel().setText(lastNameFloat.getLabel().getText().toString().toUpperCase());
        lastNameFloat.getLabel().setTypeface(tf);
        lastNameEdit = lastNameFloat.getEditText();
        lastNameEdit.setTypeface(tf);
        lastNameEdit.addTextChangedListener(new FieldWatcher(FieldWatcher.LAST_NAME_FIELD));

        pwdFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_profile_edit_pwd_float);
        pwdFloat.getLabel().setText(pwdFloat.getLabel().getText().toString().toUpperCase());
        pwdFloat.getLabel().setTypeface(tf);
        pwdEdit = pwdFloat.getEditText();
        pwdEdit.setTypeface(tf);
        // A keyboard action on either password field submits the form through
        // ActionListener.onEditorAction.
        pwdEdit.setOnEditorActionListener(actionListener);
        pwdEdit.addTextChangedListener(new FieldWatcher(FieldWatcher.PASSWORD_FIELD));

        retypePwdFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_profile_edit_retype_pwd_float);
        retypePwdFloat.getLabel().setText(retypePwdFloat.getLabel().getText().toString().toUpperCase());
        retypePwdFloat.getLabel().setTypeface(tf);
        retypePwdEdit = retypePwdFloat.getEditText();
        retypePwdEdit.setTypeface(tf);
        retypePwdEdit.setOnEditorActionListener(actionListener);
        // Uses the RETYPE_PASSWORD_FIELD watcher, so typing here re-runs validatePasswordRetype.
        retypePwdEdit.addTextChangedListener(new FieldWatcher(FieldWatcher.RETYPE_PASSWORD_FIELD));

        activityText = (TextView) getContentView().findViewById(R.id.fragment_profile_edit_activity);
        activityText.setTypeface(tf);
        activityCheckbox = (SwitchCompat) getContentView().findViewById(R.id.fragment_profile_edit_activity_checkbox);
        // Toggling the switch sends nothing by itself; submitChanges compares the switch with the
        // stored account flag.
        activityCheckbox.setOnCheckedChangeListener(actionListener);

        submitButton = (TextView) getContentView().findViewById(R.id.fragment_profile_edit_btn);
        // The same listener checks the view id, so only this button triggers a submit on click.
        submitButton.setOnClickListener(actionListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the views bound in ensureContentView and the user read in onCreate.
        fillForm();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Results are received from onStart until no request is outstanding at onStop, or until
        // onDestroy, so broadcasts for pending requests sent while stopped are still seen.
        IntentFilter filter = new IntentFilter();
        // Each service action is listened for, including the account fetch that fillForm may
        // start.
        filter.addAction("ProfileEditService.ACTION_CHANGE_USER_DETAILS");
        filter.addAction("ProfileEditService.ACTION_CHANGE_ACTIVITY_PRIVACY");
        filter.addAction("ProfileEditService.ACTION_CHANGE_PASSWORD");
        filter.addAction("ProfileEditService.ACTION_MISSING_ACCOUNT_DATA");

        // The null check keeps a receiver that stayed registered across onStop, because requests
        // were pending, from being registered a second time.
        if (getActivity() != null && receiver == null) {
            // A new receiver is made when none is registered. It holds the fragment only weakly, so
            // the registration does not keep the fragment alive.
            receiver = new ServiceResultReceiver(this);
            getActivity().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // While requests are outstanding, the receiver stays registered so their results can still
        // lower the count and dismiss the dialog.
        if (getActivity() != null && pendingRequests == 0) {
            // Unregisters the receiver from onStart once no result is outstanding. Otherwise it
            // stays registered until onDestroy.
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // Removes a receiver left registered because results never arrived. The null check avoids
        // unregistering again after onStop already did.
        if (getActivity() != null && receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key that onCreate reads back.
        outState.putInt("pendingRequests", pendingRequests);
    }

    /**
     * Fills the form from the current user and loads the account data, requesting it if missing.
     */
    public void fillForm() {

        // Without a user, the form stays as laid out and no account is loaded, so submitChanges
        // returns early.
        if (user == null) {
            return;
        }

        // Non-MXM accounts see only the username and a "logged with" line. The name and password
        // fields are hidden, and their validators all return true for such users.
        if (!isMxmUser()) {
            firstNameFloat.setVisibility(View.GONE);
            lastNameFloat.setVisibility(View.GONE);
            pwdFloat.setVisibility(View.GONE);
            retypePwdFloat.setVisibility(View.GONE);
            usernameFloat.setVisibility(View.VISIBLE);
            loggedWithText.setVisibility(View.VISIBLE);

            Drawable drawable = null;

            // Google is checked before Facebook; an account type matching neither leaves the text
            // and icon as laid out.
            if (isGoogleUser()) {
                loggedWithText.setText(R.string.fragment_settings_account_user_msg_google);
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.fragment_dialog_signin_button_google, getActivity().getTheme());
            } else if (isFacebookUser()) {
                loggedWithText.setText(R.string.fragment_settings_account_user_msg_facebook);
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bs_share_facebook, getActivity().getTheme());
            }

            if(drawable != null) {
                // The icon is sized to a 36 dp square in pixels. setCompoundDrawables uses the
                // bounds set on the drawable, so they must be set first.
                int size = (int) ViewUtils.dpToPx(36.0F, getActivity());
                drawable.setBounds(0, 0, size, size);
                loggedWithText.setCompoundDrawables(drawable, null, null, null);
            }

            usernameEdit.setText(user.getName());
        } else {
            usernameFloat.setVisibility(View.GONE);
            firstNameFloat.setVisibility(View.VISIBLE);
            lastNameFloat.setVisibility(View.VISIBLE);
            pwdFloat.setVisibility(View.VISIBLE);
            retypePwdFloat.setVisibility(View.VISIBLE);

            // Without a profile, the name fields stay empty.
            if (user.getProfile() != null) {
                firstNameEdit.setText(user.getProfile().getFirstName());
                lastNameEdit.setText(user.getProfile().getLastName());
            }
        }

        // With no stored account, the form cannot be submitted. The account is fetched through the
        // service and the request is counted. The checkbox is filled in later by
        // reloadAccount, when the result arrives.
        account = MXMCoreAccount.loadFromPreferences(getContext().getApplicationContext());
        if (account == null) {
            // The result comes back as a broadcast with this same action, which
            // ServiceResultReceiver uses to decide whether to close the screen.
            Intent intent = new Intent(getActivity(), ProfileEditService.class);
            intent.setAction("ProfileEditService.ACTION_MISSING_ACCOUNT_DATA");
            getActivity().startService(intent);
            pendingRequests++;
            showLoadingDialog();
        } else {
            // The switch starts at the account's private flag; submitChanges treats any later
            // difference from this flag as a change to send.
            activityCheckbox.setChecked(
                    account.getUser().getAuthorizations().isPrivate());
        }
    }

    @Override
    public boolean accepts(Object object) {

        // Non-MXM users always pass. For MXM users, both names must pass, and the password checks
        // apply only when a password was typed. Each failure returns at once, so later fields are
        // not checked or recolored.
        if (!isMxmUser()) {
            return true;
        }

        if (!validateFirstName()) {
            return false;
        }

        if (!validateLastName()) {
            return false;
        }

        if (!TextUtils.isEmpty(pwdEdit.getText())) {
            return validatePassword() && validatePasswordRetype();
        }

        return true;
    }

    private boolean validateFirstName() {

        if (!isMxmUser()) {
            return true;
        }

        // A failing first name turns label and hint red; passing restores the hint color resolved
        // from mxm_edit_text_hint.
        boolean validated = LoginActivity.isNonEmpty(firstNameEdit.getText().toString());

        if (!validated) {
            firstNameFloat.getLabel().setTextColor(Color.RED);
            firstNameFloat.getEditText().setHintTextColor(Color.RED);
        } else {
            int defaultColor = ColorUtils.resolveColor(getContext().getApplicationContext(), R.color.mxm_edit_text_hint);
            firstNameFloat.getLabel().setTextColor(defaultColor);
            firstNameFloat.getEditText().setHintTextColor(defaultColor);
        }

        return validated;
    }

    private boolean validateLastName() {

        if (!isMxmUser()) {
            return true;
        }

        // Same pattern as validateFirstName, but the check here is LoginActivity.hasText rather
        // than isNonEmpty.
        boolean validated = LoginActivity.hasText(lastNameEdit.getText().toString());

        if (!validated) {
            lastNameFloat.getLabel().setTextColor(Color.RED);
            lastNameFloat.getEditText().setHintTextColor(Color.RED);
        } else {
            int defaultColor = ColorUtils.resolveColor(getContext().getApplicationContext(), R.color.mxm_edit_text_hint);
            lastNameFloat.getLabel().setTextColor(defaultColor);
            lastNameFloat.getEditText().setHintTextColor(defaultColor);
        }

        return validated;
    }

    private boolean validatePassword() {

        if (!isMxmUser()) {
            return true;
        }

        // Only the label is recolored here, not the hint.
        boolean validated = LoginActivity.isValidPassword(pwdEdit.getText().toString());
        if (!validated) {
            pwdFloat.getLabel().setTextColor(Color.RED);
        } else {
            pwdFloat.getLabel().setTextColor(getContext().getColor(R.color.mxm_edit_text_hint));
        }

        return validated;
    }

    private boolean validatePasswordRetype() {

        if (!isMxmUser()) {
            return true;
        }

        String pwd = pwdEdit.getText().toString();
        String repwd = retypePwdEdit.getText().toString();

        // Passes only when the retyped text is itself a valid password and equals the first field
        // exactly. For example, "secret12" and "secret12 " differ by a trailing space, so equals
        // fails.
        boolean validated = LoginActivity.isValidPassword(repwd)
                && pwd.equals(repwd);
        if (!validated) {
            retypePwdFloat.getLabel().setTextColor(Color.RED);
        } else {
            retypePwdFloat.getLabel().setTextColor(getContext().getColor(R.color.mxm_edit_text_hint));
        }

        return validated;
    }

    /**
     * Reloads the stored account and updates the activity checkbox from it.
     *
     * @return true if the account data is available, false otherwise.
     */
    public boolean reloadAccount() {
        // Called by ServiceResultReceiver after the missing-account fetch finishes. A false
        // result, shown with a toast, means nothing was stored, and the receiver then closes the
        // screen.
        account = MXMCoreAccount.loadFromPreferences(getContext().getApplicationContext());
        if (account != null) {
            activityCheckbox.setChecked(
                    account.getUser().getAuthorizations().isPrivate());
            return true;
        } else {
            Toast.makeText(getActivity(), R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Whether the current user account is an MXM account.
     *
     * @return true if account is an MXM account, false otherwise.
     */
    public boolean isMxmUser() {
        try {
            // Any exception, such as from a null user or profile, is logged and the method returns
            // true, so such a user is handled as an MXM user.
            return user.getProfile().getAccountType().isMXM();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Whether the current user account is an Google Plus account.
     *
     * @return true if account is an Google Plus account, false otherwise.
     */
    public boolean isGoogleUser() {
        try {
            // As in isMxmUser, any exception while reading the account type is logged and true is
            // returned.
            return user.getProfile().getAccountType().isGooglePlus();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Whether the current user account is facebook user
     *
     * @return true if account is a facebook one
     */
    public boolean isFacebookUser() {
        try {
            // As in the other account-type checks, any exception is logged and true is returned.
            return user.getProfile().getAccountType().isFacebook();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Validates the form and starts a service request for each changed setting.
     */
    public void submitChanges() {

        // Nothing is sent until the account is loaded, because the privacy comparison below needs
        // it.
        if (account == null) {
            return;
        }

        boolean updatePassword = false;
        boolean updateUserDetails = false;
        boolean updateActivityPref = false;
        boolean isSwitchNeeded = false;

        // This first pass only decides what changed. Any exception here, such as from a null first
        // name on the profile, ends the submit with nothing sent.
        try {
            boolean errorPassword = !validatePassword();
            boolean errorRetypePassword = !validatePasswordRetype();

            // Both password checks passing marks a password update. For non-MXM users both return
            // true, but the send below also requires an MXM user.
            if (!errorPassword && !errorRetypePassword) {
                updatePassword = true;
            }

            // An error dialog appears only when an MXM user typed a password, and the first
            // failing check picks the message. For example, a valid password with a mismatched
            // retype shows the retype message.
            if (isMxmUser() && !TextUtils.isEmpty(pwdEdit.getText().toString())) {

                int msgId = -1;

                if (errorPassword) {
                    msgId = R.string.sign_up_error_password_length;
                } else if (errorRetypePassword) {
                    msgId = R.string.sign_up_error_password_retype;
                }

                if (msgId != -1) {
                    AlertDialogs.showAlertDialog(getActivity(),
                            getString(R.string.edit_profile_error),
                            getString(msgId),
                            getString(android.R.string.ok),
                            null, null);
                }
            }

            // Either name differing from the profile marks a details update. The comparison uses
            // the raw field text, before the trimming done when sending.
            if (isSwitchNeeded || !user.getProfile().getFirstName().equals(firstNameEdit.getText().toString())) {
                updateUserDetails = true;
            } else if (!user.getProfile().getLastName().equals(lastNameEdit.getText().toString())) {
                updateUserDetails = true;
            }

            // A privacy update is needed whenever the switch differs from the account's stored
            // flag.
            updateActivityPref = account.getUser().getAuthorizations().isPrivate() != activityCheckbox.isChecked();

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        //nothing to do
        if (!updatePassword && !updateUserDetails && !updateActivityPref) {
            return;
        }

        // Each request has its own try block, so a failure in one still lets the others start.
        // pendingRequests rises only after startService returns.
        try {
            if (updatePassword && isMxmUser()) {
                Intent intent = new Intent(getActivity(), ProfileEditService.class);
                intent.setAction("ProfileEditService.ACTION_CHANGE_PASSWORD");
                intent.putExtra("ProfileEditService.EXTRA_EMAIL",
                        user.getProfile().getEmail());
                intent.putExtra("ProfileEditService.EXTRA_PASSWORD",
                        pwdEdit.getText().toString());
                getActivity().startService(intent);
                pendingRequests++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (updateActivityPref) {
                Intent intent = new Intent(getActivity(), ProfileEditService.class);
                intent.setAction("ProfileEditService.ACTION_CHANGE_ACTIVITY_PRIVACY");
                intent.putExtra("ProfileEditService.EXTRA_WANTS_ACTIVITY_PRIVATE",
                        activityCheckbox.isChecked());
                getActivity().startService(intent);
                pendingRequests++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (updateUserDetails && isMxmUser()) {
                // Names are validated again here; if either fails, the details request is not
                // sent, while the other requests may already have started.
                if (validateFirstName() && validateLastName()) {
                    Intent intent = new Intent(getActivity(), ProfileEditService.class);
                    intent.setAction("ProfileEditService.ACTION_CHANGE_USER_DETAILS");
                    // Names are trimmed and runs of spaces are collapsed. For example, "  Mary
                    // Ann " becomes "Mary Ann".
                    String firstName = firstNameEdit.getText().toString().trim().replaceAll(" +", " ");
                    String lastName = lastNameEdit.getText().toString().trim().replaceAll(" +", " ");
                    intent.putExtra("ProfileEditService.EXTRA_FIRST_NAME",
                            firstName);
                    intent.putExtra("ProfileEditService.EXTRA_LAST_NAME",
                            lastName);
                    intent.putExtra("ProfileEditService.EXTRA_EMAIL",
                            user.getProfile().getEmail());
                    getActivity().startService(intent);
                    pendingRequests++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One dialog covers all requests. The count may also include an account fetch still
        // outstanding from fillForm.
        if (pendingRequests > 0) {
            showLoadingDialog();
        }
    }

    /**
     * Shows the loading dialog fragment.
     */
    private void showLoadingDialog() {
        try {
            // A dialog already present under the tag is reused, such as the retained one after
            // recreation. Orientation stays locked until dismissLoadingDialog unlocks it.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.findFragmentByTag("ProfileEditFragment.LoadingDialog") != null) {
                loadingDialog = (LoadingDialogFragment) fm.findFragmentByTag("ProfileEditFragment.LoadingDialog");
            } else {
                loadingDialog = new LoadingDialogFragment();
            }

            //lock orientation
            ViewUtils.lockOrientationToCurrent(getHostActivity());
            loadingDialog.show(fm, "ProfileEditFragment.LoadingDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismiss the loading dialog fragment.
     */
    private void dismissLoadingDialog(final long elapsedTime, final boolean clearStack) {

        // When detached, this returns without scheduling anything, so the dialog and orientation
        // lock stay as they are.
        if (getActivity() == null) {
            return;
        }

        //if the loading transition was too quick, wait a bit before dismiss
        long dismissTime = 0;
        // The dialog stays up for at least 1500 ms counting the service's elapsed time. For
        // example, elapsedTime 400 gives a 1100 ms delay, and 2000 gives 0.
        if (elapsedTime < 1500) {
            dismissTime = 1500 - elapsedTime;
        }

        try {
            // The runnable checks getActivity again because the fragment may detach during the
            // delay.
            delayedTask = new WeakHandler();
            delayedTask.postDelayedWeakly(new Runnable() {
                @Override
                public void run() {

                    if (getActivity() == null) {
                        return;
                    }

                    try {
                        // When the field is null, such as after recreation, the dialog is looked
                        // up by its tag.
                        if (loadingDialog == null) {
                            loadingDialog = (LoadingDialogFragment) getActivity().getSupportFragmentManager()
                                    .findFragmentByTag("ProfileEditFragment.LoadingDialog");
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismissAllowingStateLoss();
                            loadingDialog = null;
                        }

                        //release orientation
                        ViewUtils.unlockOrientation(getHostActivity());

                        // When clearStack is set, popping the back stack closes this screen after
                        // its requests finish.
                        if (clearStack) {
                            if (getHostActivity() != null) {
                                //close the fragment
                                getHostActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, dismissTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes whatever items the activity or other fragments added, so this screen shows none.
        if (menu != null) {
            menu.clear();
        }
    }

    class ActionListener
            implements View.OnClickListener,
            TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener {
        private ActionListener() {}

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fragment_profile_edit_btn) {
                submitChanges();
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Submits on the custom action id, on Done, or on IME_NULL, which is sent for the
            // Enter key. For a key event only the key down submits; the key up is consumed.
            if (actionId == EditorInfo.IME_NULL && event != null
                    && event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            // Any other action id returns false, so the editor handles the action itself.
            if (actionId == R.id.action_change_pwd ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_NULL) {

                submitChanges();
                return true;
            }

            return false;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if (id == R.id.fragment_profile_edit_activity_checkbox) {

            }
        }
    }

    /**
     * Receiver to handle service completion.
     */
    static class ServiceResultReceiver extends BroadcastReceiver {

        /**
         * Held weakly so a receiver that outlives the fragment does not keep it in memory.
         */
        private WeakReference<ProfileEditFragment> fragmentRef;

        public ServiceResultReceiver(ProfileEditFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final ProfileEditFragment fragment = fragmentRef.get();
            // Defaults to 0 when the extra is absent, which gives the full 1500 ms dismiss delay.
            final long elapsedTime = intent.getLongExtra("ProfileEditService.RESULT_ELAPSED_TIME", 0L);

            if (fragment == null) {
                return;
            }

            // Each broadcast answers one request, and only the last one dismisses the dialog.
            fragment.pendingRequests--;
            if (fragment.pendingRequests == 0) {
                // Closes the screen unless the last result was the account fetch and reloadAccount
                // found the account. reloadAccount runs only for that action. For example, a
                // successful fetch gives clearStack false and the form stays open, while a
                // password-change result gives true.
                boolean clearStack = !"ProfileEditService.ACTION_MISSING_ACCOUNT_DATA".equals(intent.getAction()) ||
                        !fragment.reloadAccount();
                fragment.dismissLoadingDialog(elapsedTime, clearStack);
            }
        }
    }

    /**
     * Fragment to display the loading dialog
     */
    public static class LoadingDialogFragment extends BaseDialogFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained so the same instance survives a configuration change and is found again by
            // tag.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dlg = new ProgressDialog(getActivity());
            dlg.setIndeterminate(true);
            // Not cancelable, so only dismissLoadingDialog removes it.
            dlg.setCancelable(false);
            dlg.setTitle(R.string.fragment_settings_account_switch_progress_msg);
            dlg.setMessage(getActivity().getString(R.string.fragment_settings_account_switch_progress_msg));
            return dlg;
        }

        @Override
        public void onDestroyView() {
            // Clearing the dismiss message before the view is torn down keeps a retained dialog
            // from being dismissed when its view is destroyed on rotation.
            if (getDialog() != null && getShowsDialog()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }

    class FieldWatcher implements TextWatcher {

        public static final int PASSWORD_FIELD = 0;
        public static final int RETYPE_PASSWORD_FIELD = 1;
        public static final int FIRST_NAME_FIELD = 2;
        public static final int LAST_NAME_FIELD = 3;

        /**
         * Selects which validator afterTextChanged runs; a value matching no constant runs none.
         */
        private int fieldIndex;

        public FieldWatcher(int fieldIndex) {
            this.fieldIndex = fieldIndex;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //just overriding
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //just overriding
        }

        @Override
        public void afterTextChanged(Editable s) {

            try {
                // The validator's result is dropped, so typing only recolors labels and never
                // blocks anything. Any exception a validator throws is logged and ignored.
                switch (fieldIndex) {
                    case FIRST_NAME_FIELD:
                        validateFirstName();
                        break;

                    case LAST_NAME_FIELD:
                        validateLastName();
                        break;

                    case PASSWORD_FIELD:
                        validatePassword();
                        break;

                    case RETYPE_PASSWORD_FIELD:
                        validatePasswordRetype();
                        break;

                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The currently registered receiver, or null when none is registered. onStart, onStop and
     * onDestroy keep it in step with the registration.
     */
    private ServiceResultReceiver receiver;

    /**
     * Get the TAG for this Fragment .
     *
     * @return The TAG which refers to this Fragment TAG.
     */
    public static String getTAG() {
        // With no suffix, the result is the bare class name.
        return getTAG(null);
    }

    /**
     * Get the TAG for this Fragment .
     *
     * @param appendTag the suffix
     * @return The TAG which refers to this Fragment TAG.
     */
    public static String getTAG(String appendTag) {
        // The tag is the class name plus an optional suffix. For example, getTAG("_x") gives
        // "com.landalor.android.ui.fragment.profile.ProfileEditFragment_x", and null gives the
        // bare name.
        if (appendTag != null)
            return ProfileEditFragment.class.getName() + appendTag;
        else
            return ProfileEditFragment.class.getName();
    }
}
