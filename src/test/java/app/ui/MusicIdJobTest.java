package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** L10 music ID: the recognition (its SDK a stand-in that finds no match) and the history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class MusicIdJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The music ID screen as the widget or a deep link opens it, listening at once. */
    private Activity listen(boolean microphone) throws Exception {
        SearchJobTest.appStarted();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, microphone);
        Activity screen = Robolectric.buildActivity(MusicIdActivity.class,
                MusicIdService.createActionCatcherIntent(app, true, false)).setup().get();
        StartedServices.run(MusicIdService.class);
        return screen;
    }

    @Test
    public void listeningFindsNoMatchAndSaysSoThenHistoryOpens() throws Exception {
        Activity screen = listen(true);
        String noMatch = app.getString(R.string.fragment_musicid_noresult_dialog_title) + "\n"
                + app.getString(R.string.fragment_musicid_noresult_dialog_message);
        Screen.await(screen, noMatch);

        StartedServices.signIn("tomas@example.test", "tomas-pass-1");
        shadowOf(screen).clickMenuItem(R.id.menu_history);
        assertEquals(HistoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutMicrophoneOrAccountTheScreenRefuses() throws Exception {
        Activity screen = listen(false);
        Screen.await(screen, app.getString(R.string.error_no_microphone));
        shadowOf(screen).clickMenuItem(R.id.menu_history);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
