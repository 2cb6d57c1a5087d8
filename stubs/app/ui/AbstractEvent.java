/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (analytics SDK): AbstractEvent, a named event with a value, label and params (nothing here reads them). */
package app.ui;

import android.content.Context;

import java.util.Map;

public abstract class AbstractEvent {
    protected AbstractEvent(String guid, double value, String label, Map<String, String> params) {
    }

    protected AbstractEvent(Context context, String name, double value, String label, Map<String, String> params) {
    }

    public abstract String getEventName();

    public abstract DispatchMode getDispatchMode();

    public abstract boolean isPersisted();
}
