/*
 * Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: Storage, the SDK's
 * store of analytics events and sessions. Kept in memory for the process (the stand-in SDK writes
 * no files and sends nothing), so load and refresh have nothing to read in; the record lists are
 * copies.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class Storage {
    private static Storage instance;
    private static final SessionStore sessionStore = new SessionStore();

    public final EventStore events = new EventStore();

    private Storage() {
    }

    public static synchronized Storage getInstance() {
        if (instance == null) instance = new Storage();
        return instance;
    }

    public static SessionStore getSessionStore() {
        return sessionStore;
    }

    /** The stored events. */
    public static final class EventStore {
        private final List<EventRecord> records = new ArrayList<EventRecord>();

        /** Brings the events in from storage: the memory is the storage here. */
        public void load() {
        }

        public synchronized List<EventRecord> getEventRecords() {
            return new ArrayList<EventRecord>(records);
        }
    }

    /** The stored sessions. */
    public static final class SessionStore {
        private final List<SessionRecord> records = new ArrayList<SessionRecord>();

        /** Brings the sessions in from storage: the memory is the storage here. */
        public void refresh() {
        }

        public synchronized List<SessionRecord> getSessionRecords() {
            return new ArrayList<SessionRecord>(records);
        }
    }
}
