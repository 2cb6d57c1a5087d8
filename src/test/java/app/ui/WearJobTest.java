package app.ui;

import static org.junit.Assert.*;

import android.app.Application;

import app.ui.testing.StartedServices;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** B6: the player's Wear card, on a device with Play services and no paired watch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class WearJobTest {

    @After
    public void servicesMissingAgain() {
        GooglePlayServicesUtil.setAvailabilityForTest(ConnectionResult.SERVICE_MISSING);
    }

    @Test
    public void playerCardReachesNoWatchAndNothingIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GooglePlayServicesUtil.setAvailabilityForTest(0);
        // What the app's player sends when a song starts.
        AndroidWearService.sendPlayerNotification(app, true, 10001, 1, 1, null, "Saltmarsh Morning",
                "Quillfeather Parade", "Tidelines", 212000, 0, 0);
        assertTrue(StartedServices.run(AndroidWearService.class) >= 1);
        assertTrue(WearUtils.getConnectedNodes() == null || WearUtils.getConnectedNodes().isEmpty());
        assertFalse("no card was sent, so no latest track", AndroidWearService.hasLatestTrack(app));
    }
}
