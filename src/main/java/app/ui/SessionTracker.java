/*
 * Tracks timing for one session by listening to session events from the EventManager. A start
 * event records wall-clock and elapsed-realtime start times and posts a location request, a pause
 * adds foreground time, a resume records the elapsed duration, and an end unsubscribes the
 * listener. Once a session is held, events for other sessions are ignored. getNextTimestamp hands
 * out strictly increasing millisecond offsets from the session start.
 */
package app.ui;

import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class SessionTracker {
    private static final String TAG = SessionTracker.class.getSimpleName();
    /**
     * Elapsed-realtime base for durations and timestamps; unlike wall-clock time it is unaffected
     * by changes to the system clock.
     */
    public volatile long startElapsedMillis = 0;
    public volatile long startTimeMillis = 0;
    /**
     * Stays -1 until the first resume event sets it.
     */
    public volatile long durationMillis = -1;
    /**
     * Accumulated foreground milliseconds, increased on each pause event.
     */
    public volatile long foregroundMillis = 0;
    /**
     * A weak reference, so the tracker does not keep the session alive.
     */
    WeakReference<Session> sessionRef;
    private Map<String, String> recentParams;
    /**
     * Last value returned by getNextTimestamp, used to keep those values strictly increasing.
     */
    private volatile long lastTimestamp = 0;
    private String sessionId;
    private String sessionKey;
    private final EventListener<SessionEvent> sessionListener = new EventListener() {
        @Override
        public final void onEvent(FlurryEvent flurryEvent) {
            SessionEvent sessionEvent = (SessionEvent) flurryEvent;
            // Handle the event only if no session is tracked yet or it belongs to the tracked one
            if (SessionTracker.this.sessionRef == null || (SessionTracker.this.sessionRef != null && sessionEvent.session == SessionTracker.this.sessionRef.get())) {
                switch (sessionEvent.state) {
                    case SessionEvent.Type.START: {
                        Session session = sessionEvent.session;
                        sessionEvent.contextRef.get();
                        // Replacing the reference changes which session later events must match.
                        SessionTracker.this.sessionRef = new WeakReference<>(session);
                        SessionTracker.this.startTimeMillis = System.currentTimeMillis();
                        SessionTracker.this.startElapsedMillis = SystemClock.elapsedRealtime();
                        // The location request is handed to AppContext as a task instead of being
                        // called here directly.
                        AppContext.getInstance().postTask(new Task() {
                            @Override
                            public final void execute() {
                                LocationProvider.getInstance().requestLocation();
                            }
                        });
                        return;
                    }
                    case SessionEvent.Type.PAUSE:
                        sessionEvent.contextRef.get();
                        SessionTracker.this.addForegroundTime();
                        return;
                    case SessionEvent.Type.RESUME:
                        sessionEvent.contextRef.get();
                        // Measured from the start event's elapsed base: a start at 5000 and a
                        // resume at 12000 give 7000.
                        SessionTracker.this.durationMillis = SystemClock.elapsedRealtime() - SessionTracker.this.startElapsedMillis;
                        return;
                    case SessionEvent.Type.END:
                        // The constructor is the only place that subscribes, so once unsubscribed
                        // this tracker never resubscribes.
                        EventManager.getInstance().unsubscribe("com.flurry.android.sdk.FlurrySessionEvent", SessionTracker.this.sessionListener);
                        SessionTracker.flushSession();
                        return;
                    default:
                        return;
                }
            }
        }
    };

    public SessionTracker() {
        final EventManager instance = EventManager.getInstance();
        final EventListener<SessionEvent> sessionListener = this.sessionListener;
        // Subscribing in the constructor means each new tracker starts receiving session events as
        // soon as it is built.
        instance.subscribe("com.flurry.android.sdk.FlurrySessionEvent", sessionListener);

        // Keeps only the ten most recently added entries
        this.recentParams = new LinkedHashMap<String, String>() {
            @Override
            protected final boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                // Checked after each put: an eleventh key evicts the earliest-inserted one, and
                // re-putting an existing key keeps its position because the map uses insertion
                // order.
                return size() > 10;
            }
        };
    }

    public static void flushSession() {
    }

    /**
     * Adds wall-clock time elapsed since the foreground tracker's start time; a start value of 0
     * or less adds nothing. Synchronizing keeps concurrent pauses from losing updates to the
     * running total.
     */
    public final synchronized void addForegroundTime() {
        long j = ForegroundTracker.getInstance().foregroundStartMillis;
        if (j > 0) {
            this.foregroundMillis += System.currentTimeMillis() - j;
        }
    }

    /**
     * Returns milliseconds since the session start, raised to one past the previous result when
     * the clock has not advanced. For example, with a last value of 500 and elapsed time still 500
     * it returns 501, and a later elapsed time of 800 returns 800.
     */
    public final synchronized long getNextTimestamp() {
        long elapsedRealtime = SystemClock.elapsedRealtime() - this.startElapsedMillis;
        if (elapsedRealtime <= this.lastTimestamp) {
            elapsedRealtime = this.lastTimestamp + 1;
            this.lastTimestamp = elapsedRealtime;
        }
        this.lastTimestamp = elapsedRealtime;
        return this.lastTimestamp;
    }

    public final synchronized String getSessionKey() {
        return this.sessionKey;
    }

    public final synchronized String getSessionId() {
        return this.sessionId;
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect the tracker.
     */
    public final synchronized Map<String, String> getRecentParams() {
        return this.recentParams;
    }
}
