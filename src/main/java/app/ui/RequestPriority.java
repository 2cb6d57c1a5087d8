package app.ui;

/**
 * The role of a request, which picks the API end point that serves it (ConfigManager keeps one
 * MXMEndPoint per role, from the config's endpoint_list). The ID is the role's "name" in that list,
 * in parcels and in the saved end points.
 */
public enum RequestPriority {
    FOREGROUND("foreground"),
    BACKGROUND("background"),
    REFRESH("refresh"),
    DEFAULT("default");

    private final String id;

    RequestPriority(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    /** The role as sent in the x-mxm-endpoint request header (same as the ID). */
    public String getType() {
        return id;
    }

    /** The role with this ID (case ignored), or null for null or an unknown ID. */
    public static RequestPriority getFromID(String id) {
        if (id == null) {
            return null;
        }
        for (RequestPriority priority : values()) {
            if (priority.id.equalsIgnoreCase(id)) {
                return priority;
            }
        }
        return null;
    }
}
