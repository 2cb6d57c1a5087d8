package app.ui;

import android.content.Context;

import java.util.Map;

/**
 * The only event type here dispatched IMMEDIATE; it is also persisted.
 */
public class StoreEvent extends AbstractEvent {

  /**
   * Creates a new event instance.
   *
   * @param context Reference to a {@link Context}.
   * @param value A value associated with the event.
   * @param label Text to associate with the event.
   * @param params A map of named values to associate with the event.
   */
  public StoreEvent(Context context, String name, double value, String label,
      Map<String, String> params) {
    // Uses the AbstractEvent constructor that takes a Context and name rather than a guid.
    super(context, name, value, label, params);
  }

  @Override
  public String getEventName() {
    return "store";
  }

  @Override
  public DispatchMode getDispatchMode() {
    return DispatchMode.IMMEDIATE;
  }

  @Override
  public boolean isPersisted() {
    return true;
  }
}
