package app.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.landalor.android.events.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsManagerTest {

    /** Records each batch it is handed and accepts it. */
    static class RecordingTransaction extends EventTransaction {
        final List<String> sent = new ArrayList<>();

        @Override public String getTransactionId() { return "install-1"; }
        @Override public long getTimestamp() { return 1000L; }
        @Override public SendResult sendEvents(String pixel, List<Event> eventList) {
            for (Event e : eventList) sent.add(e.name + ":" + e.getExtras().get("n"));
            return SendResult.SUCCESS;
        }
    }

    @Test
    public void postedEventsAreStoredAndSentInOrderOnceTheBatchIsFull() {
        Application app = RuntimeEnvironment.getApplication();
        EventsConfig config = new EventsConfig();
        config.enabled = true;
        config.batchSize = 3;
        RecordingTransaction sender = new RecordingTransaction();
        EventsManager.initialize(app, sender, config);

        for (int i = 1; i <= 3; i++) {
            EventsManager.postEvent("play", Collections.singletonMap("n", String.valueOf(i)));
            Intent started = Shadows.shadowOf(app).getNextStartedService();
            Robolectric.buildIntentService(EventsIntentService.class, started).create().handleIntent();
            if (i < 3) assertEquals("nothing is sent before the batch is full", 0, sender.sent.size());
        }

        assertEquals(List.of("play:1", "play:2", "play:3"), sender.sent);
    }
}
