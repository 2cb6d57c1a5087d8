package app.ui;

/**
 * Deferred, persisted event named debug_crash_report.
 */
public class DebugCrashEvent extends AbstractEvent {

  /**
   * Creates a new event instance.
   *
   * @param value A value associated with the event.
   * @param label Text to associate with the event.
   * @param eventConfig Supplies the map of named values to associate with the event.
   */
  public DebugCrashEvent(double value, String label, EventConfig eventConfig) {
    // No guid is passed; params come from eventConfig, which must not be null.
    super(null, value, label, eventConfig.getParams());
  }

  @Override
  public String getEventName() {
    return "debug_crash_report";
  }

  @Override
  public DispatchMode getDispatchMode() {
    return DispatchMode.DEFERRED;
  }

  @Override
  public boolean isPersisted() {
    return true;
  }
}
