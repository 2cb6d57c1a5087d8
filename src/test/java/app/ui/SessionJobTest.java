package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** S5: keeping the session valid: the captcha the API asks for, the silent sign-in on resume. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class SessionJobTest {

    @Test
    public void captchaAfterRepeatedFailedSignInsBlocksUntilSolved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the local-api configuration before taking the session that the blocking is
        // checked on.
        Screen.until(() -> "local-api".equals(ConfigManager.getConfigName()));
        TokenSession session = BaseApplication.getUserSession().getSession();

        // Six wrong passwords make the local server demand a captcha, after which the session
        // reports itself blocked.
        for (int i = 0; i < 6; i++) {
            StartedServices.signIn("wren@example.test", "not-her-password");
        }
        assertTrue(session.isBlocked());
        Screen.until(() -> home.getSupportFragmentManager().findFragmentByTag("CAPTCHA_ALERT") != null);
        // blocked: nothing but token.get and captcha.post leaves the app
        int posts = LocalServerApp.server.callCount("credential.post");
        // While blocked, even a correct sign-in sends no credential.post, so the count stays
        // equal.
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        assertEquals(posts, LocalServerApp.server.callCount("credential.post"));

        CaptchaDialog dialog = (CaptchaDialog) home.getSupportFragmentManager().findFragmentByTag("CAPTCHA_ALERT");
        dialog.getDialog().findViewById(R.id.captcha_button).performClick();
        Screen.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("https://captcha.example/captcha.html?callback_url=mxm://captcha", page.getDataString());

        // the page answers through the app's link: a wrong answer keeps the session blocked
        Activity wrong = Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://captcha?response=wrong"))).setup().get();
        // The catcher activity finishes after handling the link, so finishing marks the wrong
        // answer as processed.
        Screen.until(wrong::isFinishing);
        assertTrue(session.isBlocked());
        // the answer to the challenge the server issued (what its page shows) unblocks it
        String challenge = LocalServerApp.server.getStore().captchaChallenge(BaseApplication.getUserSession().getUserToken());
        Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://captcha?response=" + challenge))).setup();
        Screen.until(() -> !session.isBlocked());
        // Once unblocked, the correct sign-in selects the account and the captcha dialog is gone.
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        assertTrue(UserAccountManager.hasSelectedAccount(app));
        assertFalse(CaptchaDialog.isCaptchaShowing());
    }

    @Test
    public void signedUpUserIsSignedInSilentlyWhenTheAppComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.until(() -> "local-api".equals(ConfigManager.getConfigName()));
        // registerMxmUser creates the account but leaves it unselected in the app, as the next
        // assertion checks.
        CredentialService.registerMxmUser(app, "Ada", "Lark", "ada@example.test", "ada-pass-1");
        assertFalse(UserAccountManager.hasSelectedAccount(app));

        // The stop and resume of the main screen is what triggers the silent sign-in; the wait
        // covers its request.
        home.pause().stop();
        home.restart().start().resume();
        Screen.until(() -> UserAccountManager.hasSelectedAccount(app));
        assertEquals("ada@example.test", UserAccountManager.getUserEmail(app, AccountType.MXM));
    }
}
