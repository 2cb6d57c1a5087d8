/*
 * Robolectric tests that drive the login activity through e-mail sign-in, the Facebook and Google
 * buttons, Smart Lock, sign-up, forgot-password, change-password and log-out against the
 * LocalServerApp server. Each test checks the selected account, the dialog, toast or label text
 * and the server's call counts. The helpers build the screen from the sign-in deep link and fill
 * FloatLabelLayout fields. After a submit click they run the queued CredentialService work through
 * StartedServices and then idle the main looper, so results reach the UI before any assertion. The
 * screen field keeps the latest controller so a test can destroy it before opening another. The
 * @After method puts the Facebook and Play services test settings back to their defaults, so one
 * test's choice does not carry into the next.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** C13-C16: sign in with e-mail, Facebook/Google stand-ins and Smart Lock, sign up, passwords, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class SignInJobTest {
    /**
     * The Robolectric application, used to resolve string resources and to query
     * UserAccountManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the login activity most recently built by openEmailForm, and null before that;
     * tests call pause().stop().destroy() on it before opening a second screen.
     */
    private ActivityController<LoginActivity> screen;

    @After
    public void resetStandIns() {
        // A null login result makes a Facebook click yield no account, and SERVICE_MISSING is the
        // state in which the Google button stays hidden; each test starts from both.
        LoginManager.setLoginResultForTest(null);
        GooglePlayServicesUtil.setAvailabilityForTest(ConnectionResult.SERVICE_MISSING);
    }

    /** The login screen as the sign-in deep link opens it, showing the e-mail form. */
    private LoginActivity openEmailForm() throws Exception {
        // The deep link goes through the catcher activity, and its next started intent is used to
        // build LoginActivity, so the screen gets the same intent the link produces.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://view/signin"));
        Activity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class, link).setup().get();
        screen = Robolectric.buildActivity(LoginActivity.class, shadowOf(catcher).getNextStartedActivity()).setup();
        LoginActivity login = screen.get();
        // The click swaps to the e-mail form, and Screen.until polls because the new layout need
        // not be shown at once.
        login.findViewById(R.id.fragment_signin_singin).performClick();
        Screen.until(() -> login.findViewById(R.id.fragment_signin_musixmatch_layout).isShown());
        return login;
    }

    /**
     * floatLabel is the id of a FloatLabelLayout, and the text goes into its inner EditText.
     */
    private static void type(Activity a, int floatLabel, String text) {
        ((FloatLabelLayout) a.findViewById(floatLabel)).getEditText().setText(text);
    }

    /**
     * Returns the activity whether or not sign-in worked, so callers judge the outcome from
     * isFinishing or the latest dialog. The click only queues the request; StartedServices.run
     * performs it and idleMainLooper delivers the callbacks.
     */
    private LoginActivity signIn(String email, String password) throws Exception {
        LoginActivity login = openEmailForm();
        type(login, R.id.fragment_signin_email_float, email);
        type(login, R.id.fragment_signin_pwd_float, password);
        login.findViewById(R.id.fragment_signin_btn).performClick();
        StartedServices.run(CredentialService.class);
        ShadowLooper.idleMainLooper();
        return login;
    }

    /**
     * Returns null when no dialog has been shown, otherwise the text of the dialog's standard
     * android.R.id.message view.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void signInWithEmailAndPasswordSelectsTheAccount() throws Exception {
        LoginActivity login = signIn("wren@example.test", "wren-pass-1");
        // A successful sign-in finishes the screen with RESULT_OK and selects the MXM account,
        // whose user name comes from the server.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(AccountType.MXM, UserAccountManager.getSelectedAccount(app));
        assertEquals("Wren Halloway", UserAccountManager.getUserName(app, AccountType.MXM));
    }

    @Test
    public void refusedSignInsShowTheirErrorAndStaySignedOut() throws Exception {
        LoginActivity login = signIn("wren@example.test", "not-her-password");
        assertEquals("Wrong email or password.", dialogMessage());
        assertFalse(login.isFinishing());
        // A wrong password is refused by the server, so exactly one credential.post was made.
        assertEquals(1, LocalServerApp.server.callCount("credential.post"));

        login = signIn("wren-at-example", "wren-pass-1");
        assertEquals(app.getString(R.string.sign_up_error_email), dialogMessage());
        // The malformed address is rejected before any request: the count stays at 1 from the
        // earlier attempt, and no account is selected.
        assertEquals(1, LocalServerApp.server.callCount("credential.post"));
        assertEquals(AccountType.NONE, UserAccountManager.getSelectedAccount(app));
    }

    @Test
    public void facebookSignInCancelledOrRefusedStaysSignedOut() throws Exception {
        LoginActivity login = openEmailForm();
        // Back returns from the e-mail form to the layout with the account buttons.
        login.onBackPressed();
        login.findViewById(R.id.account_buttons_facebook).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(login.findViewById(R.id.fragment_signin_layout).isShown());
        // With no login result set, the Facebook click leaves the screen on the button layout and
        // queues no CredentialService, so run reports 0.
        assertEquals(0, StartedServices.run(CredentialService.class));

        // A Facebook account (the stand-in's test setter): its token goes to the server, which
        // cannot check it with Facebook and refuses it.
        LoginManager.setLoginResultForTest(new LoginResult(new AccessToken("fb-token", "app", "fb-user", null, null, null, null, null)));
        login.findViewById(R.id.account_buttons_facebook).performClick();
        // Polls because the service is queued only after the Facebook callback has run.
        Screen.until(() -> StartedServices.run(CredentialService.class) == 1);
        Screen.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The error toast formats the FACEBOOK account type's name into the credential-post error
        // string.
        assertEquals(app.getString(R.string.fragment_settings_account_credential_post_error, AccountType.FACEBOOK.toString()),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, LocalServerApp.server.callCount("credential.post"));
        assertEquals(AccountType.NONE, UserAccountManager.getSelectedAccount(app));
        assertFalse(login.isFinishing());
    }

    @Test
    public void googleButtonShowsOnlyWithPlayServicesAndItsSignInCancelledStaysSignedOut() throws Exception {
        LoginActivity login = openEmailForm();
        login.onBackPressed();
        // With the default SERVICE_MISSING the Google layout is hidden.
        assertFalse(login.findViewById(R.id.account_buttons_google_layout).isShown());

        GooglePlayServicesUtil.setAvailabilityForTest(ConnectionResult.SUCCESS);
        // The screen is rebuilt after availability changes to SUCCESS, and the button is checked
        // on the new one.
        screen.pause().stop().destroy();
        LoginActivity withPlayServices = openEmailForm();
        withPlayServices.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(withPlayServices.findViewById(R.id.account_buttons_google_layout).isShown());
        withPlayServices.findViewById(R.id.account_buttons_google).performClick();
        // The Google button starts an activity for result, whose intent carries the GOOGLE_SIGN_IN
        // action.
        ShadowActivity.IntentForResult picker = shadowOf(withPlayServices).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", picker.intent.getAction());
        // Feeding RESULT_CANCELED back returns the screen to the button layout and selects no
        // account.
        shadowOf(withPlayServices).receiveResult(picker.intent, Activity.RESULT_CANCELED, new Intent());
        ShadowLooper.idleMainLooper();
        assertTrue(withPlayServices.findViewById(R.id.fragment_signin_layout).isShown());
        assertEquals(AccountType.NONE, UserAccountManager.getSelectedAccount(app));
    }

    @Test
    public void smartLockSavesTheCredentialAndFillsTheNextSignIn() throws Exception {
        // Smart Lock needs Play services, so availability is set before the sign-in that saves the
        // credential.
        GooglePlayServicesUtil.setAvailabilityForTest(ConnectionResult.SUCCESS);
        assertTrue(signIn("wren@example.test", "wren-pass-1").isFinishing());
        screen.pause().stop().destroy();
        LoginActivity next = openEmailForm();
        // The next e-mail form is filled with the saved credential; the test waits on the password
        // field and then reads the address.
        Screen.until(() -> "wren-pass-1".equals(((FloatLabelLayout) next.findViewById(R.id.fragment_signin_pwd_float)).getEditText().getText().toString()));
        assertEquals("wren@example.test", ((FloatLabelLayout) next.findViewById(R.id.fragment_signin_email_float)).getEditText().getText().toString());
    }

    @Test
    public void signUpCreatesTheAccountAndRefusesATakenEmail() throws Exception {
        // The first address is new and the second belongs to an existing account, with the same
        // name and password both times. After the loop the latest dialog comes from the second
        // round.
        for (String email : new String[]{"robin@example.test", "wren@example.test"}) {
            LoginActivity login = openEmailForm();
            login.onBackPressed();
            login.findViewById(R.id.fragment_signin_signup).performClick();
            Screen.until(() -> login.findViewById(R.id.fragment_signup_btn) != null);
            type(login, R.id.fragment_signup_firstname_float, "Robin");
            type(login, R.id.fragment_signup_lastname_float, "Ashby");
            type(login, R.id.fragment_signup_email_float, email);
            type(login, R.id.fragment_signup_pwd_float, "robin-pass-1");
            login.findViewById(R.id.fragment_signup_btn).performClick();
            StartedServices.run(CredentialService.class);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(app.getString(R.string.error_code_email_already_in_use), dialogMessage());
        // Signing in as the first address proves that the first round created the account with the
        // typed name.
        StartedServices.signIn("robin@example.test", "robin-pass-1");
        assertEquals("Robin Ashby", UserAccountManager.getUserName(app, AccountType.MXM));
    }

    @Test
    public void forgotPasswordAcknowledgesAKnownEmailOnly() throws Exception {
        LoginActivity login = openEmailForm();
        login.findViewById(R.id.fragment_signin_forgot_password).performClick();
        // Forgot-password opens a dialog, and the test waits until its done button exists.
        Screen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.fragment_forgot_done_btn) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        FloatLabelLayout email = (FloatLabelLayout) dialog.findViewById(R.id.fragment_forgot_email_float);
        email.getEditText().setText("nobody@example.test");
        dialog.findViewById(R.id.fragment_forgot_done_btn).performClick();
        StartedServices.run(CredentialService.class);
        ShadowLooper.idleMainLooper();
        // An unknown address shows the error on the field's label, not in a dialog.
        assertEquals(app.getString(R.string.error_code_wrong_email_or_password), email.getLabel().getText().toString());

        email.getEditText().setText("wren@example.test");
        dialog.findViewById(R.id.fragment_forgot_done_btn).performClick();
        StartedServices.run(CredentialService.class);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.fragment_forgot_success), ShadowToast.getTextOfLatestToast());
        // A known address gives the success toast and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void changePasswordFromTheProfileMenuTakesTheNewPassword() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        // The screen is opened straight into the change-password form through the DIALOG_TYPE
        // extra, which holds the ordinal of CHANGE_PASSWORD.
        Intent changeIntent = new Intent(app, LoginActivity.class).putExtra(LoginActivity.DIALOG_TYPE, LoginActivity.DialogType.CHANGE_PASSWORD.ordinal());
        LoginActivity change = Robolectric.buildActivity(LoginActivity.class, changeIntent).setup().get();
        type(change, R.id.fragment_change_pwd_pwd_float, "wren-pass-2");
        type(change, R.id.fragment_change_pwd_retype_pwd_float, "wren-pass-3");
        change.findViewById(R.id.fragment_change_pwd_btn).performClick();
        // Mismatched entries are refused before any service runs, with the retype error in a
        // dialog.
        assertEquals(app.getString(R.string.sign_up_error_password_retype), dialogMessage());
        type(change, R.id.fragment_change_pwd_retype_pwd_float, "wren-pass-2");
        change.findViewById(R.id.fragment_change_pwd_btn).performClick();
        StartedServices.run(CredentialService.class);
        Screen.until(change::isFinishing);
        assertEquals(app.getString(R.string.fragment_change_password_success), ShadowToast.getTextOfLatestToast());

        // Afterwards the old password is refused and the new one accepted.
        assertFalse(signIn("wren@example.test", "wren-pass-1").isFinishing());
        assertTrue(signIn("wren@example.test", "wren-pass-2").isFinishing());
    }

    @Test
    public void logOutClearsTheAccountHereAndOnTheServer() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        // The logout activity shows its confirmation dialog on setup, and the positive button
        // queues the CredentialService work.
        Activity logout = Robolectric.buildActivity(MXMLogoutActivity.class).setup().get();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_account_confirm_btn_positive).performClick();
        StartedServices.run(CredentialService.class);
        Screen.until(logout::isFinishing);
        assertEquals(AccountType.NONE, UserAccountManager.getSelectedAccount(app));
        // After log-out the account is NONE and a token request through the API no longer
        // succeeds.
        assertFalse(MxmApplication.getApi().getUserOauthTokens(app, new MXMTurkey(RequestPriority.FOREGROUND)).getStatusCode().isSuccess());
    }
}
