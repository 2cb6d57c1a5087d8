/*
 * Checks that another user's actions reach a signed-in user. One account edits and votes on the
 * other's lyrics through the API. The other account then opens the community hub, where the bell
 * shows a count and leads to the notification list; an item there opens a deep link to the lyrics.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** C11 the community notification centre: the hub's bell, the list of another user's edit and review, an item's deep link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class NotificationsJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anotherUsersEditReachesTheBellAndTheList() throws Exception {
        StartedServices.signIn("tomas@example.test", "tomas-pass-1");
        // As the first account, new lyrics for track 10004 make the edit notice. An up-vote on the
        // current lyrics of 10001, whose id is fetched first, makes the review notice.
        MxmApplication.getApi().postLyrics(app, 10004, 0, null, null, null, null,
                "Rain on the glasshouse, a thousand small drums", false, null, new MXMTurkey(RequestPriority.FOREGROUND));
        long lyricsId = MxmApplication.getApi().getLyrics(app, 10001, 0, false, false, new MXMTurkey(RequestPriority.FOREGROUND)).getLyrics().getLyricsId();
        MxmApplication.getApi().postLyricsVote(app, 10001, lyricsId, true, "lyrics", null, new MXMTurkey(RequestPriority.FOREGROUND));
        StartedServices.signIn("wren@example.test", "wren-pass-1");

        Activity hub = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        // The hub's CrowdNotificationsService start is queued; running it fetches the notices that
        // make the bell show.
        StartedServices.run(CrowdNotificationsService.class);
        Screen.until(() -> hub.findViewById(R.id.contribute_notification_layout).isShown());
        // The bell counts the two notices, the edit and the review.
        assertTrue(Screen.texts(hub).contains("2"));
        ((android.view.View) hub.findViewById(R.id.contribute_notification_layout).getParent()).performClick();
        NotificationsActivity centre = Screen.opened(NotificationsActivity.class);
        assertTrue(Screen.texts(centre.getMXMActionBar()).contains("Notifications"));
        // The centre queues its own start of the service, so it is run again to fill the list.
        StartedServices.run(CrowdNotificationsService.class);
        Screen.await(centre, "Tomas Elbury edited your lyrics of Glasshouse Weather", "Tomas Elbury reviewed your lyrics of Saltmarsh Morning");
        Screen.click(centre, "Tomas Elbury edited your lyrics of Glasshouse Weather");
        Intent link = shadowOf(app).getNextStartedActivity();
        while (link.getData() == null) link = shadowOf(app).getNextStartedActivity();
        assertEquals("mxm://lyrics/10004", link.getDataString());
        assertEquals(MXMActionCatcherActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }
}
