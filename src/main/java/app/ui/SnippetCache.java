package app.ui;

import java.util.HashMap;

/**
 * In-memory cache of lyrics snippets keyed by track id, with the time each entry was stored.
 */
public class SnippetCache<T> {

    private final HashMap<Long, T> values = new HashMap<>();
    private final HashMap<Long, Long> loadTimes = new HashMap<>();

    /**
     * Stores the value (null included: a track known to have no snippet) and its load time.
     */
    public synchronized void put(long trackId, T value) {
        values.put(trackId, value);
        loadTimes.put(trackId, System.currentTimeMillis());
    }

    /**
     * The cached value, or null when absent.
     */
    public synchronized T get(long trackId) {
        return values.get(trackId);
    }

    /**
     * When the entry was stored (ms since the epoch), or -1 when there is none.
     */
    public synchronized long getLoadTime(long trackId) {
        Long time = loadTimes.get(trackId);
        return time == null ? -1 : time;
    }
}
