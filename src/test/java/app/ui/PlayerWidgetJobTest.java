/*
 * Checks the home screen player widgets against a bound MediaPlaybackService, using Robolectric's
 * shadow AppWidgetManager, which inflates each provider's layout so its texts and views can be
 * read. The first test places the 4x1, 4x2 and 4x4 widgets and starts a two-track queue. It checks
 * that all three show the playing track, and that one widget's next button skips the track and
 * updates all three. The second test lays the 4x1 widget out at its declared minimum size and
 * checks that its title and three buttons are visible within it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;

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
        // One widget of each size; [0] takes the single id each createWidgets call returns.
        int[] ids = {widgets.createWidgets(PlayerAppWidget4x1.class, R.layout.widget_player_controller4x1, 1)[0],
                widgets.createWidgets(PlayerWidget4x2.class, R.layout.widget_player_controller4x2, 1)[0],
                widgets.createWidgets(PlayerAppWidget4x4.class, R.layout.widget_player_controller4x4, 1)[0]};
        ShadowLooper.idleMainLooper();
        // Before anything plays, the 4x1 widget shows the empty playlist text.
        assertTrue(Screen.texts(widgets.getViewFor(ids[0])).contains(app.getString(R.string.emptyplaylist)));

        SpotifyHelper.playTracks(app, tracks, 0);
        ShadowLooper.idleMainLooper();
        for (int id : ids) {
            assertTrue(Screen.texts(widgets.getViewFor(id)).containsAll(List.of("Morning Song", "The Larks")));
        }
        // The widget's next button sends an intent to the service, which StartedServices.deliverTo
        // is then called to hand to the bound player.
        widgets.getViewFor(ids[1]).findViewById(R.id.player_appwidget_next).performClick();
        StartedServices.deliverTo(player);
        ShadowLooper.idleMainLooper();
        assertEquals("Noon Song", player.getTrackName());
        // Every widget updates, not only the one that was clicked.
        for (int id : ids) {
            assertTrue(Screen.texts(widgets.getViewFor(id)).contains("Noon Song"));
        }
    }

    @Test
    public void aPlaced4x1WidgetShowsTheTitleAndItsButtonsInItsOneRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long track = FakeMediaStore.install().addTrack("Morning Song", "The Larks", "Dawn", "Pop", 30);
        BoundService.create(MediaPlaybackService.class);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidgets(PlayerAppWidget4x1.class, R.layout.widget_player_controller4x1, 1)[0];
        SpotifyHelper.playTracks(app, new long[]{track}, 0);
        ShadowLooper.idleMainLooper();
        ViewGroup widget = (ViewGroup) widgets.getViewFor(id);
        assertTrue(Screen.texts(widget).contains("Morning Song"));
        // laid out in the size its provider info declares (minWidth x minHeight)
        XmlResourceParser info = app.getResources().getXml(R.xml.appwidget_info_4x1);
        while (info.next() != XmlResourceParser.START_TAG) ;
        // With the parser on the root start tag, minWidth and minHeight are read and converted to
        // pixels, with 0 if either is missing.
        TypedArray size = app.obtainStyledAttributes(Xml.asAttributeSet(info), new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
        int width = size.getDimensionPixelSize(0, 0), height = size.getDimensionPixelSize(1, 0);
        // Measured and laid out at exactly that size, as a placed widget would be.
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        // The title and the prev, play and next buttons must each fit.
        for (int shown : new int[]{R.id.player_appwidget_title, R.id.player_appwidget_prev, R.id.player_appwidget_play, R.id.player_appwidget_next}) {
            View view = widget.findViewById(shown);
            Rect bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
            // Converts the view's own bounds into the widget's coordinates.
            widget.offsetDescendantRectToMyCoords(view, bounds);
            boolean visible = true;
            // A view counts as shown only if it and every parent up to the widget are VISIBLE.
            for (View v = view; v != widget; v = (View) v.getParent()) {
                visible &= v.getVisibility() == View.VISIBLE;
            }
            // Fails with the id's name and its bounds if the view is hidden, has no area or
            // extends past the widget's width and height.
            assertTrue(app.getResources().getResourceEntryName(shown) + " at " + bounds, visible && !bounds.isEmpty()
                    && new Rect(0, 0, width, height).contains(bounds));
        }
    }
}
