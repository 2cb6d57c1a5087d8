/*
 * Tests the player screen's menu: its queue entry and the equalizer entry in the overflow menu.
 * The setup queues three tracks in a bound MediaPlaybackService and opens the PlblActivity, so
 * each test starts with the first track playing. Robolectric only records started activities, so
 * each test builds the next screen from the captured intent. Assertions then read the service's
 * queue or the equalizer screen's views and dialogs.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.landalor.android.MediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;

/** P4 and P5: the player's menu opens the play queue (reordered by dragging) and the equalizer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class PlayerMenuJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlaybackService player;
    /**
     * Ids of the three queued tracks in queue order; the drag test compares the reordered queue
     * against them.
     */
    private long[] tracks;
    private PlblActivity plbl;

    @Before
    public void playing() {
        FakeMediaStore store = FakeMediaStore.install();
        tracks = new long[]{store.addTrack("Morning Song", "The Larks", "Dawn", "Pop", 30),
                store.addTrack("Noon Song", "The Larks", "Dawn", "Pop", 40),
                store.addTrack("Evening Song", "The Owls", "Dusk", "Rock", 50)};
        player = BoundService.create(MediaPlaybackService.class);
        SpotifyHelper.playTracks(app, tracks, 0);
        plbl = Screen.opened(PlblActivity.class);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theQueueListsThePlayingTracksAndADragReordersThem() throws Exception {
        shadowOf(plbl).clickMenuItem(R.id.menu_queue);
        Intent edit = shadowOf(plbl).getNextStartedActivity();
        // The menu's intent is resolved through the package manager, and the resulting activity
        // class is set on it before the screen is built.
        edit.setClassName(app, app.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        // The queue screen is an AlbumDetailActivity built from that intent.
        AlbumDetailActivity queue = Robolectric.buildActivity(AlbumDetailActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        // await returns the texts on screen, used here to check the tracks' order.
        List<String> shown = Screen.await(queue, "Now playing", "Morning Song", "Noon Song", "Evening Song");
        assertTrue(shown.indexOf("Morning Song") < shown.indexOf("Noon Song") && shown.indexOf("Noon Song") < shown.indexOf("Evening Song"));
        ListView list = queue.findViewById(R.id.fragment_track_touch_interceptor);
        View from = list.getChildAt(0), to = list.getChildAt(2);
        long t = SystemClock.uptimeMillis();
        // All three touch events share this x near the list's right edge, so the gesture moves
        // only vertically.
        int x = list.getWidth() - 5;
        // Down on row 0, move to row 2, up there: the first track is dragged to the third place.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, to.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, to.getTop() + 5, 0));
        ShadowLooper.idleMainLooper();
        // Trace: Morning, Noon, Evening with Morning moved to the end gives Noon, Evening,
        // Morning; the playing track, Morning, is now at position 2.
        assertArrayEquals(new long[]{tracks[1], tracks[2], tracks[0]}, player.getQueue());
        assertEquals(2, player.getQueuePosition());
        // The list redraws after the drop, so the test waits until Morning is listed below
        // Evening.
        Screen.until(() -> Screen.texts(queue).indexOf("Morning Song") > Screen.texts(queue).indexOf("Evening Song"));
    }

    /**
     * Opens the overflow menu, taps Equalizer in the dialog it shows, checks the started intent
     * targets EqualizerActivity and builds that screen; the three equalizer tests share it.
     */
    private EqualizerActivity openEqualizer() {
        shadowOf(plbl).clickMenuItem(R.id.menu_overflow);
        ShadowLooper.idleMainLooper();
        Screen.click(Screen.dialog(), "Equalizer");
        Intent open = shadowOf(plbl).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), open.getComponent().getClassName());
        EqualizerActivity equalizer = Robolectric.buildActivity(EqualizerActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        return equalizer;
    }

    @Test
    public void theEqualizerShowsTheBandsOfThePlayersSessionLockedWithoutPremium() {
        // Registers an equalizer with Robolectric's audio effect shadow; without this registration
        // the device has no equalizer, which the next two tests rely on.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_EQUALIZER.toString(),
                "e25aa840-543b-11df-98a5-0002a5d5c51b", "Insert", "Equalizer", "Device"));
        EqualizerActivity equalizer = openEqualizer();
        assertEquals(app.getString(R.string.menu_item_label_equalizer), equalizer.getSupportActionBar().getTitle().toString());
        // The screen is expected to show five bands for the shadow equalizer.
        assertEquals(5, ((ViewGroup) equalizer.findViewById(R.id.fragment_equalizer_bands_layout)).getChildCount());
        assertTrue(AudioEffectManager.getInstance(app).isInitialized());
        // Presets and bass boost stay disabled because no premium is set up here.
        assertFalse(equalizer.findViewById(R.id.fragment_equalizer_preset_spinner).isEnabled());
        assertFalse(equalizer.findViewById(R.id.fragment_equalizer_bass_boost_knob).isEnabled());
    }

    @Test
    public void aDeviceWithoutAnEqualizerSaysSo() {
        EqualizerActivity equalizer = openEqualizer();
        // With no equalizer registered, the init error dialog shows, and its OK finishes the
        // screen.
        assertTrue(Screen.texts(Screen.dialog()).contains(app.getString(R.string.fragment_equalizer_init_error_title)));
        Screen.click(Screen.dialog(), app.getString(android.R.string.ok));
        assertTrue(equalizer.isFinishing());
    }

    @Test
    public void theEqualizerErrorShowsOnceSoItsOkLeavesNoDialogOpen() {
        openEqualizer();
        Screen.click(Screen.dialog(), app.getString(android.R.string.ok));
        ShadowLooper.idleMainLooper();
        // Every dialog shown during the test must now be closed, so the error was not shown a
        // second time behind the first.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }
}
