/*
 * Checks the home screen of the lockscreen-only build, reached through the catcher's home link,
 * with LockscreenApp as the application. The first test drives views by id and reads the activity
 * starts that each tap records. The second test sets a tall screen, finds its entries by their
 * shown text, and signs in and out through the real login form, the logout dialog and
 * CredentialService. In the second test the steps depend on order: the same avatar opens the login
 * screen while signed out, and the logout screen once the sign-in has selected an account.
 */
package com.landalor.android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landalor.android.ui.lockscreen.LockscreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.ui.UserAccountManager;
import app.ui.AccountType;
import app.ui.CredentialService;
import app.ui.LocalServerApp;
import app.ui.LockscreenJobTest;
import app.ui.LockscreenConfig;
import app.ui.LoginActivity;
import app.ui.MXMLogoutActivity;
import app.ui.R;
import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** C24: the lockscreen-only build's home (LockscreenMainActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(application = LockscreenHomeJobTest.LockscreenApp.class)
public class LockscreenHomeJobTest {
    /** The lockscreen-only build (LockscreenConfig) started on the local API server, as LocalServerApp starts the app. */
    public static class LockscreenApp extends LockscreenConfig {
        /**
         * The server is started before super.onCreate, so anything the build's own setup asks of
         * the API already finds it running.
         */
        @Override
        public void onCreate() {
            LocalServerApp.startServer(this);
            super.onCreate();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks, idles the main looper so any work the click posted is done, then takes the next
     * recorded activity start. It returns null when the tap starts nothing, as for the lockscreen
     * switch, whose result is ignored.
     */
    private Intent tap(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void homeShowsTheLockscreenSwitchSignInAndSupport() throws Exception {
        // In this build the home link starts LockscreenMainActivity rather than MainActivity,
        // which the next lines assert.
        Activity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://home"))).setup().get();
        Intent start = shadowOf(catcher).getNextStartedActivity();
        assertEquals(LockscreenMainActivity.class.getName(), start.getComponent().getClassName());
        // The home screen is built from the recorded intent, so it receives whatever extras the
        // catcher set.
        LockscreenMainActivity home = Robolectric.buildActivity(LockscreenMainActivity.class, start).setup().get();
        assertTrue(((TextView) home.findViewById(R.id.about_version)).getText().toString().contains("(670)"));

        // The lockscreen's needs are granted before the switch is tapped, because the assertion
        // right after expects the tap alone to have turned the lockscreen on.
        LockscreenJobTest.grantLockscreenNeeds();
        tap(home, R.id.fragment_settings_lockscreen_content_layout);
        assertTrue(LockscreenManager.isLockscreenEnabled(app));

        // While signed out, the avatar opens the login screen, titled with the e-mail login
        // message.
        Intent login = tap(home, R.id.avatar_view);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(app.getString(R.string.lockscreen_settings_login_with_email_message), login.getStringExtra(LoginActivity.EXTRA_TITLE));
        // Support opens a send-to intent, while the feedback entry opens the forum link as its
        // data.
        assertEquals(Intent.ACTION_SENDTO, tap(home, R.id.support_label).getAction());
        assertEquals("https://forum.example/category/127/lyrics-lockscreen-for-android", tap(home, R.id.feedback_label).getDataString());
    }

    /**
     * The qualifier gives a 400 by 900 dp screen, and the entries are found by their shown text
     * rather than by their ids.
     */
    @Test
    @Config(qualifiers = "w400dp-h900dp")
    public void entriesShowTheirTextsAndTheirTapsSignInGetSupportAndLogOut() throws Exception {
        Robolectric.buildActivity(MXMActionCatcherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://home"))).setup();
        LockscreenMainActivity home = Screen.opened(LockscreenMainActivity.class);
        assertTrue(Screen.texts(home).containsAll(Arrays.asList("Lyrics on your lockscreen", "Tap the picture to log in or out")));
        ScrollView scroll = home.findViewById(R.id.scroll_view);
        // Scrolls by the content's full height so the lower entries come into view before their
        // texts are read.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        assertTrue(Screen.texts(home).containsAll(Arrays.asList("Contact support", "Feedback forum", "About")));
        View avatar = home.findViewById(R.id.avatar_view);
        // The avatar must be laid out with a real size, not only present in the view tree, for a
        // user to be able to tap it.
        assertTrue(avatar.isShown() && avatar.getWidth() > 0 && avatar.getHeight() > 0);
        Screen.click(home, "Contact support");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(home).getNextStartedActivity().getAction());

        avatar.performClick();
        LoginActivity login = Screen.opened(LoginActivity.class);
        StartedServices.signInOnTheForm(login, "wren@example.test", "wren-pass-1");
        // Signing in through the form must leave the e-mail account type selected.
        assertEquals(AccountType.MXM, UserAccountManager.getSelectedAccount(app));

        // The same avatar, now that an account is selected, opens the logout screen instead of the
        // login screen.
        avatar.performClick();
        Screen.opened(MXMLogoutActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_account_confirm_btn_positive).performClick();
        // Confirming the dialog records a CredentialService start, which is run by hand; the
        // account then goes back to NONE, and the test waits for that.
        StartedServices.run(CredentialService.class);
        Screen.until(() -> UserAccountManager.getSelectedAccount(app) == AccountType.NONE);
    }
}
