package app.ui;

import java.util.Map;

/**
 * An analytics event as the event storage keeps it.
 */
public class EventRecord {
    public long id;
    public String name;
    public long sessionId;
    public int type;
    public String value;
    public Map<String, String> params;
    public int serial;
    public int count;
    public int flags;
    public String extra;
}
