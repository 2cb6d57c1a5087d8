/*
 * Checks the two paths analytics events take to the local server. On the batched path,
 * EventsIntentService stores events and posts them together through events.post once a batch is
 * full. On the unbatched path, AnalyticsService posts each event through event.post. The path
 * depends on whether the registered events service has events posting enabled, which batching()
 * reads. A third test checks that a lyrics display loads a tracking pixel from the server's base
 * URL.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.landalor.android.model.service.MXMApiService;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** B3: the app's events, batched through EventsIntentService and SQLite to the server's events.post. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class EventsManagerTest {

    /** Batching on from the app's start: the server's config asks for batches of three. */
    @Test
    public void afterAFreshStartEventsAreStoredAndSentInOrderOnceTheBatchIsFull() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchJobTest.appStarted();
        // Waits until the config has turned batching on, so every event logged below goes through
        // the batch path.
        Screen.until(EventsManagerTest::batching);
        for (String name : new String[]{"i:one", "i:two"}) {
            AnalyticsHelper.logMxmEvent(app, name);
            // Each logged event must lead to exactly one run of EventsIntentService.
            assertEquals(1, StartedServices.run(EventsIntentService.class));
        }
        assertTrue("the app set up the batch manager itself", EventsManager.isInitialized());
        // With batches of three, two events are stored and nothing is sent yet.
        assertEquals("nothing is sent before the batch is full", List.of(), sentEvents());

        AnalyticsHelper.logMxmEvent(app, "i:three");
        StartedServices.run(EventsIntentService.class);
        // The third event fills the batch, so all three go out in one events.post call, in the
        // order they were logged.
        assertEquals(List.of("i:one", "i:two", "i:three"), sentEvents());
        assertEquals(1, LocalServerApp.server.callCount("events.post"));
        assertEquals(0, LocalServerApp.server.callCount("event.post"));
    }

    @Test
    public void withBatchingOffTheEventsOfADeepLinkArePostedOneByOneThroughAnalyticsService() throws Exception {
        // A config without the events service (the built-in one) leaves batching off.
        SearchJobTest.appStarted();
        // Replaces the server's events service with the one createEvents builds, which leaves
        // batching off.
        ConfigManager.registerService(MXMApiService.createEvents());
        MXMActionCatcherActivity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://view/inapp"))).setup().get();
        // The catcher only starts the store screen, so StoreActivity is built from the intent it
        // started.
        Robolectric.buildActivity(StoreActivity.class, shadowOf(catcher).getNextStartedActivity()).setup();
        // The deep link and the store screen log three events between them, and each becomes its
        // own event.post call.
        assertEquals(3, StartedServices.run(AnalyticsService.class));
        assertEquals(3, LocalServerApp.server.callCount("event.post"));
        assertEquals(0, LocalServerApp.server.callCount("events.post"));
    }

    @Test
    public void aLyricsDisplayLoadsItsTrackingPixelFromTheServer() throws Exception {
        SearchJobTest.appStarted();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PushNotificationActivity.class)
                .putExtra("ModelTrackMXMIdParam", 10001L).putExtra("ModelTrackFROM_PUSHParam", true);
        Screen.await(Robolectric.buildActivity(PushNotificationActivity.class, open).setup().get(),
                "Gulls are drawing circles on the water");
        // trackingWebView is a private field, so it is read by reflection.
        WebView pixel = ReflectionHelpers.getField(TrackingPixelManager.getInstance(RuntimeEnvironment.getApplication()), "trackingWebView");
        Screen.until(() -> shadowOf(pixel).getLastLoadedUrl() != null);
        assertTrue(shadowOf(pixel).getLastLoadedUrl().startsWith(LocalServerApp.server.getBaseUrl() + "/pixel/"));
    }

    private static boolean batching() {
        MXMApiService events = ConfigManager.getService(ServiceType.MXM_EVENTS);
        // Each step is checked for null, since the service or its events settings may be absent.
        return events != null && events.getEvents() != null && events.getEvents().isEventsPostEnabled();
    }

    /** The events the server received in batches (events.post), in order. */
    private static List<String> sentEvents() throws Exception {
        Map<String, JSONObject> received = ReflectionHelpers.getField(LocalServerApp.server.getStore(), "events");
        List<String> sent = new ArrayList<>();
        for (JSONObject event : received.values()) {
            // Only events that carry a transaction_id are kept; these are the ones received in
            // batches.
            if (event.has("transaction_id")) sent.add(event.getString("api_method"));
        }
        return sent;
    }
}
