/*
 * Robolectric tests of the system broadcasts handled at install and upgrade, and of a preinstalled
 * build's code being sent with the first token. The preinstall tests set the static
 * PreinstallHelper.isPreinstalled and count the code.receipt.post calls on the local server.
 * notPreinstalled clears that flag after each test so it never carries over to other tests in the
 * JVM.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.landalor.android.scrobbler.notifications.MXMNotificationListenerService;

import app.ui.testing.StartedServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** B5: the install and upgrade broadcasts the system sends, and a preinstalled build's first start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class InstallJobTest {

    @After
    public void notPreinstalled() {
        PreinstallHelper.isPreinstalled = false;
    }

    @Test
    public void installReferrerIsKeptForTheTokenRequest() {
        Application app = RuntimeEnvironment.getApplication();
        // The referrer extra of the store's install broadcast.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        // Idling lets the receiver run before the stored referrer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=friend", ReferrerHelper.getReferrer(app));
    }

    @Test
    public void restartBroadcastRestartsTheEnabledNotificationListener() {
        Application app = RuntimeEnvironment.getApplication();
        // Marks this app's listener as enabled, in the "package/class" form the secure setting
        // uses.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + MXMNotificationListenerService.class.getName());
        // Drains services started earlier so the next one read is the broadcast's.
        while (shadowOf(app).getNextStartedService() != null) { }
        app.sendBroadcast(new Intent("com.landalor.android.lyrify.action.START_NOTIFICATION_LISTENER"));
        shadowOf(Looper.getMainLooper()).idle();
        // The restart broadcast must start the listener service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MXMNotificationListenerService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void preinstalledBuildSendsItsCodeAtTheFirstTokenAndStaysUncheckedWhenRefused() throws Exception {
        PreinstallHelper.isPreinstalled = true;
        // Signs in first so a token request happens, carrying the preinstall code.
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        // Exactly one PreinstallService start was queued and run.
        assertEquals(1, StartedServices.run(PreinstallService.class));
        assertEquals(1, LocalServerApp.server.callCount("code.receipt.post"));
        // The checked flag is not set after this send, so a later check can try again.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("PreinstallService", 0).getBoolean("checked", false));
    }

    @Test
    public void aResetCheckLetsAPreinstalledBuildSendItsCodeAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchJobTest.appStarted();
        // Marks the code as already redeemed before the reset.
        app.getSharedPreferences("PreinstallService", 0).edit().putBoolean("checked", true).commit(); // redeemed earlier
        // The reset must clear that mark; the flag is set only after it, right before the check.
        PreinstallHelper.resetPreinstallCheck(app);
        PreinstallHelper.isPreinstalled = true;
        PreinstallHelper.runPreinstallCheck(app);
        assertEquals(1, StartedServices.run(PreinstallService.class));
        // One post shows the reset check sent the code once more.
        assertEquals(1, LocalServerApp.server.callCount("code.receipt.post"));
    }
}
