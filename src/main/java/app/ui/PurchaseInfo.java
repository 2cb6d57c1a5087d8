/*
 * Holds purchase states, an unset-time value of -1, and a lookup from an ordinal index to a state.
 */
package app.ui;

public class PurchaseInfo {
  public static long UNSET_TIME = -1;

  public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED,
    SUBSCRIPTION_EXPIRED;

    // Out-of-range indexes fall back to CANCELED
    public static PurchaseState valueOf(int index) {
      PurchaseState[] states = values();
      if (index >= 0 && index < states.length) {
        return states[index];
      }
      return CANCELED;
    }
  }

}
