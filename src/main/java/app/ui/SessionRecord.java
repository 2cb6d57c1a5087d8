package app.ui;

/**
 * An analytics session as the session store keeps it.
 */
public class SessionRecord {
    public long id;
    public long startTime;
    public long endTime;
}
