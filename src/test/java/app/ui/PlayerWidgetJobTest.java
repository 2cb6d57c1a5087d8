package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;

import com.landalor.android.MediaPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** P7: the three player widgets show what plays, follow its changes, and their buttons command it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class PlayerWidgetJobTest {

    @Test
    public void theWidgetsShowWhatPlaysAndTheirNextButtonSkips() {
        Application app = RuntimeEnvironment.getApplication();
        FakeMediaStore store = FakeMediaStore.install();
        long[] tracks = {store.addTrack("Morning Song", "The Larks", "Dawn", "Pop", 30),
                store.addTrack("Noon Song", "The Larks", "Dawn", "Pop", 40)};
        MediaPlaybackService player = BoundService.create(MediaPlaybackService.class);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int[] ids = {widgets.createWidgets(PlayerAppWidget4x1.class, R.layout.widget_player_controller4x1, 1)[0],
                widgets.createWidgets(PlayerWidget4x2.class, R.layout.widget_player_controller4x2, 1)[0],
                widgets.createWidgets(PlayerAppWidget4x4.class, R.layout.widget_player_controller4x4, 1)[0]};
        ShadowLooper.idleMainLooper();
        assertTrue(Screen.texts(widgets.getViewFor(ids[0])).contains(app.getString(R.string.emptyplaylist)));

        SpotifyHelper.playTracks(app, tracks, 0);
        ShadowLooper.idleMainLooper();
        for (int id : ids) {
            assertTrue(Screen.texts(widgets.getViewFor(id)).containsAll(List.of("Morning Song", "The Larks")));
        }
        widgets.getViewFor(ids[1]).findViewById(R.id.player_appwidget_next).performClick();
        StartedServices.deliverTo(player);
        ShadowLooper.idleMainLooper();
        assertEquals("Noon Song", player.getTrackName());
        for (int id : ids) {
            assertTrue(Screen.texts(widgets.getViewFor(id)).contains("Noon Song"));
        }
    }
}
