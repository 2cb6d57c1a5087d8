package app.ui;

/**
 * A copy of a stored analytics session handed out by EventDataFactory.
 */
public class SessionEntry {
    public long id;
    public long startTime;
    public long endTime;
}
