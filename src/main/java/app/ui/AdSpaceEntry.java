package app.ui;

import java.util.List;

/**
 * One entry of an ad response: its name, creative, tracking events and kind.
 */
public class AdSpaceEntry {

    /** The kind of an entry; typeName matches a TabKind. */
    public static class Meta {
        public String typeName;
    }

    public String name;
    public AdCreative creative;
    public List<TrackingEvent> trackingEvents;
    public Meta meta;
}
