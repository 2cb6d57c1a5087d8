/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (analytics SDK): AbstractEvent, a named event with a value, label and params. */
package app.ui;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractEvent {
    private final String guid;
    private final String name;
    private final double value;
    private final String label;
    private final Map<String, String> params;
    private final long timestamp = System.currentTimeMillis();

    protected AbstractEvent(String guid, double value, String label, Map<String, String> params) {
        this.guid = guid;
        this.name = null;
        this.value = value;
        this.label = label;
        this.params = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
    }

    protected AbstractEvent(Context context, String name, double value, String label, Map<String, String> params) {
        this.guid = null;
        this.name = name;
        this.value = value;
        this.label = label;
        this.params = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
    }

    public abstract String getEventName();

    public abstract DispatchMode getDispatchMode();

    public abstract boolean isPersisted();

    public String getGuid() {
        return guid;
    }

    public double getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
