package app.ui;

/**
 * Callbacks for text messages and for numeric values to meter.
 */
public interface MetricListener {

  /**
   * Event for simple messages.
   */
  public void onMessage(String message);

  /**
   * Event used to meter and log a value.
   */
  public void onValue(double value);
}
