package app.ui;

/**
 * Integer codes: IMMEDIATE is 0, DEFERRED is 1.
 */
public enum DispatchMode {

  IMMEDIATE(0),

  DEFERRED(1);

  /**
   * An integer value for this entry.
   */
  public final int value;

  DispatchMode(int value) {
    this.value = value;
  }
}
