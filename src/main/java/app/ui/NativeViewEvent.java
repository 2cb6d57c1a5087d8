package app.ui;

import java.util.Map;

/**
 * Deferred event that is never persisted.
 */
public class NativeViewEvent extends AbstractEvent {

  /**
   * Creates a new event instance.
   *
   * @param value A value associated with the event.
   * @param label Text to associate with the event.
   * @param params A map of named values to associate with the event.
   */
  public NativeViewEvent(String guid, double value, String label, Map<String, String> params) {
    // The guid is passed through to AbstractEvent unchanged.
    super(guid, value, label, params);
  }

  @Override
  public String getEventName() {
    return "native_view";
  }

  @Override
  public DispatchMode getDispatchMode() {
    return DispatchMode.DEFERRED;
  }

  @Override
  public boolean isPersisted() {
    return false;
  }
}
