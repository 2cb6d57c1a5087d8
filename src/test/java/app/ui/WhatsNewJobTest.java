/*
 * Starts MainActivity and brings it back to the front twice, collecting each start of
 * LockscreenPermissionActivity, which is the what's new screen. The updated run seeds version
 * preferences before the app starts, and must then see exactly one start whose source extra is
 * UPDATE. The fresh install seeds nothing and must see none.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


/** S3: after an update, the home screen's resume shows what is new (the lock screen lyrics), once. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewJobTest {

    /** The device ran 6.6.2 before this start. */
    public static class UpdatedApp extends LocalServerApp {
        @Override
        protected void beforeStart() {
            // commit writes synchronously, so the version is stored before the app's start reads
            // these preferences.
            getSharedPreferences("Global.GLOBAL_VERSION_SP", 0).edit()
                    .putInt("Global.GLOBAL_VERSION_SP.CURRENT_VERSION_CODE", 662)
                    .putString("Global.GLOBAL_VERSION_SP.CURRENT_VERSION_NAME", "6.6.2").commit();
        }
    }

    /** Starts the home screen, then returns to it twice; the what's new screen it opened, if any. */
    private static Intent whatsNewShown() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Intent found = null;
        // Drains starts after setup and after each of the first two resumes; the starts from the
        // last pause/resume are never drained or checked.
        for (int resume = 0; resume < 3; resume++) {
            Intent started;
            while ((started = shadowOf(home.get()).getNextStartedActivity()) != null) {
                // Every other start is drained and passed over; only the what's new screen's class
                // is counted.
                if (LockscreenPermissionActivity.class.getName().equals(started.getComponent().getClassName())) {
                    // A second what's new start anywhere in the rounds fails here, which enforces
                    // "once".
                    assertNull("shown once", found);
                    found = started;
                }
            }
            home.pause().resume();
        }
        return found;
    }

    @Test
    @Config(application = UpdatedApp.class)
    public void updateShowsWhatsNewOnce() {
        Intent whatsNew = whatsNewShown();
        // -1 as the default makes a start without the source extra fail; if nothing was shown,
        // whatsNew is null and the call itself fails the test.
        assertEquals(FloatingPermissionService.Entrypoint.UPDATE.ordinal(),
                whatsNew.getIntExtra("LockscreenPermissionActivity.EXTRA_SOURCE", -1));
    }

    @Test
    @Config(application = LocalServerApp.class)
    public void freshInstallShowsNoWhatsNew() {
        assertNull(whatsNewShown());
    }
}
