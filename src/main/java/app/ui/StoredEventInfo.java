package app.ui;

import java.util.Map;

/**
 * A copy of a stored analytics event handed out by EventDataFactory.
 */
public class StoredEventInfo {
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
