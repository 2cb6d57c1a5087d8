package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.landalor.android.model.service.MXMApiService;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import app.ui.testing.StartedServices;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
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

    /** Batching off again, as the built-in config has it, for the tests that follow. */
    @After
    public void batchingOff() {
        ConfigManager.registerService(MXMApiService.createEvents());
        ConfigManager.saveConfig();
    }

    /**
     * The only test that turns batching on: the app's batch manager is a process-wide singleton
     * set up once, on the first event that finds batching on.
     */
    @Test
    public void withBatchingOnEventsAreStoredAndSentInOrderOnceTheBatchIsFull() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().endsWith("InitThread")) t.join(); // the app's start has read its stored config
        }
        // The config turns event batching on, in batches of three.
        ConfigManager.registerService(MXMApiService.fromJSON(new JSONObject(
                "{\"name\":\"mxmevents\",\"mxmevents\":{\"events_post_enabled\":true,\"block_size\":3,"
                        + "\"max_expiration_time\":30,\"max_retry_count\":3}}")));
        ConfigManager.saveConfig();
        for (String name : new String[]{"i:one", "i:two"}) {
            AnalyticsHelper.logMxmEvent(app, name);
            assertEquals(1, StartedServices.run(EventsIntentService.class));
        }
        assertTrue("the app set up the batch manager itself", EventsManager.isInitialized());
        assertEquals("nothing is sent before the batch is full", List.of(), sentEvents());

        AnalyticsHelper.logMxmEvent(app, "i:three");
        StartedServices.run(EventsIntentService.class);
        assertEquals(List.of("i:one", "i:two", "i:three"), sentEvents());
        assertEquals(1, LocalServerApp.server.callCount("events.post"));
        assertEquals(0, LocalServerApp.server.callCount("event.post"));
    }

    @Test
    public void withBatchingOffTheEventsOfADeepLinkArePostedOneByOneThroughAnalyticsService() throws Exception {
        MXMActionCatcherActivity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://view/inapp"))).setup().get();
        Robolectric.buildActivity(StoreActivity.class, shadowOf(catcher).getNextStartedActivity()).setup();
        assertEquals(3, StartedServices.run(AnalyticsService.class));
        assertEquals(3, LocalServerApp.server.callCount("event.post"));
        assertEquals(0, LocalServerApp.server.callCount("events.post"));
    }

    /** The events the server received in batches (events.post), in order. */
    private static List<String> sentEvents() throws Exception {
        Map<String, JSONObject> received = ReflectionHelpers.getField(LocalServerApp.server.getStore(), "events");
        List<String> sent = new ArrayList<>();
        for (JSONObject event : received.values()) {
            if (event.has("transaction_id")) sent.add(event.getString("api_method"));
        }
        return sent;
    }
}
